package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.PhotoDao;
import com.brinotro.xdddev.jia.entity.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photos of a user's albums: the pictures of one album, the icons or covers a user has used
 * (action "icon" or "cover"), using one of them again, and deleting one. Every fetched photo
 * is kept in PhotoDao, where the recommended photos read them; PhotoGridActivity adds the page
 * fetched (getPhotos). xrep names the kid when a parent acts for the kid's albums; null means the
 * current user. Deleting the picture in use gives 400.
 */
public class AlbumProtocol extends JSONProtocol {

    private static final String URL_ALBUM_PHOTOS = "s/album/%s/photos";
    private static final String URL_ACTION_PHOTOS = "s/me/photos/%s";
    private static final String URL_ACTION_PHOTO = "s/me/photos/%s/%s";

    private static final int TYPE_ALBUM_PHOTOS = 1;
    private static final int TYPE_ACTION_PHOTOS = 2;
    private static final int TYPE_USE = 3;
    private static final int TYPE_DELETE = 4;

    private final int mType;
    private String mAlbumId;
    private String mAction;
    private String mPhotoId;
    private String mXrep;
    private Calendar mSince;
    private Calendar mUntil;
    private int mLimit;
    private final List<Photo> mPhotos = new ArrayList<Photo>();

    private AlbumProtocol(int type) {
        mType = type;
        if (type == TYPE_USE) {
            this.method = Method.PUT;
        } else if (type == TYPE_DELETE) {
            this.method = Method.DELETE;
        } else {
            this.method = Method.GET;
        }
    }

    /**
     * since gives photos changed after it, until photos changed before it; both null give the
     * newest page. limit caps the page.
     */
    public static AlbumProtocol getPhotosInAlbumProtocol(String albumId, Calendar since, Calendar until, int limit) {
        AlbumProtocol p = new AlbumProtocol(TYPE_ALBUM_PHOTOS);
        p.mAlbumId = albumId;
        p.mSince = since;
        p.mUntil = until;
        p.mLimit = limit;
        return p;
    }

    public static AlbumProtocol getPhotosByActionXrepProtocol(String action, Calendar since, Calendar until,
            int limit, String xrep) {
        AlbumProtocol p = new AlbumProtocol(TYPE_ACTION_PHOTOS);
        p.mAction = action;
        p.mSince = since;
        p.mUntil = until;
        p.mLimit = limit;
        p.mXrep = xrep;
        return p;
    }

    /**
     * Makes the photo the current icon or cover again (type "icon" or "cover").
     */
    public static AlbumProtocol usePhotoProtocol(String type, String photoId, String xrep) {
        AlbumProtocol p = new AlbumProtocol(TYPE_USE);
        p.mAction = type;
        p.mPhotoId = photoId;
        p.mXrep = xrep;
        return p;
    }

    public static AlbumProtocol deletePhotoProtocol(String type, String photoId, String xrep) {
        AlbumProtocol p = new AlbumProtocol(TYPE_DELETE);
        p.mAction = type;
        p.mPhotoId = photoId;
        p.mXrep = xrep;
        return p;
    }

    /** The photos of the page fetched, in the server's order. */
    public List<Photo> getPhotos() {
        return mPhotos;
    }

    @Override
    protected String getURL() {
        if (mType == TYPE_ALBUM_PHOTOS) {
            return XddApp.SYSTEM_HOST + String.format(URL_ALBUM_PHOTOS, mAlbumId);
        } else if (mType == TYPE_ACTION_PHOTOS) {
            return XddApp.SYSTEM_HOST + String.format(URL_ACTION_PHOTOS, mAction);
        }
        return XddApp.SYSTEM_HOST + String.format(URL_ACTION_PHOTO, mAction, mPhotoId);
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_ALBUM_PHOTOS || mType == TYPE_ACTION_PHOTOS) {
            if (mSince != null) {
                params.put("since", mSince);
            }
            if (mUntil != null) {
                params.put("until", mUntil);
            }
            if (mLimit > 0) {
                params.put("count", mLimit);
            }
        }
        if (mXrep != null && mXrep.length() > 0) {
            params.put("xrep", mXrep);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        switch (mType) {
        case TYPE_ALBUM_PHOTOS:
        case TYPE_ACTION_PHOTOS:
            JSONArray data = object.optJSONArray("data");
            if (data != null) {
                // For icons and covers parsePhoto files the photo under the action, which is the
                // album id PhotoGridActivity reads them back by.
                String action = mType == TYPE_ACTION_PHOTOS ? mAction : "";
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    if (obj != null) {
                        Photo photo = parsePhoto(obj, action);
                        PhotoDao.insert(photo);
                        mPhotos.add(photo);
                    }
                }
            }
            break;
        case TYPE_USE:
            JSONObject used = object.optJSONObject("data");
            if (used != null) {
                PhotoDao.insert(parsePhoto(used, mAction));
            }
            // The owner's profile as the server now has it, with this picture in use.
            JSONObject owner = object.optJSONObject("user");
            if (owner != null && owner.optString("id").length() > 0) {
                ProfileProtocol.storeProfile(parseProfile(owner), parseUser(owner));
            }
            break;
        case TYPE_DELETE:
            PhotoDao.deletePhotoById(mPhotoId);
            break;
        default:
            break;
        }
    }
}
