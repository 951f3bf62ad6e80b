/*
 * Offers, on a long press, to save the image or video at saveUrl into the device's saved media,
 * asking for confirmation in a dialog first. When OK is pressed, an image already in the cache is
 * copied straight away; otherwise a download task runs, shown with a progress bar. A cached video
 * is copied by SaveVideoTask, and one not yet cached is fetched by DownLoadVideoTask. Every task
 * reports to DownloadAndSaveCompletionListener, which closes the progress bar and then shows a
 * toast, removes a file, or passes the error to activity.onException. The tasks and handlers all
 * read the saveType, saveUrl and savePath fields set in the constructor.
 */
package com.brinotro.xdddev.jia.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.protocol.VideoProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.VideoUtil;

import java.io.File;
import java.io.IOException;

public class ImageViewLongClickListener implements OnLongClickListener {
    private BaseActivity activity;

    private String saveUrl;

    /**
     * When non-null, the image destination comes from getCustomSavedPath(savePath) instead of
     * getSavedPath(saveUrl). The video paths never read it.
     */
    private String savePath;

    /**
     * Only 2 (image) and 10 (video) lead anywhere. Any other value makes a long press do nothing,
     * though the press is still consumed.
     */
    private int saveType;

    private VideoManager videoManager = VideoManager.getInstance();

    /**
     * These select the branch in DownloadAndSaveCompletionListener and are separate from the
     * saveType values 2 and 10.
     */
    private final int TYPE_PHOTO = 1;

    private final int TYPE_VIDEO = 2;

    public ImageViewLongClickListener(BaseActivity activity, int saveType, String saveUrl,
            String savePath) {
        super();
        this.activity = activity;
        this.saveType = saveType;
        this.saveUrl = saveUrl;
        this.savePath = savePath;
    }

