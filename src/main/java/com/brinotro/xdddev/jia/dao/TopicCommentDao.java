package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.TopicComment;

import java.util.Collections;
import java.util.List;

public class TopicCommentDao extends AbstractDao {

    /**
     * Every stored comment of the topic, oldest first.
     */
    public static List<TopicComment> getCommentsByTopicId(String topicId) {
        return getAll(TopicComment.class, false, "topic_id=?", new String[] { topicId }, null, null, "create_at asc",
                null);
    }

    /**
     * The size newest comments strictly older than until, returned oldest first so they can be put
     * in front of the shown ones.
     */
    public static List<TopicComment> loadMoreComment(String topicId, long until, int size) {
        List<TopicComment> list = getAll(TopicComment.class, false, "topic_id=? and create_at<?", new String[] {
                topicId, String.valueOf(until) }, null, null, "create_at desc", String.valueOf(size));
        Collections.reverse(list);
        return list;
    }
}
