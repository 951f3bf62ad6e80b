package com.brinotro.xdddev.jia.system;

/**
 * Images the app keeps for itself, such as the system covers offered when choosing a cover. They
 * live apart from the downloaded images so that storage cleaning leaves them alone.
 */
public class SystemImageManager extends ImageManager {

    private static final String DIRECTORY_NAME = "system_images";

    private static SystemImageManager sInstance;

    private SystemImageManager() {
        super(DIRECTORY_NAME);
    }

    public static synchronized SystemImageManager getInstance() {
        if (sInstance == null) {
            sInstance = new SystemImageManager();
        }
        return sInstance;
    }
}
