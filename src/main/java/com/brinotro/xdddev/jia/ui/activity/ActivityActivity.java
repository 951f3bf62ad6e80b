/*
 * Shows the locally stored activity entries, filtered by a category, and keeps them in step with
 * the server. A refresh starts in doRefresh. It claims the refreshing flag under REFRESH_LOCK,
 * picks a refresh type and runs ActivityProtocol. On success, refreshOnCompletion chains
 * reloadTask, which rereads rows from ActivityDao. reloadOnCompletion then hands those rows to the
 * adapter, decides whether load-more stays enabled, and calls finishLoading, which releases the
 * flag. mRefreshingType, tempItems and isHideFooterView carry state between these stages. The
 * title bar's right button opens a filter popup whose buttons call updateListView, and tapping a
 * row opens a screen chosen by the entry's type.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ActivityDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.ActivityEntity;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ActivityProtocol;
import com.brinotro.xdddev.jia.protocol.ConnectionAddOrRemoveProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.ActivityAdapter;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class ActivityActivity extends BaseActivity {

    private static final String TAG = ActivityActivity.class.getSimpleName();

    /**
     * doRefresh picks the type: FORWARD when a since time is given, BACKWARD when an until time is
     * given, and NORMAL otherwise. reloadOnCompletion resets it to NOT_REFRESHING.
     */
    private final static int TYPE_NOT_REFRESHING = 0;
    private final static int TYPE_FORWARD = 1;
    private final static int TYPE_BACKWARD = 2;
    private final static int TYPE_NORMAL = 3;

    /**
     * Static, so every instance of this screen shares one lock around the refreshing flag.
     */
    private static Object REFRESH_LOCK = new Object();

    /**
     * Set when doRefresh claims a refresh and cleared only in finishLoading. While it is true,
     * further doRefresh calls return false and start nothing.
     */
    private boolean refreshing = false;

    private Integer mRefreshingType = TYPE_NOT_REFRESHING;

    private ActivityAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Written by reloadTask on its worker and read by reloadOnCompletion to switch
     * pull-to-load-more off or on.
     */
    private Boolean isHideFooterView = false;
    /**
     * Passes rows from reloadTask to reloadOnCompletion. onCreate and updateListView also fill it
     * directly from ActivityDao.
     */
    private List<ActivityEntity> tempItems = new ArrayList<ActivityEntity>();
    private TextView mEmptyText;
    /**
     * The thread running the current ActivityProtocol. It is set in doRefresh and nulled in
     * refreshOnCompletion, and onResume attaches a progress bar to it.
     */
    private TaskUtil.TaskThread mRunnerThread;

    /**
     * Page size sent to the server. A reload with fewer than pageCount - 1 rows hides load-more:
     * with 25, a result of 23 rows gives 23 < 24, so the footer is hidden.
     */
    private int pageCount = 25;

    /**
     * filterType holds 0 to 5 and category the matching string set in updateListView. 0 means no
     * category.
     */
    private int filterType;
    private String category;

    private TitleActionBar mTitleBar;
    private PopupWindow mPopupWindow;

    /**
     * Runs after a successful server refresh and reads only local storage, choosing the query from
     * mRefreshingType.
     */
    private AbstractTask reloadTask = new AbstractTask(){
        @Override
        public void execute() throws Exception {
            switch (mRefreshingType) {
                case TYPE_FORWARD:
                case TYPE_NORMAL:
                    tempItems = ActivityDao.getAll(category);
                    final int loadSizeForward = tempItems.size();
                    // Only a NORMAL refresh can hide the footer here, so a FORWARD refresh always
                    // leaves load-more enabled.
                    if (mRefreshingType == TYPE_NORMAL && loadSizeForward < pageCount - 1) {
                        isHideFooterView = true;
                    } else {
                        isHideFooterView = false;
                    }
                    break;
                case TYPE_BACKWARD:
                    //每次下滑都重头开始, 数据量小可以接受
                    long until = mAdapter.getLastDisplayedCreateAt();
                    // When the adapter reports -1, no query runs and tempItems is set to null.
                    if (until != -1) {
                        tempItems = ActivityDao.getActivities(until, category);
                        int loadSizeBackward = tempItems.size();
                        if (loadSizeBackward < pageCount - 1) {
                            //如果更新的消息比请求的消息少,则没有更多了
                            isHideFooterView = true;
                        } else {
                            isHideFooterView = false;
                        }
                    } else {
                        tempItems = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private TaskUtil.ProtocolCompletion reloadOnCompletion = new TaskUtil.ProtocolCompletion(){

        @Override
        public void onComplete(int code, XddException exception) {
            // Clears notification id 0, the same one onCreate clears when the screen opens.
            NotificationUtil.clearNotification(0);

            switch (mRefreshingType) {
                case TYPE_FORWARD:
                    //用本地获得的最新的消息作为第一页的数据
                case TYPE_NORMAL:
                    // FORWARD and NORMAL replace the list with the reloaded rows, while BACKWARD
                    // appends them after the current ones.
                    mAdapter.setItems(tempItems);
                    break;
                case TYPE_BACKWARD:
                    //追加更多的消息
                    mAdapter.appendItems(tempItems);
                    break;
            }

            mAdapter.notifyDataSetChanged();
            if (isHideFooterView) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
            // finishLoading releases the refreshing flag. The type is reset only after that.
            finishLoading();
            mRefreshingType = TYPE_NOT_REFRESHING;
            tempItems.clear();
        }
    };

    /**
     * Receives the result of acceptFriend. On success it only redraws the list, and any other code
     * goes to onException.
     */
    private TaskUtil.ProtocolCompletion addFriendOnCompletion = new TaskUtil.ProtocolCompletion(){

        @Override
        public void onComplete(int code,
                XddException exception) {

            if (code == 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                ActivityActivity.this.onException(code, exception, -1);
            }

            closeProgressBar();
        }
    };

    /**
     * Completion of the server stage started by doRefresh. The refreshing flag stays claimed on
     * success until reloadOnCompletion finishes the reload.
     */
    private TaskUtil.ProtocolCompletion refreshOnCompletion = new TaskUtil.ProtocolCompletion(){

        @Override
        public void onComplete(int code, XddException exception) {
            if (code == 0) {
                // A successful refresh removes the unread-activities entry, the same entry
                // onCreate removes.
                DictionaryDao.remove("com.brinotro.dictionary.key.hometimeline", "com.brinotro.dictionary.values.unread_activities");
                registerThread(TaskUtil.executeProtocol(reloadTask, reloadOnCompletion));
            } else {
                ActivityActivity.this.onException(code, exception, -1);
                // No reload follows a failure, so the flag is released here instead.
                finishLoading();
                closeProgressBar();
            }
            // Nulled so that a later onResume does not attach a progress bar to a finished thread.
            mRunnerThread = null;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);

        // mInitViewFail is inherited from BaseActivity. When it is set, none of the views or
        // listeners are wired.
        if (!mInitViewFail) {

            curTitle = getString(R.string.activity_title);
            mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
            // The left button goes back and the right button opens the filter popup.
            mTitleBar.setTitleActionBar(1,preTitle, preTitlePicId, curTitle, getResources().getString(R.string.activity_filter));

            mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener(){
        		@Override
        		public void onActionButtonClicked(TitleActionBar.TitleButton button){
        			if(button == TitleActionBar.TitleButton.LEFT){
        				onBackPressed();
        			} else if(button == TitleActionBar.TitleButton.RIGHT){
        				showPopupWindow();
        			}
        		}
            });

            // Opening the screen counts as seeing the unread activities.
            DictionaryDao.remove("com.brinotro.dictionary.key.hometimeline", "com.brinotro.dictionary.values.unread_activities");
            NotificationUtil.clearNotification(0);

            filterType = 0;
            category = null;
            mEmptyText = (TextView) findViewById(R.id.activity_list_empty_text);

            mAdapter = new ActivityAdapter(this);
            mListView = (PullToRefreshListView) findViewById(R.id.activity_list);
            mListView.setPullLoadEnable(true);
            mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // A pull-down passes no since or until, so it becomes a NORMAL refresh.
                    doRefresh(-1, -1, pageCount);
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });

            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The code treats position getCount()+1, one past the last item when a single
					// row precedes the items, as the load-more footer. Other positions are
					// resolved through the list's getItemAtPosition, not through adapter indexes.
					if (position == mAdapter.getCount() + 1) {
						loadMore();
					} else {
						ActivityEntity entity = (ActivityEntity)mListView.getItemAtPosition(position);
						if (entity != null) {
							// Types 0, 4 and 5 open the sender's timeline. If the entry has no
							// sender attached, it is loaded from UserDao and stored back on the
							// entity.
							if (entity.type == 0 ||
									entity.type == 4 ||
									entity.type == 5) {
								User sender = entity.sender;
								if (sender == null) {
									sender = UserDao.getUserByID(entity.senderId);
									entity.sender = sender;
								}
								//进入到用户的timeline
								Intent it = new Intent(ActivityActivity.this, UserTimelineActivity.class);
								it.putExtra("com.brinotro.xdddev.jia.String", sender.id);
								startActivityWithTitle(it, curTitle);
							} else if (entity.type == 1
									|| entity.type == 2
									|| entity.type == 3
									|| entity.type == 15
									|| entity.type == 17
									|| entity.type == 19
									|| entity.type == 21) {
								//进入到微博的详细页
								if (null != entity.target) {
									// The third argument is true only for type 1.
									showComments(entity.targetId, false, entity.type == 1);
								}
							} else if (entity.type == 9) {
								Intent it = new Intent(ActivityActivity.this, MedalGridActivity.class);
								it.putExtra("com.brinotro.xdddev.jia.Type", 4);
								//获取用户的Id
								it.putExtra("com.brinotro.xdd.medal_grid.student_id", entity.targetId);
								startActivityWithTitle(it, curTitle, curTitlePicId);
							} else if (entity.type == 13
									|| entity.type == 14) {
								// 不做处理
							} else if (entity.type == 22) {
								Intent intent = new Intent(
										ActivityActivity.this,
										HealthCheckDetailActivity.class);
								intent.putExtra(
										"com.brinotro.xdddev.health_check_detail_activity.extras.name_text",
										entity.healthCheck.userId);
								intent.putExtra(
										"com.brinotro.xdddev.health_check_detail_activity.extras.state_text",
										entity.healthCheck.state);
								intent.putExtra(
										"com.brinotro.xdddev.health_check_detail_activity.extras.detail_text",
										entity.healthCheck.detail);
								intent.putExtra(
										"com.brinotro.xdddev.jia.flag",
										true);
								startActivityWithTitle(intent, curTitle, curTitlePicId);
							} else if (entity.type == 23) {
								//进入到回复列表界面
								Intent it = new Intent(ActivityActivity.this, ForumTopicCommentsActivity.class);
								it.putExtra("com.brinotro.xdddev.jia.String", entity.topicId);
								startActivityWithTitle(it, curTitle, curTitlePicId);
							} else if (entity.type != 12) {
								UmengUpdateUtil.update(ActivityActivity.this,false);
							}
						}
					}
				}

            });

            // Shows the stored rows at once, and onResume then asks the server for fresh ones.
            tempItems = ActivityDao.getAll(category);
            mAdapter.setItems(tempItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the filter number to a category: for example 2 becomes "check". A number outside 0 to 5
     * changes filterType but keeps the previous category.
     */
    public void updateListView(int type) {
		filterType = type;
		if (filterType == 0) {
			category = null;
		} else if(filterType == 1) {
			category = "comment";
		} else if(filterType == 2) {
			category = "check";
		} else if(filterType == 3) {
			category = "medal";
		} else if(filterType == 4) {
			category = "event";
		} else if(filterType == 5) {
			category = "friends";
		}
		// do the filter
		tempItems = ActivityDao.getAll(category);
        mAdapter.setItems(tempItems);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
        if (mAdapter.getCount() <= 0) {
            mEmptyText.setVisibility(View.VISIBLE);
            if (filterType == 0) {
                mEmptyText.setText(getResources().getString(R.string.activity_list_empty));
            } else {
                mEmptyText.setText(getResources().getString(R.string.activity_list_category_empty));
            }
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
        doRefresh(-1, -1, pageCount);
	}

	public void initPopupWindow() {
		// Built once, on the first showPopupWindow call. Each button applies a filter through
		// updateListView and then dismisses the popup.
		View popupView = LayoutInflater.from(this).inflate(R.layout.activity_filter_layout, null);
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Outside touches dismiss the popup only when it has a background drawable, so an empty
        // one is set.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 评论
        Button commentBtn = (Button) popupView.findViewById(R.id.activity_comment);
        commentBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(1);
				mPopupWindow.dismiss();
			}
        });
        // 检查
        Button checkHealthBtn = (Button) popupView.findViewById(R.id.activity_check_health);
        checkHealthBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(2);
				mPopupWindow.dismiss();
			}
        });
        // 颁奖
        Button medalBtn = (Button) popupView.findViewById(R.id.activity_medal);
        medalBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(3);
				mPopupWindow.dismiss();
			}
        });
        // 活动调查
        Button meetingSurveyBtn = (Button) popupView.findViewById(R.id.activity_meeting_survey);
        meetingSurveyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(4);
				mPopupWindow.dismiss();
			}
        });
        // 好友
        Button friendsBtn = (Button) popupView.findViewById(R.id.activity_friends);
        friendsBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(5);
				mPopupWindow.dismiss();
			}
        });
        // 全部
        Button allBtn = (Button) popupView.findViewById(R.id.activity_all);
        allBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateListView(0);
				mPopupWindow.dismiss();
			}
        });
	}

	public void showPopupWindow() {
		// 延迟创建filter界面
		if (mPopupWindow == null) {
			initPopupWindow();
		}
		int displayWidth = ViewUtils.getDisplayWidth(this);
		int filterWidth = getResources().getDimensionPixelSize(R.dimen.activity_filter_width);
		int filterTop = getResources().getDimensionPixelSize(R.dimen.activity_filter_top_margin);
		int filterRight = getResources().getDimensionPixelSize(R.dimen.activity_filter_right_margin);
		// The x offset is measured from the title bar's left edge, so a bar spanning the screen
		// puts the popup's right edge filterRight pixels from the right. For example, display
		// 1080, width 400 and right margin 20 give 660.
		int filterLeft = displayWidth - filterWidth - filterRight;
		mPopupWindow.showAsDropDown(mTitleBar,filterLeft, filterTop);
	}

    @Override
    public void onResume(){
        super.onResume();
        // Every resume asks for a refresh. The progress bar is shown only if the refresh actually
        // started and its thread is still recorded.
        if (doRefresh(-1, -1, pageCount) && mRunnerThread != null) {
           startProgressBar(R.string.processing_refresh, mRunnerThread);
        }
        LogUtils.d(TAG, mAdapter.getCount() + "");
        mAdapter.notifyDataSetChanged();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key behaves like Back unless quitDirectly, inherited from BaseActivity, is set.
		if (keyCode == KeyEvent.KEYCODE_MENU && (!quitDirectly)) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * since and until use -1 for absent, and the chosen values set mRefreshingType for the later
     * reload. read is true only for an unfiltered refresh that is not BACKWARD. Returns false
     * without starting anything when a refresh is already claimed.
     */
    private boolean doRefresh(long since, long until, int count) {
        synchronized (REFRESH_LOCK) {
            if (refreshing) {
                return false;
            } else{
                refreshing = true;
            }
        }

        if (since != -1) {
            mRefreshingType = TYPE_FORWARD;
        } else if (until != -1) {
            mRefreshingType = TYPE_BACKWARD;
        } else {
            mRefreshingType = TYPE_NORMAL;
        }
        Boolean read = false;
		if (filterType == 0 && mRefreshingType != TYPE_BACKWARD) {
			read = true;
		}
        ActivityProtocol protocol = new ActivityProtocol(since, until, count, filterType, category, read);
        mRunnerThread = TaskUtil.executeProtocol(protocol, refreshOnCompletion);
        registerThread(mRunnerThread);
        return true;
    }


    private void loadMore() {
        long until = -1;
        if(mAdapter.getCount() > 0){
            // Uses the creation time of the last item in the adapter. With an empty adapter, until
            // stays -1 and this becomes a NORMAL refresh.
            until = mAdapter.getItem(mAdapter.getCount() - 1).createAt.getTimeInMillis();
        }
        doRefresh(-1, until, pageCount);
    }

    private void finishLoading(){
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // The empty text follows the adapter's count after every load.
        if (mAdapter.getCount() <= 0) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }

        // Released under the same lock that doRefresh uses to claim it.
        synchronized(REFRESH_LOCK){
            refreshing = false;
        }
        closeProgressBar();
    }

    public void acceptFriend(String userId) {
        // Runs the connection protocol with the user id and action code 103, and reports to
        // addFriendOnCompletion.
        ConnectionAddOrRemoveProtocol protocol = new ConnectionAddOrRemoveProtocol(userId, 103);
        registerThread(TaskUtil.executeProtocol(protocol, addFriendOnCompletion));
    }

    @Override
    protected boolean onNotificationReceived(PushNotification push) {
        boolean consumed = false;
        // Only push type 0 starts a refresh and is reported as consumed. Other types return false.
        if (push.type == 0) {
            doRefresh(-1, -1, pageCount);
            consumed = true;
        }
        return consumed;
    }
}
