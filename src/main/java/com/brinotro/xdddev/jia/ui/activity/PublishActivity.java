/*
 * Screen for composing a note from typed text or one voice recording, plus either up to nine
 * images or one video, an audience, companions and a place, and storing it as a local draft before
 * starting the app's publish service. Launch extras set the entry mode and first media, child
 * screens return their choices through onActivityResult, and onResume redraws the form from the
 * shared fields. inputState drives a text/voice state machine shared by the bottom bar, the record
 * button, the keyboard-detecting root layout and the publish check. isPublishEnabled gates the
 * title bar's save button, and PublishTask writes the note and its store entries in one database
 * transaction.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.RecentlyWithUserDao;
import com.brinotro.xdddev.jia.dao.StoreMgr;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.ImageEntry;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.PointsOfInterest;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.publish_expression.Publish;
import com.brinotro.xdddev.jia.publish_expression.PublishExpression;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.system.XUtilsImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.RangeAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.ui.widget.LinearLayoutResizeListener;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.jia.util.VideoUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用来创建文字、视频、日志的Activity，基本功能包括
 * 
 * 1、选择访问权限<br>
 * 2、添加图片<br>
 * 3、添加录音，暂时只能上传一个录音<br>
 * 4、表情<br>
 * 5、添加小伙伴<br>
 * 6、添加位置<br>
 * 7、录音模式 ＋ 文字模式<br>
 * 8、发送<br>
 */
