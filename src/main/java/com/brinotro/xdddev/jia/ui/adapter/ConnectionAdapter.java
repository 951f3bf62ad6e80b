/*
 * Builds a letter-indexed contact list for one user from stored Connection rows. loadConnection
 * reads the connections, pairs each with its friend's User and a pinyin form of the memo name, and
 * sorts by pinyin. getSortedConnectionsIndexMap then inserts a header row before each initial
 * letter and puts names that do not start with a-z under a final "#" header. It records each
 * header's row in charIndexMap, which callers can read to jump to a letter. getView draws headers
 * and friend rows from one layout, and the buttons pass the friend's id and an action code to
 * ConnectionActivity.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.ConnectionActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.HanziToPinyin;
import com.brinotro.xdddev.jia.util.PinyinSortUtil;
import com.brinotro.xdddev.jia.views.IconLongClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConnectionAdapter extends BaseAdapter {
    /**
     * Friends whose User record was found on the last load; getConnectionCount reports its size,
     * which does not include header rows.
     */
    private List<User> userRelation = new ArrayList<User>();
    public List<Connection> relations = new ArrayList<Connection>();
    private ConnectionActivity mActivity;
    /**
     * Display rows in order. Friend rows hold the keys "user", "connection" and "pinyin", and
     * header rows hold only "Letter" as an int character code.
     */
    public List<Map<String, Object>> mArrayList = new LinkedList<Map<String, Object>>();
    private String mUserId;
    /**
     * Maps a lowercase letter, or '#', boxed as Character, to the row index of its header in
     * mArrayList.
     */
    public  HashMap<Object,Integer> charIndexMap = new HashMap<Object,Integer>();
    
    private Profile mProfile;
    
    public static class CharIndexMap{
    	
    	char ch;
    	int index;
    };
    /**
     * Lets the remove-friend button appear at all; even when true, the rules in getView can still
     * hide it for some rows.
     */
    public  Boolean isDisplayBtn = false;
    
    public ConnectionAdapter( String userId ){
    	// Passes null for the activity, so getView, which reads colours and click handlers from
    	// mActivity, relies on the two-argument form.
    	this(userId,null);
    }
    
    public ConnectionAdapter(String userId,ConnectionActivity activity) {
        mActivity = activity;
        mUserId = userId;
        // The current profile is read once here, and its kidUserId is used later to decide whether
        // the remove button shows.
        mProfile = ProfileDao.getCurrent();
    }
    
    public List<Connection> loadConnection(){
    	// Loads every Connection whose user_id column equals mUserId, with no ordering; the
    	// sorting is done in memory below.
    	List<Connection> connections = AbstractDao.getAll(Connection.class, false, "user_id=?", new String[]{String.valueOf(mUserId)}, null, null, null, null);
  
        if (userRelation != null) {
            userRelation.clear();
        }
        ArrayList<Map<String,Object>> connect = new ArrayList<Map<String,Object>>();
        for(Connection ct : connections){
        	User user = UserDao.getUserByID(ct.friendId);
        	Map<String,Object> userMap = new HashMap<String,Object>();
        	// Connections whose friend has no local User record are left out of the display rows
        	// but kept in the returned list.
        	if(user!=null){
        		userRelation.add(user);
        		userMap.put("user", user);
        		userMap.put("connection", ct);
        		// The pinyin of the memo name drives both the sort and the letter grouping.
        		userMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(user.getMemoName()));
        		connect.add(userMap);
        	}
        }
        
    	
        // 字母索引排序
        if (connect != null && connect.size() > 1) {
            // Sorting a single entry is skipped, since the order cannot change.
            Collections.sort(connect, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        }
        // Both index and rows are reset before rebuilding, so a reload with no friends leaves an
        // empty list with no headers.
        charIndexMap.clear();
        mArrayList.clear();
		if(connect!=null&&connect.size()>0){
			getSortedConnectionsIndexMap(connect);
			mArrayList.addAll(connect);
		}

        // Returns every Connection from the query, including ones whose user was not found.
        return connections;
    }
    
	/**
	 * Changes the sorted list in place, adding header maps and moving non-letter names to the end,
	 * and fills charIndexMap with the final header positions.
	 */
	private void getSortedConnectionsIndexMap(List<Map<String, Object>> connections) {
		char hasGot = 0;
		char hasX = 'a';
		List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>();
		List<Integer> specialIndex = new ArrayList<Integer>();
		for (int i = 0; i < connections.size(); i++) {
			Map<String, Object> map = connections.get(i);
			String pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
			// A missing or empty pinyin counts as '#', so it falls into the special group below.
			if (pinyin == null || pinyin.length() == 0) {
				pinyin = "#";
			}
			char firstChar = pinyin.charAt(0);
			if (firstChar < 'a' || firstChar > 'z') {

				specialIndex.add(i);
			}
		}

		// Special rows are collected first and removed afterwards, so the indices gathered above
		// stay valid while they are read.
		for (Integer integer : specialIndex) {
			specialNamesConnections.add(connections.get(integer));
		}
		for (Map<String, Object> map : specialNamesConnections) {
			connections.remove(map);
		}

		for (int i = 0; i < connections.size(); i++) {
			Map<String, Object> map = connections.get(i);
			String pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
			char firstChar = pinyin.charAt(0);
			// Because the list is sorted, this records the first row of each new initial: pinyins
			// an, bo, bu, du give a→0, b→1, d→3.
			if (firstChar!=hasGot&&firstChar >= hasX && firstChar <= 'z') {
				this.charIndexMap.put(firstChar, i);
				hasGot = firstChar;
				hasX = (char) (hasX + 1);
			}
		}
		int addCount = 0;
		// Each header goes in at its recorded index plus the number of headers already inserted.
		// With a→0, b→1, d→3 the list becomes [A, an, B, bo, bu, D, du], and the map is updated to
		// a→0, b→2, d→5.
		for (char ch = 'a'; ch <= 'z'; ch++) {
			Integer inte = charIndexMap.get(ch);
			if (inte != null) {
				Map<String,Object> conMap = new HashMap<String,Object>();
				conMap.put("Letter", (int)ch);
				int newIndex = inte + addCount;
				connections.add(newIndex, conMap);
				charIndexMap.put(ch, newIndex);
				addCount++;
			}
		}
		int conSize = connections.size();
		// If any special names exist, a '#' header is appended at the current end and those rows
		// follow it, in the order they had in the sorted list.
		if(specialNamesConnections.size()>0){
			Map<String,Object> conMap = new HashMap<String,Object>();
			conMap.put("Letter", (int)'#');
			connections.add(conSize, conMap);
			charIndexMap.put('#', conSize);
			connections.addAll(conSize+1, specialNamesConnections);
		}
	}


    @Override
    public int getCount() {
        return mArrayList != null ? mArrayList.size() : 0;
    }
    public int getConnectionCount() {
        return userRelation != null ? userRelation.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; any other position is passed straight to the list.
        return mArrayList != null && mArrayList.size() > 0 ? mArrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public User getUser( int position) {

        // Header rows carry no "connection", so this returns null for them.
        Connection connection = (Connection)mArrayList.get(position).get("connection");
        if (connection == null) {
            return null;
        }
        return (User)mArrayList.get(position).get("user");
        
    }

    private LayoutInflater layoutInflater = LayoutInflater.from(XddApp.context);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	boolean isLetter = false;
    	// A row with no Connection is taken to be a header, and its "Letter" code is unboxed from
    	// Integer to char.
    	Connection connection  = (Connection)mArrayList.get(position).get("connection");
    	char indexLetter = 0;
    	if(connection==null){
    		indexLetter = (char)(int)(Integer)mArrayList.get(position).get("Letter");
    		if(indexLetter!=0){
    			isLetter = true;
    		}
    	}
    	
    	ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.common_connection_item,
            	parent, false);
            
            holder = new ViewHolder();
            holder.friendImage = (ImageView) convertView.findViewById(R.id.common_connection_friend_icn);
            holder.friendName = (TextView) convertView.findViewById(R.id.common_connection_friend_name);
            holder.btnAccept = (Button) convertView.findViewById(R.id.btn_accept);
            holder.btnReject = (Button) convertView.findViewById(R.id.btn_reject);
            holder.btnRemoveFriend = (ImageView) convertView.findViewById(R.id.btn_remove_friend);
            holder.LetterIndex = (TextView) convertView.findViewById(R.id.sigle_text);
            holder.conStub = (LinearLayout)convertView.findViewById(R.id.connection_stub);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Header rows hide the friend part of the layout and show the letter in upper case, so 'b'
        // is shown as "B" and '#' stays as is.
        if(isLetter){
        	holder.conStub.setVisibility(View.GONE);
        	TextView letter = holder.LetterIndex;
        	letter.setVisibility(View.VISIBLE);
        	letter.setTextColor(mActivity.getResources().getColor(R.color.menu_background_color));
        	letter.setTextColor(mActivity.getResources().getColor(R.color.white));
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            char[] chars = new char[1];
            chars[0] = Character.toUpperCase(indexLetter);
            String textShow = new String(chars);
            letter.setText(textShow);
            
        }else{
        	holder.conStub.setVisibility(View.VISIBLE);
        	holder.LetterIndex.setVisibility(View.GONE);
        	User user = (User)mArrayList.get(position).get("user");

        	if(user!=null){
        		EmotionManager.dealContent(holder.friendName, user.getMemoName());
	        	holder.friendName.setTextColor(mActivity.getResources().getColor(R.color.class_name_color));
        	
	            // Pending and active shows a grey name and no buttons. Pending and not active
	            // shows Accept and Reject. A connection that is not pending shows neither.
	            if(connection.pending) {
		            if (connection.active) {
						holder.friendName.setTextColor(mActivity.getResources().getColor(R.color.med_gray));
	            		holder.btnAccept.setVisibility(View.GONE);
	                    holder.btnReject.setVisibility(View.GONE);
	            	} else {
	            		holder.btnAccept.setVisibility(View.VISIBLE);
	                    holder.btnReject.setVisibility(View.VISIBLE);

	                    // Accept sends code 103 and Reject sends code 104, each with the friend's
	                    // id, to ConnectionActivity.listItemButtonOnClickHandle.
	                    holder.btnAccept.setOnClickListener(new OnClickConnectionButtonListener(connection.friendId, 103));
	                    holder.btnReject.setOnClickListener(new OnClickConnectionButtonListener(connection.friendId, 104));
	            	}
	            } else {
	            	holder.btnAccept.setVisibility(View.GONE);
	                holder.btnReject.setVisibility(View.GONE);
	            }
	
				// The icon loader takes its Activity from the parent view's context rather than
				// from mActivity.
				ImageLoader.loadUserIcon(holder.friendImage, (Activity) parent.getContext(), user);
	            // A long press on the avatar passes the friend's icon to IconLongClickListener.
	            holder.friendImage.setOnLongClickListener(new IconLongClickListener(user.icon , mActivity));
	
	
	            // The remove button is hidden for the secretary account and for the user sharing
	            // the current profile's kidUserId. Without a kid the profile holds "", not null.
	            if (isDisplayBtn && !user.id.equals(AccountDao.secretaryId)
	            		&& !(mProfile.kidUserId != null && mProfile.kidUserId.length() > 0 && mProfile.kidUserId.equals( user.kidUserId ) )) {
	            	holder.btnRemoveFriend.setVisibility(View.VISIBLE);
	            	// Removing a friend sends code 102 with the friend's id to the same activity
	            	// handler.
	            	holder.btnRemoveFriend.setOnClickListener(new OnClickConnectionButtonListener(connection.friendId, 102));
	            } else {
	            	holder.btnRemoveFriend.setVisibility(View.GONE);
	            }
	            // The "remove" label always shows or hides together with the remove button on the
	            // same row.
	            convertView.findViewById(R.id.remove_friend_label).setVisibility(holder.btnRemoveFriend.getVisibility());
        	}
        }

        return convertView;
    }

    /**
     * Each button gets its own listener instance holding the friend id and action code, so
     * recycled views pick up fresh values on every bind.
     */
    public class OnClickConnectionButtonListener implements View.OnClickListener {

        private String userid;
        private int type;

        public OnClickConnectionButtonListener(String useid, int type) {
            this.userid = useid;
            this.type = type;
        }

        public void onClick(View view) {
            mActivity.listItemButtonOnClickHandle(userid, type);
        }

    }

    /**
     * One cached view set per recycled row, used for both header and friend rows; conStub is the
     * friend part that header rows hide.
     */
    static class ViewHolder {
        ImageView friendImage;
        TextView friendName;
        Button btnAccept;
        Button btnReject;
        ImageView btnRemoveFriend;
        TextView LetterIndex;
        //区分该item是否是一个字母index
        LinearLayout conStub;
    }




}
