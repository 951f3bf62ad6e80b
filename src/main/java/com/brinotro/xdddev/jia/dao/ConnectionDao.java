package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Connection;

import java.util.List;

public class ConnectionDao extends AbstractDao {

    public static Connection getConnection(String userId, String friendId) {
        if (userId == null || friendId == null) {
            return null;
        }
        return getObject(Connection.class, "user_id=? and friend_id=?", new String[] { userId, friendId });
    }

    /**
     * Every stored connection of the user, whatever its state.
     */
    public static List<Connection> getUserConnections(String userId) {
        return getAll(Connection.class, new QueryBuilder().addEquals("user_id", userId));
    }

    /**
     * The user's accepted friends: connections no longer pending.
     */
    public static List<Connection> getConnectedConnections(String userId) {
        QueryBuilder q = new QueryBuilder().addEquals("user_id", userId).addEquals("pending", false);
        return getAll(Connection.class, q);
    }

    /**
     * Requests that others sent to the user and that wait for the user's answer: pending and not
     * started by the user.
     */
    public static List<Connection> getInactivePendingRequests(String userId) {
        QueryBuilder q = new QueryBuilder().addEquals("user_id", userId).addEquals("pending", true)
                .addEquals("active", false);
        return getAll(Connection.class, q);
    }
}
