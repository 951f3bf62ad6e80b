package com.brinotro.xdddev.jia.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.brinotro.xdddev.jia.XddApp;

import java.io.File;

public class VideoUtil {

    private static final String TAG = "VideoUtil";

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private VideoUtil() {
    }

    /**
     * A frame of the video file, or null when the file is missing or cannot be decoded. With
     * thumbnail true it is the system's mini thumbnail (at most 512 x 384), cheap enough to build
     * for list rows; otherwise it is the frame at the start in full size.
     */
    public static Bitmap getVideoFileBitmap(String filePath, boolean thumbnail) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        if (thumbnail) {
            try {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (RuntimeException e) {
                LogUtils.w(TAG, "No thumbnail for " + filePath, e);
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "No frame for " + filePath, e);
            return null;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * The size as the video is shown: width and height are swapped for a video recorded rotated
     * by 90 or 270 degrees. Null when the file gives no size.
     */
    public static Size getVideoSize(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width <= 0 || height <= 0) {
                return null;
            }
            int rotation = 0;
            if (SystemUtil.getAPILevel() >= 17) {
                rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            }
            if (rotation == 90 || rotation == 270) {
                return new Size(height, width);
            }
            return new Size(width, height);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "No size for " + filePath, e);
            return null;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Has the media scanner index a saved video, so it shows in the gallery. The type is taken
     * from the file name.
     */
    public static void associateVideoToAlbum(String filePath) {
        if (filePath == null) {
            return;
        }
        MediaScannerConnection.scanFile(XddApp.context, new String[] { filePath },
                null, null);
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released or never set up
        }
    }
}
