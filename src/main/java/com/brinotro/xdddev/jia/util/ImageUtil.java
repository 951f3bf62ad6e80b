package com.brinotro.xdddev.jia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;

import com.brinotro.xdddev.jia.XddApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * The longest side a picture is sent with; larger ones are scaled down before compressing.
     */
    private static final int UPLOAD_MAX_SIDE = 1600;
    private static final int JPEG_QUALITY_START = 90;
    private static final int JPEG_QUALITY_MIN = 40;

    /**
     * A picture of a note: its url on the server, or the local file path while the note is a
     * draft, and its size in pixels as it is shown.
     */
    public static class Image {
        public String url;
        public int picWidth;
        public int picHeight;

        public Image(String url, int picWidth, int picHeight) {
            this.url = url;
            this.picWidth = picWidth;
            this.picHeight = picHeight;
        }

        /**
         * Null for a missing object or one without a url.
         */
        public static Image fromJSON(JSONObject object) {
            if (object == null) {
                return null;
            }
            String url = object.optString("url", null);
            if (url == null || url.length() == 0) {
                return null;
            }
            return new Image(url, object.optInt("width"), object.optInt("height"));
        }

        public JSONObject toJSONObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("url", url);
                object.put("width", picWidth);
                object.put("height", picHeight);
            } catch (JSONException e) {
                // put only fails for non-finite numbers, which ints never are
                LogUtils.e(TAG, "Image to JSON failed", e);
            }
            return object;
        }
    }

    /**
     * MAX_SIZE bounds the longest side of the picture.
     */
    public enum ImageSizeType {
        MAX_SIZE
    }

    private ImageUtil() {
    }

    /**
     * Decodes a picture file upright (following its EXIF orientation) and no larger than size
     * along the side that sizeType names. Null when the file cannot be decoded.
     */
    public static Bitmap getLargeBitmap(String filePath, int size, ImageSizeType sizeType) {
        if (filePath == null || size <= 0) {
            return null;
        }
        int rotation = getExifRotation(filePath);
        BitmapFactory.Options bounds = readBounds(filePath);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        try {
            Bitmap bitmap = decodeSampled(filePath, longest, size);
            if (bitmap == null) {
                return null;
            }
            return scaleAndRotate(bitmap, size, rotation);
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "Out of memory decoding " + filePath);
            return null;
        }
    }

    /**
     * The bitmap stretched to exactly width x height, wrapped for the app's resources.
     */
    public static BitmapDrawable resizeImage(Bitmap bitmap, int width, int height) {
        Bitmap resized = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Matrix matrix = new Matrix();
            matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return new BitmapDrawable(XddApp.context.getResources(), resized);
    }

    /**
     * Has the media scanner index a saved picture, so it shows in the gallery.
     */
    public static void associateImageToAlbum(String filePath) {
        if (filePath == null) {
            return;
        }
        MediaScannerConnection.scanFile(XddApp.context, new String[] { filePath }, null, null);
    }

    /**
     * Readies a picture for upload: a file within maxBytes that needs no turning is used as it
     * is; any other is turned upright, scaled to at most 1600 px on its longest side and written
     * as JPEG under the app's data folder, lowering the quality and then the size until it fits.
     * The Image carries the path of the file to send and its shown size. Null when the picture
     * cannot be read or written.
     */
    public static Image compressPicture(String filePath, long maxBytes) {
        if (filePath == null) {
            return null;
        }
        File source = new File(filePath);
        BitmapFactory.Options bounds = readBounds(filePath);
        if (!source.isFile() || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            LogUtils.w(TAG, "Not a picture: " + filePath);
            return null;
        }
        int rotation = getExifRotation(filePath);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (source.length() <= maxBytes && rotation == 0 && longest <= UPLOAD_MAX_SIDE) {
            return new Image(filePath, bounds.outWidth, bounds.outHeight);
        }

        try {
            Bitmap bitmap = decodeSampled(filePath, longest, UPLOAD_MAX_SIDE);
            if (bitmap == null) {
                return null;
            }
            bitmap = scaleAndRotate(bitmap, UPLOAD_MAX_SIDE, rotation);

            byte[] data = null;
            // Each round tries the qualities from high to low; a picture still too big after the
            // lowest one is shrunk by a quarter and tried again.
            for (int round = 0; round < 6 && data == null; round++) {
                for (int quality = JPEG_QUALITY_START; quality >= JPEG_QUALITY_MIN; quality -= 10) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (out.size() <= maxBytes) {
                        data = out.toByteArray();
                        break;
                    }
                }
                if (data == null) {
                    int w = Math.max(1, bitmap.getWidth() * 3 / 4);
                    int h = Math.max(1, bitmap.getHeight() * 3 / 4);
                    Bitmap smaller = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    if (smaller != bitmap) {
                        bitmap.recycle();
                        bitmap = smaller;
                    }
                }
            }
            if (data == null) {
                LogUtils.w(TAG, "Cannot bring " + filePath + " under " + maxBytes + " bytes");
                return null;
            }

            String dir = StorageUtil.getAppDataFolder() + "upload" + File.separator;
            StorageUtil.ensureDirectory(dir);
            File target = new File(dir, "IMG_" + System.currentTimeMillis() + "_"
                    + Math.abs(filePath.hashCode()) + ".jpg");
            FileOutputStream fos = new FileOutputStream(target);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            Image image = new Image(target.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            return image;
        } catch (IOException e) {
            LogUtils.e(TAG, "Compressing " + filePath + " failed", e);
            return null;
        } catch (OutOfMemoryError e) {
            LogUtils.e(TAG, "Out of memory compressing " + filePath);
            return null;
        }
    }

    private static BitmapFactory.Options readBounds(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    /**
     * Decodes with the largest power-of-two sample size that still leaves the longest side at
     * least maxSide, so the final scaling only ever shrinks.
     */
    private static Bitmap decodeSampled(String filePath, int longest, int maxSide) {
        int sample = 1;
        while (longest / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Shrinks the bitmap so its longest side is at most maxSide and turns it by rotation degrees.
     * The source is recycled when a new bitmap replaces it.
     */
    private static Bitmap scaleAndRotate(Bitmap bitmap, int maxSide, int rotation) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = longest > maxSide ? (float) maxSide / longest : 1f;
        if (scale == 1f && rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (scale != 1f) {
            matrix.postScale(scale, scale);
        }
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int getExifRotation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        } catch (IOException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
