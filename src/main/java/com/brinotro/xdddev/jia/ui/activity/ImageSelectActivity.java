/*
 * Lets the user pick up to nine images from one album in a grid whose first cell opens the camera,
 * shows every pick in a horizontal strip, and returns the picks to the caller as a list of JSON
 * strings. Images handed in through the intent live in mPrevSelected and grid picks in
 * mCurrentSelected; both count toward the limit and both appear in the strip. onResume loads the
 * current album on a task thread, and its completion refreshes the grid, the strip and the title.
 * The sure button, the camera result and the filter result all lead to done(), which fills the
 * shared ids field and finishes with RESULT_OK.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.ImageEntry;
import com.brinotro.xdddev.jia.entity.LocalAlbum;
import com.brinotro.xdddev.jia.entity.LocalImage;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.XUtilsImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ImageAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ImageSelectActivity extends BaseActivity implements
TitleActionBar.TitleActionBarListener {

	/**
	 * checkSelectedCount refuses new picks once handed-in plus current picks reach this value,
	 * e.g. 4 handed in and 5 picked already block a tenth.
	 */
	public static final int MAX_SELECT_COUNT = 9;
	/**
	 * Bundle keys for the album and the two selection lists saved by onSaveInstanceState.
	 */
	private static final String SAVED_BUNDLE_KEY_ALBUMS_ID = "com.brinotro.xdd.imageselect_activity.bundles.albums_id";
	private static final String SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS = "com.brinotro.xdd.imageselect_activity.bundles.selected_iamges";
	private static final String SAVED_BUNDLE_KEY_EDIT_IAMGEIDS = "com.brinotro.xdd.imageselect_activity.bundles.edit_iamges";


	private ImageAdapter mAdapter;
	/**
	 * Entries picked in this screen's grid or returned by the camera or filter screens, in pick
	 * order; only these are marked as selected in the grid adapter.
	 */
	private List<ImageEntry> mCurrentSelected = new ArrayList<ImageEntry>();
	/**
	 * Entries handed in by the caller; while this list is non-empty, the sure button never takes
	 * the single-image shortcut.
	 */
	private List<ImageEntry> mPrevSelected = new ArrayList<ImageEntry>();

	/**
	 * Grid data rebuilt by LoadDataTask; index 0 is always a placeholder with id -1 that stands
	 * for the camera cell.
	 */
	private List<ImageEntry> mImages = new ArrayList<ImageEntry>();
	private LocalAlbum mCurrentAlbum;

	private LayoutInflater mInflater;

	private TitleActionBar mTitleBar;

	// 已选图片的容器，外加滚定控制
	private SelectedImageContainer mSelectedImageContainer;

	// sure按钮
	private Button mButton;

	private Random random;

	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.image_select_activity);

		random = new Random();
		isMorePhoto = false;

		Intent dt = getIntent();
		// Each string is a JSON ImageEntry, the same format done() writes back under this key.
		List<String> sIds = dt.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
		if (sIds != null && sIds.size()>0){
			mPrevSelected.clear();
			for (String id : sIds){
				ImageEntry ie = ImageEntry.fromJson(id);
				mPrevSelected.add(ie);
			}
		}

		mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleBar.setTitleActionBarListener(this);
		// Left button uses the back text and right button the albums text; onActionButtonClicked
		// maps them to cancel and the album picker.
		this.mTitleBar.setTitleActionBar(
				1,
				getResources().getString(R.string.common_back),
				0,
				getResources().getString(R.string.select_photo), getResources()
				.getString(R.string.select_albums));

		mInflater = LayoutInflater.from(this);
		// 布局已选图片容器
		mSelectedImageContainer = new SelectedImageContainer();
		mButton = (Button) findViewById(R.id.btn_sure);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exactly one new pick and nothing handed in goes to the filter screen with a bare
				// path; any other case sends the full JSON list. isMorePhoto tells case 25 of
				// onActivityResult which reply shape to expect.
				if (mPrevSelected.size()==0 && mCurrentSelected.size()==1){
					isMorePhoto = false;
					startFilterImageActivity(mCurrentSelected.get(0).originalPath);
				} else{
					isMorePhoto = true;
					// ids is shared with done(); clearing it here keeps entries from an earlier
					// press out of the list.
					ids.clear();
					for (ImageEntry ie : mPrevSelected){
						ids.add(ie.toJson());
					}
					for (ImageEntry ie : mCurrentSelected){
						File file = new File(ie.originalPath);
						// A pick whose file no longer exists is left out of the list, and a
						// media-scan broadcast for its path is sent instead.
						if (!file.exists()) {
							Uri localUri = Uri.fromFile(new File(ie.originalPath));
							Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
							sendBroadcast(localIntent);
						}else{
							ids.add(ie.toJson());
						}
					}

					Intent intent = new Intent(ImageSelectActivity.this, FilterImageActivity.class);
					intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", ids);
					intent.putExtra("com.brinotro.xdddev.jia.Int", 0);
					intent.putExtra("shuiyin", true);
					// Request code 25 is handled in onActivityResult for both the single and the
					// list case.
					startActivityForResult(intent, 25);
				}
			}
		});

		mAdapter = new ImageAdapter(this);
		// The adapter gets the live list here; entries restored later by onRestoreInstanceState
		// reach it again as a copy when loading completes.
		mAdapter.updateSelectedIds(mCurrentSelected); // 可能已经恢复，要选择
		GridView gridView = (GridView) findViewById(R.id.gv_camera_albums);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ImageEntry selectImageEntry = mAdapter.getItem(pos);
				if (selectImageEntry != null) {
					// A negative id marks the camera placeholder from LoadDataTask; anything else
					// is a real image.
					if (selectImageEntry.id >= 0) {
						// 判断是否已经选中，如果已经选中，那么remove，否则判断一下add
						boolean delete = false;
						ImageEntry delIe = null;
						// Selection is matched by id rather than by reference, so the entry
						// removed is the stored instance, not the grid item.
						for (ImageEntry ie : mCurrentSelected) {
							if (ie.id == selectImageEntry.id) {
								delete = true;
								delIe = ie;
								break;
							}
						}
						if (delete) {
							mCurrentSelected.remove(delIe);
							mSelectedImageContainer.removeImageEntry(delIe);
						} else {
							// The limit applies only to adding; deselecting always succeeds.
							if (checkSelectedCount())
								return;
							mCurrentSelected.add(selectImageEntry);
							mSelectedImageContainer.addImageEntry(
									selectImageEntry, true);
						}
						mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(
								mCurrentSelected));

						// 更新adapter里头holder的状态
						ImageAdapter.Holder holder = (ImageAdapter.Holder) view.getTag();
						if (holder != null)
							holder.setSelected(!delete);
						else {
							// 没有tag时刷新整个adapter
							mAdapter.notifyDataSetChanged();
						}
					} else {
						// camera
						if (checkSelectedCount())
							return;
						startCameraActivity();
					}
				}
			}
		});
		// xUtils listener arguments: bitmap tasks are not paused on a plain scroll but are paused
		// during a fling.
		gridView.setOnScrollListener(new PauseOnScrollListener(XUtilsImageLoader.getBitmapTaskHandler(), false, true));

		// Restores the chosen album so onResume reloads it instead of the default one.
		if (saveBundle != null && mCurrentAlbum == null) {
			mCurrentAlbum = (LocalAlbum) saveBundle
					.getSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID);// 获取选择的相册
		}
	}

	private boolean checkSelectedCount() {
		// Worked case: 3 handed in + 6 current = 9, which is at least 9, so a toast is shown and
		// true is returned.
		if (mCurrentSelected.size()+mPrevSelected.size()>=MAX_SELECT_COUNT){
			activityToast.show(R.string.select_image_more_9, Toast.LENGTH_SHORT);
			return true;
		} else{
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 默认相册
		if (mCurrentAlbum == null) {
			mCurrentAlbum = LocalAlbum.getDefaultAlbum(this);
		}

		if (mCurrentAlbum != null) {
			loadPhotos();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each list is stored as JSON strings under its own key; an empty list is not written at
		// all, so restoring leaves it empty.
		if (outState != null) {
			outState.putSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID, mCurrentAlbum);
			ArrayList<String> ids = new ArrayList<String>();
			if (mCurrentSelected!=null && mCurrentSelected.size()>0){
				for (ImageEntry ie : mCurrentSelected){
					ids.add(ie.toJson());
				}
				outState.putStringArrayList(SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS, new ArrayList<String>(ids));
			}

			// Safe to reuse ids because a copy was stored above; storing ids itself would have
			// been emptied by this clear.
			ids.clear();
			if (mPrevSelected!=null && mPrevSelected.size()>0){
				for (ImageEntry ie : mPrevSelected){
					ids.add(ie.toJson());
				}
				outState.putStringArrayList(SAVED_BUNDLE_KEY_EDIT_IAMGEIDS, new ArrayList<String>(ids));
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Both lists are cleared first so restored entries replace, rather than extend, what
			// onCreate built from the intent.
			mCurrentSelected.clear();
			mPrevSelected.clear();
			mCurrentAlbum = (LocalAlbum) savedInstanceState
					.getSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID);// 获取选择的相册
			List<String> sIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS);
			if (sIds != null && sIds.size()>0){
				for (String id : sIds){
					ImageEntry ie = ImageEntry.fromJson(id);
					mCurrentSelected.add(ie);
				}
			}
			sIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_EDIT_IAMGEIDS);
			if (sIds!=null && sIds.size()>0){
				for (String id : sIds){
					ImageEntry ie = ImageEntry.fromJson(id);
					mPrevSelected.add(ie);
				}
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving the current selection untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Camera reply: type 40 matches the type sent in startCameraActivity; the new entry is
			// appended and done() returns immediately with handed-in and current picks.
			case 21:
				if (data != null) {
					String path = data.getStringExtra("com.brinotro.xdddev.jia.String");
					int type = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
					if (path != null && path.length() > 0) {
						if (type == 40) {
							ImageEntry ie = ImageEntry.fromJson(path);
							mCurrentSelected.add(ie);
							isMorePhoto = false;
							ids.clear();
							done();
						}
					}
				}
				break;
			case 31:
				if (data != null) {
					// onResume runs after this result and reloads the grid from the newly chosen
					// album.
					mCurrentAlbum = (LocalAlbum) data.getSerializableExtra("com.brinotro.xdddev.jia.Object");
				}
				break;
			case 25:
				if (data != null) {
					// Single-image reply: the filter screen returns one JSON entry, which replaces
					// every current pick.
					if (!isMorePhoto){
						String path = data.getStringExtra("com.brinotro.xdddev.jia.String");
						if (path != null && path.length() > 0) {
							ImageEntry ie = ImageEntry.fromJson(path);
							mCurrentSelected.clear();
							mCurrentSelected.add(ie);
							isMorePhoto = false;
							ids.clear();
							done();
						}
					} else{
						// List reply already holds every image, handed-in ones included, so both
						// lists are cleared; with isMorePhoto true, done() also skips
						// mPrevSelected.
						ArrayList<String> filterImageResult = data.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
						mCurrentSelected.clear();
						mPrevSelected.clear();
						mCurrentSelected.addAll(ImageEntry.parseFilterStringList(filterImageResult));
						ids.clear();
						done();
					}
				}
				break;
			}
		}
	}

	private void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	/**
	 * True when the last filter launch sent a list rather than a single path.
	 */
	boolean isMorePhoto = false;
	/**
	 * Result accumulator filled by the sure button and by done(); callers clear it before each
	 * use.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	private void done() {
		Intent intent = new Intent();
		// Handed-in entries are added here only in single mode; in list mode they already came
		// back from the filter screen.
		if (!isMorePhoto){
			for (ImageEntry ie : mPrevSelected){
				ids.add(ie.toJson());
			}
		}
		for (ImageEntry ie : mCurrentSelected) {
			File file = new File(ie.originalPath);
			if (!file.exists()) {
				Uri localUri = Uri.fromFile(new File(ie.originalPath));
				Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
				sendBroadcast(localIntent);
			}else{
				ids.add(ie.toJson());
			}
		}
		// Uses the same extra key as the incoming list, so a caller can pass the result back in
		// unchanged.
		intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", ids);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always cancels, discarding any picks.
		cancel();
	}

	private void loadPhotos() {
		// Completion closes the progress bar, marks the selected items in the grid, swaps in the
		// loaded images and rebuilds the strip.
		TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(new LoadDataTask(),
				new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int code, XddException exception) {
				closeProgressBar();
				if (mCurrentSelected != null) {// 处理被恢复keeped选中的
					mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(
							mCurrentSelected));
				}
				mAdapter.setImages(mImages);
				mAdapter.notifyDataSetChanged();
				mSelectedImageContainer.reload();
				if (mCurrentAlbum != null) {
					mTitleBar.setMiddleText(getString(R.string.select_photo),
							mCurrentAlbum.name);
				}
			}

		});
		registerThread(mRunnerThread);
		// The progress bar is tied to the task thread it waits for.
		startProgressBar(R.string.processing_setting_info, mRunnerThread);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			startAlbumsActivity();
			break;
		}
	}

	private void startAlbumsActivity() {
		Intent intent = new Intent(this, AlbumsListActivity.class);
		startActivityForResult(intent, 31);
	}

	private void startFilterImageActivity(String imagePath){
		if (imagePath!=null){
			File file = new File(imagePath);
			if (!file.exists()){
				Uri localUri = Uri.fromFile(new File(imagePath));
				Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
				sendBroadcast(localIntent);
			}else{
				Intent it = new Intent(this, FilterImageActivity.class);
				it.putExtra("image_path", imagePath);
				it.putExtra("shuiyin", true);
				startActivityForResult(it, 25);
			}
		}
	}

	private void startCameraActivity() {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.Type", 40);
		intent.putExtra("com.brinotro.xdddev.jia.flag", false);
		intent.putExtra("com.brinotro.xdd.imagechoose.cameraflag", 2);
		startActivityForResultWithTitle(intent, 21, curTitle, curTitlePicId);
	}

	private void updateButtonUI() {
		// The button shows the combined count, e.g. 2 handed in plus 1 picked shows 3; zero falls
		// back to the plain OK text.
		int i = mCurrentSelected.size() + mPrevSelected.size();
		if (i > 0) {
			mButton.setText(getString(R.string.select_btn_count, i));
		} else {
			mButton.setText(R.string.common_ok);
		}
	}

	private class LoadDataTask extends AbstractTask {

		@Override
		public void execute() {
			// mCurrentAlbum is non-null here because onResume only calls loadPhotos after checking
			// it.
			List<LocalImage> localImages = LocalImage.getImagesFromAlbum(
					ImageSelectActivity.this, mCurrentAlbum.id);
			mImages.clear();
			for (LocalImage idt : localImages) {
				ImageEntry ie = ImageEntry.fromLocalImage(idt);
				mImages.add(ie);
			}
			// The placeholder is inserted after the album images so that it always ends up at
			// index 0.
			ImageEntry ie = new ImageEntry();
			ie.id = -1;
			ie.originalPath = null;
			mImages.add(0, ie); // 最前面塞一个打开Camera的图标
		}
	}

	private class SelectedImageContainer {

		/**
		 * Thumbnail views keyed by image id, so a re-added entry reuses its view and removal can
		 * find it.
		 */
		private Map<Long, View> mViewMap = new HashMap<Long, View>();
		private HorizontalScrollView mScrollView;
		private LinearLayout mContainer;

		SelectedImageContainer() {
			mScrollView = (HorizontalScrollView) findViewById(R.id.hsv_parent);
			mContainer = (LinearLayout) findViewById(R.id.ll_container);
		}

		public void addImageEntry(ImageEntry ie, boolean removable,
				boolean scrollImmediately) {
			// An Android view can have only one parent, so a cached view still attached to a
			// container is detached before it is added again.
			View v = mViewMap.get(ie.id);
			if (v == null) {
				v = getViewForHSV(ie, removable);
				mViewMap.put(ie.id, v);
			} else if (v.getParent() != null) { // 如果有parent，先把它pop出来
				ViewGroup parent = null;
				if (v.getParent() instanceof ViewGroup)
					parent = (ViewGroup) v.getParent();
				if (parent != null)
					parent.removeView(v);
			}
			mContainer.addView(v);
			if (scrollImmediately) {
				mScrollView.fullScroll(View.FOCUS_RIGHT);
			}
			// Every strip change refreshes the button count.
			updateButtonUI();
		}

		public void addImageEntry(ImageEntry ie, boolean scrollImmediately) {
			addImageEntry(ie, true, scrollImmediately);
		}

		public void removeImageEntry(ImageEntry ie) {
			// 不考虑不containsKey的情况了，直接remove即可
			View v = mViewMap.get(ie.id);
			if (v != null) {
				// Removal is by id, so any entry with the same id removes the shown thumbnail.
				mContainer.removeView(v);
				mViewMap.remove(ie.id);
			}
			updateButtonUI();
		}

		private void reload() {
			// 重新加载已选图片
			// 必须清空，否则有可能由倒过来的时候有重复的
			mContainer.removeAllViews();
			// 先处理prev 再current
			loadImagesForHSV(mPrevSelected, true);
			loadImagesForHSV(mCurrentSelected, true);
			// 滚动到最大
			mScrollView.fullScroll(View.FOCUS_RIGHT);
			// 重新更新布局
			updateButtonUI();
		}

		/**
		 * reload passes true, so every thumbnail in the strip can be removed by tapping it.
		 */
		private void loadImagesForHSV(List<ImageEntry> images,
				boolean removable) {
			for (ImageEntry ie : images) {
				addImageEntry(ie, removable, false);
			}
		}

		/**
		 * 生成已选图片的缩略图view
		 */
		private View getViewForHSV(ImageEntry ie, boolean removable) {
			View view = mInflater.inflate(R.layout.selected_image_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);
			// The thumbnail is loaded from actualPath, with a default drawable shown until the
			// load completes.
			XUtilsImageLoader.load(ie.actualPath, XUtilsImageLoader.Shrink.NONE, imageView, null, R.drawable.photo_default);
			view.setTag(ie);
			if (removable) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageEntry ie = (ImageEntry) v.getTag();
						// Handed-in entries are tried first; only a current pick needs the grid
						// refreshed, because the adapter marks only current picks.
						if (!mPrevSelected.remove(ie)) {
							mCurrentSelected.remove(ie);
							// The adapter gets the live list here, not a copy, unlike the grid
							// click handler.
							mAdapter.updateSelectedIds(mCurrentSelected);// 保持对应
							mAdapter.notifyDataSetChanged();
						}
						mContainer.removeView(v);
						mScrollView.fullScroll(View.FOCUS_RIGHT);
						updateButtonUI();
					}
				});
			}
			return view;
		}

	}

}
