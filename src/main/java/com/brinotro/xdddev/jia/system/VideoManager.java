package com.brinotro.xdddev.jia.system;

import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.StringUtil;

import java.io.File;

/**
 * The videos kept on the device: downloaded ones, one file per url (VideoProtocol writes to
 * getFilePath(url)), and the temp files recorded on the device before they are sent.
 */
public class VideoManager {

    private static final String DIRECTORY_NAME = "video";
    private static final String TEMP_DIRECTORY_NAME = "video_temp";

    private static VideoManager sInstance;

    private VideoManager() {
    }

    public static synchronized VideoManager getInstance() {
        if (sInstance == null) {
            sInstance = new VideoManager();
        }
        return sInstance;
    }

    public String getCacheDirectory() {
        String dir = StorageUtil.getAppDataFolder() + DIRECTORY_NAME + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    public String getTempDirectory() {
        String dir = StorageUtil.getAppDataFolder() + TEMP_DIRECTORY_NAME + File.separator;
        StorageUtil.ensureDirectory(dir);
        return dir;
    }

    /**
     * True for files recorded on the device, which may be deleted once uploaded.
     */
    public boolean isTempFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        String temp = new File(getTempDirectory()).getAbsolutePath() + File.separator;
        return new File(path).getAbsolutePath().startsWith(temp);
    }

    /**
     * The file this url is downloaded to, whether or not it exists yet.
     */
    public String getFilePath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        String ext = AudioManager.extensionOf(url);
        return getCacheDirectory() + ImageManager.md5(url) + (ext.length() > 0 ? ext : ".mp4");
    }

    public String getFilePathIfExist(String url) {
        String path = getFilePath(url);
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return null;
    }

    /**
     * Where the user's copy of a video is saved: the shared media folder, named after the url's
     * file id. Null when there is no external storage.
     */
    public String getSavedPath(String url) {
        String dir = StorageUtil.getOriginalMediaPath();
        if (dir == null || url == null || url.length() == 0) {
            return null;
        }
        // A name taken from a video url already ends in its extension.
        String name = StringUtil.getFileIDFromUrl(url);
        return dir + name + (name.matches("(?i).*\\.(mp4|3gp)") ? "" : ".mp4");
    }
}
