// Stand-in for Umeng's UMVideo: a video to share, by URL.
package com.umeng.socialize.media;

public class UMVideo {

    private final String url;

    public UMVideo(String url) {
        this.url = url;
    }
}
