/*
 * One PUT to the forum's path sends the new name and description as fields and the icon file as
 * the multipart part "icon". The forum in the answer's data object is parsed and stored. The
 * identity and member fields of the stored row are copied onto it first, so the update targets
 * that row and keeps its members. When no row exists, the forum is inserted as it came from the
 * server.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.ForumDao;
import com.brinotro.xdddev.jia.entity.Forum;
import com.brinotro.xdddev.jia.exception.XddException;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Changes a forum's name, description and icon. The picked icon file goes along in the same
 * multipart request; the forum the server sends back replaces the stored one.
 */
public class ForumProtocol extends JSONProtocol {

    private static final String URL_FORUM = "s/forum/%s";

    private final String mForumId;
    private final String mName;
    private final String mDesc;
    private final String mFilePath;

    private ForumProtocol(String forumId, String name, String desc, String filePath) {
        mForumId = forumId;
        mName = name;
        mDesc = desc;
        mFilePath = filePath;
        this.method = Method.PUT;
    }

    /**
     * A null desc or filePath leaves that part unchanged.
     */
    public static ForumProtocol setForumProfile(String forumId, String name, String desc, String filePath) {
        return new ForumProtocol(forumId, name, desc, filePath);
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + String.format(URL_FORUM, mForumId);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // A null or empty name is not sent, while a description of "" is sent; so an empty name
        // and an empty description are handled differently.
        if (mName != null && mName.length() > 0) {
            params.put("name", mName);
        }
        if (mDesc != null) {
            params.put("desc", mDesc);
        }
    }

    @Override
    protected void getFileParams(Map<String, File> files) {
        if (mFilePath != null && mFilePath.length() > 0) {
            File icon = new File(mFilePath);
            // A path that was given but is not a regular file ends the request with 90001 instead
            // of quietly leaving the icon out.
            if (!icon.isFile()) {
                throw new XddException(90001, "Missing icon " + mFilePath);
            }
            files.put("icon", icon);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            return;
        }
        // The copied identity is what makes AbstractDao.update hit the existing row rather than
        // some other one.
        Forum forum = parseForum(data);
        Forum local = ForumDao.getObject(mForumId);
        if (local != null) {
            forum.identity = local.identity;
            forum.memberString = local.memberString;
            forum.members = local.members;
            AbstractDao.update(forum);
        } else {
            AbstractDao.insert(forum);
        }
    }
}
