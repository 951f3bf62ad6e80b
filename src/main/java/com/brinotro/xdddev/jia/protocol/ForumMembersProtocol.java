/*
 * Two request kinds share this class and are fixed by the static factory used: listing sends a GET
 * to the members path with page and count, and removing sends a DELETE to one member's path with
 * no parameters. The type chosen at construction decides the method, URL, parameters and response
 * handling. For a list, handleJson reads the total and hasMore, fetches the listed users through
 * UserProtocol, rebuilds the page from UserDao in the server's order and writes the total into
 * ForumDao. Callers read the results through the getters after the request has run.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ForumDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a forum's members page by page (the users are fetched into UserDao), or removes one
 * member. 403 means the current user may not manage the forum, 404 that the forum or member is
 * unknown.
 */
public class ForumMembersProtocol extends JSONProtocol {

    private static final String URL_MEMBERS = "s/forum/%s/members";
    private static final String URL_MEMBER = "s/forum/%s/member/%s";

    private static final int TYPE_LIST = 1;
    private static final int TYPE_DELETE = 2;

    private final int mType;
    private final String mForumId;
    private String mUserId;
    private int mPage;
    private int mPageSize;

    private List<User> mResultMembers = new ArrayList<User>();
    private boolean mResultHasMore;
    private int mResultCount;

    private ForumMembersProtocol(int type, String forumId) {
        mType = type;
        mForumId = forumId;
        // Any type other than TYPE_LIST becomes DELETE, so a new type added here would need its
        // own branch.
        this.method = type == TYPE_LIST ? Method.GET : Method.DELETE;
    }

    /**
     * page counts from 0; a pageSize of 0 or less lets the server pick its page size.
     */
    public static ForumMembersProtocol getMembersProtocol(String forumId, int page, int pageSize) {
        ForumMembersProtocol p = new ForumMembersProtocol(TYPE_LIST, forumId);
        p.mPage = page;
        p.mPageSize = pageSize;
        return p;
    }

    public static ForumMembersProtocol getDeleteMemberProtocol(String forumId, String userId) {
        ForumMembersProtocol p = new ForumMembersProtocol(TYPE_DELETE, forumId);
        p.mUserId = userId;
        return p;
    }

    @Override
    protected String getURL() {
        if (mType == TYPE_DELETE) {
            // mUserId is only set by getDeleteMemberProtocol, so this path is built only for
            // removals.
            return XddApp.SYSTEM_HOST + String.format(URL_MEMBER, mForumId, mUserId);
        }
        return XddApp.SYSTEM_HOST + String.format(URL_MEMBERS, mForumId);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_LIST) {
            // A negative page is clamped, so page -3 is sent as page 0; count is left out entirely
            // when mPageSize is 0 or less.
            params.put("page", Math.max(0, mPage));
            if (mPageSize > 0) {
                params.put("count", mPageSize);
            }
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // A removal's answer is not read, so the getters keep their defaults: an empty list, false
        // and 0.
        if (mType != TYPE_LIST) {
            return;
        }
        JSONObject data = object.optJSONObject("data");
        // Without a data object nothing is stored, and the forum's member count in ForumDao is
        // left as it was.
        if (data == null) {
            return;
        }
        mResultCount = data.optInt("count");
        mResultHasMore = data.optBoolean("hasMore", false);
        JSONArray members = data.optJSONArray("members");
        // The list keeps the server's order and any duplicates for building the page; the set
        // removes duplicates and empty ids so each user is fetched only once.
        List<String> ids = members == null ? new ArrayList<String>() : parseMember(members);
        Set<String> toFetch = new HashSet<String>(ids);
        toFetch.remove("");
        if (!toFetch.isEmpty()) {
            UserProtocol.fetchUsers(toFetch, false);
        }
        List<User> users = new ArrayList<User>();
        // Ids that are still not in UserDao after the fetch are skipped, so the page can be
        // shorter than the id list; an id listed twice gives the same user twice.
        for (String id : ids) {
            User user = UserDao.getUserByID(id);
            if (user != null) {
                users.add(user);
            }
        }
        mResultMembers = users;
        // optInt gives 0 when "count" is absent, so such an answer stores 0 as the forum's member
        // count.
        ForumDao.updateForumMemberCount(mForumId, mResultCount);
    }

    public List<User> getResultMembers() {
        return mResultMembers;
    }

    public boolean isResultHasMore() {
        return mResultHasMore;
    }

    /**
     * The forum's total member count, not the size of this page.
     */
    public int getResultCount() {
        return mResultCount;
    }
}
