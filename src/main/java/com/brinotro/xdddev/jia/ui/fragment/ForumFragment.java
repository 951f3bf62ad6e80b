/*
 * Keeps forum data flowing from two server requests into the local database, and from there back
 * to the screen. refreshForums runs ForumListProtocol and fetchTopics runs TopicListProtocol; each
 * writes to the store and, on success, calls loadLocal. loadLocal reads the store on a task,
 * builds a new mGroups and only then swaps it in for ForumListAdapter to draw. A set of maps keyed
 * by forum id ties this together: a paging window, the server's "has more" flag and the fetches in
 * flight. The adapter reads these to decide whether a "more" row shows and whether it spins.
 * updateUnread is the entry point; it does nothing until onCreateView has made the list.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ForumDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.TopicDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.AbstractStoreItem;
import com.brinotro.xdddev.jia.entity.Forum;
import com.brinotro.xdddev.jia.entity.ForumExtra;
import com.brinotro.xdddev.jia.entity.Topic;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.ForumInfoActivity;
import com.brinotro.xdddev.jia.ui.activity.ForumTopicCommentsActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.TopicItemView;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The forums the user belongs to, one group each (icon, name, members, unread count), with the
 * forum's topics under it, newest first. Opening a group fetches the newest topics, which also
 * counts as reading the forum; a "more" row at the end pages back. The arrow of a group opens the
 * forum's info, a topic opens its comments. The list is refreshed from the server on every
 * resume and shown from the local store meanwhile.
 */
public class ForumFragment extends BaseFragment {

    private static final String TAG = "ForumFragment";

    /**
     * Used both as the count asked of the server and as the step by which a forum's local window
     * grows. A forum that has never been paged shows one page.
     */
    private static final int PAGE_SIZE = 20;

    private ExpandableListView mListView;
    private TextView mEmptyText;
    private ForumListAdapter mAdapter;

    /**
     * Replaced as a whole by loadLocal, never edited in place. The adapter and the click listeners
     * index into whichever list is current.
     */
    private List<ForumGroup> mGroups = new ArrayList<ForumGroup>();
    /** How many stored topics each forum shows; grows by a page with every "more". */
    private Map<String, Integer> mShownCounts = new HashMap<String, Integer>();
    /** Whether the server told it has topics older than the ones fetched, by forum. */
    private Map<String, Boolean> mServerHasMore = new HashMap<String, Boolean>();
    /**
     * Ids of forums with a topic fetch in flight. It stops duplicate fetches and switches the
     * "more" row to its spinner.
     */
    private Set<String> mLoadingForums = new HashSet<String>();
    /**
     * Set while the forum list request runs, so overlapping calls to updateUnread send only one
     * request.
     */
    private boolean mRefreshing = false;
    /**
     * Stays true until the first successful loadLocal. Until then updateUnread reads the store
     * before asking the server, and the refresh shows a progress dialog.
     */
    private boolean mFirstLoad = true;

    /**
     * One forum and what its group shows.
     */
    private static class ForumGroup {
        Forum forum;
        /**
         * Never negative; loadLocal clamps the stored count at 0.
         */
        int unread;
        /**
         * How many items the forum's topic store holds. loadMore compares it with the shown count
         * to decide between widening the window and asking the server.
         */
        int storeTotal;
        /**
         * Only topics whose author is stored, so the list can be shorter than the shown count.
         */
        List<Topic> topics = new ArrayList<Topic>();
    }

