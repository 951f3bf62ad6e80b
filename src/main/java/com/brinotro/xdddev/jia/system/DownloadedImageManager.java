package com.brinotro.xdddev.jia.system;

/**
 * The images downloaded from the server: note photos, icons, covers, chat pictures and video
 * frames. Storage cleaning empties its folder.
 */
public class DownloadedImageManager extends ImageManager {

    private static final String DIRECTORY_NAME = "images";

    private static DownloadedImageManager sInstance;

    private DownloadedImageManager() {
        super(DIRECTORY_NAME);
    }

    public static synchronized DownloadedImageManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadedImageManager();
        }
        return sInstance;
    }
}
