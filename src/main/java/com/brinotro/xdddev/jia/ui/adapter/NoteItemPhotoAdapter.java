/*
 * Binds the images of one note into grid cells, gives every cell one computed size, and sends taps
 * to a full-screen gallery or a streaming player. The constructor copies the list and display
 * settings and works out the shared cell size; getView then fills new or recycled cells through a
 * PhotoHolder stored as the view tag. In video mode each cell shows a play button and loads a
 * preview from the image url plus "/i", or a locally stored copy for drafts. In photo mode a lone
 * image loads at medium quality and several load as thumbnails. The gallery listener reads
 * opNoteId when tapped, so setOpNoteId must run before the user taps.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.protocol.ImageProtocol.Shrink;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.GalleryImageActivity;
import com.brinotro.xdddev.jia.ui.activity.StreamingMediaPlayActivity;
import com.brinotro.xdddev.jia.util.ImageUtil.Image;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.views.ImageViewLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class NoteItemPhotoAdapter extends BaseAdapter{
	private List<Image> images = new ArrayList<Image>();
	private BaseActivity ctxActivity;
	private int photoContainerWidth;
	private int photoContainerHeight;
	private int photoSize;
	/**
	 * Computed once per setPhotos and applied only when a cell is first inflated, so every cell
	 * created by this adapter has the same box.
	 */
	private IvSize mImageViewSize;
	private boolean isVideo;
	private String opNoteId;
	private boolean isDraft; // 是否是草稿中的
	private boolean hlsSupported;
	
	public NoteItemPhotoAdapter(List<Image> images, BaseActivity ctxActivity, int photoContainerWidth, int photoContainerHeight, int photoSize, boolean isVideo, boolean isDraft, boolean hlsSupported) {
		setPhotos(images, ctxActivity, photoContainerWidth, photoContainerHeight, photoSize, isVideo, isDraft, hlsSupported);
	}
	
	private void setPhotos(List<Image> images, BaseActivity ctxActivity, int photoContainerWidth, int photoContainerHeight, int photoSize, boolean isVideo, boolean isDraft, boolean hlsSupported){
		// Copies the entries into the adapter's own list, so later changes to the caller's list do
		// not change getCount.
		this.images.clear();
		this.images.addAll(images);
		this.ctxActivity = ctxActivity;
		this.photoContainerWidth = photoContainerWidth;
		this.photoContainerHeight = photoContainerHeight;
		this.photoSize = photoSize;
		// Must run after images and the container sizes are set, because calcImageViewSize reads
		// all of them.
		this.mImageViewSize = calcImageViewSize();
		this.isVideo = isVideo;
		this.isDraft = isDraft;
		this.hlsSupported = hlsSupported;
		this.opNoteId = null;
		
	}
	
	/**
	 * Built lazily by getImagesUrl and then reused by every photo click listener.
	 */
	private ArrayList<String> imageUrls = null;
	
	/**
	 * A single image is scaled to fit the container while keeping its aspect ratio. For example,
	 * 1200x800 in a 600-wide container gives 600x400, and 500x1000 in a 700-high container gives
	 * 350x700. Smaller images keep their own size. With zero or several images, every cell is a
	 * photoSize square.
	 */
	private IvSize calcImageViewSize() {
		IvSize size = new IvSize();
		if (images.size() == 1) {
			Image onlyImage = images.get(0);
			if (onlyImage.picWidth >= onlyImage.picHeight && onlyImage.picWidth >= photoContainerWidth ) {
				size.width = photoContainerWidth;
				size.height = (int) (photoContainerWidth * 1f * onlyImage.picHeight / onlyImage.picWidth);
			} else if(onlyImage.picHeight >= photoContainerHeight) {
				size.height = photoContainerHeight;
				size.width = (int) (photoContainerHeight * 1f * onlyImage.picWidth / onlyImage.picHeight);
			} else {
				size.width = onlyImage.picWidth;
				size.height = onlyImage.picHeight;
			}
		} else {
			size.width = size.height = photoSize;
		}
		return size;
	}
	
	public void cleanPhotos(){
	}
	
	public void setOpNoteId(String noteId) {
		opNoteId = noteId;
	}
	
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, because the list never changes after construction.
		return position;
	}

	@Override
	public Image getItem(int position) {
		return images.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PhotoHolder holder;
		// Inflates and sizes a cell only when no recycled view is given; recycled views bring
		// their holder back through the tag.
		if(view == null) {
			view = LayoutInflater.from(ctxActivity).inflate(R.layout.photo_grid_item, parent, false);
			holder = new PhotoHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.grid_photo_item);
			holder.videoPlayButton = (ImageView) view.findViewById(R.id.video_play_iv);
			//设置动态固定图片大小显示
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(mImageViewSize.width, mImageViewSize.height);
			holder.imageView.setLayoutParams(rl);
			// CENTER_CROP fills the fixed box and trims whatever overflows it.
			holder.imageView.setScaleType(ScaleType.CENTER_CROP);
			view.setTag(holder);
		} else {
			holder = (PhotoHolder) view.getTag();
		}
		
		Image image = getItem(position);
		if (isVideo) {
			holder.videoPlayButton.setVisibility(View.VISIBLE);

			//画质中等
			String picUrl = isDraft ? null : (image.url + "/i");
			String videoUrl = image.url;
			
			// The play button asks the player to start at once, while a tap on the image passes
			// false; both use the same preview and video urls.
			holder.videoPlayButton.setOnClickListener(new LaunchVideoViewListener(picUrl, videoUrl, true, isDraft, hlsSupported));
			//触屏和播放按钮绘画播放
			holder.imageView.setOnClickListener(new LaunchVideoViewListener(picUrl, videoUrl, false, isDraft, hlsSupported));
			
			
			if (!isDraft) {
				ImageViewLongClickListener imageViewLongClickListener = new ImageViewLongClickListener(ctxActivity, 10, videoUrl, null);
				holder.imageView.setOnLongClickListener(imageViewLongClickListener);
				// Only non-draft videos get a long-press action, created with type 10 and no file
				// name.
				ImageLoader.load(DownloadedImageManager.getInstance(), picUrl, Shrink.MEDIUM, holder.imageView, ctxActivity);
			} else {
				// Drafts first look for a locally cached medium preview keyed by the video url,
				// and fall back to the url plus "/i".
				String picUrl2 = DownloadedImageManager.getInstance().getImagePathIfExist(videoUrl, Shrink.MEDIUM);
				if (picUrl2 != null) {
					ImageLoader.load(DownloadedImageManager.getInstance(), picUrl2, Shrink.MEDIUM, holder.imageView, ctxActivity);
				} else {
					ImageLoader.load(DownloadedImageManager.getInstance(), image.url + "/i", Shrink.MEDIUM, holder.imageView, ctxActivity);
				}
			}
			
		} else {
			holder.videoPlayButton.setVisibility(View.GONE);
			Shrink shrink;
			// A lone image fills a larger cell, so it loads at MEDIUM rather than as a thumbnail.
			if (getCount() == 1 && position == 0) {
				shrink = Shrink.MEDIUM;
			} else {
				shrink = Shrink.THUMBNAIL;
			}
			ImageLoader.load(DownloadedImageManager.getInstance(), images.get(position).url, shrink, holder.imageView, ctxActivity);
			String picUrl = images.get(position).url;
			
			// Every photo cell shares one url list; the position tells the gallery where to start,
			// and type 2 selects the gallery branch.
			holder.imageView.setOnClickListener(new ImageViewListener(getImagesUrl(), 2, position, isDraft));
			//draft picture is not allowed to save
			if(!isDraft){
				String pictureName = StringUtil.getFileIDFromUrl(picUrl);
				ImageViewLongClickListener imageViewLongClickListener = new ImageViewLongClickListener(ctxActivity, 2, picUrl, pictureName);
				holder.imageView.setOnLongClickListener(imageViewLongClickListener);
			}
		}
		
		// A single image sits on a plain colour, while several images use the placeholder drawable
		// behind each cell.
		if (getCount() == 1) {
			int color = view.getResources().getColor(R.color.img_bg);
			view.setBackgroundColor(color);
		} else {
			view.setBackgroundResource(R.drawable.timeline_photo_default);
		}
		
		return view;
	}
	
	/**
	 * Builds the list only on the first call, keeping the order of images so that gallery indexes
	 * match positions.
	 */
	private ArrayList<String> getImagesUrl() {
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
			for (Image im : images) {
				imageUrls.add(im.url);
			}
		}
		return imageUrls;
	}
	
	/**
	 * Caches the two child views so recycled cells skip findViewById.
	 */
	private static class PhotoHolder{
		public ImageView videoPlayButton;
		public ImageView imageView;
	}
	
	private static class IvSize {
		public int width;
		public int height;
	}
	
	/**
	 * Holds the urls for one cell at bind time; each bind replaces the listener, so recycled cells
	 * never open an older video.
	 */
	private class LaunchVideoViewListener implements View.OnClickListener {

		String previewUrl;
		String videoUrl;
		boolean isDirectPlay;
		boolean isDraft;
		boolean hlsSupported;
		
		public LaunchVideoViewListener(String previewUrl, String videoUrl, boolean isDirectPlay, boolean isDraft, boolean hlsSupported) {
			this.previewUrl = previewUrl;
			this.videoUrl = videoUrl;
			this.isDirectPlay = isDirectPlay;
			this.isDraft = isDraft;
			this.hlsSupported = hlsSupported;
		}
		
		@Override
		public void onClick(View v) {
			BaseActivity showAct = ctxActivity;
			Intent intent = new Intent(showAct, StreamingMediaPlayActivity.class);
			intent.putExtra("com.brinotro.xdddev.streaming_activity.video_url", videoUrl);
			intent.putExtra("com.brinotro.xdddev.streaming_activity.video_pic_url", previewUrl);
			intent.putExtra("com.brinotro.xdddev.streaming_activity.play_immediately", isDirectPlay);
			intent.putExtra("com.brinotro.xdddev.streaming_activity.use_local_file", isDraft);
			intent.putExtra("com.brinotro.xdddev.streaming_activity.hls_supported", hlsSupported);
			// Uses request code 10, the same as the gallery launch.
			showAct.startActivityForResult(intent, 10);
		}
	}
	
	private class ImageViewListener implements View.OnClickListener {
		
		private ArrayList<String> urls;
		private int type;
		private int index;
		private boolean isDraft;
		
		private ImageViewListener(ArrayList<String> urls, int type, int index, boolean isDraft){
			this.urls = urls;
			this.type = type;
			this.index = index;
			this.isDraft = isDraft;
		}

		@Override
		public void onClick(View v) {
			// Type 2 opens the gallery at the given index; any other type opens the player with
			// only the first url.
			if(type == 2){
				Intent intent = new Intent(ctxActivity, GalleryImageActivity.class);
				intent.putExtra("photos", urls);
				intent.putExtra("index", index);
				// The note id is added only when it is set and not empty.
				if (opNoteId != null && opNoteId.length() > 0) {
					intent.putExtra("opNoteId", opNoteId);
				}
				intent.putExtra("com.brinotro.xdddev.jia.flag", isDraft);
				ctxActivity.startActivityForResult(intent, 10);
				// Called right after startActivityForResult so this zoom-in and fade-out replaces
				// the default transition.
				ctxActivity.overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
			}else{
				Intent intent = new Intent(ctxActivity, StreamingMediaPlayActivity.class);
				intent.putExtra("com.brinotro.xdddev.jia.String", urls.get(0));
				ctxActivity.startActivityForResult(intent, 10);
			}
		}
	}

}
