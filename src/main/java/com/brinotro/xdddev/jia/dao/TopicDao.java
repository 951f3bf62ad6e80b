/*
 * Looks up one stored Topic by topic_id; the query does not filter by the current account.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Topic;

public class TopicDao extends AbstractDao {

    /**
     * A null id gives null.
     */
    public static Topic getObject(String topicId) {
        if (topicId == null) {
            return null;
        }
        return getObject(Topic.class, "topic_id=?", new String[] { topicId });
    }
}
