/*
 * Builds image albums from the device media store by grouping image rows by bucket id, with the
 * newest image first. Each album keeps the id and path of the first (newest) row seen for its
 * bucket, that path's directory, and how many rows matched. getDefaultAlbum and getAlbumById are
 * wrappers that call the same query with a bucket filter and a row limit.
 */
package com.brinotro.xdddev.jia.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalAlbum implements Serializable {
    public long id;
    public long imageId;
    public String name;
    public String directory;
    public String data;
    public int count;

    LocalAlbum() {
    }

    @Override
    public boolean equals(Object o) {
        // Albums are equal when they share bucket id and name, which lets result.contains detect a
        // bucket that was already seen.
        boolean isEqual = (o != null && o instanceof LocalAlbum);
        if (isEqual && this != o) {
            LocalAlbum other = (LocalAlbum) o;
            isEqual = id == other.id && TextUtils.equals(name, other.name);
        }
        return isEqual;
    }

    /**
     * A limit of 1 returns the bucket of the most recently added image, or null when the query
     * finds no images.
     */
    public static LocalAlbum getDefaultAlbum(Context context) {
        final List<LocalAlbum> result = loadImageAlbums(context, 0, 1);
        return result.size() > 0 ? result.get(0) : null;
    }

    public static LocalAlbum getAlbumById(Context context, long curAlbumId) {
        LocalAlbum result;
        if (curAlbumId <= 0) {
            result = getDefaultAlbum(context);
        } else {
            List<LocalAlbum> tmp = loadImageAlbums(context, curAlbumId, 1);
            // A bucket id with no images falls back to the default album.
            result = tmp.size() > 0 ? tmp.get(0) : getDefaultAlbum(context);
        }
        return result;
    }

    public static List<LocalAlbum> loadImageAlbums(Context context) {
        return loadImageAlbums(context, 0, 0);
    }
    
    public static List<LocalAlbum> loadImageAlbums(Context context, long id, int size) {
        final List<LocalAlbum> result = new ArrayList<LocalAlbum>();

        final String IMAGE_BUCKET_ID = "bucket_id";
        final String IMAGE_BUCKET_NAME = "bucket_display_name";
        final String PROJECTIONS[] = {
                IMAGE_BUCKET_ID, IMAGE_BUCKET_NAME, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
        };

        final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String order = "date_added desc";
        String where = null;
        String[] args = null;

        // The limit is appended to the sort order string, and size 0 means no limit. With a limit,
        // counts cover only the returned rows, so an album from getDefaultAlbum reports a count of
        // 1.
        if (size != 0) {
            order += " LIMIT " + size;
        }

        // An id of 0 or less queries every bucket.
        if (id > 0) {
            where = IMAGE_BUCKET_ID + "=?";
            args = new String[] {
                String.valueOf(id)
            };
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, PROJECTIONS,
                    where,
                    args, order);
            if (cursor != null) {
                final int idxId = cursor.getColumnIndexOrThrow(IMAGE_BUCKET_ID);
                final int idxBucketName = cursor.getColumnIndexOrThrow(IMAGE_BUCKET_NAME);
                final int idxImgId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                final int idxData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                LongSparseArray<Integer> counter = new LongSparseArray<Integer>();
                if (cursor.moveToFirst()) {
                    do {
                        LocalAlbum ai = new LocalAlbum();
                        ai.id = cursor.getLong(idxId);
                        ai.name = cursor.getString(idxBucketName);
                        ai.imageId = cursor.getLong(idxImgId);
                        String path = cursor.getString(idxData);
                        // The directory is the path before its last separator. For example,
                        // /a/b/c.jpg gives /a/b.
                        ai.directory = path.substring(0, path.lastIndexOf(File.separatorChar));
                        ai.data = path;
                        // contains scans the whole list, so each row costs one pass over the
                        // albums gathered so far.
                        if (!result.contains(ai)) {
                            counter.put(ai.id, 1);
                            result.add(ai);
                        } else {
                            // A repeated bucket only increments its counter. The stored album
                            // keeps the newest image because rows arrive in date_added descending
                            // order.
                            int count = counter.get(ai.id);
                            counter.put(ai.id, count + 1);
                        }
                    } while (cursor.moveToNext());
                }
                // Counts are copied after the scan, because they are final only once every row has
                // been read.
                for (LocalAlbum localAlbum : result) {
                    localAlbum.count = counter.get(localAlbum.id);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged, and the albums gathered so far are returned.
            LogUtils.w(t);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return result;
    }
}
