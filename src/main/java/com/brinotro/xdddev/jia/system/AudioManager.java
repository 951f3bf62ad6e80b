package com.brinotro.xdddev.jia.system;

import com.brinotro.xdddev.jia.util.StorageUtil;

import java.io.File;

/**
 * The audio files kept on the device: voice notes and chat voice downloaded from the server, one
 * file per url, and the temp files recordings are written to before they are sent.
 * AudioProtocol downloads a url into getFilePath(url).
 */
public class AudioManager {

    private static final String DIRECTORY_NAME = "audio";
    private static final String TEMP_DIRECTORY_NAME = "audio_temp";
    /**
     * Recordings are made one at a time, so they share one file unless a name is given.
     */
    private static final String DEFAULT_TEMP_FILE = "record_temp.amr";

    private static AudioManager sInstance;

    private final String mDirectoryName;

    protected AudioManager(String directoryName) {
        mDirectoryName = directoryName;
    }

    public static synchronized AudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioManager(DIRECTORY_NAME);
        }
        return sInstance;
    }

    public String getCacheDirectory() {
        String dir = StorageUtil.getAppDataFolder() + mDirectoryName + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    /**
     * The file to record into; a null name gives the shared recording file. The temp folder is
     * kept out of getCacheDirectory, so cleaning the cache never removes a recording in progress.
     */
    public String getTempFilePath(String name) {
        String dir = StorageUtil.getAppDataFolder() + TEMP_DIRECTORY_NAME + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir + (name == null || name.length() == 0 ? DEFAULT_TEMP_FILE : name);
    }

    /**
     * The file this url is stored in, whether or not it has been downloaded. The name keeps the
     * url's extension, e.g. ".../a.mp3" becomes "<md5>.mp3".
     */
    public String getFilePath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return getCacheDirectory() + ImageManager.md5(url) + extensionOf(url);
    }

    /**
     * Null when the url has not been downloaded (or there is no url).
     */
    public String getFilePathIfExist(String url) {
        String path = getFilePath(url);
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return null;
    }

    static String extensionOf(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && name.length() - dot <= 5) {
            return name.substring(dot);
        }
        return "";
    }
}
