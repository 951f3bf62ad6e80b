/*
 * Each instance serves one of five request kinds, fixed by its factory. The kind picks the HTTP
 * method in the constructor, the endpoint in getURL, the parameters in getParams and the handling
 * of the reply in handleJson. Replies are written to the local topic and topic comment tables, and
 * the stored topic's comment count is kept in step with what was added or removed. The authors and
 * reply targets met along the way are then fetched through UserProtocol in one call.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.TopicDao;
import com.brinotro.xdddev.jia.entity.Topic;
import com.brinotro.xdddev.jia.entity.TopicComment;
import com.brinotro.xdddev.jia.exception.XddException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forum topics and their comments: fetches topics by id, pages through a topic's comments,
 * posts and deletes a comment, and deletes a topic. What comes back is stored in TopicDao, the
 * forum's topic store and the topic_comment table, where the forum screens read it. 403 means
 * the user is not (or no longer) a member of the forum, 404 that the topic is gone.
 */
public class TopicCommentsProtocol extends JSONProtocol {

    private static final String URL_TOPICS = "s/topics/batch";
    /**
     * The %s is the topic id. A comment is posted and deleted at the same URL, told apart only by
     * the method the constructor sets.
     */
    private static final String URL_COMMENTS = "s/topic/%s/comments";
    private static final String URL_COMMENT = "s/topic/%s/comment";
    private static final String URL_TOPIC = "s/topic/%s";

    private static final int TYPE_BATCH = 1;
    private static final int TYPE_LIST = 2;
    private static final int TYPE_COMMENT = 3;
    private static final int TYPE_DELETE_COMMENT = 4;
    private static final int TYPE_DELETE_TOPIC = 5;

    private final int mType;
    private String mTopicId;
    private List<String> mTopicIds;
    private boolean mIsDeleteComment;
    private boolean mThrowExIfNotExist;
    private long mUntil;
    private int mCount;
    private String mText;
    private String mUserId;
    /**
     * Milliseconds, sent as createAt and matched as a decimal string against create_at when the
     * local row is deleted.
     */
    private long mCreateAt;
    /**
     * Stays false until a list reply is handled, and also when that reply has no hasMore field.
     */
    private boolean mHasMore;

    private TopicCommentsProtocol(int type, String topicId) {
        mType = type;
        mTopicId = topicId;
        // GET for the two reads, POST for a new comment, DELETE for both deletions.
        if (type == TYPE_BATCH || type == TYPE_LIST) {
            this.method = Method.GET;
        } else if (type == TYPE_COMMENT) {
            this.method = Method.POST;
        } else {
            this.method = Method.DELETE;
        }
    }

    /**
     * Up to count comments of the topic older than until (milliseconds); an until of 0 or less
     * gives the newest ones.
     */
    public static TopicCommentsProtocol getTopicCommentsListProtocol(String topicId, long until, int count) {
        TopicCommentsProtocol p = new TopicCommentsProtocol(TYPE_LIST, topicId);
        p.mUntil = until;
        p.mCount = count;
        return p;
    }

    /**
     * isDeleteComment replaces each topic's stored comments with the ones the server sends along;
     * throwExIfNotExist ends the request with 404 when one of the topics is missing from the
     * answer (the server itself answers 404 when none exists).
     */
    public static TopicCommentsProtocol getBatchTopicCommentsProtocol(Collection<String> topicIds,
            boolean isDeleteComment, boolean throwExIfNotExist) {
        TopicCommentsProtocol p = new TopicCommentsProtocol(TYPE_BATCH, null);
        // The ids are copied into a new list, so later changes to the caller's collection do not
        // alter this request. A null collection fails here.
        p.mTopicIds = new ArrayList<String>(topicIds);
        p.mIsDeleteComment = isDeleteComment;
        p.mThrowExIfNotExist = throwExIfNotExist;
        return p;
    }

    public static TopicCommentsProtocol getCommentTopicProtocol(String topicId, String text, String replyUserId) {
        TopicCommentsProtocol p = new TopicCommentsProtocol(TYPE_COMMENT, topicId);
        p.mText = text;
        p.mUserId = replyUserId;
        return p;
    }

