/*
 * Builds a GET request for either the visitors of a note or the users who reacted to it, then
 * parses the paged reply into Visitor entries. The two factory methods pick the mode. getURL puts
 * the note id into the matching path under XddApp.SYSTEM_HOST, and getParams adds the page number.
 * handleJson reads the "data" object, sets the has-more flag, fills the list and hands the
 * collected user ids to UserProtocol.fetchUsers. Until handleJson has seen a reply with "data",
 * getVisitors returns null and hasNextPage returns false.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorProtocol extends JSONProtocol {
	/**
	 * A user id paired with an emotion code; the code is EMOTION_NONE when the reply gives none.
	 */
	public static class Visitor {
		public static final int EMOTION_NONE = -1;
		public String userId;
		public int emotion;
		
		public Visitor(String userId, int emotion) {
			this.userId = userId;
			this.emotion = emotion;
		}
		
		/**
		 * Visit entries arrive as bare id strings, so the whole string becomes the user id and no
		 * emotion is attached.
		 */
		public static Visitor fromJSON(String json) {
			return new Visitor(json, EMOTION_NONE);
		}
		
		/**
		 * optString yields an empty id when "userId" is missing, and optInt falls back to
		 * EMOTION_NONE when "emotion" is absent or not numeric.
		 */
		public static Visitor fromJSON(JSONObject json) {
			return new Visitor(json.optString("userId"), json.optInt("emotion", EMOTION_NONE));
		}
	}
		
	private boolean mHasNext;
	private int mType;
	private List<Visitor> mVisitors = null;
	private static final String URL_VISITORS_FORMAT = "s/note/%s/visits/ex";
	private static final String URL_LIKED_USERS_URL_FORMAT = "s/note/%s/emotions";
	private String mNoteId;
	private int mPage;
	private static final int TYPE_VISITORS = 1;
	private static final int TYPE_LIKED_USERS = 2;

	/**
	 * likedUserOnly selects TYPE_LIKED_USERS, otherwise TYPE_VISITORS; both modes use GET.
	 */
	private VisitorProtocol(String noteId, int page, boolean likedUserOnly) {
		mNoteId = noteId;
		mPage = page;
		method = Method.GET;
		mType = likedUserOnly ? TYPE_LIKED_USERS : TYPE_VISITORS;
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	public static VisitorProtocol getVisitorProtocol(String noteId, int page) {
		return new VisitorProtocol(noteId,page, false);
	}
	
	public static VisitorProtocol getLikedProtocol(String noteId, int page) {
		return new VisitorProtocol(noteId,page, true);
		
	}
	@Override
	protected void handleJson(JSONObject object) throws Exception {
		if (object == null)
			return;
		JSONObject suObject  = object.optJSONObject("data");
		if (suObject ==null)
			return;
		 mVisitors  = new ArrayList<VisitorProtocol.Visitor>();
		// Any nonzero "hasMore", such as 1 or 2, means another page follows; a missing key reads
		// as 0, so it counts as the last page.
		int hasNext = suObject.optInt("hasMore");
		if (hasNext==0) {
			mHasNext = false;
		}else {
			mHasNext = true;
		}
		mVisitors.clear();
		String arrayKey = null;
		// The set removes duplicates, so a user listed twice is passed to fetchUsers once, while
		// mVisitors keeps every entry in reply order.
		Set<String> userIds; 
		if (mType == TYPE_VISITORS) {
			arrayKey = "visits";
			JSONArray jArray = suObject.optJSONArray(arrayKey);
			int length = jArray == null ? 0 : jArray.length();
			if (jArray==null || (length <=0 )) {
				
			}else {
				userIds = new HashSet<String>();
				for (int i=0;i<length;i++) {
					String userId = jArray.optString(i);
					Visitor visitor = Visitor.fromJSON(userId);
					userIds.add(userId);
					mVisitors.add(visitor);
				}
				if(userIds.size()>0) {
					UserProtocol.fetchUsers(userIds, false);
				}
			}
		}else if (mType == TYPE_LIKED_USERS) {
			arrayKey = "emotions";
			JSONArray jArray = suObject.optJSONArray(arrayKey);
			int length = jArray == null ? 0 : jArray.length();
			if (jArray==null || (length <=0 )) {
				
			}else {     
				userIds = new HashSet<String>();
				for (int i=0;i<length;i++) {
					// Liked entries are objects carrying both userId and emotion, unlike the plain
					// strings under "visits".
					JSONObject uObject = jArray.optJSONObject(i);
					Visitor visitor = Visitor.fromJSON(uObject);
					userIds.add(visitor.userId);
					mVisitors.add(visitor);
				}
				if(userIds.size()>0) {
					UserProtocol.fetchUsers(userIds, false);
				} 
			}
		}
		
	}

	@Override
	protected String getURL() {
		String format;
		if (mType == TYPE_LIKED_USERS) {
			format = URL_LIKED_USERS_URL_FORMAT;
		} else if (mType == TYPE_VISITORS) {
			format = URL_VISITORS_FORMAT;
		} else {
			return null;
		}
		// Example: note id "abc" in visitor mode gives SYSTEM_HOST followed by
		// "s/note/abc/visits/ex".
		return XddApp.SYSTEM_HOST + String.format(format, mNoteId);
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// A page of 0 or below sends no page parameter at all.
		if (mPage > 0) {
			params.put("page", mPage);
		}
	}

	public boolean hasNextPage() {
		return mHasNext;
	}

	public List<Visitor> getVisitors() {
		return mVisitors;
	}

}
