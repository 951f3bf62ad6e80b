package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.system.VideoManager;

/**
 * Downloads a video url into the file VideoManager keeps for it (getFilePath), the way
 * AudioProtocol downloads audio: progress in percent to the listener, the file only once it is
 * complete, and a url already downloaded not fetched again.
 */
public class VideoProtocol extends AudioProtocol {

    public VideoProtocol(String url) {
        this(url, null);
    }

    /**
     * listener may be null.
     */
    public VideoProtocol(String url, ProgressListener listener) {
        super(null, url, listener);
    }

    @Override
    protected String targetPath(String url) {
        return VideoManager.getInstance().getFilePath(url);
    }
}
