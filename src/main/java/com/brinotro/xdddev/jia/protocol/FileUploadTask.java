package com.brinotro.xdddev.jia.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a file that another request then refers to, e.g. the voice, picture or video of a chat
 * entry. Types, as ChatProtocol passes them: 97 voice, 105 picture, 118 video. A picture larger
 * than maxSize is sent as a smaller JPEG; any other file larger than maxSize is refused with 413.
 * The result is the server's description of the stored file: {"url", "type", "width", "height",
 * "size"}.
 */
public class FileUploadTask extends JSONProtocol {

    private static final String TAG = "FileUploadTask";
    private static final String URL_UPLOAD = "s/file";

    private static final int TYPE_PICTURE = 105;

    private final int mType;
    private final String mFilePath;
    private int mWidth;
    private int mHeight;
    private final long mMaxSize;

    private File mUploadFile;
    private JSONObject mResultObj;

    public FileUploadTask(int type, String filePath, int width, int height, ProgressListener listener, long maxSize) {
        mType = type;
        mFilePath = filePath;
        mWidth = width;
        mHeight = height;
        mProgressListener = listener;
        mMaxSize = maxSize;
        this.method = Method.POST;
    }

    /**
     * The stored file as the server described it, or null before a successful upload.
     */
    public JSONObject getResultObj() {
        return mResultObj;
    }

    @Override
    public void execute() throws Exception {
        File source = mFilePath == null ? null : new File(mFilePath);
        if (source == null || !source.isFile()) {
            throw new XddException(90001, "No file to upload: " + mFilePath);
        }
        if (mType == TYPE_PICTURE) {
            mUploadFile = prepareImage(source, mMaxSize);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mUploadFile.getPath(), bounds);
            if (mWidth <= 0) {
                mWidth = bounds.outWidth;
            }
            if (mHeight <= 0) {
                mHeight = bounds.outHeight;
            }
        } else {
            if (mMaxSize > 0 && source.length() > mMaxSize) {
                throw new XddException(413, "File too large: " + source.length());
            }
            mUploadFile = source;
        }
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
        return XddApp.SYSTEM_HOST + URL_UPLOAD;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        params.put("type", mType);
        if (mWidth > 0) {
            params.put("width", mWidth);
        }
        if (mHeight > 0) {
            params.put("height", mHeight);
        }
    }

    @Override
    protected void getFileParams(Map<String, File> files) {
        files.put("file", mUploadFile);
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONObject data = object.optJSONObject("data");
        mResultObj = data != null ? data : object;
    }

    /**
     * The picture itself when it is within maxBytes (or cannot be decoded), otherwise a JPEG copy
     * in the temp folder made smaller step by step: lower quality first, then half the size.
     */
    static File prepareImage(File source, long maxBytes) throws IOException {
        if (maxBytes <= 0 || source.length() <= maxBytes) {
            return source;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return source;
        }
        File out = new File(ImageManager.getTempDirectory(), "upload_" + System.currentTimeMillis() + ".jpg");
        for (int sample = 1; sample <= 16; sample *= 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            } catch (OutOfMemoryError e) {
                LogUtils.w(TAG, "Out of memory at sample size " + sample);
                continue;
            }
            if (bitmap == null) {
                break;
            }
            try {
                for (int quality = 85; quality >= 55; quality -= 15) {
                    OutputStream os = new FileOutputStream(out);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    } finally {
                        os.close();
                    }
                    if (out.length() <= maxBytes) {
                        return out;
                    }
                }
            } finally {
                bitmap.recycle();
            }
        }
        return out.isFile() && out.length() > 0 ? out : source;
    }
}
