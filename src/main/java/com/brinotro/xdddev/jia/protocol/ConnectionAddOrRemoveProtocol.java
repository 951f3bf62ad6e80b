/*
 * Sends a friendship change for the user id given at construction and mirrors the result in the
 * local connection table. The type picks both the URL and the method; only type 102 uses DELETE.
 * In handleJson, add and accept store the returned connection, and end and reject remove the local
 * row.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.entity.Connection;

import org.json.JSONObject;

/**
 * Changes the connection with another user and stores the result in ConnectionDao. Types: 101
 * asks to be friends, 102 ends the friendship, 103 accepts the other user's request, 104 rejects
 * it. 403 means the friend limit is reached, 404 that there is nothing to end, accept or reject.
 */
public class ConnectionAddOrRemoveProtocol extends JSONProtocol {

    private static final int TYPE_ADD = 101;
    private static final int TYPE_DELETE = 102;
    private static final int TYPE_ACCEPT = 103;
    private static final int TYPE_REJECT = 104;

    private static final String URL_CONNECTION = "s/connection/%s";
    private static final String URL_ACCEPT = "s/connection/%s/accept";
    private static final String URL_REJECT = "s/connection/%s/reject";

    private final String mUserId;
    private final int mType;

    public ConnectionAddOrRemoveProtocol(String userId, int type) {
        mUserId = userId;
        mType = type;
        // Any type other than 102, including unknown values, gets POST; getURL returns null for
        // unknown types.
        this.method = type == TYPE_DELETE ? Method.DELETE : Method.POST;
    }

    @Override
    protected String getURL() {
        switch (mType) {
        case TYPE_ADD:
        case TYPE_DELETE:
            return XddApp.SYSTEM_HOST + String.format(URL_CONNECTION, mUserId);
        case TYPE_ACCEPT:
            return XddApp.SYSTEM_HOST + String.format(URL_ACCEPT, mUserId);
        case TYPE_REJECT:
            return XddApp.SYSTEM_HOST + String.format(URL_REJECT, mUserId);
        default:
            return null;
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // The connection is stored under the current account through storeConnection, which
        // updates an existing row for the same pair instead of adding a second one.
        if (mType == TYPE_ADD || mType == TYPE_ACCEPT) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                Connection connection = parseConnection(data);
                connection.userId = mAccountId;
                ConnectionProtocol.storeConnection(connection);
            }
        } else {
            // Ending or rejecting removes the local row for the current account and mUserId,
            // whatever the response contains.
            Connection connection = ConnectionDao.getConnection(mAccountId, mUserId);
            if (connection != null) {
                AbstractDao.delete(connection);
            }
        }
    }
}