    /**
     * A topic comment is known by its author and creation time (milliseconds).
     */
    public static TopicCommentsProtocol getDeleteCommentsProtocol(String topicId, String userId, long createAt) {
        TopicCommentsProtocol p = new TopicCommentsProtocol(TYPE_DELETE_COMMENT, topicId);
        p.mUserId = userId;
        p.mCreateAt = createAt;
        return p;
    }

    public static TopicCommentsProtocol getDeleteTopicProtocol(String topicId) {
        return new TopicCommentsProtocol(TYPE_DELETE_TOPIC, topicId);
    }

    /**
     * After a list request: whether older comments are left on the server.
     */
    public boolean hasMore() {
        return mHasMore;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_BATCH:
            return XddApp.SYSTEM_HOST + URL_TOPICS;
        case TYPE_LIST:
            return XddApp.SYSTEM_HOST + String.format(URL_COMMENTS, mTopicId);
        case TYPE_COMMENT:
        case TYPE_DELETE_COMMENT:
            return XddApp.SYSTEM_HOST + String.format(URL_COMMENT, mTopicId);
        default:
            return XddApp.SYSTEM_HOST + String.format(URL_TOPIC, mTopicId);
        }
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        switch (mType) {
        case TYPE_BATCH:
            // Joined in the list's order with commas, e.g. ids a, b and c become "a,b,c".
            StringBuilder ids = new StringBuilder();
            for (String id : mTopicIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
            }
            params.put("ids", ids.toString());
            break;
        case TYPE_LIST:
            // count is sent as given, whatever its value.
            params.put("count", mCount);
            if (mUntil > 0) {
                params.put("until", mUntil);
            }
            break;
        case TYPE_COMMENT:
            params.put("text", mText);
            // A null or empty replyUserId posts a plain comment rather than a reply.
            if (mUserId != null && mUserId.length() > 0) {
                params.put("replyUserId", mUserId);
            }
            break;
        case TYPE_DELETE_COMMENT:
            params.put("userId", mUserId);
            params.put("createAt", mCreateAt);
            break;
        default:
            break;
        }
    }

    @Override
    public void execute() throws Exception {
        // An empty batch sends no request, so neither storing nor the 404 check runs. mTopicIds is
        // never null here, because the only batch factory always fills it.
        if (mType == TYPE_BATCH && mTopicIds.isEmpty()) {
            return;
        }
        super.execute();
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        switch (mType) {
        case TYPE_BATCH:
            handleTopics(object);
            break;
        case TYPE_LIST:
            handleCommentList(object);
            break;
        case TYPE_COMMENT:
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                TopicComment comment = parseTopicComment(data);
                // When the server leaves out the topic id, the request's own id fills it in.
                if (comment.topicId == null || comment.topicId.length() == 0) {
                    comment.topicId = mTopicId;
                }
                // An existing row with the same author and time is not inserted again, e.g. when a
                // list reply has already stored it.
                if (findComment(mTopicId, comment.userId, comment.createAt.getTimeInMillis()) == null) {
                    AbstractDao.insert(comment);
                }
                // A count in the reply wins. Otherwise the stored count goes up by one, e.g. from
                // 4 to 5, even when the comment was already stored.
                updateCommentCount(object.optInt("commentCount", -1), 1);
            }
            break;
        case TYPE_DELETE_COMMENT:
            int deleted = AbstractDao.deleteAll(TopicComment.class, "topic_id=? and user_id=? and create_at=?",
                    new String[] { mTopicId, mUserId, String.valueOf(mCreateAt) });
            // Without a server count, the stored count drops by one only when a row was actually
            // removed, so deleting an unknown comment leaves 3 at 3.
            updateCommentCount(object.optInt("commentCount", -1), deleted > 0 ? -1 : 0);
            break;
        case TYPE_DELETE_TOPIC:
            // The topic's comments are removed along with the topic row, so none remain for a
            // topic that no longer exists locally.
            AbstractDao.deleteAll(TopicComment.class, "topic_id=?", new String[] { mTopicId });
            AbstractDao.deleteAll(Topic.class, "topic_id=?", new String[] { mTopicId });
            break;
        default:
            break;
        }
    }

    private void handleTopics(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        Set<String> userIds = new HashSet<String>();
        Set<String> found = new HashSet<String>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                checkCancel();
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                Topic topic = parseTopic(obj);
                updateTopic(topic);
                // found holds only the ids the reply really contained. The existence check below
                // compares the requested ids against it.
                found.add(topic.topicId);
                userIds.add(topic.userId);
                // The old comments go before the embedded ones are stored. The topic then keeps
                // exactly the comments in this reply, or none when the reply carries none for it.
                if (mIsDeleteComment) {
                    AbstractDao.deleteAll(TopicComment.class, "topic_id=?", new String[] { topic.topicId });
                }
                if (topic.comments != null) {
                    storeComments(topic.topicId, topic.comments, userIds);
                }
            }
        }
        // Users are fetched before the existence check, so the authors of the topics found are
        // loaded even when the request then fails with 404.
        fetchUsers(userIds);
        if (mThrowExIfNotExist) {
            // The first requested id missing from the reply ends the request. For example, asking
            // for a and b when only a comes back throws for b after a has been stored.
            for (String id : mTopicIds) {
                if (!found.contains(id)) {
                    throw new XddException(404, "Topic " + id + " does not exist.");
                }
            }
        }
    }

    private void handleCommentList(JSONObject object) throws Exception {
        // Defaults to false, so a reply without hasMore ends paging.
        mHasMore = object.optBoolean("hasMore", false);
        Set<String> userIds = new HashSet<String>();
        JSONArray data = object.optJSONArray("data");
        if (data != null) {
            storeComments(mTopicId, data, userIds);
        }
        // With a delta of 0 and no server count, the stored count is left as it is, since one page
        // says nothing about the total.
        updateCommentCount(object.optInt("commentCount", -1), 0);
        fetchUsers(userIds);
    }

    private void storeComments(String topicId, JSONArray comments, Set<String> userIds) {
        for (int i = 0; i < comments.length(); i++) {
            JSONObject obj = comments.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            TopicComment comment = parseTopicComment(obj);
            if (comment.topicId == null || comment.topicId.length() == 0) {
                comment.topicId = topicId;
            }
            // A topic comment is known by its author and its time within the topic.
            if (findComment(topicId, comment.userId, comment.createAt.getTimeInMillis()) == null) {
                AbstractDao.insert(comment);
            }
            // replyUserId can be null or empty for a plain comment. fetchUsers strips such ids
            // before asking.
            userIds.add(comment.userId);
            userIds.add(comment.replyUserId);
        }
    }

    /**
     * Callers insert only when this lookup returns null.
     */
    private static TopicComment findComment(String topicId, String userId, long createAt) {
        return AbstractDao.getObject(TopicComment.class, "topic_id=? and user_id=? and create_at=?",
                new String[] { topicId, userId, String.valueOf(createAt) });
    }

    /**
     * Takes the server's count when it sent one (not negative), otherwise moves the stored count
     * by delta.
     */
    private void updateCommentCount(int serverCount, int delta) {
        Topic topic = TopicDao.getObject(mTopicId);
        // Without a stored topic row there is no count to keep.
        if (topic == null) {
            return;
        }
        // For example, no server count (-1), a stored 0 and a delta of -1 give max(0, -1) = 0, so
        // the count never drops below zero. A server count of 7 replaces any stored value.
        int count = serverCount >= 0 ? serverCount : Math.max(0, topic.commentCount + delta);
        // The row is written only when the count actually changes.
        if (count != topic.commentCount) {
            topic.commentCount = count;
            TopicDao.update(topic);
        }
    }

    private static void fetchUsers(Set<String> userIds) throws Exception {
        // Null and empty ids are removed, so UserProtocol gets only real ids and is not called at
        // all for an empty set.
        userIds.remove(null);
        userIds.remove("");
        if (!userIds.isEmpty()) {
            UserProtocol.fetchUsers(userIds, false);
        }
    }
}
