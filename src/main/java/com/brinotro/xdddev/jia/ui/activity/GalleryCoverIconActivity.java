/*
 * Shows a list of album photo URLs, or a single URL, in a full-screen swipeable pager. A title bar
 * shows the position as "n/total" and has a delete button; a bottom bar can set the current photo
 * as icon or cover, or save it. onCreate reads the extras, turns a single URL into a one-item
 * list, builds the title and bottom bars, then the pager. Page changes update mFocusIndex and
 * mImageUrl, and every action reads them. Deletes shrink the parallel lists at mFocusIndex and
 * rebuild the pager; finish hands the deleted URLs back to the caller.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AlbumProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.ui.widget.galleryWidget.FilePagerAdapter;
import com.brinotro.xdddev.jia.ui.widget.galleryWidget.GalleryCache;
import com.brinotro.xdddev.jia.ui.widget.galleryWidget.GalleryViewPager;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.views.ImageViewLongClickListener;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 相册大图
 * 
 */
public class GalleryCoverIconActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {
	private TitleActionBar mTitleActionBar;
	private String mImageUrl;
	private String mOwnerId;
	private User mUser;
	/**
	 * Selects behaviour: 1 acts on the icon, 5 on the cover, 6 hides the bottom bar and always
	 * allows delete, and 0 names saved files by the file id in the URL.
	 */
	private int mType;
	private GalleryViewPager mViewPager;
	FilePagerAdapter mPagerAdapter;
	private int mFocusIndex = 0;
	/**
	 * Collects the URLs removed by successful deletes; finish returns them to the caller when the
	 * list is not empty.
	 */
	private ArrayList<String> mDeletedUrls = new ArrayList<String>();
	/**
	 * mPhotoUrls, mPhotoIds and mPhotoCreateAts are parallel lists indexed by mFocusIndex, and
	 * deletePhoto removes the same index from each.
	 */
	private List<String> mPhotoUrls;
	private List<String> mPhotoIds;
	private List<String> mPhotoCreateAts;

