/*
 * Shows another user's profile: onCreate reads the user id from the intent extras, looks the user
 * up in the local UserDao and fills the icon, name, number, region and description. If the user is
 * not stored locally, onResume fetches it with FetchUserTask and fills the screen afterwards, or
 * closes the screen if the fetch fails. Each fill runs checkUserLimit, which sets which action
 * rows are visible; for parent users it also starts an async connection lookup that can change
 * those rows again. Deleting a friend goes through a confirmation dialog and a remove protocol,
 * and then refreshes the screen the same way. onCreate must bind the views and listeners before
 * the first fill, because every fill writes to those views.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.AreaDao;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Area;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ConnectionAddOrRemoveProtocol;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.HashSet;
import java.util.Set;

public class UserProfileActivity extends BaseActivity {
	private ImageView mIvUserIcon;
    private TextView mTvUserName;
    private TextView mTvUserNumber;
    private TextView mTvUserRegion;
    private TextView mTvUserDesc;
    private RelativeLayout mRlViewTimeline;
    private RelativeLayout mRlSendMessage;
    private TextView mTvDeletedUser;
    /**
     * Read from the extras; when true, the send-message row stays hidden even if the profile rules
     * would allow chatting.
     */
    private boolean isOnlyOneChatMembers;
    private boolean isFromChat;
    private View mDeleteWrapper;
    private Button mBtnDeleteFriend;
    
    /**
     * Connection between the current user and this user. getUserConnection sets it and a
     * successful delete clears it; the delete dialog only acts when it is non-null and not
     * pending.
     */
    private Connection mConnection;

    private User mUser;
    /**
     * Id of the shown user, taken from the extras; used for the local lookup, the network fetch,
     * the connection lookup and the delete request.
     */
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);

        Bundle extras = getIntent().getExtras();
        
        mUserId = "";
        // Without extras there is no user id to show, so the activity closes.
        if (extras == null) {
            finish();
        } else {
            mUserId = extras.getString("com.brinotro.xdddev.jia.String");
            isFromChat = extras.getBoolean("com.brinotro.xdddev.jia.chat_profile", false);
            isOnlyOneChatMembers = extras.getBoolean("com.brinotro.xdd.yuan.chat", false);

            // Returns null when the user is not stored locally; onResume then fetches it over the
            // network.
            mUser = UserDao.getUserByID(mUserId);
        
	        // The order matters: setTitleBar sets curTitle, which the listeners pass on, and
	        // setMainViews binds the views that the listeners and setUIValue use.
	        setTitleBar();
	        setMainViews();
            setAllListeners();
            if (mUser != null) {
                setUIValue();
            }
        }
    }

    private void setAllListeners() {
        mIvUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen photo view opens only when the user has a non-empty icon value.
                if (mUser != null && mUser.icon != null && mUser.icon.length() > 0) {
                    Intent intent = new Intent(UserProfileActivity.this, PhotoViewActivity.class);
                    intent.putExtra("com.brinotro.xdddev.jia.String", mUser.icon);
                    intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }
            }
        });
        
        mRlViewTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, UserTimelineActivity.class);
                // Opens this user's timeline and flags that it was reached from a profile.
                intent.putExtra("userprofile_timeline", true);
                intent.putExtra("com.brinotro.xdddev.jia.String", mUser.id);
                
                startActivityWithTitle(intent, curTitle);
            }
        });
        
        mRlSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, ChatEntryActivity.class);
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", mUser.id);
                
                startActivityWithTitle(intent, curTitle, curTitlePicId);
            }
        });
        mBtnDeleteFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder localBuilder1 = new AlertDialog.Builder(UserProfileActivity.this);
                localBuilder1.setTitle(R.string.emotion_delete_title);
                localBuilder1.setMessage(R.string.emotion_delete_message);
                DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only for an established connection; if the connection is
                        // missing or pending, confirming does nothing.
                        if (mConnection != null && !mConnection.pending) {
                            deleteConnection();
                        }
                    }
                };
                // The negative button only dismisses the dialog.
                DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  
                    }
                };
                localBuilder1.setPositiveButton(R.string.emotion_delete_yes, clickListener1);
                localBuilder1.setNegativeButton(R.string.emotion_delete_no, clickListener2);   
                AlertDialog localAlertDialog = localBuilder1.create();
                localAlertDialog.show();
            }
        });
    }
    
    private void deleteConnection() {
        // Asks the server to remove the connection to this user. The progress bar started at the
        // end of this method is closed first thing in the completion, whatever the result.
        ConnectionAddOrRemoveProtocol protocol = new ConnectionAddOrRemoveProtocol(mUserId, 102);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
           @Override
           public void onComplete(int retCode, XddException e) {
               closeProgressBar();
               if (retCode == 0) {
                   // Clearing mConnection and running setUIValue again refreshes the rows; for a
                   // parent user it also starts a new connection lookup, which hides the delete
                   // button.
                   mConnection = null;
                   setUIValue();
               } else if (retCode == 404) {
                   //已经删除了好友就当成功
                   Connection connection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), mUserId);
                   // Removes the stale local record so later lookups of this pair find no
                   // connection.
                   if (connection != null) {
                       ConnectionDao.delete(connection);
                   }
                   mConnection = null;
                   setUIValue();
               } else {
                   // Any other code goes to the base activity's error handling.
                   onException(retCode, e, -1);
               }
           } 
        });
        registerThread(thread);
        
        startProgressBar(R.string.processing_delete, thread);
    }
    

    /**
     * Requires mUser to be non-null; every caller checks this first.
     */
    private void setUIValue() {
        ImageLoader.loadUserIcon(mIvUserIcon, this, mUser);
        EmotionManager.dealContent(mTvUserName, mUser.getFullName());
        mTvUserNumber.setText(mUser.doudouNo);

        // The region is shown only when the area has a parent code and that parent area has a
        // non-empty name. The text is the parent name and the area name joined with no separator,
        // e.g. "A" + "B" gives "AB". In every other case the text is set to null, which clears it.
        String regionString = null;
        Area area = AreaDao.getAreaByCode(mUser.area);
        if (area != null && area.pcode != null && area.pcode.length() != 0) {
            Area pArea = AreaDao.getAreaByCode(area.pcode);
            if (pArea != null && pArea.name != null && pArea.name.length() != 0) {
                regionString = pArea.name + area.name;
            }
        }
        mTvUserRegion.setText(regionString);
        EmotionManager.dealContent(mTvUserDesc, mUser.desc);
        checkUserLimit();
    }

    private void checkUserLimit() {
        // A deleted user gets no actions at all, only the deleted notice.
        if (mUser.deleted) {
            mRlSendMessage.setVisibility(View.GONE);
            mRlViewTimeline.setVisibility(View.GONE);
            mTvDeletedUser.setVisibility(View.VISIBLE);
            mDeleteWrapper.setVisibility(View.GONE);
        } else {
            Profile profile = ProfileDao.getCurrent();

            // The permission check comes first; the one-chat flag can only hide the row further
            // and never shows it.
            if (!profile.canSendChatTo(mUser)) {
                mRlSendMessage.setVisibility(View.GONE);
            } else if(isOnlyOneChatMembers){
                mRlSendMessage.setVisibility(View.GONE);
            } else{
                mRlSendMessage.setVisibility(View.VISIBLE);
            }

            if (profile.canSeeTimelineOf(mUser)) {
                mRlViewTimeline.setVisibility(View.VISIBLE);
            } else {
                mRlViewTimeline.setVisibility(View.GONE);
            }
            
            // For parent users the final visibility depends on the async connection lookup, which
            // may override the rows set above.
            if (mUser.isParent()) {
                getUserConnection();
            }
        }
    }

    private void setMainViews() {
        mIvUserIcon = (ImageView) findViewById(R.id.user_icon);
        mTvUserName = (TextView) findViewById(R.id.user_profile_display_name);
        mTvUserNumber = (TextView) findViewById(R.id.user_profile_display_num);
        mTvUserRegion = (TextView) findViewById(R.id.user_profile_display_region);
        mTvUserDesc = (TextView) findViewById(R.id.user_profile_display_desc);
        mRlViewTimeline = (RelativeLayout) findViewById(R.id.view_timeline);
        mRlSendMessage = (RelativeLayout) findViewById(R.id.send_message_container);
        mTvDeletedUser = (TextView) findViewById(R.id.user_delete_text);
        mDeleteWrapper = findViewById(R.id.user_profile_delete_wrapper);
        mBtnDeleteFriend = (Button) findViewById(R.id.user_profile_delete_friend);
    }
    
    private void setTitleBar() {
        curTitle = getString(R.string.detail_profile);
        TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.user_profile_title);
        // Without the title bar in the layout, the screen closes.
        if (titlebar == null) {
            finish();
        } else {
            // 设置标题
            titlebar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
            titlebar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton b) {
                    // Only the left button is handled, and it acts as back.
                    if (b == TitleActionBar.TitleButton.LEFT) {
                        onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch starts on every resume while the user is still unknown, so a failed or
        // unfinished fetch is retried on the next resume.
        if (mUser == null) {
            Set<String> userIds = new HashSet<String>();
            userIds.add(mUserId);

            TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new FetchUserTask(userIds),
                         new TaskUtil.ProtocolCompletion() {
                            @Override
                            public void onComplete(int retCode, XddException e) {
                                if (retCode == 0) {
                                    // The fetched user is read back from UserDao and not from the
                                    // task. If it is still missing, the screen stays open with no
                                    // values filled in.
                                    mUser = UserDao.getUserByID(mUserId);
                                    if (mUser != null) {
                                        setUIValue();
                                    }
                                } else {
                                    // When the fetch fails and no user is known, there is nothing
                                    // to show, so the activity closes.
                                    if (mUser == null) {
                                        finish();
                                    }
                                }
                            }
                        } );
            registerThread(taskThread);
        }
    }
    
    private void getUserConnection() {
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(
                new ConnectionProtocol(mUserId, ConnectionProtocol.ConnectionType.GET_USER_CONNECTION),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int retCode, XddException e) {
                        // When the code is 50000, no view changes.
                        if (retCode != 50000) {
                            if (retCode == 0) {
                                mConnection = ConnectionDao.getConnection(AccountDao.getCurrentUserId(), mUserId);
                                // A missing or pending connection hides both messaging and the
                                // delete button. An established one shows the delete button and
                                // shows messaging unless the one-chat flag is set.
                                if (mConnection == null || mConnection.pending) {
                                    mRlSendMessage.setVisibility(View.GONE);
                                    mDeleteWrapper.setVisibility(View.GONE);
                                } else {
                                    if (!isOnlyOneChatMembers) {
                                        mRlSendMessage.setVisibility(View.VISIBLE);
                                    } else {
                                        mRlSendMessage.setVisibility(View.GONE);
                                    }
                                    mDeleteWrapper.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Any other failure hides both messaging and the delete button.
                                mRlSendMessage.setVisibility(View.GONE);
                                mDeleteWrapper.setVisibility(View.GONE);
                            }
                            // The timeline row is shown for every result other than 50000. This
                            // overrides the permission-based hide in checkUserLimit.
                            mRlViewTimeline.setVisibility(View.VISIBLE);
                        }
                    }
                });
        registerThread(taskThread);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with a slide-right transition instead of the default animation.
        finish();
        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
    }

    /**
     * Background task that runs UserProtocol.fetchUsers for the given ids; onResume passes a set
     * holding only mUserId.
     */
    class FetchUserTask extends AbstractTask {
        final Set<String> userId;

        private FetchUserTask(Set<String> userId) {
            this.userId = userId;
        }

        @Override
        public void execute() throws Exception {
            // Exceptions from fetchUsers are printed and rethrown, so the completion sees the
            // failure.
            try {
                UserProtocol.fetchUsers(userId, true);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
