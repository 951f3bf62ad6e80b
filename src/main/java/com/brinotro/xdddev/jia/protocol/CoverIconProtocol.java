package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.PhotoDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a picture as the cover (type 0) or icon (type 1) of the current user, or of a user the
 * current user acts for (a kid). The stored profile and user record get the new address, and the
 * picture joins the user's "cover" or "icon" photos in PhotoDao.
 */
public class CoverIconProtocol extends JSONProtocol {

    private static final String URL_COVER_ICON = "s/user/%s/%s";

    private static final int TYPE_COVER = 0;
    private static final int TYPE_ICON = 1;

    /** Pictures above this size are sent as a smaller JPEG. */
    private static final long MAX_PICTURE_SIZE = 512000L;

    private final int mType;
    private final String mUserId;
    private final String mFilePath;
    private File mUploadFile;
    private String mUrl;

    public CoverIconProtocol(int type, String filePath) {
        this(type, AccountDao.getCurrentUserId(), filePath);
    }

    public CoverIconProtocol(int type, String userId, String filePath) {
        mType = type;
        mUserId = userId;
        mFilePath = filePath;
        this.method = Method.POST;
    }

    /**
     * The new picture's address, or null before a successful upload.
     */
    public String getUrl() {
        return mUrl;
    }

    private String getAction() {
        return mType == TYPE_COVER ? "cover" : "icon";
    }

    @Override
    public void execute() throws Exception {
        if (mType != TYPE_COVER && mType != TYPE_ICON) {
            throw new XddException(30000, "Not a cover or icon type: " + mType);
        }
        File source = mFilePath == null ? null : new File(mFilePath);
        if (source == null || !source.isFile()) {
            throw new XddException(90001, "No picture to upload: " + mFilePath);
        }
        mUploadFile = FileUploadTask.prepareImage(source, MAX_PICTURE_SIZE);
        try {
            super.execute();
        } finally {
            if (mUploadFile != source) {
                mUploadFile.delete();
            }
        }
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + String.format(URL_COVER_ICON, mUserId, getAction());
    }

    @Override
    protected void getFileParams(Map<String, File> files) {
        files.put("file", mUploadFile);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        mUrl = object.optString("url", null);
        JSONObject userObject = object.optJSONObject("user");
        if (userObject != null && userObject.optString("id").length() > 0) {
            User user = parseUser(userObject);
            // The own profile and a kid's profile kept on this device are stored in full; anyone
            // else only as a user record.
            if (user.id.equals(mAccountId) || ProfileDao.getProfile(user.id) != null) {
                ProfileProtocol.storeProfile(parseProfile(userObject), user);
            } else {
                UserProtocol.storeUser(user);
            }
        }
        JSONObject photo = object.optJSONObject("photo");
        if (photo != null) {
            PhotoDao.insert(parsePhoto(photo, getAction()));
        }
    }
}