	@Override
	public void onCreate(final Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.gallery_cover_icon_activity);
		if (!mInitViewFail) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mImageUrl = extras.getString("com.brinotro.xdddev.jia.String");
				mType = extras.getInt("com.brinotro.xdddev.jia.Type");
				mPhotoUrls = extras.getStringArrayList("photos");
				mPhotoIds = extras.getStringArrayList("photoIds");
				mPhotoCreateAts = extras.getStringArrayList("photoCreateAt");
				mOwnerId = extras.getString("com.brinotro.xdd.medal_grid.student_id");
				mFocusIndex = extras.getInt("index", 0);
			}
			// With neither a single URL nor a non-empty list there is nothing to show, so the
			// activity closes at once.
			if (mImageUrl == null && (mPhotoUrls == null || mPhotoUrls.size() == 0)) {
				finish();
			} else {
				if (mPhotoUrls == null || mPhotoUrls.size() == 0) {
					mPhotoUrls = new ArrayList<String>();
					mPhotoUrls.add(mImageUrl);
					mFocusIndex = 0;
				}
				// When both a URL and a list are passed, the URL is kept as given, even if it
				// differs from the list entry at the index.
				if (mImageUrl == null) {
					mImageUrl = mPhotoUrls.get(mFocusIndex);
				}
				// Runs before the pager is built; it needs mPhotoUrls non-null, because
				// updateTitleText reads its size.
				setTitleAndBottomTool();
				mPagerAdapter = new FilePagerAdapter(this,mPhotoUrls);
				mPagerAdapter.setOnImageViewAction(new FilePagerAdapter.onImageViewAction() {
					@Override
					public boolean onAction(View v){
						return true;
					}
					@Override
					public void onClickAction(View v){
						
					}
				});
				mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
				// The support ViewPager raises limits below 1 to 1.
				mViewPager.setOffscreenPageLimit(0);
				mViewPager.setAdapter(mPagerAdapter);
				// Set before the listener is registered, so the first page does not go through
				// onPageSelected; the title is already set by setTitleAndBottomTool.
				mViewPager.setCurrentItem(mFocusIndex);			
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int arg0) {
						// Keeps the focus index and current URL in step with the pager, which the
						// delete rights, title and actions all read.
						mFocusIndex = arg0;
						mImageUrl = mPhotoUrls.get(mFocusIndex);
						setTitleRightEnable();
						updateTitleText();
					}
				});
			}
		}
	}

	private void setTitleRightEnable(){
		// If the owner is not stored locally and the owner id is known, the owner is fetched in
		// the background, and only clickability is set again on completion. With a null owner id
		// the button state is left alone.
		mUser = UserDao.getUserByID(mOwnerId);
		if (mUser == null) {
			if (mOwnerId != null) {
				TaskUtil.executeProtocol(new AbstractTask() {
					@Override
					public void execute() throws Exception {
						Set<String> users = new HashSet<String>();
						users.add(mOwnerId);
						UserProtocol.fetchUsers(users, true);
					}
				}, new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int rc, XddException rce) {
						mUser = UserDao.getUserByID(mOwnerId);
						mTitleActionBar.setRightButtonClickable(canDeleteImage());
					}
				});
			}
		} else {
			if (canDeleteImage()) {
				mTitleActionBar.setRightButtonClickable(true);
				mTitleActionBar.setRightVisible(true);
			} else {
				mTitleActionBar.setRightButtonClickable(false);
				mTitleActionBar.setRightVisible(false);
			}
		}
	}
	/**
	 * 当前图片是否可以删除：正在使用的头像或封面不可删除
	 */
	private boolean canDeleteImage() {
		boolean canDelete = false;
		// Example: type 1 with the owner's icon equal to mImageUrl gives false; type 0 with a
		// known owner gives true. Any type other than 6 gives false while mUser is still null.
		if (mType == 6) {
			canDelete = true;
		}else if (mUser != null) {
			if (!((mType == 1 && mUser.icon != null && mUser.icon
					.equals(mImageUrl)) || (mType == 5
					&& mUser.cover != null && mUser.cover.equals(mImageUrl)))) {
				canDelete = true;
			}
		}
		return canDelete;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GalleryCache.getInstance().releaseBitmap();
	}

	@Override
	public void finish() {
		if (mDeletedUrls != null && mDeletedUrls.size() > 0) {
			Intent resIntent = new Intent();
			resIntent.putExtra("com.brinotro.xdddev.jia.Object", mDeletedUrls);
			// Type 1 in the result marks a delete result; onPhotoSet sets type 2 first, but when
			// URLs were deleted this call replaces that result.
			resIntent.putExtra("com.brinotro.xdddev.jia.Type", 1);
			setResult(RESULT_OK, resIntent);
		}
		super.finish();
		// 重载动画
		overridePendingTransition(0, R.anim.anim_photoview_zoom_exit);
	}

	/**
	 * 保存原图到SD卡
	 */
	private void saveOriginalImage(View v, String url) {
		if (url != null) {
			String pictureName = "";
			if (mType == 5) {
				pictureName = "COVER_";
			} else if (mType == 1) {
				pictureName = "ICON_";
			} else if (mType == 0){
				// Type 0 uses the file id taken from the URL; any type not listed throws
				// XddException, though the save button only exists for types other than 6.
				pictureName = StringUtil.getFileIDFromUrl(url);
			}else{
				throw new XddException(30000,"type is error");
			}
			// The file name is a type prefix (or, for type 0, the file id from the URL) followed
			// by the create time of the focused photo when it is known.
			if (mPhotoCreateAts != null && mFocusIndex < mPhotoCreateAts.size()) {
				// Example: type 5 with a create time of "123" gives "COVER_123".
				pictureName += mPhotoCreateAts.get(mFocusIndex);
			}
			new ImageViewLongClickListener(this,
					2, mImageUrl, pictureName)
					.onLongClick(v);
		}
	}

	private void setTitleAndBottomTool() {
		int midType, rightResId;
		// Type 6 gets a home icon, middle style 3 and no right button image (resource 0); other
		// types show the delete image.
		if (mType == 6) {
			preTitlePicId = R.drawable.ic_homepage;
			midType = 3;
			rightResId = 0;
		} else {
			midType = 1;
			rightResId = R.drawable.delete_photo;
		}
		mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
		// preTitle, preTitlePicId and curTitle are set outside this class.
		mTitleActionBar.setTitleActionBar(midType, preTitle, preTitlePicId,
				curTitle, 0, null, rightResId);
		mTitleActionBar.setTitleActionBarListener(this);

		setTitleRightEnable();
		updateTitleText();
		LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom_tool);
		if (mType == 6) {
			bottom.setVisibility(View.GONE);
		} else {
			bottom.setVisibility(View.VISIBLE);
			Button setPhoto = (Button) findViewById(R.id.set_photo);
			Profile profile = ProfileDao.getCurrent(); // 本人的资料
			// Setting icon or cover is offered only when the owner is the signed-in profile or its
			// kid user.
			if (profile.id.equals(mOwnerId)
					|| (profile.kidUserId != null && profile.kidUserId
							.equals(mOwnerId))) {
				// 可以设置相册头像和封面
				setPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							showDialogForSetPhoto();
						} catch (Exception e) {

						}
					}
				}); // end setOnClickListener
			}else{
				setPhoto.setVisibility(View.GONE);
			}
			Button savePhoto = (Button) findViewById(R.id.save_photo);
			savePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveOriginalImage(v, mImageUrl);
				}
			}); // end setOnClickListener
		}
	}

	private void updateTitleText() {
		if (mTitleActionBar != null) {
			// Example: focus index 0 in a list of 3 shows "1/3".
			mTitleActionBar.setMiddleText((String.valueOf(mFocusIndex + 1)
					+ "/" + String.valueOf(mPhotoUrls.size())));
		}
	}

	private void showDialogForSetPhoto() {
		int titleResId;
		if (mType == 1) {
			titleResId = R.string.photo_view_set_as_icon;
		} else {
			titleResId = R.string.photo_view_set_as_cover;
		}
		KAlertDialog.Builder builder = new KAlertDialog.Builder(this);
		builder.setTitle(titleResId)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									// setPhoto throws for types other than 1 and 5; the catch lets
									// the dialog still be dismissed.
									setPhoto();
								} catch (XddException e) {

								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	private void showDialogForDeleteAlbumPhoto() {
		KAlertDialog.Builder builder = new KAlertDialog.Builder(this);
		builder.setTitle(R.string.photo_delete_from_album_confirm)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								deletePhoto();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	private void setPhoto() {
		String type;
		int processId;
		if (mType == 1) {
			type = "icon";
			processId = R.string.photo_setting_icon;
		} else if (mType == 5) {
			type = "cover";
			processId = R.string.photo_setting_cover;			
		}else{
			throw new XddException(30000,"bad type");
		}
		String xrep = null;
		// When the album belongs to another user, that owner id is sent along with the request.
		if (!AccountDao.getCurrentUserId().equals(mOwnerId)) {
			xrep = mOwnerId;
		}
		// With one photo no request is sent; the activity just reports success with result type 2
		// and closes.
		if (mPhotoUrls.size() <= 1) {
			onPhotoSet();
		} else {
			final TaskUtil.TaskThread runner = TaskUtil.executeProtocol(
					AlbumProtocol.usePhotoProtocol(type,
							mPhotoIds.get(mFocusIndex), xrep),
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int rc, XddException rce) {
							// On success the result is reported after a 500 ms delay on the
							// Timer's thread; cancelling inside run ends that thread after its one
							// task.
							if (rc == 0) {
								final Timer timer = new Timer();
								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										onPhotoSet();
										timer.cancel();
									}
								};
								timer.schedule(task, 500);
							} else {
								activityToast
										.show(R.string.photo_upload_failed,
												Toast.LENGTH_LONG);
							}
							// Called on success and on failure alike, so the progress bar started
							// below always closes.
							closeProgressBar();
						}
					});
			startProgressBar(processId, runner);
		}

	}

	/**
	 * 设置完成后调用的的方法
	 */
	private void onPhotoSet() {
		Intent resIntent = new Intent();
		resIntent.putExtra("com.brinotro.xdddev.jia.Type", 2);
		setResult(RESULT_OK, resIntent);
		finish();
	}

	private void deletePhoto() {
		String type;
		if (mType == 1) {
			type = "icon";
		} else if (mType == 5) {
			type = "cover";
		} else{
			// Only icon (1) and cover (5) albums send a delete request; other types return without
			// any action or message.
			return;
		}
		String xrep = null;
		if (!AccountDao.getCurrentUserId().equals(mOwnerId)) {
			xrep = mOwnerId;
		}
		// The last remaining photo is refused here without a request, with the same message a
		// server code 400 gives.
		if (mPhotoUrls.size() <= 1) {
			Toast.makeText(this, R.string.photo_cannot_delete_current,
					Toast.LENGTH_SHORT).show();
		} else {
			TaskUtil.executeProtocol(
					AlbumProtocol.deletePhotoProtocol(type,
							mPhotoIds.get(mFocusIndex), xrep),
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int rc, XddException rce) {
							if (rc == 0) {
								Toast.makeText(GalleryCoverIconActivity.this,
										R.string.photo_deleted,
										Toast.LENGTH_SHORT).show();
								// Removes the URL and stores it for the caller, then removes the
								// same index from the id and create-time lists so all three stay
								// aligned.
								mDeletedUrls.add(mPhotoUrls.remove(mFocusIndex));
								if(mPhotoIds != null && mPhotoIds.size() > 0 && mFocusIndex < mPhotoIds.size()){
									mPhotoIds.remove(mFocusIndex);																		
								}
								if(mPhotoCreateAts != null && mPhotoCreateAts.size() > 0 && mFocusIndex >= 0 && mFocusIndex < mPhotoCreateAts.size()){
									mPhotoCreateAts.remove(mFocusIndex);																		
								}
								updateDeleteIconOrCoverUI();
							} else if (rc == 400) {
								Toast.makeText(GalleryCoverIconActivity.this,
										R.string.photo_cannot_delete_current,
										Toast.LENGTH_SHORT).show();
							} else {
								onException(rc, rce, -1);
							}
						}
					});
		}
	}

	/**
	 * 删除头像或者封面后更新UI：跳转到前一个，若删除的是第一项则停留在第一项
	 */
	private void updateDeleteIconOrCoverUI() {
		// The index is read before the adapter is detached; detaching and reattaching makes the
		// pager rebuild its pages from the reloaded list.
		int index = mViewPager.getCurrentItem();
		mViewPager.setAdapter(null);
		mPagerAdapter.reloadData(mPhotoUrls);
		mViewPager.setAdapter(mPagerAdapter);
		// Example: deleting index 2 of 4 leaves 3 photos and focuses index 1; deleting index 0
		// stays on 0, now the former second photo. The list is never empty here, because a delete
		// needs at least two photos.
		mFocusIndex = index > 0 ? (index - 1) : 0;
		mImageUrl = mPhotoUrls.get(mFocusIndex);
		mViewPager.setCurrentItem(mFocusIndex);
		setTitleRightEnable();
		updateTitleText();
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			// Only opens a confirmation; the request is sent from the dialog's OK button.
			showDialogForDeleteAlbumPhoto();
			break;
		default:
			break;
		}
	}
}
