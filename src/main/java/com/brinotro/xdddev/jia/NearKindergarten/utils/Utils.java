package com.brinotro.xdddev.jia.NearKindergarten.utils;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.brinotro.xdddev.jia.NearKindergarten.bean.ImageFolderModel;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo helpers of the kindergarten photo picker.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * The device's images from the media store, by folder. Entry 0 is the folder of every image,
     * the others follow in the order their newest image was added. In each folder the image list
     * starts with an empty path that stands for the picker's camera tile, then the images newest
     * first; files that no longer exist are left out. Entry 0 is there even without any image.
     */
    public static List<ImageFolderModel> getAllPhotos() {
        List<ImageFolderModel> folders = new ArrayList<ImageFolderModel>();
        ImageFolderModel all = new ImageFolderModel("所有图片");
        all.getImages().add("");
        folders.add(all);

        Map<String, ImageFolderModel> byDirectory = new LinkedHashMap<String, ImageFolderModel>();
        Cursor cursor = null;
        try {
            cursor = XddApp.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " desc");
            if (cursor != null) {
                int idxData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(idxData);
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    all.getImages().add(path);
                    File parent = new File(path).getParentFile();
                    String directory = parent != null ? parent.getAbsolutePath() : "";
                    ImageFolderModel folder = byDirectory.get(directory);
                    if (folder == null) {
                        folder = new ImageFolderModel(parent != null ? parent.getName() : "");
                        folder.getImages().add("");
                        byDirectory.put(directory, folder);
                    }
                    folder.getImages().add(path);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot read the media store", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        folders.addAll(byDirectory.values());
        return folders;
    }

    /**
     * Whether external storage is mounted, so the camera can save its picture there.
     */
    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
