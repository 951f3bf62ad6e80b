/*
 * Keeps photo rows: looked up by numeric identity or by string id, listed per owner and album
 * newest first, and stored through an upsert keyed on id.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Photo;

import java.util.List;

public class PhotoDao extends AbstractDao {

    public static Photo getObject(long identity) {
        QueryBuilder q = new QueryBuilder().addEquals("identity", String.valueOf(identity));
        return getObject(Photo.class, q);
    }

    /**
     * A null id returns null without a query. Ascending create_at order puts the oldest first when
     * several rows share an id.
     */
    public static Photo getObject(String id) {
        if (id == null) {
            return null;
        }
        QueryBuilder q = new QueryBuilder().addEquals("id", id);
        q.addAscendOrderBy("create_at");
        return getObject(Photo.class, q);
    }

    public static List<Photo> getPhotoListByUserId(String ownerId, String albumId) {
        QueryBuilder q = new QueryBuilder().addEquals("owner", ownerId).addEquals("album_id", albumId);
        q.addDescendOrderBy("create_at");
        return getAll(Photo.class, q);
    }

    public static void deletePhotoById(String id) {
        if (id != null) {
            QueryBuilder q = new QueryBuilder().addEquals("id", id);
            deleteAllByQuery(Photo.class, q);
        }
    }

    /**
     * Runs in a transaction and returns the row identity. Unlike NoteDao.insert, an existing photo
     * with the same id is always overwritten, with no version check.
     */
    public static long insert(Photo photo) {
        XddApp.database.beginTransaction();
        try {
            long id = -1;
            Photo existingPhoto = getObject(photo.id);
            if (existingPhoto == null) {
                id = AbstractDao.insert(photo);
            } else {
                id = existingPhoto.identity;
                photo.identity = id;
                update(photo);
            }

            XddApp.database.setTransactionSuccessful();
            return id;
        } finally {
            XddApp.database.endTransaction();
        }
    }

}