    public static ForumFragment newInstance() {
        return new ForumFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forum, container, false);
        mListView = (ExpandableListView) rootView.findViewById(R.id.forum_list);
        mEmptyText = (TextView) rootView.findViewById(R.id.forum_list_empty);
        mAdapter = new ForumListAdapter();
        mListView.setAdapter(mAdapter);
        // Expanding a group always asks for the newest page, with until = -1. That page also
        // clears the forum's unread count on the server and in the store.
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The listener can fire for a position from a list that loadLocal has since
                // replaced with a shorter one.
                if (groupPosition < mGroups.size()) {
                    fetchTopics(mGroups.get(groupPosition).forum.forumId, -1);
                }
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                if (groupPosition >= mGroups.size()) {
                    return false;
                }
                ForumGroup group = mGroups.get(groupPosition);
                // Positions past the topics belong to the single "more" row that getChildrenCount
                // may append.
                if (childPosition < group.topics.size()) {
                    Intent intent = new Intent(getBaseActivity(), ForumTopicCommentsActivity.class);
                    intent.putExtra("com.brinotro.xdddev.jia.String", group.topics.get(childPosition).topicId);
                    startActivityWithTitle(intent);
                } else {
                    loadMore(group);
                }
                // Consumes the click whichever row it was.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void updateUnread() {
        // Before onCreateView there is no list or adapter to fill.
        if (mListView == null) {
            return;
        }
        // On the first call the stored forums are shown at once, while the server refresh runs.
        if (mFirstLoad) {
            loadLocal();
        }
        refreshForums();
    }

    private void startForumInfo(String forumId) {
        Intent intent = new Intent(getBaseActivity(), ForumInfoActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", forumId);
        startActivityWithTitle(intent);
    }

    // ------------------------------------------------------------------ loading

    private void refreshForums() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new ForumListProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException exception) {
                        // Cleared before the result is looked at, so a failed refresh does not
                        // block later ones.
                        mRefreshing = false;
                        closeProgressBar();
                        // Success rereads the store to show what the protocol wrote. Code 50000 is
                        // passed over silently; any other failure goes to onException.
                        if (code == 0) {
                            loadLocal();
                        } else if (code != 50000) {
                            onException(code, exception, -1);
                        }
                    }
                });
        registerThread(thread);
        // Later refreshes run in the background behind the list already shown, so only the first
        // shows progress.
        if (mFirstLoad) {
            startProgressBar(R.string.common_processing, thread);
        }
    }

    /**
     * Fetches one page of the forum's topics: the newest when until is -1, otherwise those older
     * than until (ms).
     */
    private void fetchTopics(final String forumId, final long until) {
        // Set.add returns false when the id is already present. A second request for a forum whose
        // fetch is still running is therefore dropped; a null id is ignored too.
        if (forumId == null || !mLoadingForums.add(forumId)) {
            return;
        }
        // Redraws at once so the forum's "more" row switches to its spinner.
        mAdapter.notifyDataSetChanged();
        final TopicListProtocol protocol = new TopicListProtocol(forumId, until, PAGE_SIZE);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                // Removed whatever the outcome, so the next expand or "more" can fetch again.
                mLoadingForums.remove(forumId);
                if (code == 0) {
                    mServerHasMore.put(forumId, protocol.hasMore());
                    // An older page widens the window by a page so the topics just stored become
                    // visible; the newest page leaves the window alone. Example: a window of 20
                    // becomes 40 after a page older than the 20th topic arrives.
                    if (until > 0) {
                        mShownCounts.put(forumId, shownCount(forumId) + PAGE_SIZE);
                    }
                    loadLocal();
                    return;
                }
                // Only a redraw on failure, to turn the spinner back into the "more" text; the
                // shown topics stay.
                mAdapter.notifyDataSetChanged();
                BaseActivity activity = getBaseActivity();
                if (code == 403 || code == 404) {
                    // The forum is gone or the user was taken out of it: the forum list tells.
                    if (activity != null) {
                        activity.activityToast.show(code == 403 ? R.string.forum_error_not_forum_member
                                : R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
                    }
                    // Reloading the forum list drops the forum from the store once the server no
                    // longer lists it.
                    refreshForums();
                } else if (code != 50000) {
                    onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
    }

    /**
     * Shows more of the forum's stored topics, or fetches older ones when all stored are shown.
     */
    private void loadMore(ForumGroup group) {
        String forumId = group.forum.forumId;
        // The local store is drained before the network is used. Example: with 45 stored topics,
        // the window goes 20, 40, 60 by taps; only once it reaches 60, at least 45, does a tap
        // fetch from the server.
        if (shownCount(forumId) < group.storeTotal) {
            mShownCounts.put(forumId, shownCount(forumId) + PAGE_SIZE);
            loadLocal();
        } else if (Boolean.TRUE.equals(mServerHasMore.get(forumId)) && group.topics.size() > 0) {
            Topic oldest = group.topics.get(group.topics.size() - 1);
            fetchTopics(forumId, oldest.createAt.getTimeInMillis());
        }
    }

    private int shownCount(String forumId) {
        Integer count = mShownCounts.get(forumId);
        // Default for a forum that has not been paged yet.
        return count != null ? count : PAGE_SIZE;
    }

    private boolean hasMoreRow(ForumGroup group) {
        String forumId = group.forum.forumId;
        // Example: with 20 shown of 20 stored, the row shows only if the last fetch said the
        // server has more; with 20 shown of 25 stored, it always shows.
        return shownCount(forumId) < group.storeTotal || Boolean.TRUE.equals(mServerHasMore.get(forumId));
    }

    /**
     * Reads the forums and their shown topics from the local store off the UI thread, then shows
     * them.
     */
    private void loadLocal() {
        // Copied on the UI thread so the background read never touches the live map. A page added
        // while the read runs takes effect on the next load.
        final Map<String, Integer> shownCounts = new HashMap<String, Integer>(mShownCounts);
        // Filled off the UI thread and assigned to mGroups only on success, so the adapter never
        // sees a half-built list.
        final List<ForumGroup> groups = new ArrayList<ForumGroup>();
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                String accountId = AccountDao.getCurrentUserId();
                // Only the current account's forums, oldest created first, which fixes the group
                // order.
                List<Forum> forums = AbstractDao.getAll(Forum.class, false, "account_id=?",
                        new String[] { accountId }, null, null, "create_at asc", null);
                for (Forum forum : forums) {
                    // Lets a cancelled load stop between forums instead of reading every store.
                    checkCancel();
                    ForumGroup group = new ForumGroup();
                    group.forum = forum;
                    ForumExtra unread = AbstractDao.getObject(ForumExtra.class,
                            "forum_id=? and type=? and account_id=?",
                            new String[] { forum.forumId, String.valueOf(ForumExtra.TYPE_UNREAD), accountId });
                    group.unread = unread != null ? Math.max(0, unread.unread) : 0;

                    StoreMgr store = StoreMgr.openForumTopicStore(forum.forumId);
                    group.storeTotal = store.getTotal();
                    Integer shown = shownCounts.get(forum.forumId);
                    // The store gives at most the forum's window of items. Topics without a row or
                    // without a stored author are then skipped, so a group can show fewer.
                    for (AbstractStoreItem item : store.listWithLimit(shown != null ? shown : PAGE_SIZE)) {
                        Topic topic = TopicDao.getObject(item.extId);
                        // A topic row needs its author stored locally.
                        if (topic != null && UserDao.exists(topic.userId)) {
                            group.topics.add(topic);
                        }
                    }
                    groups.add(group);
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                // On success the first load is over, and the empty text follows the new list.
                if (code == 0) {
                    mFirstLoad = false;
                    mGroups = groups;
                    mAdapter.notifyDataSetChanged();
                    mEmptyText.setVisibility(mGroups.isEmpty() ? View.VISIBLE : View.GONE);
                } else if (code != 50000) {
                    // A failed read is only logged; the list on screen stays as it was.
                    LogUtils.e(TAG, "cannot read the forums", exception);
                }
            }
        });
        registerThread(thread);
    }

    // ------------------------------------------------------------------ list

    private class ForumListAdapter extends BaseExpandableListAdapter {

        /**
         * The two child view types let the list recycle topic rows and "more" rows separately.
         */
        private static final int CHILD_TOPIC = 0;
        private static final int CHILD_MORE = 1;

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ForumGroup group = mGroups.get(groupPosition);
            // One row per shown topic, plus one "more" row when hasMoreRow allows it.
            return group.topics.size() + (hasMoreRow(group) ? 1 : 0);
        }

        @Override
        public ForumGroup getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ForumGroup group = mGroups.get(groupPosition);
            return childPosition < group.topics.size() ? group.topics.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // With hasStableIds, these ids are what the list uses to match groups across reloads.
            // The forum's row identity serves, and each topic's identity serves for children.
            return mGroups.get(groupPosition).forum.identity;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            ForumGroup group = mGroups.get(groupPosition);
            // The "more" row has no entity, so it is given -1.
            return childPosition < group.topics.size() ? group.topics.get(childPosition).identity : -1;
        }

        @Override
        public boolean hasStableIds() {
            // Keeps the opened groups open when the list is reloaded.
            return true;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Must agree with getChildView, which draws a topic for these positions and the "more"
            // row otherwise.
            return childPosition < mGroups.get(groupPosition).topics.size() ? CHILD_TOPIC : CHILD_MORE;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows keep no holder; their views are looked up on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum, parent, false);
            }
            final ForumGroup group = mGroups.get(groupPosition);
            ImageView icon = (ImageView) convertView.findViewById(R.id.forum_item_icon);
            TextView name = (TextView) convertView.findViewById(R.id.forum_item_name);
            TextView count = (TextView) convertView.findViewById(R.id.forum_item_count);
            TextView unread = (TextView) convertView.findViewById(R.id.forum_item_unread);
            ImageView info = (ImageView) convertView.findViewById(R.id.forum_item_info);

            ImageLoader.load(DownloadedImageManager.getInstance(), group.forum.icon, ImageProtocol.Shrink.THUMBNAIL,
                    icon, getBaseActivity(), R.drawable.forum_default_icon);
            EmotionManager.dealContent(name, group.forum.name != null ? group.forum.name : "");
            count.setText(parent.getContext().getString(R.string.forum_member_count, group.forum.memberCount));
            if (group.unread > 0) {
                unread.setVisibility(View.VISIBLE);
                // The badge shows at most two digits: 150 unread reads "99+".
                unread.setText(group.unread > 99 ? "99+" : String.valueOf(group.unread));
            } else {
                unread.setVisibility(View.GONE);
            }
            // Reattached on every bind so a recycled row opens the forum it now shows.
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startForumInfo(group.forum.forumId);
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ForumGroup group = mGroups.get(groupPosition);
            if (childPosition < group.topics.size()) {
                // A recycled view is reused for a topic only if it is already a TopicItemView.
                TopicItemView topicView = convertView instanceof TopicItemView ? (TopicItemView) convertView
                        : new TopicItemView(parent.getContext());
                topicView.setTopic(group.topics.get(childPosition), getBaseActivity());
                topicView.setTopicCommentCountImg(R.drawable.forum_comments_count);
                return topicView;
            }
            // A "more" row is inflated when nothing can be reused, or when the recycled view is a
            // topic row.
            if (convertView == null || convertView instanceof TopicItemView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_more, parent, false);
            }
            // While the forum's fetch runs, the row shows the spinner instead of its text.
            boolean loading = mLoadingForums.contains(group.forum.forumId);
            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.forum_more_progress);
            TextView text = (TextView) convertView.findViewById(R.id.forum_more_text);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
            text.setVisibility(loading ? View.GONE : View.VISIBLE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // ------------------------------------------------------------------ requests

    /**
     * GET s/forums: the forums the user belongs to. They replace the account's stored forums;
     * a forum no longer listed is removed.
     */
    private static class ForumListProtocol extends JSONProtocol {

        ForumListProtocol() {
            this.method = Method.GET;
        }

        @Override
        protected String getURL() {
            return XddApp.SYSTEM_HOST + "s/forums";
        }

        @Override
        protected void handleJson(JSONObject object) throws Exception {
            // With no data array the stored forums are left untouched. An empty array, though,
            // deletes all of them below.
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return;
            }
            Set<String> forumIds = new HashSet<String>();
            // Every insert, update and deletion commits together. An exception skips
            // setTransactionSuccessful, and endTransaction in the finally block then rolls the
            // whole batch back.
            XddApp.database.beginTransaction();
            try {
                for (int i = 0; i < data.length(); i++) {
                    checkCancel();
                    JSONObject obj = data.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    Forum forum = parseForum(obj);
                    // Entries without an id are not stored and not kept in forumIds.
                    if (forum.forumId == null || forum.forumId.length() == 0) {
                        continue;
                    }
                    forumIds.add(forum.forumId);
                    Forum local = ForumDao.getObject(forum.forumId);
                    if (local != null) {
                        // The list carries no member ids; the stored ones stay.
                        forum.identity = local.identity;
                        forum.memberString = local.memberString;
                        forum.members = local.members;
                        AbstractDao.update(forum);
                    } else {
                        AbstractDao.insert(forum);
                    }
                }
                // Every stored forum of the account is checked against the ids just received.
                List<Forum> stored = AbstractDao.getAll(Forum.class, false, "account_id=?",
                        new String[] { mAccountId }, null, null, null, null);
                for (Forum forum : stored) {
                    if (!forumIds.contains(forum.forumId)) {
                        AbstractDao.deleteAll(Forum.class, "forum_id=? and account_id=?",
                                new String[] { forum.forumId, mAccountId });
                    }
                }
                XddApp.database.setTransactionSuccessful();
            } finally {
                XddApp.database.endTransaction();
            }
        }
    }

    /**
     * GET s/forum/:id/topics?count=&until=: one page of a forum's topics, newest first. They go to
     * the topic table and the forum's topic store, their authors are fetched. The newest page also
     * drops stored topics the server no longer has, and clears the forum's unread count, since the
     * server counts that page as reading the forum.
     */
    private static class TopicListProtocol extends JSONProtocol {

        private final String mForumId;
        private final long mUntil;
        private final int mCount;
        private boolean mHasMore;

        TopicListProtocol(String forumId, long until, int count) {
            mForumId = forumId;
            mUntil = until;
            mCount = count;
            this.method = Method.GET;
        }

        /**
         * Read by fetchTopics after the request ends. It is false when the response had no data
         * array.
         */
        boolean hasMore() {
            return mHasMore;
        }

        @Override
        protected String getURL() {
            String id;
            try {
                // The id is encoded because it becomes a path segment. UTF-8 is always supported,
                // so the raw-id branch is a formality.
                id = URLEncoder.encode(mForumId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                id = mForumId;
            }
            return XddApp.SYSTEM_HOST + "s/forum/" + id + "/topics";
        }

        @Override
        protected void getParams(Map<String, Object> params) {
            params.put("count", mCount);
            // A page with no until is the newest page; fetchTopics passes -1 for it.
            if (mUntil > 0) {
                params.put("until", mUntil);
            }
        }

        @Override
        protected void handleJson(JSONObject object) throws Exception {
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return;
            }
            mHasMore = object.optBoolean("hasMore", false);

            List<Topic> topics = new ArrayList<Topic>();
            Set<String> userIds = new HashSet<String>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                Topic topic = parseTopic(obj);
                if (topic.topicId == null || topic.topicId.length() == 0) {
                    continue;
                }
                // Topics sent without a forum id are filed under the requested forum.
                if (topic.forumId == null || topic.forumId.length() == 0) {
                    topic.forumId = mForumId;
                }
                topics.add(topic);
                userIds.add(topic.userId);
                JSONArray comments = topic.comments;
                for (int j = 0; comments != null && j < comments.length(); j++) {
                    JSONObject comment = comments.optJSONObject(j);
                    if (comment != null) {
                        // Commenters and the users they reply to are fetched along with authors;
                        // optString gives "" for a missing field.
                        userIds.add(comment.optString("user"));
                        userIds.add(comment.optString("replyUserId"));
                    }
                }
            }
            // Drops the empty ids left by missing fields before the fetch.
            userIds.remove("");
            userIds.remove(null);
            if (!userIds.isEmpty()) {
                // Authors have to be stored first, since loadLocal hides topics whose author is
                // not stored.
                UserProtocol.fetchUsers(userIds, false);
            }
            // Cancellation is checked after the user fetch and before the store is changed.
            checkCancel();

            StoreMgr store = StoreMgr.openForumTopicStore(mForumId);
            Set<String> combinIds = new HashSet<String>();
            String oldest = null;
            for (Topic topic : topics) {
                Map<String, String> info = updateTopic(topic);
                // A topic stored earlier may have left the store; this puts it back.
                store.insertItem(info, topic.type);
                String combinId = info.get("combinId");
                combinIds.add(combinId);
                // The smallest combinId is taken as the page's oldest topic; it marks the lower
                // edge of the page for the cleanup below.
                if (oldest == null || combinId.compareTo(oldest) < 0) {
                    oldest = combinId;
                }
            }
            // Only the newest page cleans the store, since it alone covers everything from the
            // newest topic down.
            if (mUntil <= 0) {
                for (AbstractStoreItem item : store.listWithLimit(0)) {
                    if (combinIds.contains(item.combinId)) {
                        continue;
                    }
                    // Stored topics within the page's range that the page lacks were deleted.
                    if (oldest == null || (item.combinId != null && item.combinId.compareTo(oldest) > 0)) {
                        store.removeByCombinId(item.combinId);
                    }
                }
                // Deleting the row brings the forum's unread badge to 0 on the next loadLocal.
                AbstractDao.deleteAll(ForumExtra.class, "forum_id=? and type=? and account_id=?",
                        new String[] { mForumId, String.valueOf(ForumExtra.TYPE_UNREAD), mAccountId });
            }
        }
    }
}