    @Override
    public boolean onLongClick(View v) {
        int dialogTip;
        if (saveType == 2) {
            dialogTip = R.string.photo_view_save_original_message;
        } else if (saveType == 10) {
            dialogTip = R.string.video_save;
        } else {
            // Returning true marks the long press as handled, so Android does not treat it as a
            // click afterwards.
            return true;
        }
        // Any exception while building or showing the dialog is swallowed, and the method still
        // returns true.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.photo_view_save_original);
            builder.setMessage(dialogTip);
            android.content.DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (saveType == 2) {

                        // A non-null result means the original is already cached, so the copy can
                        // run here without a download.
                        String picPath = DownloadedImageManager.getInstance()
                                .getImagePathIfExist(saveUrl, ImageProtocol.Shrink.ORIGINAL);
                        String sdCardPath;
                        if (savePath != null) {
                            sdCardPath = DownloadedImageManager.getInstance().getCustomSavedPath(
                                    savePath);
                        } else {
                            sdCardPath = DownloadedImageManager.getInstance()
                                    .getSavedPath(saveUrl);
                        }
                        // If no destination path is resolved, pressing OK does nothing and shows
                        // no message.
                        if (sdCardPath != null) {
                            if (picPath != null) {
                                try {
                                    // A file already at the destination is kept as it is, and the
                                    // success toast is still shown.
                                    if (!FileUtil.fileExists(sdCardPath)) {
                                        // The destination is passed first and the cached file
                                        // second, the same order the tasks below use.
                                        FileUtil.copyFile(sdCardPath, picPath);
                                        ImageUtil.associateImageToAlbum(sdCardPath);
                                    }
                                    // The toast shows StorageUtil's media location, not the full
                                    // destination file path.
                                    String filePath = StorageUtil.getOriginalMediaPath();
                                    activity.activityToast
                                            .show(String.format(
                                                    activity.getString(R.string.photo_saved),
                                                    filePath), Toast.LENGTH_LONG);
                                } catch (Exception e) {
                                    activity.activityToast.show(activity.getResources().getString(
                                            R.string.photo_saved_failed), Toast.LENGTH_LONG);
                                }
                            } else {
                                // For an image that is not cached, the download and copy run as a
                                // task, and the returned thread is handed to the activity's
                                // progress bar.
                                TaskUtil.TaskThread originalImageDownLoadThread = TaskUtil.executeProtocol(
                                        new ImageDownloaderTask(),
                                        new DownloadAndSaveCompletionListener(TYPE_PHOTO));
                                activity.startRoundProgressBar(R.string.photo_view_downloading,
                                        originalImageDownLoadThread);
                            }
                        }
                    } else if (saveType == 10) {
                        String picPath = videoManager.getFilePathIfExist(saveUrl);
                        if (picPath != null) {
                            // A cached video is copied as a task with no progress bar, yet the
                            // listener still calls closeProgressBar when it finishes.
                            TaskUtil.executeProtocol(new SaveVideoTask(),
                                    new DownloadAndSaveCompletionListener(TYPE_VIDEO));
                        } else {
                            TaskUtil.TaskThread originalImageDownLoadThread = TaskUtil.executeProtocol(
                                    new DownLoadVideoTask(),
                                    new DownloadAndSaveCompletionListener(TYPE_VIDEO));
                            activity.startRoundProgressBar(R.string.video_downloading,
                                    originalImageDownLoadThread);
                        }
                    }
                }

            };
            android.content.DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            };
            builder.setPositiveButton(R.string.common_ok, ok);
            builder.setNegativeButton(R.string.common_cancel, cancel);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Receives the result of all three tasks. The type passed in, TYPE_PHOTO or TYPE_VIDEO,
     * decides which messages and which cleanup apply.
     */
    private class DownloadAndSaveCompletionListener implements TaskUtil.ProtocolCompletion {

        int type;

        public DownloadAndSaveCompletionListener(int type) {
            this.type = type;
        }

        @Override
        public void onComplete(int code, XddException exception) {
            // The progress bar is closed first for every outcome, whatever the code.
            activity.closeProgressBar();
            switch (type) {
                case TYPE_PHOTO:
                    if (code == 0) {
                        String filePath = StorageUtil.getOriginalMediaPath();
                        activity.activityToast.show(String.format(
                                activity.getString(R.string.photo_saved), filePath),
                                Toast.LENGTH_LONG);
                    } else if (code == 50000) {
                        // On code 50000 the cached original is deleted, if it exists, and nothing
                        // is shown to the user.
                        String filePath = DownloadedImageManager.getInstance().getImagePathIfExist(
                                saveUrl, ImageProtocol.Shrink.ORIGINAL);
                        if (filePath != null && filePath.length() > 0) {
                            if (FileUtil.fileExists(filePath)) {
                                FileUtil.fileDelete(filePath);
                                LogUtils.d("originalImageDownLoad", "Original picture delete");
                            }
                        }
                    } else {
                        // Any other non-zero code goes to the activity's error handling. After
                        // that the cached original is also deleted.
                        activity.onException(code, exception, -1);
                        String filePath = DownloadedImageManager.getInstance().getImagePathIfExist(
                                saveUrl, ImageProtocol.Shrink.ORIGINAL);
                        if (filePath != null && filePath.length() > 0) {
                            if (FileUtil.fileExists(filePath)) {
                                FileUtil.fileDelete(filePath);
                            }
                        }
                    }
                    break;
                case TYPE_VIDEO:
                    if (code == 0) {
                        String filePath = StorageUtil.getOriginalMediaPath();
                        activity.activityToast.show(String.format(
                                activity.getString(R.string.video_saved), filePath),
                                Toast.LENGTH_LONG);
                    } else if (code == 50000) {
                        // For video, code 50000 deletes the file at the saved-media path, not the
                        // cached copy.
                        String filePath = videoManager.getSavedPath(saveUrl);
                        if (filePath != null && filePath.length() > 0) {
                            if (FileUtil.fileExists(filePath)) {
                                FileUtil.fileDelete(filePath);
                                LogUtils.d("originalImageDownLoad", "Original video delete");
                            }
                        }
                    } else {
                        // Other video failures leave both the cached and the saved file untouched.
                        activity.onException(code, exception, -1);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Downloads the original image through ImageProtocol, with progress reported to the activity.
     * It then copies the image to the destination the same way as the OK handler.
     */
    private class ImageDownloaderTask extends AbstractTask {
        private ImageProtocol protocol;

        @Override
        public void execute() throws Exception {
            protocol = new ImageProtocol(DownloadedImageManager.getInstance(), saveUrl,
                    ImageProtocol.Shrink.ORIGINAL, new ImageProtocol.DownloadProgressListener(activity));
            protocol.execute();
            String orginalImage = DownloadedImageManager.getInstance().getImagePathIfExist(saveUrl,
                    ImageProtocol.Shrink.ORIGINAL);
            // If the download left no cached file, nothing is copied and no exception is raised
            // here.
            if (orginalImage != null && new File(orginalImage).exists()) {
                String sdCardPath;
                if (savePath != null) {
                    sdCardPath = DownloadedImageManager.getInstance().getCustomSavedPath(savePath);
                } else {
                    sdCardPath = DownloadedImageManager.getInstance().getSavedPath(saveUrl);
                }
                if (!FileUtil.fileExists(sdCardPath)) {
                    try {
                        FileUtil.copyFile(sdCardPath, orginalImage);
                        ImageUtil.associateImageToAlbum(sdCardPath);
                    } catch (IllegalArgumentException e) {
                        // Copy failures become XddException codes: IllegalArgumentException maps
                        // to 100000 and anything else to 90001.
                        throw new XddException(100000);
                    } catch (IOException e) {
                        throw new XddException(90001);
                    } catch (Exception e) {
                        throw new XddException(90001);
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // The task is marked cancelled first. The running protocol is then cancelled at most
            // once and dropped, since the isCanceled check stops a second call.
            super.cancel();
            if (protocol != null && !protocol.isCanceled()) {
                protocol.cancel();
                protocol = null;
            }
        }
    }

    /**
     * Downloads the video through VideoProtocol and copies it to videoManager's saved path. The
     * copy is skipped when that path is null or empty, or when a file is already there.
     */
    private class DownLoadVideoTask extends AbstractTask {
        private VideoProtocol protocol;

        @Override
        public void execute() throws Exception {
            protocol = new VideoProtocol(saveUrl, new AbstractProtocol.ProgressListener() {
                @Override
                public void onProgressChanged(int newProgress) {
                    // Progress updates are forwarded only while the activity is showing.
                    if (activity.isShowing()) {
                        activity.setProgressBarProgress(newProgress);
                    }
                }
            });
            protocol.execute();
            String orginalVideo = videoManager.getFilePathIfExist(saveUrl);
            if (orginalVideo != null && new File(orginalVideo).exists()) {
                String sdCardPath = videoManager.getSavedPath(saveUrl);
                if (sdCardPath != null && sdCardPath.length() > 0) {
                    if (!FileUtil.fileExists(sdCardPath)) {
                        try {
                            FileUtil.copyFile(sdCardPath, orginalVideo);
                            VideoUtil.associateVideoToAlbum(sdCardPath);
                        } catch (IllegalArgumentException e) {
                            throw new XddException(100000);
                        } catch (IOException e) {
                            throw new XddException(90001);
                        } catch (Exception e) {
                            throw new XddException(90001);
                        }
                    }
                }
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            if (protocol != null && !protocol.isCanceled()) {
                protocol.cancel();
                protocol = null;
            }
        }
    }

    /**
     * Used when the video is already cached. Copy failures are rethrown as XddException and
     * reach onException.
     */
    private class SaveVideoTask extends AbstractTask {

        /**
         * The source path is looked up again when the task runs, and it is not checked for null
         * before the copy.
         */
        @Override
        public void execute() throws Exception {
            try {
                String sdCardPath = videoManager.getSavedPath(saveUrl);
                if (sdCardPath != null && sdCardPath.length() > 0) {
                    if (!FileUtil.fileExists(sdCardPath)) {
                        FileUtil.copyFile(sdCardPath, videoManager.getFilePathIfExist(saveUrl));
                        VideoUtil.associateVideoToAlbum(sdCardPath);
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new XddException(100000);
            } catch (Exception e) {
                throw new XddException(90001);
            }
        }
    }
}
