package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a video url into the file VideoManager keeps for it (getFilePath), reporting progress
 * in percent to the listener. The file appears only once it is complete, so a cancelled or failed
 * download leaves nothing behind. A url already downloaded is not fetched again.
 */
public class VideoProtocol extends AbstractProtocol {

    private final String mUrl;
    private String mTargetPath;

    public VideoProtocol(String url) {
        this(url, null);
    }

    /**
     * listener may be null.
     */
    public VideoProtocol(String url, ProgressListener listener) {
        mUrl = url;
        mProgressListener = listener;
        this.method = Method.GET;
    }

    @Override
    protected String getURL() {
        // The server gives its files as paths relative to itself, e.g. "/files/...".
        if (mUrl.startsWith("http://") || mUrl.startsWith("https://")) {
            return mUrl;
        }
        return XddApp.SYSTEM_HOST + (mUrl.startsWith("/") ? mUrl.substring(1) : mUrl);
    }

    @Override
    public void execute() throws Exception {
        if (mUrl == null || mUrl.length() == 0) {
            throw new XddException(20000, "No video url.");
        }
        mTargetPath = VideoManager.getInstance().getFilePath(mUrl);
        if (new File(mTargetPath).isFile()) {
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(100);
            }
            return;
        }
        super.execute();
    }

    @Override
    protected void handleResponse(InputStream input) throws Exception {
        if (input == null) {
            throw new XddException(30000, "Empty answer for " + mUrl);
        }
        File part = new File(mTargetPath + ".part");
        boolean stored = false;
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                checkCancel();
                out.write(buffer, 0, n);
            }
            out.close();
            if (!part.renameTo(new File(mTargetPath))) {
                throw new XddException(90001, "Cannot store " + mTargetPath);
            }
            stored = true;
        } finally {
            IOUtils.closeQuietly(out);
            if (!stored) {
                part.delete();
            }
        }
    }
}