public class PublishActivity extends BaseActivity implements
        Publish, TitleActionBar.TitleActionBarListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener,
        LinearLayoutResizeListener.ParamsChangedListener {

    public static final String TAG = PublishActivity.class.getSimpleName();
    
    public static final int TYPE_NOTE = 0;          // 标记作为note content来使用
    public static final int TYPE_COMMENT = 1;       // 标记作为reply来使用
    
    public static final int TO_FRIEND = 1;          // 标记本note访问权限为TO_FRIEND
    public static final int TO_SELF = 3;            // 标记本note访问权限为TO_SELF

    private static final int REQUEST_CODE = 1;
    private static final int REQUEST_LOCATION_CODE = 2;

    /**
     * Height of one thumbnail row: 45dp converted to pixels once, when the class loads. Like the
     * other dimension constants it reads XddApp.context, so that context must already be set
     * before this class is first used.
     */
    private static final int ImageRowHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 45.0f, XddApp.context.getResources().getDisplayMetrics());

    /** 文本编辑框初始高度，110dp。 */
    private static final int PublishEditMinHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 110.0f, XddApp.context.getResources().getDisplayMetrics());
    
    /** 当添加图片的时候，文本编辑框高度的额外增长大小。 */
    private static final int PublishEditHeightExtra = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 19.0f, XddApp.context.getResources().getDisplayMetrics());
    
    /** 图片列表在垂直方向上的间隔。 */
    private static final int GridViewVerticalSpacing = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2.0f, XddApp.context.getResources().getDisplayMetrics());

    private static final int MESSAGE_TEXT_LENGTH_LIMITED = 5000;

    /**
     * Values held by inputState. STATE_TEXT shows the edit box. STATE_VOICE_RECORD shows the
     * record button idle. STATE_VOICE_RECORDING is set only after recordStart has really started
     * the recorder.
     */
    public static final int STATE_TEXT = 0;
    public static final int STATE_VOICE_RECORD = 1;
    public static final int STATE_VOICE_RECORDING = 2;
    public static final int STATE_VOICE_RECORDED = 3;
    
    /**
     * True from the ACTION_UP on the record button that started a recording until the next one
     * stops it. recorderStop also clears it. switchToRecordMode reads it to draw the button in its
     * recording look.
     */
    boolean istwo = false;

    /** 标记当前发送Note的目标人群。可以为：好友、班级、或自己（草稿），。 <br>
     */
    private ArrayList<String> rangeItemIds;

    private EditText messageView;
    /** 带上的小伙伴的user ids。需要@的user也放在其中. */
    private ArrayList<String> withUsers;

    /**
     * Name of the chosen place. Only updateLocation sets it. It counts toward the publish check in
     * entry mode 3 and is stored as the note's about-name.
     */
    private String atName = null;
    
    /**
     * Coordinates copied from the chosen place. They stay 0 when no place was picked and are
     * passed to the note unchanged.
     */
    private float latitude = 0;
    private float longitude = 0;

    /** 记录由哪种方式进入本activity，如语音分享、照相分享、文字分享、文件分享等。 */
    private int mEntry = 0;
    private Profile myProfile;
    private PublishExpression pubExss;
    private LinearLayout containerLayout;
    /**
     * Last keyboard state seen by ListenSoftKeyBoardLayout.onMeasure, kept so keyboardStateChanged
     * fires only when the state flips.
     */
    private boolean isShowKeyboard = false;
    /**
     * Set before the publish task starts and cleared in onPublishDone, so a second tap on save is
     * ignored while a save is running.
     */
    private boolean isPublishing = false;
    private LinearLayout publishEdit;
    private ImageView voiceOrTextInput;
    private ImageView voiceSrc;
    /**
     * One of the STATE_* values. It is saved across recreation and read by the bottom bar, the
     * record button, the keyboard handler and the publish check.
     */
    private int inputState = 0;
    /**
     * Length of the current recording in whole seconds. RecordingTimeUpdateTask counts it; it is
     * not read from the file. A value of 0 means there is no usable recording.
     */
    private int mRecordTime = 0;
    private boolean isRecoding = false;
    private String recordTempPath; // 临时文件名称
    private RelativeLayout voiceContent;
    private Button toRecord;
    private TextView recordTimeTv;
    private RelativeLayout voiceLayout;
    private ImageView voiceRotator;
    private Animation voiceAnimation;

    private ImageView mVideoThumbnail; 
    private View mVideoViewContainer;
    /**
     * mVideoPath and isVideo together mark a video attachment. onActivityResult clears the images
     * when a video is chosen and clears the video when images are chosen, so only one kind is
     * attached at a time.
     */
    private String mVideoPath = null;
    private boolean isVideo = false;

    /**
     * Non-null only while a recording is loaded for playback. Both mediaPlayReset and
     * mediaPlayRelease release it and set it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * recorderStop hands the recorder to a task and nulls this field at once, so the next
     * recordStart builds a fresh MediaRecorder.
     */
    private MediaRecorder mRecorder;
    private Timer mRecordTimer;
    /**
     * Created together with the activity on the main thread, so updatePlayTimeTask runs where it
     * may change views.
     */
    private Handler handler = new Handler();
    private TitleActionBar mTitleActionBar;

    private ImageView expressionButton;
    
    private View mPicSeparator;
    private GridView mImageGridView;
    /**
     * Ordered image attachments. The camera and gallery buttons refuse to add when nine are
     * already present. The grid adapter reads this list directly, so any change needs updateImages
     * or notifyDataSetChanged to show.
     */
    private List<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();
    
    private View mLocationView;
    private TextView mLocationText;

    private View mWithContainer;
    private TextView mWithText;

    private View mRangeContainer;
    private TextView mRangeText;

    /**
     * Place for the note, taken from the launch extras in mode 3 or from the place picker. It is
     * kept so that onResume and saved state can redraw it.
     */
    private PointsOfInterest mPoi;
    /**
     * Enter is consumed and handed to insertEndOfLine for the message box. Every other key gets
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            insertEndOfLine(messageView);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    // 如果在数据库中保存失败，显示Toast
    private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

    // 保存到Bundle中的Key
    private static final String SAVED_BUNDLE_KEY_WITH_PEOPLE = "com.brinotro.xdd.publish_activity.bundles.with_people";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. Each value must be
     * read back with the same key and the same type it was written with.
     */
    private static final String SAVED_BUNDLE_KEY_LOCATION_POI = "com.brinotro.xdd.publish_activity.bundles.location_poi";
    private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.brinotro.xdd.publish_activity.bundles.note_entry";
    private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.brinotro.xdd.publish_activity.bundles.is_video";
    private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.brinotro.xdd.publish_activity.bundles.input_state";
    private static final String SAVED_BUNDLE_KEY_RANGE_ITEM_ID = "com.brinotro.xdd.publish_activity.bundles.range_item_id";
    private static final String SAVED_BUNDLE_KEY_RECORD_PATH = "com.brinotro.xdd.publish_activity.bundles.record_path";
    private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.brinotro.xdd.publish_activity.bundles.record_time";
    private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.brinotro.xdd.publish_activity.bundles.image_url";
    private static final String SAVED_BUNDLE_KEY_IMAGES = "com.brinotro.xdd.publish_activity.bundles.images";

    /**
     * Runs when PublishTask ends. Code 0 means the draft was stored, so the screen closes. The
     * draft-save code reports the exception and shows a toast. Other codes only close the progress
     * bar. isPublishing is cleared in every case, so the user can try again.
     */
    private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion() {

        @Override
        public void onComplete(int errorCode, XddException e) {
            closeProgressBar();
            if (errorCode == 0) {
                finish();
            } else if (errorCode == ERROR_FAILED_TO_SAVE_DRAFT) {
                // 数据库保存发生错误。信息：发送失败，未能成功保存到本地草稿。
                UmengAnalyticsUtil.errorReport(e);
                activityToast.show(R.string.publish_failed_to_save_draft, Toast.LENGTH_SHORT);
            }
            isPublishing = false;
        }
    };

    /**
     * Order matters here. The launch extras are read before the UI is built, because the title,
     * the edit hint and the keyboard mode all depend on mEntry and inputState. The root is a
     * ListenSoftKeyBoardLayout so that keyboard changes can be seen while it measures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        publishLayout = new ListenSoftKeyBoardLayout(this, null);
        setContentView(publishLayout);
        if (!mInitViewFail) {
            clickSingleNote();
            myProfile = ProfileDao.getCurrent();
            setTitleBar();
            initPublishExpress();
            initPublishUI();
            // The keyboard opens at start only in text mode and when the entry mode is not 200,
            // which onResume turns into record mode. SOFT_INPUT_ADJUST_RESIZE shrinks the window
            // for the keyboard, and that height change is what ListenSoftKeyBoardLayout detects.
            int softInputState = 0;
            if (inputState == STATE_TEXT && mEntry != 200) {
                softInputState = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            } else {
                softInputState = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
            }
            getWindow().setSoftInputMode(
                    softInputState |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @SuppressWarnings("deprecation")

    // 初始化编辑区域：头像、输入框、录音、视频和图片
    private void initEditNoteContent() {
        // Wires the editing area. A tap on the area around the edit box in text mode brings up the
        // keyboard through showSubmitAttach(true).
        publishEdit = (LinearLayout) findViewById(R.id.ll_publish_edit);
        ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
        ImageLoader.loadUserIcon(userIcon, this, myProfile);

        LinearLayout ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
        ll_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputState == STATE_TEXT) {
                    showSubmitAttach(true);
                }
            }
        });
        initPublicEditMessage();
        initPublicVoice();
        initPublicVideo();
        initPublicPhoto();
    }

    // 点击添加图片功能初始化
    private void initPublicPhoto() {
        // The grid has one extra cell after the images (see ImageThumbAdapter). A click on that
        // cell opens the picker. A click on an image opens the filter screen at that index with
        // the whole list as JSON strings. The picker returns through request 31 and the filter
        // screen through 25, and both replace the list.
        mImageGridView = (GridView) findViewById(R.id.publish_image_grid);
        mThumbAdapter = new ImageThumbAdapter();
        mImageGridView.setAdapter(mThumbAdapter);
        mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the add cell are ignored. For 3 images, positions 0 to 2 are
                // images and 3 is the add cell.
                if (position < 0 || position > mSelectedImages.size()) {
                    return;
                }
                if (position == mSelectedImages.size()) {
                    startImageSelectActivity();
                } else {
                    Intent intent = new Intent(PublishActivity.this, FilterImageActivity.class);
                    if (mSelectedImages.size() > 0) {
                        ArrayList<String> filterStringArray = new ArrayList<String>();
                        for (ImageEntry i : mSelectedImages) {
                            filterStringArray.add(i.toJson());
                        }
                        
                        intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", filterStringArray);
                        intent.putExtra("com.brinotro.xdddev.jia.Int", position);
                        startActivityForResult(intent, 25);
                    }
                }
            }
        });
        mPicSeparator = findViewById(R.id.publish_pic_separator);
    }

    // 添加视频，添加点击事件
    private void initPublicVideo() {
        // Tapping the thumbnail opens the video preview only when a video is attached. Coming back
        // with the delete flag through request 16 clears mVideoPath.
        mVideoViewContainer = (RelativeLayout) findViewById(R.id.publish_video_preview_container);
        mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
        mVideoThumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishActivity.this, AfterCameraActivity.class);
                if (isVideo) {
                    intent.putExtra("com.brinotro.xdddev.jia.String", mVideoPath);
                    intent.putExtra("com.brinotro.xdddev.jia.Type", 2);
                    intent.putExtra("com.brinotro.xdddev.jia.flag", true);
                    startActivityForResult(intent, 16);
                }
            }
        });
    }

    // 初始化录音功能
    private void initPublicVoice() {
        voiceSrc = (ImageView) findViewById(R.id.voice_src);
        voiceContent = (RelativeLayout) findViewById(R.id.voice_content);
        voiceContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playback needs a recorded file and a length above zero. An existing player
                // toggles between pause and resume. Otherwise recorderPlay builds a new player
                // from recordTempPath.
                if (recordTempPath != null && mRecordTime != 0) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            voiceSrc.setImageResource(R.drawable.voice_play_bt);
                        } else {
                            mediaPlayer.start();
                            recorderPlayUI();
                        }
                    } else {
                        recorderPlay();
                    }
                }
            }
        });
        recordTimeTv = (TextView) findViewById(R.id.voice_time);
    }

    // 初始化输入框功能
    // 具体请参考Publish.java接口文档,注释详细
    private void initPublicEditMessage() {
        // The hint follows the entry mode read from the launch extras: 1 for pictures, 2 for
        // companions, 3 for a place, and a general hint otherwise.
        messageView = (EditText) findViewById(R.id.note_edit);
        if (mEntry == 1) {
            messageView.setHint(R.string.note_picture_hint);
        } else if (mEntry == 2) {
            messageView.setHint(R.string.note_with_hint);
        } else if (mEntry == 3) {
            messageView.setHint(R.string.note_place_hint);
        } else {
            messageView.setHint(R.string.note_something_hint);
        }
        messageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSubmitAttach(true);
            }
        });

        // While a finger is on the edit box, the parent may not intercept the touch, so scrolling
        // inside the text is not taken over by an enclosing scroll container. ACTION_UP gives
        // control back. Returning false lets the EditText still handle the touch itself.
        messageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                return false;
            }
        });

        // InputTextChangeWatcher is passed to EmotionTextWatcher. Its afterTextChanged re-checks
        // the save button after each edit.
        messageView.addTextChangedListener(new EmotionTextWatcher(messageView,
                new InputTextChangeWatcher()));
    }

    // 发布选项初始化：访问权限、与人、地点
    private void initChoosePublicOptions() {
        // containerLayout is the bottom options area. The keyboard, emoji and record handlers show
        // or hide it so it does not sit under the keyboard or the emoji panel.
        containerLayout = (LinearLayout) findViewById(R.id.container);

        // 设置访问权限
        mRangeContainer = findViewById(R.id.publish_set_range_container);
        mRangeText = (TextView) mRangeContainer.findViewById(R.id.publish_content);
        TextView rangeLabel = (TextView) mRangeContainer.findViewById(R.id.publish_label);
        rangeLabel.setText(getString(R.string.publish_set_range));
        mRangeContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                entryRangeChooseActivity();
            }
        });

        // 设置与人
        mWithContainer = findViewById(R.id.publish_set_with_container);
        mWithText = (TextView) mWithContainer.findViewById(R.id.publish_content);
        TextView withText = (TextView) mWithContainer.findViewById(R.id.publish_label);
        withText.setText(getString(R.string.publish_set_with));
        mWithContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getCountPre only asks for the contacts permission; it does not wait for the
                // answer. With no companions yet, or in entry mode 2, the people picker opens
                // directly. Otherwise a dialog offers add or clear, handled by addOrRemovePeople.
                getCountPre();
                if (mEntry == 2 || withUsers == null || withUsers.size() == 0) {
                    entryPeopleActivity();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
                    builder.setItems(R.array.add_remove_people, new addOrRemovePeople());
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();
                }
            }
        });

        // 设置地址
        mLocationView = findViewById(R.id.publish_set_location_container);
        mLocationText = (TextView) mLocationView.findViewById(R.id.publish_content);
        TextView locationText = (TextView) mLocationView.findViewById(R.id.publish_label);
        locationText.setText(getString(R.string.publish_set_location));
        mLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the place picker at once if the location permission is granted. Otherwise
                // it asks first, and onRequestPermissionsResult opens the picker on a grant.
                getLocationPer();
            }
        });
    }

    // 底部栏初始化，包括表情、语音输入处理等功能
    private void initPublicBottomBar() {
        // Size changes of the bottom bar reach onChangedListener, which resizes the editing area
        // through updateMessageViewLocation.
        LinearLayoutResizeListener bottomTool = (LinearLayoutResizeListener) findViewById(R.id.bottom_tool);
        bottomTool.setParamsChangedListener(PublishActivity.this);
        expressionButton = (ImageView) findViewById(R.id.expression_button);
        expressionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works only in text mode. When the emoji panel is hidden, the keyboard and bottom
                // options are hidden and the panel is shown. When it is visible, the options come
                // back through showSubmitAttach(false).
                if (inputState == STATE_TEXT) {
                    int expVisibility = pubExss.getVisibility();
                    if (expVisibility == View.GONE) {
                        hideSubmitAttach();
                        pubExss.show();
                        containerLayout.setVisibility(View.GONE);
                        voiceLayout.setVisibility(View.GONE);
                    } else {
                        showSubmitAttach(false);
                    }
                }
            }
        });

        // 切换录音／文字输入
        voiceOrTextInput = (ImageView) findViewById(R.id.voice_or_text_input);
        voiceOrTextInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches only between STATE_TEXT and STATE_VOICE_RECORD. While a recording runs
                // (STATE_VOICE_RECORDING) the tap does nothing.
                if (inputState == STATE_TEXT) {
                    entryInputMode(1, false);
                } else if (inputState == STATE_VOICE_RECORD) {
                    entryInputMode(0, false);
                }
            }
        });

        toRecord = (Button) findViewById(R.id.press_to_record);
        toRecord.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each ACTION_UP toggles. The first one starts recording and sets istwo to whether
                // recordStart really started. The next one stops the recording. ACTION_DOWN is
                // consumed without acting, so this is tap-to-start and tap-to-stop. The voice area
                // cannot be tapped for playback while recording. In text mode touches are not
                // consumed.
                boolean consumed = false;
                if ((inputState == STATE_VOICE_RECORD || inputState == STATE_VOICE_RECORDING)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (istwo){
                            recorderStop();
                            istwo = false;
                            voiceContent.setClickable(true);
                        }else{
                            mediaPlayReset();
                            recordStart();
                            istwo = isRecoding;
                            voiceContent.setClickable(!isRecoding);
                        }
                    }
                    consumed = true;
                }
                return consumed;
            }
        });

        // 底部栏按钮的功能初始化
        //拍照按钮
        ImageView cameraButton = (ImageView) findViewById(R.id.camera_button);
        // 点击拍摄注册
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getCameraPer only asks for the permission and does not wait, so the camera
                // chooser opens either way. A tenth image is refused with a toast.
                getCameraPer();
                if (mSelectedImages.size() >= 9) {
                    showImageAlert();
                } else {
                    chooseImage(20);
                }
            }
        });

        // 插入图片按钮
        ImageView pictureButton = (ImageView) findViewById(R.id.picture_button);
        pictureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startImageSelectActivity();
            }
        });

        //插入视频按钮
        ImageView videoButton = (ImageView) findViewById(R.id.btn_gallery_video);
        videoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery video chooser also uses request 20. onActivityResult tells a video
                // from an image by the returned flag.
                Intent intent = new Intent(PublishActivity.this, ImageChooseActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.Type", 31);
                intent.putExtra("com.brinotro.xdddev.jia.flag", false);
                intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
                startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
            }
        });
    }

    // 录音时话筒的动态显示初始化
    private void initVoiceImageRotate() {
        // The microphone animation stops at its next repeat once isRecoding is false, so the stop
        // and fail paths only need to clear that flag.
        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        voiceRotator = (ImageView) findViewById(R.id.image_voice_rotator);
        voiceLayout.setVisibility(View.GONE);
        voiceAnimation = AnimationUtils.loadAnimation(this, R.anim.voice_animation);
        voiceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                if (!isRecoding) {
                    voiceRotator.clearAnimation();
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {    
            }
        });

    }

    // 键盘输入监听初始化，点击空白处的键盘去处理
    private void initPublicKeyBoard() {
        // A touch on either overlay hides the keyboard and the emoji panel when ACTION_UP arrives.
        // The bottom options are shown again only if the emoji panel was open.
        View kbdOverlay = findViewById(R.id.keyboard_overlay);
        View kbdOverlay2 = findViewById(R.id.publish_scroll_view_layout);
        View.OnTouchListener hidekbdListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
                    }
                    if (pubExss.getVisibility() == View.VISIBLE) {
                        pubExss.hidden();
                        containerLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Every touch on the overlays is consumed, so views behind them never receive it.
                return true;
            }
        };
        kbdOverlay.setOnTouchListener(hidekbdListener);
        kbdOverlay2.setOnTouchListener(hidekbdListener);
    }

    // Publish 整体UI初始化
    private void initPublishUI() {
        // Builds every part of the screen. It runs after clickSingleNote and after myProfile is
        // loaded, because the hint, the avatar and the title read them.
        initPublishExpress();
        initEditNoteContent();
        initChoosePublicOptions();
        initPublicBottomBar();
        initVoiceImageRotate();
        initPublicKeyBoard();
    }

    // 初始化表情页面
    private void initPublishExpress() {
        RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.Publish_Action_Detail);
        // The emoji panel lives in the action container. This activity is its Publish callback,
        // which receives setExpression, setText and showsoftinput.
        pubExss = new PublishExpression(this, actionContainer, 0);
    }

    private void setTitleBar() {
        // The title comes from mEntry through getTitleString. The right-hand button is the save
        // action and is enabled or disabled by syncPublishButton.
        curTitle = getTitleString();
        mTitleActionBar = (TitleActionBar) findViewById(R.id.Publish_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(1,
                preTitle, preTitlePicId,
                curTitle,
                getString(R.string.common_save));
    }

    // Activity 与其父Acitivity沟通的方式
    private void clickSingleNote () {
        // Reads the launch extras. mPoi is reset first, so only mode 3 supplies a place. In mode 1
        // the flag chooses between a video path and images, and a single image string wins over
        // the list. Each image string is parsed as JSON by addFilteredImage.
        Bundle extras = getIntent().getExtras();
        mPoi = null;
        if (extras != null) {
            mEntry = extras.getInt("com.brinotro.xdddev.jia.Type");
            switch (mEntry) {
                // 展开到为图片、视频
            case 1:
                isVideo = extras.getBoolean("com.brinotro.xdddev.jia.flag");
                String url = extras.getString("com.brinotro.xdddev.jia.String");
                ArrayList<String> urls = extras.getStringArrayList("com.brinotro.xdddev.jia.Object");
                if (isVideo) {
                    mVideoPath = url;
                } else if (url != null && url.length() > 0){
                    addFilteredImage(url);
                } else if (urls != null && urls.size() > 0) {
                    for (String s : urls) {
                        addFilteredImage(s);
                    }
                }
                break;
            
            // 展开到与人提醒
            case 2:
                withUsers = extras.getStringArrayList("people");
                break;
                
            // 展到地点选择
            case 3:
                mPoi = (PointsOfInterest) extras.get("com.brinotro.xdddev.jia.Object");
                break;
            }
        }
    }
    
    private void recorderPlayUI() {
    	// Shows the pause icon and restarts the countdown. Any countdown already posted is removed
    	// first, so two tasks never update the label at once.
    	voiceSrc.setImageResource(R.drawable.voice_pause_bt);
    	if (updatePlayTimeTask != null) {
    		handler.removeCallbacks(updatePlayTimeTask);
            updatePlayTimeTask = null;	
    	}
        
		updatePlayTimeTask = new Runnable(){
			@Override
			public void run() {
				if (mediaPlayer != null) {
					// Remaining whole seconds. For example, a duration of 12500 ms at position
					// 3000 gives 9500 / 1000 = 9, which is shown, and the task runs again in a
					// second. When the result reaches 0, the label shows the full recording length
					// again and the task stops reposting.
					int duration = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
					if (duration == 0) {
						voiceSrc.setImageResource(R.drawable.voice_play_bt);
						recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
					}else {
						recordTimeTv.setText(StringUtil.stringForTimeDuration(duration));
						handler.postDelayed(updatePlayTimeTask, 1000);
					}
				}
			}
    	};
    	handler.post(updatePlayTimeTask);
    }

    /**
     * The countdown currently posted to handler. recorderPlayUI replaces it.
     */
    private Runnable updatePlayTimeTask;
    
    private void startImageSelectActivity() {
        // Passes the current images as JSON strings so the picker can show them as chosen. The
        // picker's result replaces the whole list under request 31.
        if (mSelectedImages.size() >= 9) {
            showImageAlert();
        } else {
            Intent intent = new Intent(PublishActivity.this, ImageSelectActivity.class);

            ArrayList<String> selected = new ArrayList<String> ();
            for (ImageEntry ie : mSelectedImages) {
                selected.add(ie.toJson());
            }
            intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", selected);

            startActivityForResultWithTitle(intent, 31,
                                            curTitle, curTitlePicId);
        }
    }

    private void addFilteredImage (String filteredImageString) {
        // Parses one JSON image string and appends it, with no limit check.
        ImageEntry ie = ImageEntry.fromJson(filteredImageString);
        mSelectedImages.add(ie);
    }

    @Override
    protected void onResume() {
        // Android calls onActivityResult before onResume, so images and videos stored there are
        // drawn here. An empty or missing audience falls back to RangeAdapter's default ids before
        // the range label is set.
        super.onResume();
        if (rangeItemIds == null || rangeItemIds.size() <= 0) {
            rangeItemIds = RangeAdapter.getDefaultRangeIds();
        }
        setPublishRange(rangeItemIds);
        // Entry mode 201 is treated as mode 1 once the video has been shown.
        if (isVideo){
            updateVideo ();
            if (mEntry == 201) {
                mEntry = 1;
            }
        } else {
            updateImages ();
        }
        if (mPoi != null) {
            updateLocation(mPoi);
        }
        if (withUsers != null && withUsers.size() > 0) {
            updateWithPeople(withUsers);
        }
        // Record mode is entered for entry mode 200, for a saved record state, or when a recording
        // file already exists. Mode 200 then becomes 4, so later resumes decide only by the state
        // and the file.
        if (mEntry == 200 || inputState == STATE_VOICE_RECORD ||
                (recordTempPath != null && recordTempPath.length() > 0)) {
            switchToRecordMode();
            if (mEntry == 200) {
                mEntry = 4;
            }
        }
        syncPublishButton();
    }

    @Override
    protected void onPause() {
        // Stops and releases any playback when the screen leaves the foreground.
        mediaPlayReset ();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Playback, the recording timer and any recorder still held are all released. A recorder
        // already handed off by recorderStop is released by its own task.
        mediaPlayReset ();
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        recorderRelease();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private int getStatusBarHeight () {
        // The top edge of the window's visible frame. onMeasure subtracts it from the full height
        // to get the content height without the keyboard.
        Rect rectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }
    
    private class ListenSoftKeyBoardLayout extends LinearLayout {

        /**
         * Baseline content height with no keyboard. It is taken from the first nonzero measure, or
         * again when it equals the full screen height.
         */
        private int layoutHeight;
        private int screenHeight = getResources().getDisplayMetrics().heightPixels;

        public int measureSpecW = 0;
        public int measureSpecH = 0;

        /**
         * Inflates the activity layout into this view itself, so the activity's findViewById calls
         * reach it after setContentView.
         */
        public ListenSoftKeyBoardLayout (Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.publish_activity, ListenSoftKeyBoardLayout.this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The last specs are kept so updateMessageViewLocation can re-measure with them after
            // changing the edit area's height.
            measureSpecW = widthMeasureSpec;
            measureSpecH = heightMeasureSpec;

            // Example: a 1920 px screen, a 72 px status bar and a 144 px navigation bar give a
            // baseline of 1704. A later measure of 1000 is below it, so the keyboard is shown. A
            // measure back at 1704 means it is hidden. Each change calls keyboardStateChanged
            // once.
            int measuredH = View.MeasureSpec.getSize(heightMeasureSpec);
            if (measuredH != 0 &&
                    (layoutHeight == 0 || layoutHeight == screenHeight)) {
                layoutHeight = measuredH - getStatusBarHeight();
                if (SystemUtil.getAPILevel() > 10) {
                    layoutHeight -= ViewUtils.getNavigationBarHeight();
                }
            } 

            if (layoutHeight > measuredH
                    && isShowKeyboard == false) {
                isShowKeyboard = true;
                keyboardStateChanged(isShowKeyboard);
                LogUtils.d(TAG, "Keyboard is shown");
            } else if (isShowKeyboard == true
                    && layoutHeight <= measuredH) {
                isShowKeyboard = false;
                keyboardStateChanged(isShowKeyboard);
                LogUtils.d(TAG, "Keyboard is hidden");
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private ListenSoftKeyBoardLayout publishLayout;
    
    private void chooseImage(int dest) {
        // Opens the image chooser with the given destination. Its result comes back as request 20.
        Intent intent = new Intent(this, ImageChooseActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", dest);
        intent.putExtra("com.brinotro.xdddev.jia.flag", false);
        
        // For the camera destination, the extra camera flag is 2 when more than one image is
        // attached and 22 otherwise.
        if (dest == 20) {
            int flag;
            if (mSelectedImages.size() > 1) {
                flag = 2;
            } else {
                flag = 22;
            }
            intent.putExtra("com.brinotro.xdd.imagechoose.cameraflag", flag);
        }
        
        intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
        startActivityForResultWithTitle(intent, 20,
                                        curTitle, curTitlePicId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the attachments, audience, companions, place, input state and recording so the
        // form survives recreation. Images are stored as JSON strings and only when there is at
        // least one.
        if (outState != null) {
            outState.putStringArrayList(SAVED_BUNDLE_KEY_WITH_PEOPLE, withUsers);
            outState.putSerializable(SAVED_BUNDLE_KEY_LOCATION_POI, mPoi);
            outState.putInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
            outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
            outState.putInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
            outState.putStringArrayList(SAVED_BUNDLE_KEY_RANGE_ITEM_ID, rangeItemIds);
            outState.putString(SAVED_BUNDLE_KEY_RECORD_PATH, recordTempPath);
            outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);
            outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);
            
            if (mSelectedImages != null && mSelectedImages.size() > 0) {
                ArrayList<String> images = new ArrayList<String> ();
                for (ImageEntry ie : mSelectedImages) {
                    images.add(ie.toJson());
                }
                outState.putStringArrayList(SAVED_BUNDLE_KEY_IMAGES, images);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so restored values replace what the launch
        // extras set, and onResume then redraws from them. Images are replaced only when some were
        // saved.
        if (savedInstanceState != null) {
            withUsers =
                    savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_WITH_PEOPLE);
            mPoi = (PointsOfInterest) savedInstanceState.getSerializable(SAVED_BUNDLE_KEY_LOCATION_POI);
            mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY);
            isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO);
            inputState = savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE);
            rangeItemIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_ITEM_ID);
            mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
            recordTempPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_RECORD_PATH);
            mRecordTime = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RECORD_TIME);
            
            ArrayList<String> images = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);
            if (images != null && images.size() > 0) {
                mSelectedImages = ImageEntry.parseFilterStringList(images);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void updateImages() {
        // Always hides the video preview. The grid and its separator are shown only when at least
        // one image exists.
        mVideoViewContainer.setVisibility(View.GONE);
        if (mSelectedImages.size() == 0) {
            mImageGridView.setVisibility(View.GONE);
            mPicSeparator.setVisibility(View.GONE);
        } else {
            mImageGridView.setVisibility(View.VISIBLE);
            mPicSeparator.setVisibility(View.VISIBLE);
            mThumbAdapter.notifyDataSetChanged();
        }
    }

    /** 显示用来分享到视频界面中 */
    public void updateVideo() {
        // Sizes the preview to fit an 80 dp box, with the short side at least 30 dp. Example at 2
        // px/dp, so max 160 px: a 480×640 frame gives width 480×160/640 = 120 and height 160. A
        // 1280×100 frame gives height 12, which is raised to 60. With no frame, a gray 160×160
        // square is shown.
        if (isVideo) {
            mImageGridView.setVisibility(View.GONE);
            mPicSeparator.setVisibility(View.GONE);
            
            if (mVideoPath != null && mVideoPath.length() > 0) {
                mVideoViewContainer.setVisibility(View.VISIBLE);
                int maxSize = ViewUtils.dipToPx(this, 80);
                Bitmap bm = null;
                if (SystemUtil.isSupportGetVideoFrame()){
                    bm = VideoUtil.getVideoFileBitmap(mVideoPath, false);
                }
                ViewGroup.LayoutParams params = mVideoThumbnail.getLayoutParams();
                if ( bm != null ) {
                    if ( bm.getHeight() > bm.getWidth()) {
                        int width = bm.getWidth() * maxSize / bm.getHeight();
                        if (width < ViewUtils.dipToPx(this, 30)) {
                            width = ViewUtils.dipToPx(this, 30);
                        }
                        params.width = width;
                        params.height = maxSize;
                    } else {
                        int height = bm.getHeight() * maxSize / bm.getWidth();
                        params.width = maxSize;
                        if (height < ViewUtils.dipToPx(this, 30)) {
                            height = ViewUtils.dipToPx(this, 30);
                        }
                        params.height = height;
                    }
                    mVideoThumbnail.setImageBitmap(bm);
                } else {
                    params.height = maxSize;
                    params.width = maxSize;
                    mVideoThumbnail.setLayoutParams(params);
                    mVideoThumbnail.setImageResource(R.color.gray);
                }
            } else {
                mVideoViewContainer.setVisibility(View.GONE);
            }
        }
    }

	//适配器
	private ImageThumbAdapter mThumbAdapter;

	private class ImageThumbAdapter extends BaseAdapter {

		/**
		 * Sentinel item with id -2, returned for the last cell, which getView draws as the add
		 * button.
		 */
		private ImageEntry itemAdd = new ImageEntry();

		public ImageThumbAdapter() {
			itemAdd.id = -2;
		}

		@Override
		public int getCount() {
			// One cell per image plus the add cell while fewer than nine images exist. For
			// example, 3 images give 4 cells and 9 images give 9 cells with no add cell.
			int count = mSelectedImages.size();
			if (count < 9) {
				count++;
			}

			return count;
		}

		@Override
		public ImageEntry getItem(int position) {
			int count = mSelectedImages.size();
			// Position count maps to the add item. Anything outside 0..count gives null.
			if (position < 0 || position > count) {
				return null;
			} else if (position == count) {
				return itemAdd;
			}

			return mSelectedImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView imageView = null;

			// The ImageView is kept in the view's tag so recycled cells skip findViewById.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(PublishActivity.this);
				view = inflater.inflate(R.layout.publish_image_thumb_item, null);
				imageView = (ImageView) view.findViewById(R.id.publish_image_thumb);
				view.setTag(imageView);
			} else {
				imageView = (ImageView) view.getTag();
			}

			ImageEntry ie = getItem(position);
			// The add cell uses the add-button background and clears any recycled bitmap. An image
			// cell clears that background and loads the file from actualPath, with a placeholder.
			if (ie.id == -2) {
                imageView.setBackgroundResource(R.drawable.btn_add_selector);
                imageView.setImageBitmap(null);
			} else {
                imageView.setBackgroundDrawable(null);
                XUtilsImageLoader.load(ie.actualPath,
                        XUtilsImageLoader.Shrink.NONE, imageView,
                        null, R.drawable.photo_default);
			}
			return view;
		}
	};

    @Override
    public void showSubmitAttach(boolean isShowInputMethod) {
        // true asks for the keyboard. false shows the bottom options instead and hides the
        // microphone layout outside text mode. Both hide the emoji panel.
        if (isShowInputMethod) {
        	showsoftinput();
        } else {
            containerLayout.setVisibility(View.VISIBLE);
            if (inputState != STATE_TEXT) {
                voiceLayout.setVisibility(View.GONE);
            }
        }
        pubExss.hidden();
    }
    
    public void hideSubmitAttach() {
        // Hides the keyboard using the decor view's window token. A NullPointerException on the
        // way is reported instead of thrown.
        try {
            InputMethodManager m = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View docView = getWindow().getDecorView();
            if (docView != null) {
                m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    @Override
    public void setExpression(String str, int imgId, int type) {
        // Empty or null input is ignored.
        if (str == null || str.length() < 1) {
            return;
        }

        // For type 5 the characters after the first two are parsed as a hexadecimal code point and
        // turned into a one-code-point string. A non-hex tail throws NumberFormatException.
        if (type == 5) {
            int[] code = new int[]{Integer.parseInt(str.substring(2, str.length()), 16)};
            String strgeg = new String(code, 0, 1);
            str = strgeg;
        }

        // Inserts at the selection end and then places the cursor after the inserted text, so
        // several emojis in a row keep their order.
        StringBuffer messageText = new StringBuffer(messageView.getText().toString());
        int currentSelection = messageView.getSelectionEnd();
        messageText.insert(currentSelection, str);
        messageView.setText(messageText);
        currentSelection += str.length();
        messageView.setSelection(currentSelection);
    }

    @Override
    public void setText(CharSequence charSequence, int backward) {
        // Appends the text and puts the cursor backward characters before the end. For example,
        // appending "()" with backward 1 leaves the cursor between the brackets.
        messageView.append(charSequence);
        messageView.setSelection(messageView.getText().length() - backward);
    }
    
    @Override
    public void showsoftinput() {
        // SHOW_IMPLICIT asks for the keyboard on the message box without forcing it.
        InputMethodManager manager = (InputMethodManager) this.getSystemService(
                      Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
        	manager.showSoftInput(messageView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results change nothing. For every handled request the save button is re-checked
        // at the end.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        // 把返回的地址更新到界面上
        case 12:
            // Request 12 is the place picker. updateLocation stores the returned place and its
            // coordinates and name.
            Bundle extras = data.getExtras();
            if (extras != null) {
                updateLocation((PointsOfInterest) extras.get("com.brinotro.xdddev.jia.Object"));
            }
            break;
        // 把朋友信息更新到UI上
        case 13:
            // Request 13 is the people picker. Its list replaces withUsers.
            withUsers = data.getStringArrayListExtra("people");
            updateWithPeople(withUsers);
            break;
        // 访问权限界面处理
        case 15:
            // Request 15 is the audience picker. Its ids replace rangeItemIds and the range label.
            rangeItemIds = data.getStringArrayListExtra("com.brinotro.xdddev.jia.String");
            setPublishRange(rangeItemIds);
            break;

        case 20:
            // Request 20 comes from the camera or gallery choosers. A path is accepted only with
            // returned type 20, 30 or 31.
            if (data != null) {
                String path = data.getStringExtra("com.brinotro.xdddev.jia.String");
                int selectedType = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
                if (path != null && path.length() > 0 &&
                        (selectedType == 20
                        || selectedType == 30
                        || selectedType == 31)){
                    // A returned video replaces every image. A returned image clears the video
                    // path and is appended; onResume then draws it.
                    isVideo = data.getBooleanExtra("com.brinotro.xdddev.jia.flag", false);
                    if (isVideo) {
                        mSelectedImages.clear();
                        mVideoPath = path;
                        updateVideo();
                    } else {
                        if (mVideoPath != null && mVideoPath.length() > 0) {
                            mVideoPath = null;
                        }

                        addFilteredImage(path);
                    }
                }
            }

            break;

        case 25:
        case 31:
            // Requests 25 (filter screen) and 31 (image picker) return the full edited list. Any
            // video is dropped, and the list is replaced rather than merged.
            if (isVideo) {
                isVideo = false;
                mVideoPath = null;
            }

            ArrayList<String> filterImageResult = data.getStringArrayListExtra(
                    "com.brinotro.xdd.filter_image_list");
            mSelectedImages.clear();
            mSelectedImages.addAll(ImageEntry.parseFilterStringList(filterImageResult));
            break;

        // 视频预览返回，处理视频删除
        case 16:
            // Request 16 is the video preview. Only the delete flag clears the video; isVideo
            // stays set and updateVideo hides the empty preview.
            boolean isDelete = data.getBooleanExtra("com.brinotro.xdddev.jia.flag", false);
            if (isDelete) {
                mVideoPath = null;
                updateVideo();
            }
            break;

        default:
            break;
        }

        syncPublishButton();
    }

    // 更新用户界面，把已经@的人更新到界面上来
    private void updateWithPeople(List<String> people) {
        // Shows at most the first four companions, joined by "、", using each user's memo name or
        // the raw id when the user is unknown. For six ids, only the first four appear. A null
        // list clears the label.
        if (people == null) {
            mWithText.setText("");
        } else {
            int size = people.size();
            String withName = "";
            for (int i = 0; i < size && i < 4; i++) {
                if (i >= 1) {
                    withName += "、";
                }
                User user = UserDao.getUserByIdIfExist(people.get(i));
                if(user==null){
                    withName += people.get(i);
                }else{
                    withName += user.getMemoName();
                }
            }
            if (withName.length() > 0) {
                EmotionManager.dealContent(mWithText, withName);
            } else {
                mWithText.setText("");
            }
        }
    }


    // 更新用户界面，把已经选择的地址更新到界面上来
    private void updateLocation(PointsOfInterest poi) {
        // A null place changes nothing. Otherwise the place, coordinates and name are stored and
        // the label shows the confirmed-place text followed by the name.
        if (poi != null) {
            mPoi = poi;
            latitude = poi.latitude;
            longitude = poi.longitude;
            atName = poi.name;

            mLocationText.setText(getResources().getString(R.string.publish_place_desc_loc_confirmed)
                    + " " + atName);
        }
    }

    // 打开小伙伴选择activity
    private void entryPeopleActivity() {
        // Passes the current companions. In entry mode 2 the ENTRY_WITH extra is true.
        Intent intent = new Intent(this, PublishPeopleActivity.class);
        intent.putStringArrayListExtra("people", withUsers);
        if (mEntry == 2) {
            intent.putExtra("ENTRY_WITH", true);
        } else {
            intent.putExtra("ENTRY_WITH", false);
        }
        startActivityForResultWithTitle(intent, 13, curTitle, curTitlePicId);
    }

    private void entryRangeChooseActivity () {
        // Passes the current audience ids. The result comes back as request 15.
        Intent intent = new Intent(this, PublishRangeActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", rangeItemIds);
        startActivityForResultWithTitle(intent, 15,
                                        curTitle, curTitlePicId);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji panel and only otherwise leaves the screen.
        if (pubExss.getVisibility() == View.VISIBLE) {
            showSubmitAttach(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Save runs only when isPublishEnabled passes and no save is already running.
        // RecentlyWithUserDao.writeRecentlyWithUsers is called before the task starts, and the
        // returned task thread is handed to the progress bar.
        switch (clicked) {
        case RIGHT:
            // 判断是否可以发布
            if (isPublishEnabled() && !isPublishing) {
                RecentlyWithUserDao.writeRecentlyWithUsers();
                isPublishing = true;
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PublishTask(), onPublishDone);
                startProgressBar(R.string.common_processing, thread);
            }
            break;

        case LEFT:
            onBackPressed();
            break;
        }
    }

    private class PublishTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            // Collects the form into one note. Trailing whitespace is trimmed from the text.
            // shareType is always 0 here.
            String text = messageView.getText().toString();
            text = StringUtil.trimEnd(text);
            int entry = mEntry;
            int shareType;
            boolean isPrivate = false;
            shareType = 0;
            // 根据内容确定note类型：视频、图片、语音或文字
            int entryType;
            // Picks the first that applies: a video path gives 10, any image gives 2, a recording
            // in a voice state gives 17, and otherwise 1 for text.
            if (isVideo && mVideoPath != null && mVideoPath.length() != 0) {
                entryType = 10;
            } else if (mSelectedImages.size() > 0) {
                entryType = 2;
            } else if (recordTempPath != null && recordTempPath.length() > 0
                    && mRecordTime > 0 && inputState != STATE_TEXT) {
                entryType = 17;
            } else {
                entryType = 1;
            }

            // A recording in a voice state replaces the text with null. Otherwise the recording
            // path and length are cleared, so a stale recording is never sent with a text note.
            if (recordTempPath != null && recordTempPath.length() > 0 && mRecordTime > 0 && inputState != STATE_TEXT) {
                text = null;
            } else {
                recordTempPath = null;
                mRecordTime = 0;
            }
            List<String> aboutList = null;
            String aboutClass = null;
            // The private id wins over any other selection and leaves aboutList null. Otherwise
            // friends become "friend" and class becomes the profile's class user id. For example,
            // class plus friends gives ["friend", clsUserId].
            if (rangeItemIds.contains("item_id_private")) {
                // 自己是私密啊， 选这个，其他的无用
                isPrivate = true;
            } else {
            
                // 计算访问权限
                aboutList = new ArrayList<String> ();
                if (rangeItemIds.contains("item_id_friends")) {
                    aboutList.add("friend");
                }
                if (rangeItemIds.contains("item_id_class")) {
                    aboutClass = myProfile.clsUserId;
                    aboutList.add(aboutClass);
                }
            }
            // A video note sends its single path. Otherwise each image's actualPath is sent in
            // list order.
            List<String> picUrls = new ArrayList<>();
            if (entryType == 10) {
                picUrls.add(mVideoPath);
            } else {
                for (ImageEntry ie : mSelectedImages) {
                    picUrls.add(ie.actualPath);
                }
            }
            // Stores the note as a draft and then starts the publish service. A failure throws
            // XddException, which reaches onPublishDone as an error code.
            insertDraftNote(entryType, entry, aboutList, text, picUrls,
                    recordTempPath, mRecordTime, withUsers, atName,
                    longitude, latitude, isPrivate, Calendar.getInstance(), true, shareType);
            XddApp.startPublishService();
        }
    }

    // 根据进入方式获取标题
    private String getTitleString() {
        int messageResId;
        // Title by entry mode. Modes 6, 3, 7, 8 and 1 have their own titles; every other mode
        // shows the general one.
        switch (mEntry) {
        case 6:
            messageResId = R.string.title_entry_post;
            break;

        case 3:
            messageResId = R.string.title_entry_place;
            break;

        case 7:
            messageResId = R.string.title_entry_homework;
            break;

        case 8:
            messageResId = R.string.title_entry_book;
            break;

        case 1:
            messageResId = R.string.title_entry_image;
            break;

        default:
            messageResId = R.string.title_entry_thought;
        }
        return getResources().getString(messageResId);
    }

    // 更新访问权限的显示
    private void setPublishRange(ArrayList<String> itemIds) {
        // Private shows its own label. Otherwise class and friends are each prefixed with "@" and
        // joined by the splitter string, class first. An empty selection gives an empty label.
        rangeItemIds = itemIds;
        if (itemIds.contains("item_id_private")) {
            mRangeText.setText(R.string.publish_range_private);
        } else {
            String range = "";
            if (itemIds.contains("item_id_class")) {
                range += "@" + getString(R.string.publish_range_class);
            }
            if (itemIds.contains("item_id_friends")) {
                if (range.length() > 0) {
                    range += getString(R.string.common_item_splitter);
                }
                range += "@" + getString(R.string.publish_range_friend);
            }
            mRangeText.setText(range);
        }
    }

    // 把发布内容作为草稿保存到数据库中，并发送草稿已添加的广播
    private void insertDraftNote(int typeEntry, int entry, List<String> aboutList,
            String text, List<String> picUrls, String url, int dur,
            List<String> with, String aboutName, float mapLong,
            float mapLat, boolean isPrivate, Calendar userTime,
            boolean isDraft, int shareType) {
        // Any failure while building the note is wrapped in ERROR_FAILED_TO_SAVE_DRAFT, which
        // onPublishDone turns into a toast.
        Note note;
        try {
            note = new Note(typeEntry, entry, aboutList, text, picUrls, url,
                            dur, with, aboutName, mapLong, mapLat, isPrivate,
                            userTime, true, shareType);
        } catch (Exception e) {
            throw new XddException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        }
        Map<String, String> contentValues = new HashMap<String, String>();
        contentValues.put("id", note.id);
        // combinId is built from the creation time in milliseconds and the note id. It goes both
        // into the store rows and into the broadcast.
        String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
        contentValues.put("combinId", combinId);
        try {
            // The note row and every store row are written inside one transaction.
            // setTransactionSuccessful is reached only when all inserts return, and endTransaction
            // always runs. The home store always gets the draft; the other stores get it depending
            // on sender, secrecy and draft state.
            XddApp.database.beginTransaction();
            NoteDao.insert(note);
            StoreMgr.openHomeStore().insertDraft(contentValues);
            if (note.senderId.equals(ProfileDao.getCurrent().id)) {
                StoreMgr.openMyNotesStore().insertDraft(contentValues);
            }
            if (note.isSecret) {
                StoreMgr.openPrivateNotesStore().insertDraft(contentValues);
            }
            if (!note.isDraft()) {
                Profile profile = ProfileDao.getCurrent();
                if (profile != null) {
                    StoreMgr.openUserNotesStore(profile.id).insertDraft(contentValues);
                }
            }
            XddApp.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e(TAG, "Save note draft failure", e);
            throw new XddException(ERROR_FAILED_TO_SAVE_DRAFT, e);
        } finally {
            XddApp.database.endTransaction();
        }
        // The draft-added broadcast is sent only after the transaction has ended without an
        // exception.
        Intent intent = new Intent("com.brinotro.zella.draftadded");
        intent.putExtra("id", note.id);
        intent.putExtra("combinId", combinId);
        XddApp.context.sendBroadcast(intent);
    }


    private void switchToRecordMode() {
        // Asks for the microphone permission without waiting, then switches the screen to record
        // mode. The edit box and the emoji button are hidden, and the record button and voice area
        // are shown.
        getRecoderPer();
        inputState = STATE_VOICE_RECORD;
        voiceLayout.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        toRecord.setVisibility(View.VISIBLE);
        // istwo set means a recording is still running, for example after recreation, so the
        // button is drawn in its release look.
        if (!istwo) {
            toRecord.setText(R.string.voice_record_record);
            toRecord.setTextColor(Color.parseColor("#7fbe26"));
            toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
        } else {
            toRecord.setText(R.string.voice_record_release);
            toRecord.setTextColor(Color.WHITE);
            toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);
        }
        voiceOrTextInput.setImageResource(R.drawable.publish_keyboard_button_selector);
        voiceContent.setVisibility(View.VISIBLE);
        // Shows the saved length, or zero when there is no recording.
        if (mRecordTime >= 1) {
            recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
        } else {
        	recordTimeTv.setText(StringUtil.stringForTimeDuration(0));
        }
        hideSubmitAttach();
        pubExss.hidden();
        messageView.setVisibility(View.GONE);
        ((View) expressionButton.getParent()).setVisibility(View.GONE);
    }
    
    private void entryInputMode(int mode, boolean showKeyBoard) {
        // Any playback is stopped first. Switching to text only happens from a non-text state; in
        // that case showKeyBoard hides the bottom options, because the keyboard will cover them.
        // Switching to voice only happens from text mode.
        mediaPlayReset ();
        if (mode == STATE_TEXT && inputState != STATE_TEXT) {
            inputState = STATE_TEXT;
            if (showKeyBoard) {
                containerLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
            } else {
                containerLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.GONE);
            }

            voiceLayout.setVisibility(View.GONE);
            toRecord.setVisibility(View.GONE);
            voiceContent.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            ((View) expressionButton.getParent()).setVisibility(View.VISIBLE);
            voiceOrTextInput.setImageResource(R.drawable.publish_voice_button_selector1);
        } else if (inputState == STATE_TEXT &&
                (mode == STATE_VOICE_RECORD || mode == STATE_VOICE_RECORDING)) {
            switchToRecordMode();
        }
    }
    
    private void keyboardStateChanged (boolean isShowed) {
        // When the keyboard closes with no emoji panel open, the bottom options return. When the
        // keyboard opens, the emoji panel is closed. In both other cases the options and the
        // microphone layout are hidden.
        if (!isShowed && pubExss.getVisibility() != View.VISIBLE) {
            containerLayout.setVisibility(View.VISIBLE);
            if (inputState == STATE_VOICE_RECORD) {
                voiceLayout.setVisibility(View.GONE);
            }
        } else {
            if (isShowed) {
                pubExss.hidden();
            }
            containerLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
        }
        // mode equals inputState here, so neither branch of entryInputMode matches, and the call
        // only stops playback through mediaPlayReset.
        entryInputMode(inputState, isShowed);
    }

    private void recorderPlay(){
        // MediaPlayer.create returns null when the file cannot be opened. In that case a toast is
        // shown and the play icon is restored.
        Uri uri = Uri.parse(recordTempPath);
        mediaPlayReset();
        mediaPlayer = MediaPlayer.create(this, uri);
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
            recorderPlayUI ();
        } else{
            activityToast.show(R.string.voice_play_fail,
                    Toast.LENGTH_LONG);
            voiceSrc.setImageResource(R.drawable.voice_play_bt);
        }
    }
    
    private void mediaPlayReset() {
        // Releases the player and puts the play icon and full-length label back. It does nothing
        // when no player exists.
        if (mediaPlayer != null){
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            voiceSrc.setImageResource(R.drawable.voice_play_bt);
            recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(TAG, "voice error!");
        // Returning false makes MediaPlayer call the completion listener next, so the player is
        // released through onCompletion.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	mediaPlayRelease();
    }
    
    private void mediaPlayRelease() {
    	// Stops and releases the player when it finishes. The label here shows the seconds
    	// followed by two apostrophes, not the stringForTimeDuration format.
    	if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            voiceSrc.setImageResource(R.drawable.voice_play_bt);
            recordTimeTv.setText(String.valueOf(mRecordTime + "''"));
        }
    }
    
    private class RecordingTimeUpdateTask extends TimerTask {
        /**
         * The Timer fires on its own thread, so each tick is posted to the UI thread before it
         * touches mRecordTime and the label.
         */
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                mRecordTime++;
                // Recording stops by itself after 300 counted seconds.
                if (mRecordTime >= 300) {
                    recorderStop();
                }
                recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
            }
        };

        @Override
        public void run() {
            runOnUiThread(runner);
        }
    }
    
    private void recordStart() {
        // Without external media a toast is shown and nothing starts. Any old temporary file is
        // deleted first, so a new recording never appends to it.
        if(!StorageUtil.isExtMediaMounted()) {
            activityToast.show(R.string.voice_record_no_sd, Toast.LENGTH_LONG);
        } else {
            File fPath = new File(AudioManager.getInstance().getTempFilePath(null));
            if (fPath != null && fPath.exists()) {
                fPath.delete();
            }
            try {
                recordTempPath = fPath.getAbsolutePath();
                // A recorder that is still held is reused. After recorderStop the field is null,
                // so a new one is built.
                if (mRecorder == null) {
                    mRecorder = new MediaRecorder();
                }
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile(fPath.getAbsolutePath());
                // Limits: 723000 ms is 723 s, and 10485760 bytes is 10 × 1024 × 1024. The
                // 300-second timer normally stops the recording first.
                mRecorder.setMaxDuration(723000);
                mRecorder.setMaxFileSize(10485760L);
                mRecorder.setOnInfoListener(this);
                mRecorder.prepare();
                mRecorder.start();
                // The counter is reset only after start succeeds. The timer ticks once per second
                // after a one-second delay.
                mRecordTime = 0;
                mRecordTimer = new Timer();
                mRecordTimer.scheduleAtFixedRate(new RecordingTimeUpdateTask(), 1000, 1000);
                setRecordingUI();
                inputState = STATE_VOICE_RECORDING;

            } catch (IOException | RuntimeException e) {
                activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
                setRecordFailUI();
            } catch (Exception e) {
            	activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
            	setRecordFailUI();
            }
        }
    }
    
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (mr != null) {
            // 800 and 801 are MediaRecorder's codes for the maximum duration and the maximum file
            // size being reached, the limits set in recordStart. Either one stops the recording.
            if ((what == 800 || what == 801) && mRecorder != null) {
                recorderStop();
            }
        }
    }

    private void recorderStop(){
        if (mRecorder != null) {
            try {
                // The UI switches to the stopped state right away and the timer is cancelled
                // here. Stopping and releasing this recorder are handed to TaskUtil, and a
                // failure shows a toast.
                istwo = false;
                voiceContent.setClickable(true);
                setRecordStopUI();
                // The recorder is taken into a local variable and the field is nulled before the
                // task runs. A quick new recordStart therefore cannot reach the recorder that is
                // being stopped.
                final MediaRecorder recorder = mRecorder;
                mRecorder = null;
                if (mRecordTimer != null) {
                    mRecordTimer.cancel();
                    mRecordTimer = null;
                }
                TaskUtil.executeProtocol(new AbstractTask() {
                    @Override
                    public void execute() throws Exception {
                        try {
                            recorder.stop();
                        } finally {
                            recorder.release();
                        }
                    }
                }, new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int errorCode, XddException e) {
                        if (e != null) {
                            activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
                        }
                    }
                });
            } catch (IllegalStateException e) {
                activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
                e.printStackTrace();
            }
           
        }
    }
    
    private void recorderRelease() {
        // Releases a recorder that is still held, for example after a failed start or in
        // onDestroy.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
    
    private void setRecordingUI() {
        // Switches the button to its release look, starts the microphone animation and shows the
        // counter from 0.
        voiceLayout.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        toRecord.setText(R.string.voice_record_release);
        toRecord.setTextColor(Color.WHITE);
        toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);
        isRecoding = true;
        voiceRotator.startAnimation(voiceAnimation);
        recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
    }
    
    private void setRecordStopUI() {
    	// Clearing isRecoding lets the animation stop at its next repeat. The voice area replaces
    	// the edit box only when at least one second was counted.
    	isRecoding = false;
    	inputState = STATE_VOICE_RECORD;
        voiceLayout.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        toRecord.setText(R.string.voice_record_record);
        toRecord.setTextColor(Color.parseColor("#7fbe26"));
        toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
        // A recording shorter than one tick leaves mRecordTime at 0 and is therefore never offered
        // for playback or publishing.
        if (mRecordTime >= 1) {
            voiceContent.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
        }
        syncPublishButton();
    }
    
    private void setRecordFailUI() {
    	// Resets to an idle voice state with no recording, so isPublishEnabled no longer counts a
    	// voice note.
    	inputState = STATE_VOICE_RECORD;
        toRecord.setText(R.string.voice_record_record);
        toRecord.setTextColor(Color.parseColor("#7fbe26"));
        toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
        recordTempPath = null;
        mRecordTime = 0;
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        recorderRelease();
        recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
    }
    
    private void updateMessageViewLocation(int top) {
        // The adapter always reports at least one cell, so the else branch runs only before the
        // adapter exists. Rows hold four cells each. Example at 2 px/dp with 5 cells: 2 rows give
        // 2×90 + 45 + 4 + 38 = 267 px plus the visible message box or voice area, never less than
        // the 110 dp minimum.
        if (mThumbAdapter != null && mThumbAdapter.getCount() > 0) {
            int count = mThumbAdapter.getCount();
            int row = (count - 1) / 4 + 1; //一行显示4个图片，共有多少行图片要显示
            int h = ImageRowHeight * row + ImageRowHeight / 2
                        + (GridViewVerticalSpacing * (row - 1));
            h += PublishEditHeightExtra;
            if (messageView.getVisibility() == View.VISIBLE) {
                h += messageView.getHeight();
            } else {
                if (voiceContent.getVisibility() != View.GONE) {
                    h += voiceContent.getHeight();
                }
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit.getLayoutParams();
            if (h >= PublishEditMinHeight) {
                lp.height = h;
            } else {
                lp.height = PublishEditMinHeight;
            }
            publishEdit.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit.getLayoutParams();
            lp.height = PublishEditMinHeight;
            publishEdit.setLayoutParams(lp);
        }

        // Re-measures the root with the last specs so the new height takes effect at once. The
        // same measure pass also runs the keyboard check in ListenSoftKeyBoardLayout.onMeasure.
        publishLayout.measure(publishLayout.measureSpecW, publishLayout.measureSpecH);
    }
    
    @Override
    public void onChangedListener(int l, int t, int r, int b) {
        // Only the new top edge is passed on; updateMessageViewLocation does not use it in its
        // height math.
        updateMessageViewLocation(t);
    }
    
    private class InputTextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged (Editable s) {
            // Each text change re-checks whether saving is allowed.
            syncPublishButton();
        }
    }

    private class addOrRemovePeople implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Item 0 reopens the people picker. Item 1 empties the companion list in place and
            // clears the label.
            switch (which) {
            case 0:
                entryPeopleActivity();
                break;
            case 1:
                withUsers.clear();
                updateWithPeople(withUsers);
                break;
            }
            dialog.dismiss();
        }
    }

    private boolean isPublishEnabled() {
        // Saving needs an audience. With a video path or any image, that alone is enough.
        // Otherwise at least one of these must hold: mode 3 with a place and text, mode 2 with
        // companions and text, text in text mode, or a recording longer than zero in a voice
        // state.
        boolean ret = true;
        if (rangeItemIds == null || rangeItemIds.size() == 0) {
            // 没有选择访问权限
            ret = false;
        } else if ((!isVideo || mVideoPath == null) && mSelectedImages.size() <= 0) {
            String content = messageView.getText().toString();
            content = content.trim();
            boolean hasContent = content != null && content.length() > 0;
            // Text counts only after trimming, so whitespace alone never enables saving. In modes
            // 2 and 3 text counts even outside text mode, but only with companions or a place set.
            if (!(mEntry == 3 && atName != null && hasContent)
                    && !(mEntry == 2 && withUsers != null && withUsers.size() > 0 && hasContent)
                    && !(hasContent && inputState == STATE_TEXT)
                    && !(recordTempPath != null && recordTempPath.length() > 0 && mRecordTime > 0
                            && inputState != STATE_TEXT)) {
                // 既没有可发布的文字，也没有录音
                ret = false;
            }
        }
        return ret;
    }

    private void syncPublishButton() {
        // Mirrors isPublishEnabled onto the save button. It is called after each edit, result,
        // resume and recording stop.
        if (isPublishEnabled()) {
            mTitleActionBar.setRightButtonClickable(true);
        } else {
            mTitleActionBar.setRightButtonClickable(false);
        }
    }
    private void showImageAlert () {
        // Shown when an add is refused because nine images are already attached.
        Toast.makeText(PublishActivity.this,R.string.publish_can_not_add_more_than_9_images, Toast.LENGTH_SHORT).show();
    }
    /*获取相机权限*/
    @TargetApi(Build.VERSION_CODES.M)
    private void getCameraPer() {
        // Requests the camera permission with code 1. onRequestPermissionsResult does not act on
        // that code, so the caller goes on without waiting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissions(Manifest.permission.CAMERA,1);
        }
    }

    /*获取音频权限*/
    private void getRecoderPer(){
        // Requests the microphone permission with code 1 when it is missing. Record mode is
        // entered either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissions(Manifest.permission.RECORD_AUDIO,1);

        }

    }
    /*获取通讯录权限*/
    private void getCountPre(){
        // Requests the contacts permission with code 1 when it is missing. The companion flow goes
        // on either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissions(Manifest.permission.READ_CONTACTS,1);
        }
    }
    /*获取定位权限*/
    private void getLocationPer(){
        // Location uses its own request code, so that a grant can open the place picker from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissions(Manifest.permission.ACCESS_COARSE_LOCATION,REQUEST_LOCATION_CODE);
        }else{
            Intent intent = new Intent(PublishActivity.this, PublishPlaceActivity.class);
            startActivityForResultWithTitle(intent, 12, curTitle,
                    curTitlePicId);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMultiplePermissions(String per,int code){
        // Wraps the single permission in an array for requestPermissions. The result arrives in
        // onRequestPermissionsResult with the given code.
        String[] Permissions = {per};

        requestPermissions(Permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a location grant is handled. It opens the place picker just as getLocationPer does
        // when the permission is already held.
        if (requestCode == REQUEST_LOCATION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(PublishActivity.this, PublishPlaceActivity.class);
            startActivityForResultWithTitle(intent, 12, curTitle,
                    curTitlePicId);
        }
    }
}
