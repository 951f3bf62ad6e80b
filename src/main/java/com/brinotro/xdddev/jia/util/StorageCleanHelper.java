/*
 * Deletes cached files from the image, audio, video and reading cache directories on a background
 * task, either all of them or only those older than thirty days. Both public entry points go
 * through cleanCachedFiles, which keeps one StorageCleanTask at a time in the static mRunningTask.
 * The task first gathers every file path under the chosen directories and only then deletes them
 * one by one. When it finishes, the completion callback records the clean time unless the run was
 * canceled, notifies the listener and clears mRunningTask so a new clean can start.
 */
package com.brinotro.xdddev.jia.util;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.DownloadedArticleDao;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

public class StorageCleanHelper {

	/**
	 * Set while a clean is in progress and reset to null by the completion callback; while it is
	 * non-null, further requests do not start another task.
	 */
	private static StorageCleanTask mRunningTask = null;
	/**
	 * Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, computed in long
	 * arithmetic because of the 30L.
	 */
	private static final long OLDEST_FILE_LAST_MODIFIED = 30L * 24 * 3600 * 1000;

	/**
	 * Bit flags that may be OR-ed together; for example FLAG_IMAGE | FLAG_READING is 0x09 and
	 * selects the image and reading caches.
	 */
	public static final int FLAG_IMAGE = 0x01;
	public static final int FLAG_AUDIO = 0x02;
	public static final int FLAG_VIDEO = 0x04;
	public static final int FLAG_READING = 0x08;

	public static interface OnStorageCleanedListener {
		public void onStorageCleaned();
	}

	/**
	 * Deletes every file under the selected caches regardless of age; a flag of 0 selects image,
	 * audio and video.
	 */
	public static TaskUtil.TaskThread cleanAllCachedFiles(int flag,
			final OnStorageCleanedListener onStorageCleanedListener) {
		return cleanCachedFiles(flag, true, onStorageCleanedListener);
	}

	/**
	 * Deletes only files whose last-modified time is more than thirty days before the task was
	 * created.
	 */
	public static TaskUtil.TaskThread cleanOldCachedFiles(int flag,
			final OnStorageCleanedListener onStorageCleanedListener) {
		return cleanCachedFiles(flag, false, onStorageCleanedListener);
	}

	/**
	 * @param isCleaningAll
	 *            Flag to indicate whether to clean all files or old files.
	 */
	private synchronized static TaskUtil.TaskThread cleanCachedFiles(int flag,
			boolean isCleaningAll,
			final OnStorageCleanedListener onStorageCleanedListener) {
		TaskUtil.TaskThread thread = null;
		// A zero flag falls back to image, audio and video (0x07); the reading cache is cleaned
		// only when FLAG_READING is passed explicitly.
		final int resolvedFlag = flag == 0 ? (FLAG_IMAGE | FLAG_AUDIO | FLAG_VIDEO)
				: flag;
		if (mRunningTask == null) {
			mRunningTask = new StorageCleanTask(resolvedFlag, isCleaningAll);
			thread = TaskUtil.executeProtocol(mRunningTask,
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int ret, XddException exception) {
							// 50000: the task was canceled by the user
							if (ret == 50000) {
								LogUtils.d("Canceled");
							} else {
								// Only a run that was not canceled stores the completion time
								// under this preference key; commit writes it synchronously.
								XddApp.preferences
										.edit()
										.putLong(
												"com.brinotro.xdddev.cache_clean_manual_time",
												System.currentTimeMillis())
										.commit();
							}

							if (onStorageCleanedListener != null) {
								onStorageCleanedListener.onStorageCleaned();
							}
							// Cleared after the listener runs, so the next request starts a fresh
							// task.
							mRunningTask = null;
						}
					});
		} else {
			// A request made while another clean is running starts nothing and reports completion
			// straight away.
			if (onStorageCleanedListener != null) {
				onStorageCleanedListener.onStorageCleaned();
			}
		}

		// Null when a clean was already running and no new thread was started.
		return thread;
	}

	private static class StorageCleanTask extends AbstractTask {

		private int flag;
		private boolean isCleaningAll;
		/**
		 * The cut-off is fixed when the task is built, so the age test uses the request time, not
		 * the time each file is examined.
		 */
		private long mOneMonthAgo;

		private StorageCleanTask(int flag, boolean isCleaningAll) {
			this.flag = flag;
			this.isCleaningAll = isCleaningAll;
			this.mOneMonthAgo = System.currentTimeMillis()
					- OLDEST_FILE_LAST_MODIFIED;
		}

		@Override
		public void execute() throws Exception {
			// checkCancel is called between stages: after each cache directory is chosen, before
			// each directory is scanned and before each file is deleted.
			checkCancel();

			List<String> directories = new ArrayList<String>();

			if (hasFlag(FLAG_IMAGE)) {
				directories.add(DownloadedImageManager.getInstance()
						.getCacheDirectory());
			}
			checkCancel();

			if (hasFlag(FLAG_AUDIO)) {
				directories
						.add(AudioManager.getInstance().getCacheDirectory());
			}
			checkCancel();

			if (hasFlag(FLAG_VIDEO)) {
				directories
						.add(VideoManager.getInstance().getCacheDirectory());
			}
			checkCancel();

			// Selecting the reading cache also empties DownloadedArticleDao, whether cleaning all
			// or only old files, and this happens before any file is removed.
			if (hasFlag(FLAG_READING)) {
				directories.add(FamilyReadingManager.getInstance()
						.getCacheDirectory());

				// Clear database
				DownloadedArticleDao.clear();
			}

			LogUtils.d("Preparing file list to be cleaned.");

			// Paths for all directories are collected first and deleted afterwards, so nothing is
			// deleted until the whole scan has finished; a directory that does not exist adds no
			// paths.
			List<String> tobeRemoved = new ArrayList<String>();
			for (String dir : directories) {
				checkCancel();

				File f = new File(dir);
				if (f.exists()) {
					tobeRemoved.addAll(getFilesInDir(f, isCleaningAll));
				}
			}

			LogUtils.d("Files to be removed: " + tobeRemoved.size());

			for (String p : tobeRemoved) {
				checkCancel();

				LogUtils.d("Deleting file -- " + p);

				FileUtil.fileDelete(p);
			}
		}

		/**
		 * True when any bit of toTest is set in flag, e.g. flag 0x07 and FLAG_AUDIO 0x02 give
		 * 0x02.
		 */
		private boolean hasFlag(int toTest) {
			return (flag & toTest) != 0;
		}

		/**
		 * Walks the tree with an explicit stack instead of recursion, pushing subdirectories and
		 * collecting only regular files, so the directories themselves are kept. With cleanAll
		 * false, a file modified 31 days before the task was created passes the test against
		 * mOneMonthAgo, and one modified 29 days before does not.
		 */
		private List<String> getFilesInDir(File directory, boolean cleanAll) {

			List<String> result = new ArrayList<String>();

			Stack<File> directoryList = new Stack<File>();
			directoryList.push(directory);

			while (directoryList.size() != 0) {
				File workingDirectory = directoryList.pop();
				File[] fileList = workingDirectory.listFiles();

				for (File f : fileList) {
					if (f.isDirectory()) {
						directoryList.push(f);
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(f.lastModified());
						LogUtils.d(DateUtil.getSTDDateFormat().format(
								cal.getTime()));
						if (cleanAll || (f.lastModified() < mOneMonthAgo)) {
							LogUtils.d("Adding file -- " + f.getAbsolutePath());
							result.add(f.getAbsolutePath());
						}
					}
				}
			}

			return result;
		}
	}

}
