package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.entity.Connection;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads friend connections into ConnectionDao: all of the current user's (pending ones included),
 * the friends another user has in common with the current user (stored under that user's id),
 * or the one connection between the current user and another user.
 */
public class ConnectionProtocol extends JSONProtocol {

    public enum ConnectionType {
        GET_ME_CONNECTIONS, GET_USER_CONNECTIONS, GET_USER_CONNECTION
    }

    private static final String URL_ME_CONNECTIONS = "s/connections";
    private static final String URL_USER_CONNECTIONS = "s/user/%s/connections";
    private static final String URL_CONNECTION = "s/connection/%s";

    private final ConnectionType mType;
    private final String mUserId;

    /**
     * self true lists the current user's connections (userId is not needed); false lists the
     * friends userId has in common with the current user.
     */
    public ConnectionProtocol(String userId, Boolean self) {
        this(userId, Boolean.TRUE.equals(self) || userId == null ? ConnectionType.GET_ME_CONNECTIONS
                : ConnectionType.GET_USER_CONNECTIONS);
    }

    /**
     * With GET_USER_CONNECTION, 404 means the two users are not connected; the stored connection
     * is left for the caller to drop.
     */
    public ConnectionProtocol(String userId, ConnectionType type) {
        mUserId = userId;
        mType = type;
        this.method = Method.GET;
    }

    public static ConnectionProtocol getMeConnectionProtocol() {
        return new ConnectionProtocol(null, ConnectionType.GET_ME_CONNECTIONS);
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case GET_ME_CONNECTIONS:
            return XddApp.SYSTEM_HOST + URL_ME_CONNECTIONS;
        case GET_USER_CONNECTIONS:
            return XddApp.SYSTEM_HOST + String.format(URL_USER_CONNECTIONS, mUserId);
        case GET_USER_CONNECTION:
            return XddApp.SYSTEM_HOST + String.format(URL_CONNECTION, mUserId);
        default:
            return null;
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        if (mType == ConnectionType.GET_USER_CONNECTION) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                Connection connection = parseConnection(data);
                connection.userId = mAccountId;
                storeConnection(connection);
            }
            return;
        }
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        String owner = mType == ConnectionType.GET_ME_CONNECTIONS ? mAccountId : mUserId;
        Set<String> friendIds = new HashSet<String>();
        // The list replaces the stored one, so ended connections disappear.
        XddApp.database.beginTransaction();
        try {
            AbstractDao.deleteAll(Connection.class, "user_id=?", new String[] { owner });
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                Connection connection = parseConnection(obj);
                connection.userId = owner;
                AbstractDao.insert(connection);
                friendIds.add(connection.friendId);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
        checkCancel();
        UserProtocol.fetchUsers(friendIds, false);
    }

    /**
     * Keeps one row per pair of users.
     */
    static void storeConnection(Connection connection) {
        Connection existing = ConnectionDao.getConnection(connection.userId, connection.friendId);
        if (existing == null) {
            AbstractDao.insert(connection);
        } else {
            connection.identity = existing.identity;
            AbstractDao.update(connection);
        }
    }
}
