package com.brinotro.xdddev.jia.system;

/**
 * The family reading audio the user downloaded to listen to offline. It has its own folder, so
 * cleaning the audio cache keeps it; only the reading flag of storage cleaning removes it.
 */
public class FamilyReadingManager extends AudioManager {

    private static final String DIRECTORY_NAME = "family_reading";

    private static FamilyReadingManager sInstance;

    private FamilyReadingManager() {
        super(DIRECTORY_NAME);
    }

    public static synchronized FamilyReadingManager getInstance() {
        if (sInstance == null) {
            sInstance = new FamilyReadingManager();
        }
        return sInstance;
    }
}
