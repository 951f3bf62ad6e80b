/*
 * Lists images from the device media store as id, path and date-added time stamp, newest first,
 * optionally limited to one bucket. Rows whose file is missing or empty are dropped. equals
 * compares ids, but when either side holds INVALID_ID it compares paths instead.
 */
package com.brinotro.xdddev.jia.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalImage extends AbstractEntity {
    public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String DEFAULT_SORT = "date_added desc";

    public static final String PROJECTIONS[] = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
    };

    public static final long CAMERA_ID = -1;
    public static final long INVALID_ID = -2;
    public static final int ADD_ID = -3;

    /**
     * Bucket filter used together with getSelectorArgs, which supplies the bucket id as its single
     * bound argument.
     */
    public static final String WHERE = MediaStore.Images.Media.BUCKET_ID + "=?";

    public long id;
    public long timeStamp;
    public String data;

    LocalImage() {
    }

    public static String[] getSelectorArgs(long bucketId) {
        return new String[] {
                String.valueOf(bucketId)
        };
    }

    /**
     * Equality is by id unless either side holds INVALID_ID, in which case the paths decide. On a
     * path match, the known id is copied onto the side lacking it, so equals can change either
     * object. For example, ids 42 and -2 with the same path compare equal, and both hold 42
     * afterwards.
     */
    @Override
    public boolean equals(Object o) {
        boolean islequal = o != null && o instanceof LocalImage;
        if (islequal && this != o) {
            LocalImage other = (LocalImage) o;
            if (this.id == INVALID_ID || other.id == INVALID_ID) {
                islequal = TextUtils.equals(this.data, other.data);
                if (islequal) {
                    if (this.id != INVALID_ID) {
                        other.id = this.id;
                    } else if (other.id != INVALID_ID) {
                        this.id = other.id;
                    }
                }
            } else {
                islequal = this.id == other.id;
            }
        }
        return islequal;
    }

    public static List<LocalImage> getImagesFromAlbum(Context context, long id) {
        final List<LocalImage> result = new ArrayList<LocalImage>();
        String where = null;
        String[] selectorArgs = null;
        // A bucket id of 0 selects images from every bucket.
        if (id != 0) {
            where = WHERE;
            selectorArgs = LocalImage.getSelectorArgs(id);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, PROJECTIONS, where,
                    selectorArgs, DEFAULT_SORT);
            if (cursor != null) {
                final int idxId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                final int idxData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                final int idxDateAdded = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                if (cursor.moveToFirst()) {
                    do {
                        LocalImage li = new LocalImage();
                        li.id = cursor.getLong(idxId);
                        li.data = cursor.getString(idxData);
                        // DATE_ADDED is the media store's time in seconds since the epoch.
                        li.timeStamp = cursor.getLong(idxDateAdded);
                        File file = new File(li.data);
                        // Entries whose file no longer exists or has zero length are skipped, so
                        // the list can be shorter than the cursor.
                        if (file.exists() && file.length() > 0) {
                            result.add(li);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Throwable t) {
            // Failures are logged, and the images read so far are returned.
            LogUtils.w(t);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return result;
    }
}
