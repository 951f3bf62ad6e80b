/*
 * Backs a grid of photo thumbnails for one user's icon or cover history, holding the photos in the
 * public mPhotos list. Batches arrive through addPhotos, which removes older copies by URL when
 * inserting at the front, and leave through deleteItems. getView draws each thumbnail and marks
 * the photo matching the user's current icon or cover, depending on type. The three get...Array
 * methods walk mPhotos in order, so their results are parallel: index i in each refers to the same
 * photo.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Photo;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

	/**
	 * Null, or equal to the signed-in profile's id, means the current profile; any other id is
	 * looked up through UserDao in getView.
	 */
	private String userId;
	private int type; // 0 icon, 1 cover
	
	public PhotoGridAdapter(final int type, final String userId) {
		this.type = type;
		this.userId = userId;
	}
	
	public List<Photo> mPhotos = new ArrayList<Photo>();
	
	/**
	 * Collects every existing photo whose trimmed URL equals any incoming photo's trimmed URL,
	 * then removes them in one step after the loop so iteration over mPhotos is not disturbed; a
	 * null or empty batch changes nothing.
	 */
	private void removeDuplicatePhotos(final List<Photo> photo) {
		if (photo != null && photo.size() != 0) {
			List<Photo> removePhotos = new ArrayList<Photo>();
			for (int i = 0; i < mPhotos.size(); i++) {
				Photo photoItem = mPhotos.get(i);
				for (int j = 0; j < photo.size(); j++) {
					Photo photoInsert = photo.get(j);
					if (photoInsert.url.trim().equals(photoItem.url.trim())) {
						removePhotos.add(mPhotos.get(i));
					}
				}
			}
			mPhotos.removeAll(removePhotos);
		}
	}

	/**
	 * Only an insert at position 0 first drops older copies of the same URLs, so a refreshed batch
	 * at the front replaces them instead of repeating them. The position must lie between 0 and
	 * the current size or addAll throws IndexOutOfBoundsException.
	 */
	public void addPhotos(List<Photo> photo, int postion) {
		if (postion == 0) {
			this.removeDuplicatePhotos(photo);
		}
		if (photo != null && photo.size() > 0) {
			mPhotos.addAll(postion, photo);
		}
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		if(position >= 0 && position < mPhotos.size()) {
			return mPhotos.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}    
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
        if (convertView == null){
			convertView = LayoutInflater.from(XddApp.context).inflate(R.layout.photo_item, parent, false);
			holder = new Holder();
			holder.picView = (ImageView)convertView.findViewById(R.id.picture);
			holder.curIconMarker = (ImageView) convertView.findViewById(R.id.cur_icon_marker);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
        
        User user;
        // Resolved again on every bind rather than cached in the adapter.
        if (userId != null && !userId.equals(ProfileDao.getCurrent().id))
        	user = UserDao.getUserByID(userId);
        else
        	user = ProfileDao.getCurrent();
        
        String curUrl = mPhotos.get(position).url;
        
        // Type 0 compares against the icon URL, type 1 against the cover URL, and any other type,
        // missing user or missing URL hides the marker; each branch sets visibility because a
        // recycled view keeps the value from its previous row.
        if (this.type == 0 ){
        	if (user != null && user.icon != null && user.icon.equals(curUrl)) {
	        	holder.curIconMarker.setVisibility(View.VISIBLE);
	        } else {
	        	holder.curIconMarker.setVisibility(View.GONE);
	        }
        } else if (this.type == 1)
        {
        	if (user != null && user.cover != null && user.cover.equals(curUrl)) {
	        	holder.curIconMarker.setVisibility(View.VISIBLE);
	        } else {
	        	holder.curIconMarker.setVisibility(View.GONE);
	        }
        } else {
        	holder.curIconMarker.setVisibility(View.GONE);
        }
        
        // The parent's context is cast to Activity, so the grid must be hosted in an Activity;
        // photo_default is the placeholder.
        ImageLoader.load(DownloadedImageManager.getInstance(), curUrl,
				  ImageProtocol.Shrink.THUMBNAIL, holder.picView, (Activity) parent.getContext(), R.drawable.photo_default);
        return convertView;
	}
    
    public ArrayList<String> getUrlArray() {
    	ArrayList<String> urls = new ArrayList<String>();
    	for (int i = 0; i < mPhotos.size(); i++) {
    		urls.add(mPhotos.get(i).url);
    	}
    	return urls;
    }
    
    public ArrayList<String> getIdsArray() {
    	ArrayList<String> urls = new ArrayList<String>();
    	for (int i = 0; i < mPhotos.size(); i++) {
    		urls.add(mPhotos.get(i).id);
    	}
    	return urls;
    }
    
    public ArrayList<String> getCreateAtArray() {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < mPhotos.size(); i++) {
            Calendar cal = mPhotos.get(i).createAt;
            // Calendar months are zero-based, hence the +1, and no field is zero-padded: MONTH 2,
            // HOUR_OF_DAY 9 and MINUTE 7 appear as "3", "9" and "7".
            String createAtTime = cal.get(Calendar.YEAR) + "-" +  
                                    (cal.get(Calendar.MONTH)+1) + "-" +
                                    cal.get(Calendar.DATE) + "-" + 
                                    cal.get(Calendar.HOUR_OF_DAY) + "-" + 
                                    cal.get(Calendar.MINUTE) + "-" + 
                                    cal.get(Calendar.SECOND);
            urls.add(createAtTime);
        }
        return urls;
    }
    
    /**
     * Removes each photo whose URL exactly matches an entry in urls, without the trimming used for
     * duplicates, and returns how many went; a null or empty list returns 0. Removal goes through
     * the iterator so the loop does not hit a ConcurrentModificationException.
     */
    public int deleteItems(List<String> urls) {
    	int count = 0;
    	if (urls != null && urls.size() > 0 && mPhotos != null) {
        	for(Iterator<Photo> it = mPhotos.iterator(); it.hasNext();) {
    			Photo p = it.next();
    			if (urls.contains(p.url)) {
    				it.remove();
    				count++;
    			}
    		}
    	}
    	return count;
    }
    
    private class Holder {
		public ImageView picView;
		public ImageView curIconMarker;
	}

}
