package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an audio url into the file the given manager keeps for it (getFilePath), reporting
 * progress in percent to the listener. The file appears only once it is complete, so a cancelled
 * or failed download leaves nothing behind. A url already downloaded is not fetched again.
 */
public class AudioProtocol extends AbstractProtocol {

    private final AudioManager mManager;
    private final String mUrl;
    private String mTargetPath;

    /**
     * listener may be null.
     */
    public AudioProtocol(AudioManager manager, String url, ProgressListener listener) {
        mManager = manager;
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
            throw new XddException(20000, "No url.");
        }
        mTargetPath = targetPath(mUrl);
        if (new File(mTargetPath).isFile()) {
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(100);
            }
            return;
        }
        super.execute();
    }

    /**
     * The file that the manager keeps for this url.
     */
    protected String targetPath(String url) {
        return mManager.getFilePath(url);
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
