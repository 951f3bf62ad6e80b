/*
 * Renders one note as a compound view: header, repost frame, text with a collapse toggle, voice, a
 * photo grid, location, like/comment/more bar, visitor and liker panels, the two latest comments,
 * and a survey or meeting table. setNote binds a Note with the activity and audio handler, then
 * runs each set* step in turn. Those steps read the bound note plus the DAOs and fill or hide
 * their sub-views. Click handlers open other screens through the bound activity or send protocol
 * requests through TaskUtil. Completions reload the note from NoteDao and redraw only the affected
 * parts. Photo and comment sizes are computed once per process in static fields that every
 * instance shares.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.CommentDao;
import com.brinotro.xdddev.jia.dao.FavoriteDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.CommentsProtocol;
import com.brinotro.xdddev.jia.protocol.FavoriteProtocol;
import com.brinotro.xdddev.jia.protocol.NoteEventProtocol;
import com.brinotro.xdddev.jia.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.PlaceActivity;
import com.brinotro.xdddev.jia.ui.activity.SurveyContentActivity;
import com.brinotro.xdddev.jia.ui.activity.VisitorActivity;
import com.brinotro.xdddev.jia.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.jia.ui.adapter.NoteItemPhotoAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.util.NotesUpdater;
import com.brinotro.xdddev.jia.util.TextSpanUtils;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The same instance can be bound again and again to different notes. Each set* step therefore
 * writes every property it touches in both of its branches, so nothing from the previous note is
 * left behind.
 */
public class NoteItemView extends RelativeLayout implements View.OnClickListener,PopupMenuDialog.OnMenuItemClickListener{

    private static final String RED_TEXT_FORMAT = "<font color=\"red\">%s</font>";

    /**
     * Grid column cap. It is also the length of both precomputed photo width arrays, which are
     * indexed by column count minus one.
     */
    private static final int PHOTO_MAX_COLUMNS = 3;

    /**
     * Number of middle rows the event table builds between its title row and its tail row.
     */
    private static final int COMMON_EVENT_ROW_COUNT = 3;
    private static final int SHOW_CONTENT_NONE_STATE = 0;
    /**
     * Values of mState. SHRINK_UP_STATE limits the text to VIDEO_CONTENT_DESC_MAX_LINE lines;
     * SPREAD_STATE removes the limit.
     */
    private static final int SHRINK_UP_STATE = 1;
    private static final int SPREAD_STATE = 2;
    /**
     * One expand/collapse state per NoteItemView. It starts at SHRINK_UP_STATE.
     */
    private int mState = 1;
    /**
     * Line limit for any collapsed note text, applied by shrinkUpText.
     */
    private static final int VIDEO_CONTENT_DESC_MAX_LINE = 3;
    private static int PHOTO_SPACING;
    /**
     * Widest a single-line voice comment's name text may be, so the name, the small voice view and
     * its seconds label fit on one row.
     */
    private static int mCommentNameMaxWidth;

    /**
     * Grid width for plain notes: the screen width minus the item's horizontal padding on both
     * sides. Photos are square, so it is also the maximum height.
     */
    private static int mPhotoMaxWidth = 0;
    private static int mPhotoMaxWidthRepost = 0;
    private static int mPhotoMaxHeight = 0; // the max height
    private static int mPhotoMaxHeightRepost = 0;
    private static int PHOTO_SPACING_REPOST;
    private static int REPOST_WRAPPER_PADDING_HORIZONTAL;
    private static int REPOST_WRAPPER_PADDING_TOP;
    private static int REPOST_WRAPPER_PADDING_BOTTOM;
    private static int REPOST_WRAPPER_MARGIN_TOP;
    /**
     * Cell width for a grid of 1, 2 or 3 columns at index 0, 1 or 2. Each entry is the available
     * width minus the gaps between columns, divided by the column count.
     */
    private static int[] mPhotoWidthArray;
    private static int[] mPhotoWidthArrayRepost;

    private BaseActivity mCtxActivity;
    private IAudioPlay mAudioPlayHandler;
    private Note mNote;

    private View mViewHeader;
    private ImageView mIvUserIcon;
    private TextView mTvUserName;
    private TextView mTvNoteTime;
    private TextView mTvNoteOrg;
    private ImageView mFlagTop;

    private LinearLayout mViewRepostWrapper;
    private TextView mTvRepostText;

    private TextView mTvNoteText;
    private VoiceView mNoteVoice;
    private GridView mGvNoteImages;
    private TextView mTvNoteLocation;

    private View mViewPanelOpLike;
    private TextView mTvOpLike;
    private LikeButtonView mIvOpIconLike;
    private View mViewPanelOpComment;
    private View mViewPanelOpMore;
    private View mPanelDividerLikeComment;
    private View mPanelDividerCommentMore;
    private View mViewPanelVisitors;
    private TextView mTvVisitors;
    private View mViewPanelLikedUsers;
    private TextView mTvLikedUsers;

    private View mViewComments;
    private TextView mTvReadAllComments;
    private View mViewComment1;
    private TextView mTvComment1;
    private VoiceView mCommentVoice1;
    private View mViewComment2;
    private TextView mTvComment2;
    private VoiceView mCommentVoice2;
    private RelativeLayout mShowMore;
    /**
     * Read from the first attribute of the NoteItemView styleable. When false the item draws as a
     * white block, ignores taps meant to open comments, and shows no inline comments.
     */
    private boolean mIsInTimeline = true;
    /**
     * Built on first use by showMore and kept for later taps; its items are rebuilt each time.
     */
    private PopupMenuDialog mMenuMore;
    private OnNoteFavoriteSetListener mFavoriteListener;
    private TextView tv_shouqi;
    private ImageView mImageSpread;
    private ImageView mImageShrinkUp;
    private EventHolder mEventHolder = new EventHolder();
    private OnBtnCommentClickListener mBtnCommentClickListener;

    /**
     * inflate() is given this view as its root, so it attaches the layout and returns this view
     * itself. Lookups through it search the whole item.
     */
    public View mRootView;
    static {
        // Runs once when the class loads and reads resources through XddApp.context, so that
        // context must already be set by then.
        PHOTO_SPACING = XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_photo_spacing);
        PHOTO_SPACING_REPOST = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_photo_spacing_repost);
        REPOST_WRAPPER_PADDING_HORIZONTAL = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_repost_wrapper_padding_horizontal);
        REPOST_WRAPPER_PADDING_TOP = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_repost_wrapper_padding_top);
        REPOST_WRAPPER_PADDING_BOTTOM = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_repost_wrapper_padding_bottom);
        REPOST_WRAPPER_MARGIN_TOP = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_repost_wrapper_margin_top);
        DisplayMetrics dm = XddApp.context.getResources().getDisplayMetrics();
        int HORIZONTAL_PADDING = XddApp.context.getResources().getDimensionPixelSize(
                R.dimen.note_item_view_padding_horizontal);
        int mScreenWidth = dm.widthPixels;
        // Worked example: a 1080 px screen with 30 px side padding gives 1020. With 6 px spacing
        // the array becomes 1020, (1020-6)/2 = 507 and (1020-12)/3 = 336.
        mPhotoMaxWidth = mScreenWidth - HORIZONTAL_PADDING * 2;
        mPhotoWidthArray = new int[PHOTO_MAX_COLUMNS];
        for (int i = 1; i <= PHOTO_MAX_COLUMNS; i++) {
            mPhotoWidthArray[i - 1] = (mPhotoMaxWidth - (i - 1) * PHOTO_SPACING) / i;
        }
        // A repost's photos sit inside the padded repost frame, so its widths start from the plain
        // width minus that padding on both sides.
        mPhotoMaxWidthRepost = mPhotoMaxWidth - REPOST_WRAPPER_PADDING_HORIZONTAL * 2;
        mPhotoWidthArrayRepost = new int[PHOTO_MAX_COLUMNS];
        for (int i = 1; i <= PHOTO_MAX_COLUMNS; i++) {
            mPhotoWidthArrayRepost[i - 1] = (mPhotoMaxWidthRepost - (i - 1) * PHOTO_SPACING_REPOST) / i;
        }

        // photoes are square
        mPhotoMaxHeight = mPhotoMaxWidth;
        mPhotoMaxHeightRepost = mPhotoMaxWidthRepost;

        // Space for the small-style voice view, as a fraction of the screen width. Three times the
        // small text size is reserved for its duration label.
        int voiceWidth = (int) (mScreenWidth * VoiceView.Style.SMALL.widthFactor);
        int secondsWidth = XddApp.context.getResources().getDimensionPixelSize(
                VoiceView.Style.SMALL.resDimensionTextSize)
                * 3;
        mCommentNameMaxWidth = mScreenWidth - HORIZONTAL_PADDING * 2 - voiceWidth - secondsWidth;
    }
    
    public NoteItemView(Context context) {
        this(context, null, -1);
    }

    public NoteItemView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * A defStyle of -1 comes from the two shorter constructors. The timeline flag defaults to true
     * when no attributes or no styled array are available. initWidgets must run after the flag is
     * read, because it branches on it.
     */
    public NoteItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoteItemView);
            if (a != null) {
                mIsInTimeline = a.getBoolean(0, true);
                a.recycle();
            } else {
                mIsInTimeline = true;
            }
        } else {
            mIsInTimeline = true;
        }

        initWidgets(context);
    }

    /**
     * The header's tag holds the id of the note that setNote last bound, so this is true when the
     * view still shows that note.
     */
    private boolean isNoteStaled(String noteId){
        return noteId.equals(mViewHeader.getTag());
    }

    private void initWidgets(Context context) {
        mRootView = LayoutInflater.from(context).inflate(R.layout.note_item_view, this);
        final View wrapperView = findViewById(R.id.note_item_wrapper_view);
        // Only timeline items open comments when the whole card is tapped. Elsewhere the card is
        // painted white and its bottom spacer is removed.
        if (mIsInTimeline) {
            wrapperView.setOnClickListener(this);
        } else {
            wrapperView.setBackgroundColor(context.getResources().getColor(R.color.white));
            findViewById(R.id.note_item_bottom_margin).setVisibility(View.GONE);
        }

        mViewHeader = mRootView.findViewById(R.id.note_item_header);
        mIvUserIcon = (ImageView) mRootView.findViewById(R.id.note_item_icon);
        mTvUserName = (TextView) mRootView.findViewById(R.id.note_item_sender);
        mTvNoteTime = (TextView) mRootView.findViewById(R.id.note_item_time);
        mTvNoteOrg = (TextView) mRootView.findViewById(R.id.note_item_class);
        mFlagTop = (ImageView) mRootView.findViewById(R.id.note_item_flag_top);

        mIvUserIcon.setOnClickListener(this);
        mTvUserName.setOnClickListener(this);
        mTvNoteOrg.setOnClickListener(this);

        mTvRepostText = (TextView) mRootView.findViewById(R.id.note_item_content_repost_text);
        mViewRepostWrapper = (LinearLayout) mRootView
                .findViewById(R.id.note_item_content_repost_wrapper);

        mTvNoteText = (TextView) mRootView.findViewById(R.id.note_item_content_text);
        tv_shouqi = (TextView) mRootView.findViewById(R.id.tv_shouqi);
        mShowMore = (RelativeLayout) findViewById(R.id.show_more);
        mImageSpread = (ImageView) findViewById(R.id.spread);
        mImageShrinkUp = (ImageView) findViewById(R.id.shrink_up);
        mShowMore.setOnClickListener(this);

        // LinkMovementMethod makes clickable spans inside these texts (user names and similar
        // links) respond to taps. The views also keep their own click listener for taps outside a
        // span.
        mTvRepostText.setMovementMethod(LinkMovementMethod.getInstance());
        mTvNoteText.setMovementMethod(LinkMovementMethod.getInstance());
        mTvRepostText.setOnClickListener(this);
        mTvNoteText.setOnClickListener(this);

        mNoteVoice = (VoiceView) mRootView.findViewById(R.id.note_item_content_voice);
        mGvNoteImages = (GridView) mRootView.findViewById(R.id.note_item_content_image);
        mTvNoteLocation = (TextView) mRootView.findViewById(R.id.note_item_content_location);
        mTvNoteLocation.setOnClickListener(this);

        mViewPanelOpLike = mRootView.findViewById(R.id.note_item_op_like_container);
        mIvOpIconLike = (LikeButtonView) mRootView.findViewById(R.id.note_item_op_like_icon);
        mTvOpLike = (TextView) mRootView.findViewById(R.id.note_item_op_like_text);
        mViewPanelOpComment = mRootView.findViewById(R.id.note_item_op_comment_container);
        mViewPanelOpMore = mRootView.findViewById(R.id.note_item_op_more_container);
        mPanelDividerLikeComment = mRootView.findViewById(R.id.note_item_divider_like_comment);
        mPanelDividerCommentMore = mRootView.findViewById(R.id.note_item_divider_comment_more);
        mViewPanelVisitors = mRootView.findViewById(R.id.note_item_panel_visitor);
        mTvVisitors = (TextView) mRootView.findViewById(R.id.note_item_visitors);
        mViewPanelLikedUsers = mRootView.findViewById(R.id.note_item_panel_liked);
        mTvLikedUsers = (TextView) mRootView.findViewById(R.id.note_item_liked_users);

        mIvOpIconLike.setOnClickListener(this);
        mViewPanelOpComment.setOnClickListener(this);
        mViewPanelOpLike.setOnClickListener(this);
        mViewPanelOpMore.setOnClickListener(this);
        mViewPanelVisitors.setOnClickListener(this);
        mViewPanelLikedUsers.setOnClickListener(this);
        mTvLikedUsers.setOnClickListener(this);

        mViewComments = mRootView.findViewById(R.id.note_item_comments);
        mTvReadAllComments = (TextView) mRootView.findViewById(R.id.note_item_comment_read_all);
        mViewComment1 = mRootView.findViewById(R.id.note_item_comment_1);
        // Both comment rows inflate the same sub-layout, so their children share ids. They must be
        // looked up inside each row view, not from the root.
        mTvComment1 = (TextView) mViewComment1.findViewById(R.id.note_item_comment_text);
        mCommentVoice1 = (VoiceView) mViewComment1.findViewById(R.id.note_item_comment_voice);
        mViewComment2 = mRootView.findViewById(R.id.note_item_comment_2);
        mTvComment2 = (TextView) mViewComment2.findViewById(R.id.note_item_comment_text);
        mCommentVoice2 = (VoiceView) mViewComment2.findViewById(R.id.note_item_comment_voice);

        mTvLikedUsers.setMovementMethod(LinkMovementMethod.getInstance());
        mTvComment1.setMovementMethod(LinkMovementMethod.getInstance());
        mTvComment2.setMovementMethod(LinkMovementMethod.getInstance());

        mViewComments.setOnClickListener(this);
        mTvComment1.setOnClickListener(this);
        mTvComment2.setOnClickListener(this);
    }

    public void setOnNoteFavoriteSetListener(OnNoteFavoriteSetListener listener) {
        mFavoriteListener = listener;
    }

    public void setOnBtnCommentClickListener(OnBtnCommentClickListener listener) {
        mBtnCommentClickListener = listener;
    }

    public static interface OnNoteFavoriteSetListener {
        public void onNoteFavoriteSet(Note note, boolean favorite);
    }

    public static interface OnBtnCommentClickListener {
        public void onBtnCommentClick(Note note);
    }
    
    private void showMeetingDetails(){
    }

    private void showSurveyDetails(){
        Intent intent = new Intent(mCtxActivity,SurveyContentActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", mNote.id);
        mCtxActivity.startActivityWithTitle(intent,
                mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }
    
    @Override
    public void onClick(View v) {
        // Taps on a view with no note, or with a note type this view cannot show, go to
        // UmengUpdateUtil.update instead of any action.
        if(mNote==null||mNote.unsupportedType()){
            UmengUpdateUtil.update(mCtxActivity, false);
            return;
        }
        switch (v.getId()) {
        // Tapping the card or either text opens the comment screen without the keyboard and
        // without jumping to the latest comment.
        case R.id.note_item_wrapper_view:
        case R.id.note_item_content_text:
        case R.id.note_item_content_repost_text:
            showComments(false, false);
            break;
        case R.id.note_item_icon:
        case R.id.note_item_sender:
            mCtxActivity.showUser(mNote.getRealSender());
            break;
        case R.id.note_item_class:
            mCtxActivity.showUser(mNote.getOrgSender());
            break;
        // Toggles between collapsed and expanded text. Expanding sets an unlimited line count,
        // swaps the arrow icons and sets a fixed label for the expanded state; collapsing goes
        // through shrinkUpText.
        case R.id.show_more:
            if (mState == SPREAD_STATE) {
                shrinkUpText();
            } else if (mState == SHRINK_UP_STATE) {
                tv_shouqi.setText("\u6536\u8d77");
                mTvNoteText.setMaxLines(Integer.MAX_VALUE);
                mTvNoteText.requestLayout();
                mImageShrinkUp.setVisibility(View.VISIBLE);
                mImageSpread.setVisibility(View.GONE);
                mState = SPREAD_STATE;
            }
            break;
        // Tapping a comment or the comment block opens the comment screen scrolled to the latest
        // comments.
        case R.id.note_item_comment_text:
        case R.id.note_item_comments:
            showComments(false, true);
            break;
        case R.id.note_item_content_location:
            showLocation();
            break;
        // A registered listener takes over the comment button entirely. Without one, the comment
        // screen opens with the keyboard raised.
        case R.id.note_item_op_comment_container:
            if (mBtnCommentClickListener != null) {
                mBtnCommentClickListener.onBtnCommentClick(mNote);
            } else {
                showComments(true, true);
            }
            break;
        case R.id.note_item_op_like_icon:
            doLike();
            break;
        case R.id.note_item_op_more_container:
            showMore();
            break;
        case R.id.note_item_panel_visitor:
            showVisitors();
            break;
        case R.id.note_item_panel_liked:
        case R.id.note_item_liked_users:
            showLikers();
            break;
        default:
            break;
        }
    }

    /** Collapses the text to its 3 lines, with the label and arrow icons to match. */
    private void shrinkUpText() {
        // Sets the fixed label text shown while collapsed.
        tv_shouqi.setText("\u66f4\u591a");
        mTvNoteText.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
        mTvNoteText.requestLayout();
        mImageShrinkUp.setVisibility(View.GONE);
        mImageSpread.setVisibility(View.VISIBLE);
        mState = SHRINK_UP_STATE;
    }

    /**
     * A null note is ignored and leaves the previous content in place. The id goes into the header
     * tag before rendering, so the next call can tell whether the note changed. On the first bind
     * the tag is still empty, so the text always starts collapsed.
     */
    public void setNote(Note note, BaseActivity ctxActivity, IAudioPlay audioPlayerHandler) {
        if (note != null) {
            mCtxActivity = ctxActivity;
            mAudioPlayHandler = audioPlayerHandler;
            mNote = note;
            // A view that is given another note starts with its text collapsed.
            if (!note.id.equals(mViewHeader.getTag())) {
                shrinkUpText();
            }
            mViewHeader.setTag(note.id);
            setHeader();
            setContent();
            setPanelOp();
            setPanelVisitors();
            setPanelLikedUsers();
            setComments();
        }
    }

    /**
     * Replaces the bound note with the copy stored in NoteDao under the same id; views are not
     * redrawn here.
     */
    public void reloadNote() {
        mNote = NoteDao.getNoteByID(mNote.id);
    }

    /**
     * Called after a like request succeeds. It redraws only the like button, the visitor panel and
     * the liker panel from the reloaded note.
     */
    public void refreshNoteLike() {
        reloadNote();
        setPanelOp();
        setPanelVisitors();
        setPanelLikedUsers();
    }

    /**
     * Called after a meeting reply succeeds, so the event table shows the new reply state.
     */
    public void refreshNoteSurveyAndMeeting() {
        reloadNote();
        setMeetingAndSurvey();
    }

    /**
     * The header shows the real sender (getRealSender), which the icon and name clicks also open.
     * A second name for getOrgSender appears only when that id is non-null; otherwise it is hidden
     * and cleared.
     */
    private void setHeader() {
        User sndrUser = UserDao.getUserByID(mNote.getRealSender());
        EmotionManager.dealContent(mTvUserName, sndrUser.getFullName());
        ImageLoader.loadUserIcon(mIvUserIcon, mCtxActivity, sndrUser.icon, sndrUser.gender);
        mTvNoteTime.setText(DateUtil.timeString(mNote.getRealCreateAtTime()));

        String orgSender = mNote.getOrgSender();
        if (orgSender != null) {
            mTvNoteOrg.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(mTvNoteOrg, UserDao.getUserNameById(orgSender));
        } else {
            mTvNoteOrg.setVisibility(View.GONE);
            mTvNoteOrg.setText("");
        }

        if (mNote.isOnTopNote()) {
            mFlagTop.setVisibility(View.VISIBLE);
        } else {
            mFlagTop.setVisibility(View.GONE);
        }
    }

    private void setContent() {
        setRepost();
        setTextAndVoice();
        setPhotoAndVideo();
        setMeetingAndSurvey();
        // The location line shows only for a non-empty atName. Its click builds a geo URI from the
        // same name.
        if (mNote.atName != null && mNote.atName.length() > 0) {
            mTvNoteLocation.setVisibility(View.VISIBLE);
            mTvNoteLocation.setText(mNote.atName);
        } else {
            mTvNoteLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty builder when the note has no repost text. Emoji codes in the text become
     * image spans sized to the repost text's size.
     */
    private SpannableStringBuilder buildRepostText() {
        SpannableStringBuilder spannableRepostBuilder = new SpannableStringBuilder();
        String txtSource = mNote.getRepostText();

        if (txtSource != null) {
            spannableRepostBuilder.append(EmotionManager.buildExpression(txtSource, mTvRepostText.getTextSize()));
        }

        return spannableRepostBuilder;
    }

    /**
     * A repost wraps its content in a padded, framed box with a top margin and a special voice
     * background. A plain note clears the background, padding and margin back to zero.
     */
    private void setRepost() {
        if (isRepostNote()) {
            mTvRepostText.setVisibility(View.VISIBLE);
            mViewRepostWrapper.setBackgroundResource(R.drawable.note_item_repost_bg);
            mViewRepostWrapper.setPadding(REPOST_WRAPPER_PADDING_HORIZONTAL,
                    REPOST_WRAPPER_PADDING_TOP, REPOST_WRAPPER_PADDING_HORIZONTAL,
                    REPOST_WRAPPER_PADDING_BOTTOM);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewRepostWrapper.getLayoutParams();
            lp.setMargins(0, REPOST_WRAPPER_MARGIN_TOP, 0, 0);
            mViewRepostWrapper.setLayoutParams(lp);

            mNoteVoice.setVoiceBg(true);

            mTvRepostText.setText(buildRepostText());
            TextSpanUtils.removeUnderlines(mTvRepostText);
        } else {
            mTvRepostText.setVisibility(View.GONE);
            mViewRepostWrapper.setBackgroundDrawable(null);
            mViewRepostWrapper.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewRepostWrapper.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            mViewRepostWrapper.setLayoutParams(lp);

            mNoteVoice.setVoiceBg(false);
        }
    }

    /**
     * The text line shows for a note with text or for any repost, because a repost always gets at
     * least the original sender's name prefix.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setTextAndVoice() {
        if (this.mNote.hasText() || isRepostNote()) {
            mTvNoteText.setVisibility(View.VISIBLE);
            mTvNoteText.setText(makeTextContent());
            TextSpanUtils.removeUnderlines(mTvNoteText);
        } else {
            mTvNoteText.setVisibility(View.GONE);
            mTvNoteText.setText("");
        }

        // A voice note keeps its audio reference in mNote.text and its duration in mNote.len. Its
        // collapse toggle is hidden because the text line holds only names.
        if (this.mNote.hasVoice()) {
            mNoteVoice.setVisibility(View.VISIBLE);
            mShowMore.setVisibility(View.GONE);
            mNoteVoice.setContent(mAudioPlayHandler, this.mNote.text, this.mNote.len);
        } else {
            mNoteVoice.setVisibility(View.GONE);
            mNoteVoice.clearContent();
            mShowMore.setVisibility(View.VISIBLE);
        }
    }

    private void setPhotoAndVideo() {
        // Without media the old adapter's photos are cleaned up before the adapter is dropped, so
        // a re-bound view does not keep the previous note's images.
        if (!this.mNote.hasImageOrVideo()) {
            mGvNoteImages.setVisibility(View.GONE);
            cleanPhotoGridView(mGvNoteImages);
            mGvNoteImages.setAdapter(null);
        } else {
            mGvNoteImages.setVisibility(View.VISIBLE);
            int mPhotoNumColumns = 0;
            int imagesSize = this.mNote.images.size();
            // Column choice by image count: 1 or 2 images use that many columns (count % 3), 3 or
            // more use 3, and exactly 4 uses 2 so they form a 2x2 block.
            if (imagesSize == 4) { // 4 pics, 2 columns
                mPhotoNumColumns = 2;
            } else if (this.mNote.images.size() >= PHOTO_MAX_COLUMNS) {
                mPhotoNumColumns = PHOTO_MAX_COLUMNS;
            } else {
                mPhotoNumColumns = (this.mNote.images.size()) % PHOTO_MAX_COLUMNS;
            }

            // Rows are counted at 3 per row: 4 images give (4-1)/3+1 = 2, and 7 images give 3.
            int mPhotoNumRows = (this.mNote.images.size() - 1) / PHOTO_MAX_COLUMNS + 1;

            int maxPWidth = isRepostNote() ? mPhotoMaxWidthRepost : mPhotoMaxWidth;
            int maxPHeight = isRepostNote() ? mPhotoMaxHeightRepost : mPhotoMaxHeight;

            int photoWidth = isRepostNote() ? mPhotoWidthArrayRepost[mPhotoNumColumns - 1]
                    : mPhotoWidthArray[mPhotoNumColumns - 1];
            int photoSpacing = isRepostNote() ? PHOTO_SPACING_REPOST : PHOTO_SPACING;

            // A single image wraps its content. Otherwise the height is fixed so the grid needs no
            // scrolling: for example 2 rows of 507 px cells with 6 px spacing give 507*2+6 = 1020.
            int gridViewHeight = imagesSize <= 1 ? LayoutParams.WRAP_CONTENT : photoWidth
                    * mPhotoNumRows + (mPhotoNumRows - 1) * photoSpacing;

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.mGvNoteImages.getLayoutParams();
            lp.height = gridViewHeight;
            lp.width = maxPWidth;

            mGvNoteImages.setLayoutParams(lp);
            mGvNoteImages.setNumColumns(mPhotoNumColumns);
            // Spacing is applied only between existing rows and columns, so a single row or column
            // gets none.
            mGvNoteImages.setVerticalSpacing(mPhotoNumRows > 1 ? photoSpacing : 0);
            mGvNoteImages.setHorizontalSpacing(mPhotoNumColumns > 1 ? photoSpacing : 0);

            // The adapter receives both the cell width and the maximum frame size, so a lone photo
            // can use the full frame. It also gets flags for ref type 10, for drafts, and for HLS
            // support.
            NoteItemPhotoAdapter mGvAdapter = new NoteItemPhotoAdapter(this.mNote.images,
                    mCtxActivity, maxPWidth, maxPHeight, photoWidth,
                    this.mNote.getRefType() == 10, this.mNote.isDraft(),
                    this.mNote.hlsSupported);

            // 图片、视频 删除
            Profile profile = ProfileDao.getCurrent();
            // A note id on the adapter enables picture deletion in it; null turns it off. The id
            // is set only when the current profile may delete this note's pictures.
            if (profile != null && profile.canDeleteNotePicture(mNote)) {
                mGvAdapter.setOpNoteId(this.mNote.id);
            } else {
                mGvAdapter.setOpNoteId(null);
            }

            mGvNoteImages.setAdapter(mGvAdapter);

            // A new touch listener is attached on every bind so that a tap on the grid also opens
            // the comments.
            mGvNoteImages.setOnTouchListener(new GvOnTouchListener());
        }
    }

    private boolean isRepostNote() {
        return this.mNote.isRepost();
    }

    private void setMeetingAndSurvey() {
        mEventHolder.update(mNote);
    }

    /**
     * The like icon and label follow mNote.isLiked(). The comment button and its divider show only
     * when commenting is enabled for the note.
     */
    private void setPanelOp() {
        if (mNote.isLiked()) {
            mIvOpIconLike.setImage(true);
        } else {
            mIvOpIconLike.setImage(false);
        }
        mTvOpLike.setText(mNote.isLiked() ? R.string.note_item_op_liked
                : R.string.note_item_op_like);
        if (mNote.isCommentEnabled) {
            mPanelDividerLikeComment.setVisibility(View.VISIBLE);
            mViewPanelOpComment.setVisibility(View.VISIBLE);
        } else {
            mPanelDividerLikeComment.setVisibility(View.GONE);
            mViewPanelOpComment.setVisibility(View.GONE);
        }
    }

    private void setPanelVisitors() {
        // Hidden when the visit list is null or empty. The count shown comes from visitCount, not
        // from the list size.
        if (mNote.visits == null || mNote.visits.size() <= 0) {
            mViewPanelVisitors.setVisibility(View.GONE);
        } else {
            mViewPanelVisitors.setVisibility(View.VISIBLE);
            mTvVisitors.setText(getContext().getString(R.string.note_item_visitor_format,
                    mNote.visitCount));
        }
    }

    private void setPanelLikedUsers() {
        if (mNote.likedUsers == null || mNote.likedUsers.size() <= 0) {
            mViewPanelLikedUsers.setVisibility(View.GONE);
        } else {
            mViewPanelLikedUsers.setVisibility(View.VISIBLE);
            SpannableStringBuilder sSBuilder = new SpannableStringBuilder();
            // Up to 3 liker names are rendered as spans. With more than 3 likers a suffix is added
            // that is formatted with emotionCount.
            sSBuilder.append(TextSpanUtils.getSpannedUserListText(mCtxActivity, null,
                    mNote.likedUsers, 3,
                    mTvLikedUsers.getTextSize()));
            if (mNote.likedUsers.size() > 3) {
                sSBuilder.append(getContext().getString(R.string.note_item_liked_users_format,
                        mNote.emotionCount));
            }
            mTvLikedUsers.setText(sSBuilder);
        }
    }

    /**
     * Every branch sets the text view's width, line and ellipsis settings, and the voice view's
     * visibility, because each row is reused for the next comment.
     */
    private void setCommentText(Comment comment, TextView cmtTextView, VoiceView voiceView) {
        SpannableStringBuilder spannedComment = TextSpanUtils.getSpannedCommentUserName(
                mCtxActivity, comment, cmtTextView.getTextSize());
        // A voice comment shows only the user name and a colon on one ellipsized line, capped at
        // mCommentNameMaxWidth so the voice view fits beside it.
        if (comment.isVoice()) {
            cmtTextView.setMaxWidth(mCommentNameMaxWidth);
            cmtTextView.setSingleLine();
            cmtTextView.setEllipsize(TextUtils.TruncateAt.END);

            spannedComment.append(getContext().getString(R.string.common_colon));

            voiceView.setVisibility(View.VISIBLE);
            voiceView.setContent(mAudioPlayHandler, comment.text, comment.len);

        } else {
            cmtTextView.setMaxWidth(Integer.MAX_VALUE);
            voiceView.setVisibility(View.GONE);
            cmtTextView.setEllipsize(null);
            cmtTextView.setSingleLine(false);
            voiceView.clearContent();
            spannedComment.append(EmotionManager.buildExpression(
                    getContext().getString(R.string.note_item_comment_format, comment.text),cmtTextView.getTextSize()));
        }
        cmtTextView.setText(spannedComment);
        TextSpanUtils.removeUnderlines(cmtTextView);
    }

    private void setComments() {
        // Only timeline items query the latest comments, and only when the note reports any. An
        // empty result still hides the block.
        if (mIsInTimeline && mNote.commentCount > 0) {
            List<Comment> lstComments = CommentDao.getLatestCommentsByNoteID(mNote.id,
                    2);
            if (lstComments.size() <= 0) {
                mViewComments.setVisibility(View.GONE);
            } else {
                mViewComments.setVisibility(View.VISIBLE);
                // The read-all link appears only when more comments exist than the two rows can
                // show.
                if (mNote.commentCount > 2) {
                    mTvReadAllComments.setVisibility(View.VISIBLE);
                    mTvReadAllComments.setText(getContext().getString(
                            R.string.note_item_comment_read_all_format, mNote.commentCount));
                } else {
                    mTvReadAllComments.setVisibility(View.GONE);
                }
                setCommentText(lstComments.get(0), mTvComment1, mCommentVoice1);
                if (lstComments.size() > 1) {
                    mViewComment2.setVisibility(View.VISIBLE);
                    setCommentText(lstComments.get(1), mTvComment2, mCommentVoice2);
                } else {
                    mViewComment2.setVisibility(View.GONE);
                }
            }
        } else {
            mViewComments.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing outside the timeline, which covers every comment-opening path in this view.
     */
    private void showComments(boolean showKeyboard, boolean showLatest) {
        if (mIsInTimeline) {
            mCtxActivity.showComments(mNote.id,
                    showKeyboard, showLatest);
        }
    }

    /**
     * Opens the same screen as showLikers, with type 1 and the visit count. showLikers uses type 2
     * and emotionCount.
     */
    private void showVisitors() {
        Intent intent = new Intent(mCtxActivity, VisitorActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", mNote.id);
        intent.putExtra("com.brinotro.xdddev.jia.Int", mNote.visitCount);
        intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle,
                mCtxActivity.curTitlePicId);
    }

    private void showLikers() {
        Intent intent = new Intent(mCtxActivity, VisitorActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", mNote.id);
        intent.putExtra("com.brinotro.xdddev.jia.Int", mNote.emotionCount);
        intent.putExtra("com.brinotro.xdddev.jia.Type", 2);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle,
                mCtxActivity.curTitlePicId);
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale. For example, atName
     * "Park" at 31.2, 121.5 gives "geo:31.200000,121.500000?q=Park". Without a name the result is
     * "geo:0,0".
     */
    private String getLocationUri() {
        return mNote.atName != null && mNote.atName.length() > 0 ? String.format(Locale.US, "geo:%f,%f?q=%s",
                mNote.latitude, mNote.longtitude, mNote.atName) : "geo:0,0";
    }

    private void showLocation() {
        Intent itPlace = new Intent(mCtxActivity, PlaceActivity.class);
        itPlace.putExtra("com.brinotro.xdddev.jia.String", getLocationUri());
        itPlace.putExtra("com.brinotro.xdddev.jia.flag", 0);
        mCtxActivity.startActivityWithTitle(itPlace, mCtxActivity.curTitle,
                mCtxActivity.curTitlePicId);
    }

    /**
     * Drafts cannot be liked. The icon flips at once, and the request chosen from the current
     * isLiked() state either cancels or adds the like.
     */
    private void doLike() {
        if (mNote != null && !mNote.isDraft()) {
            if (mNote.isLiked()) {
                mIvOpIconLike.setCheck(false);
            } else {
                mIvOpIconLike.setCheck(true);
            }
            CommentsProtocol protocol = mNote.isLiked() ? CommentsProtocol
                    .cancelLikeProtocol(mNote.id)
                    : CommentsProtocol.likeProtocol(mNote.id);
            TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

                @Override
                public void onComplete(int statusCode, XddException exception) {
                    // Status 0 reloads the note from NoteDao and redraws the like panels. Any
                    // other status restores the icon from the unchanged note and hands the error
                    // to the activity.
                    if (statusCode == 0) {
                        refreshNoteLike();
                    } else {
                        mIvOpIconLike.setImage(mNote.isLiked());
                        mCtxActivity.onException(statusCode, exception,-1);
                    }
                }
            });
        }
    }

    /**
     * The menu is rebuilt on every tap because the favorite label and the delete permission can
     * change between taps.
     */
    private void showMore() {
        if (mMenuMore == null) {
            mMenuMore = new PopupMenuDialog(getContext());
            mMenuMore.setOnMenuItemClickListener(this);
        }
        buildNoteContextMenu(mMenuMore.getMenu());
        mMenuMore.show();
    }

    /**
     * Builds the main text. A repost starts with the original sender's name and a colon. For notes
     * without voice, the entry and ref type choose a special generator, and those generators
     * return at once without the "with" suffix. Otherwise the emoji-rendered text is followed by
     * the optional "with" text. The checks run in order, so entry 5 wins over any ref type.
     */
    private SpannableStringBuilder makeTextContent() {
        SpannableStringBuilder spannableTextBuilder = new SpannableStringBuilder();

        if (isRepostNote()) {
            String repostSenderId = mNote.getRefSenderId();
            if (repostSenderId != null) {
                spannableTextBuilder.append(TextSpanUtils.getSpannedUserName(mCtxActivity,
                        repostSenderId, mTvNoteText.getTextSize()));

                spannableTextBuilder.append(getContext().getString(R.string.common_colon));
            }
        }

        if (!this.mNote.hasVoice()) {

            if (this.mNote.entry == 5) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .makeWakeOrSleepMain(mCtxActivity, this.mNote, mTvNoteText.getTextSize()));

                return spannableTextBuilder;
            } else if (this.mNote.getRefType() == 8) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .getSpannedJoinedText(mCtxActivity, this.mNote, mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (this.mNote.getRefType() == 7) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .getChangedCoverText(mCtxActivity, mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (this.mNote.getRefType() == 6) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .getSpannedBeFriendsText(mCtxActivity, this.mNote, mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (this.mNote.getRefType() == 5) {// 地点
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .getSpannedPlaceText(mCtxActivity, this.mNote, mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (this.mNote.entry == 100
                    && this.mNote.getRefType() == 9) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils
                        .getSpannedAddedUserText(mCtxActivity, mNote, mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else {
                
                spannableTextBuilder.append(TextSpanUtils
                        .getSpannedTextWithEmoji(mNote, mTvNoteText.getTextSize()));

            }
        }

        // The last argument tells the helper whether text already precedes the "with" part. For a
        // voice note that is true only when the repost prefix was added.
        SpannableString withString = TextSpanUtils.getSpannedWithText(
                mCtxActivity, mNote, mTvNoteText.getTextSize(), spannableTextBuilder.length() > 0);
        if (withString != null) {
            spannableTextBuilder.append(withString);
        }

        return spannableTextBuilder;
    }

    /**
     * The adapter is cast to NoteItemPhotoAdapter, the type setPhotoAndVideo installs, and its
     * photos are cleaned only when an adapter exists.
     */
    private void cleanPhotoGridView(GridView gv) {
        NoteItemPhotoAdapter adapter = (NoteItemPhotoAdapter) gv.getAdapter();
        if (adapter != null) {
            adapter.cleanPhotos();
        }
    }

    /**
     * Treats a touch as a tap when the up point lies under 10 px from the down point on both axes;
     * such a tap opens the comments. The -1 start values ignore an up event that has no recorded
     * down event. The event is still passed to the grid, so its own item handling keeps working.
     */
    private class GvOnTouchListener implements OnTouchListener {

        private int x = -1, y = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = (int) event.getX();
                y = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int upx = (int) event.getX();
                int upy = (int) event.getY();
                if (x != -1 && y != -1 && Math.abs(x - upx) < 10 && Math.abs(y - upy) < 10) {
                    showComments(false, false);
                }
                break;
            }
            return v.onTouchEvent(event);
        }
    }

    @Override
    public boolean onMenuItemClick(PopupMenuDialog.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.note_detail_menu_fav:
            // Inside this case the id test is always true, so the argument becomes !isFavorite. A
            // favorite note is removed, and any other note is added.
            setNoteFavourite(item.getItemId() == R.id.note_detail_menu_fav != FavoriteDao.isFavorite(mNote.id));
            handled = true;
            break;
        // Back only closes the menu; it is reported as handled with no other action.
        case R.id.note_detail_menu_cancel:
            handled = true;
            break;
        case R.id.note_detail_menu_delete:
            deleteNote();
            handled = true;
            break;
        case R.id.note_detail_menu_share:
            shareNote();
            handled = true;
        default:
            break;
        }
        return handled;
    }

    /**
     * 分享
     */
    private void shareNote() {
        // The position of each entry in the two arrays below is the index passed to
        // ShareDataToPlatform.shareNote, so both arrays must keep the same order.
        View popView = mCtxActivity.getLayoutInflater().inflate(
                R.layout.main_share_popup_window, null);
        GridView gridView = (GridView)popView.findViewById(R.id.share_platform);
        int[] imagesList = {
            R.drawable.share_weixin_selector,
            R.drawable.share_weixincircle_selector,
            R.drawable.share_qq_selector,
            R.drawable.share_qzone_selector};
        String[] textList = {
            mCtxActivity.getString(R.string.share_weixin),
            mCtxActivity.getString(R.string.share_weixincircle),
            mCtxActivity.getString(R.string.share_qq),
            mCtxActivity.getString(R.string.share_qzone)};
        // The map keys must match the from-array given to SimpleAdapter, which binds the image to
        // the first view id and the text to the second.
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for(int i = 0;i<imagesList.length;i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage",imagesList[i]);
            map.put("ItemText",textList[i]);
            lstImageItem.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(mCtxActivity, 
                lstImageItem,
                R.layout.umeng_socialize_shareboard_item,
                new String[]{"ItemImage","ItemText"},
                new int[]{R.id.umeng_socialize_shareboard_image,R.id.umeng_socialize_shareboard_pltform_name});
        gridView.setAdapter(simpleAdapter);
        
        // The popup covers the whole window and takes focus, so the back key and outside taps
        // reach it.
        final PopupWindow popupWindow = new PopupWindow(popView,  
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
        
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置动画效果
        popupWindow.setAnimationStyle(R.style.composer_button_animation);  
        // On older platform versions PopupWindow only dismisses on outside touches or the back key
        // when it has a background drawable, hence the empty BitmapDrawable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(NoteItemView.this,  
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A new sharer is built per tap with the note bound at that moment; the popup
                // closes after the share call.
                ShareDataToPlatform mShareDataToPlatform = new ShareDataToPlatform(mCtxActivity, 
                        mNote);
                mShareDataToPlatform.shareNote(position, false);
                popupWindow.dismiss();
            }
        });
        
        /*设置关闭按钮*/
        Button cancelButton = (Button)popView.findViewById(R.id.cancel_share);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
            
        });

    }

    /**
     * Favorite is offered for every non-draft note, with its label from the current favorite
     * state. Share and delete depend on the note and on the current profile. Back is added only
     * when another item is present, so a note with no actions gets an empty menu.
     */
    private void buildNoteContextMenu(PopupMenuDialog.DialogMenu menu) {
        menu.clear();
        if (!mNote.isDraft()) {
            menu.add(0, R.id.note_detail_menu_fav, 0,
                    FavoriteDao.isFavorite(mNote.id) ? R.string.note_favorite_remove
                            : R.string.note_favorite_add);
        }
        if (mNote.canShareNote()) {
            menu.add(0, R.id.note_detail_menu_share, 0, R.string.common_share);
        }
        Profile profile = ProfileDao.getCurrent();
        if (profile != null && profile.canDeleteNote(mNote)) {
            menu.add(0, R.id.note_detail_menu_delete, 0, R.string.common_delete);
        }
        if (menu.size() > 0) {
            menu.add(0, R.id.note_detail_menu_cancel, 0, R.string.common_back);
        }
    }

    private void showToast(String toast) {
        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * If the note is already in the requested state, no request is sent and the success toast is
     * shown. faveNote captures the note at request time, so the listener gets that note even if
     * the view is re-bound before the response arrives.
     */
    private void setNoteFavourite(final boolean toSet) {
        final Note faveNote = this.mNote;
        if (toSet != FavoriteDao.isFavorite(mNote.id)) {
            FavoriteProtocol protocol = FavoriteProtocol.getFavoriteProtocol(mNote.id, toSet);
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int statusCode, XddException exception) {
                            // The progress bar started below is closed on every outcome. Status
                            // 404 is treated as a deleted note. Status 50000 gets no toast and no
                            // error handling.
                            mCtxActivity.closeProgressBar();
                            if (statusCode == 0) {
                                showToast(mCtxActivity.getString(toSet ? R.string.note_favorite_add_done
                                        : R.string.note_favorite_remove_done));
                                if (mFavoriteListener != null) {
                                    mFavoriteListener.onNoteFavoriteSet(faveNote, toSet);
                                }
                            } else if (statusCode == 404) {
                                notifyNoteDelete();
                            } else if (statusCode != 50000) {
                                showToast(mCtxActivity.getString(toSet ? R.string.note_favorite_add_failed
                                        : R.string.note_favorite_remove_failed));
                                mCtxActivity.onException(statusCode, exception,-1);
                            }
                        }
                    });
            mCtxActivity.startProgressBar(R.string.common_processing, thread, true);
        } else {
            showToast(mCtxActivity.getString(toSet ? R.string.note_favorite_add_done
                    : R.string.note_favorite_remove_done));
        }
    }

    /**
     * Both 0 and 404 mean the note is gone on the server, so either one removes it from the lists.
     * Status 50000 is ignored like in the other requests.
     */
    private void deleteNote() {
        SubmitNoteProtocol protocol = SubmitNoteProtocol.deleteNote(mNote.id);
        XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int statusCode, XddException exception) {
                mCtxActivity.closeProgressBar();
                if (statusCode == 0 || statusCode == 404) {
                    notifyNoteDelete();
                } else if (statusCode != 50000) {
                    mCtxActivity.onException(statusCode, exception,-1);
                }
            }
        });
        mCtxActivity.startProgressBar(R.string.common_processing, thread, true);
    }

    /**
     * getMeRepliedMeeting is positive once accepted and negative once declined. Repeating the same
     * choice sends no request; switching or making a first reply does.
     */
    private void replyMeeting(final boolean isAccepting) {
        if (mNote.getMeRepliedMeeting() > 0 && isAccepting || mNote.getMeRepliedMeeting() < 0 && !isAccepting) {
            return;
        }

        TaskUtil.executeProtocol(isAccepting ? NoteEventProtocol.acceptNoteEvent(mNote.id)
                : NoteEventProtocol.rejectNoteEvent(mNote.id), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int statusCode, XddException exception) {
                if (statusCode == 0) {
                    refreshNoteSurveyAndMeeting();
                } else if (statusCode != 50000) {
                    mCtxActivity.onException(statusCode, exception,-1);
                }
            }
        });
    }

    /**
     * The list key combines the note's creation time in milliseconds with its id, and NotesUpdater
     * uses it to drop the entry.
     */
    private void notifyNoteDelete() {
        String noteListId = MiscUtils.getCombinId(mNote.getRealCreateAtTime().getTimeInMillis(),
                mNote.id);
        NotesUpdater.notifyNoteDeleted(noteListId,getContext());
    }

    /**
     * Owns the survey/meeting table. On first use it inserts one title row, COMMON_EVENT_ROW_COUNT
     * middle rows and a tail row. Later updates only refill and show or hide these rows, switching
     * them between the survey layout and the meeting layout.
     */
    private class EventHolder {
        private boolean isInitialized = false;

        private ViewGroup mViewEvents;
        private ViewGroup mViewTable;
        private View mTitleView;
        private View[] mEventRows = new View[COMMON_EVENT_ROW_COUNT];
        private View mTailView;
        private View mMeetingOp;
        private TextView mMeetingAccept;
        private TextView mMeetingDecline;
        LayoutInflater mLayoutInflater = LayoutInflater.from(NoteItemView.this.getContext());

        private View.OnClickListener mMeetingOperationOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.note_item_meeting_op_accept:
                    replyMeeting(true);
                    break;
                case R.id.note_item_meeting_op_decline:
                    replyMeeting(false);
                    break;
                }
            }
        };

        private class EventInternalHolder {
            public TextView label;
            public TextView value;
            public View divider;
            public ImageView accessory;
        }

        /**
         * The title row uses the larger layout. Rows get a holder in their tag, which setRowView
         * relies on. A hidden accessory is made INVISIBLE rather than GONE, so it keeps its space
         * and values line up.
         */
        private View initAndInsertRowView(ViewGroup parent, boolean isLargeText,
                boolean hasDivider, boolean hasAccessory) {
            View view = mLayoutInflater.inflate(isLargeText ? R.layout.note_item_event_row_title
                    : R.layout.note_item_event_row, parent, false);
            EventInternalHolder holder = new EventInternalHolder();
            holder.label = (TextView) view.findViewById(R.id.row_label);
            holder.value = (TextView) view.findViewById(R.id.row_value);
            holder.divider = view.findViewById(R.id.row_divider);
            holder.accessory = (ImageView) view.findViewById(R.id.row_accessory);
            view.setTag(holder);

            holder.divider.setVisibility(hasDivider ? View.VISIBLE : View.GONE);
            holder.accessory.setVisibility(hasAccessory ? View.VISIBLE : View.INVISIBLE);
            parent.addView(view);

            return view;
        }

        private void setRowView(View row, CharSequence label, CharSequence value,
                boolean isLastItem) {
            setRowView(row, label, R.color.note_item_view_sub_text, value, isLastItem);
        }

        /**
         * A null value hides the value text but keeps its space. Some row layouts have no value
         * view, which is why it is null-checked. The last row drops its divider.
         */
        private void setRowView(View row, CharSequence label, int labelTextColor,
                CharSequence value, boolean isLastItem) {
            EventInternalHolder holder = (EventInternalHolder) row.getTag();
            holder.label.setText(label);
            holder.label.setTextColor(getContext().getResources().getColor(labelTextColor));
            if (holder.value != null) {
                if (value != null) {
                    holder.value.setVisibility(View.VISIBLE);
                    holder.value.setText(value);
                } else {
                    holder.value.setVisibility(View.INVISIBLE);
                }
            }
            holder.divider.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        }

        private void init() {
            mViewEvents = (ViewGroup) mRootView.findViewById(R.id.note_item_event_container);
            mViewTable = (ViewGroup) mRootView.findViewById(R.id.note_item_event_table);

            mTitleView = initAndInsertRowView(mViewTable, true, true, false);
            for (int i = 0; i < mEventRows.length; i++) {
                mEventRows[i] = initAndInsertRowView(mViewTable, false, true, false);
            }
            mTailView = initAndInsertRowView(mViewTable, false, false, true);

            mMeetingOp = mViewEvents.findViewById(R.id.note_item_meeting_op_panel);
            mMeetingAccept = (TextView) mMeetingOp.findViewById(R.id.note_item_meeting_op_accept);
            mMeetingDecline = (TextView) mMeetingOp.findViewById(R.id.note_item_meeting_op_decline);

            mMeetingAccept.setOnClickListener(mMeetingOperationOnClickListener);
            mMeetingDecline.setOnClickListener(mMeetingOperationOnClickListener);

            isInitialized = true;
        }

        /**
         * Initialization is deferred to the first update, so the table is built only once a note
         * is rendered. Entry 14 draws the survey table, entry 13 the meeting table, and any other
         * entry hides the whole block.
         */
        public void update(Note note) {
            if (note == null) {
                return;
            }

            if (!isInitialized) {
                init();
            }
            if (note.entry == 14) {
                mViewEvents.setVisibility(View.VISIBLE);
                // A new click listener replaces the old one on every update, so the tap action
                // always matches the current entry.
                mViewEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSurveyDetails();
                    }
                });
                updateForSurvey(note);
            } else if (note.entry == 13) {
                mViewEvents.setVisibility(View.VISIBLE);
                mViewEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMeetingDetails();
                    }
                });
                updateForMeeting(note);
            } else {
                mViewEvents.setVisibility(View.GONE);
            }
        }

        private void updateForSurvey(Note note) {
            mViewTable.setBackgroundResource(R.drawable.note_item_survey_bg);
            mMeetingOp.setVisibility(View.GONE);

            Context context = NoteItemView.this.getContext();
            String finishStatus = null;

            if (note.isEventCanceled()) {
                finishStatus = context.getString(R.string.note_item_event_canceled);
            } else if (note.isEventExpired()) {
                finishStatus = context.getString(R.string.note_item_event_expired);
            }

            // Meeting mode hides the middle rows after the first, so survey mode must show all of
            // them again.
            for (View row : mEventRows) {
                row.setVisibility(View.VISIBLE);
            }

            // The title's value shows "canceled" or "expired" when that applies, and nothing
            // otherwise. Cancellation is checked first.
            setRowView(mTitleView, context.getString(R.string.survey_title),
                    R.color.note_item_view_main_text, finishStatus, false);
            setRowView(mEventRows[0], context.getString(R.string.note_item_survey_label_deadline),
                    note.getFormattedEventTime(), false);
            setRowView(mEventRows[1],
                    context.getString(R.string.note_item_survey_label_question_count),
                    String.valueOf(note.getSurveyQuestionCount()), false);
            int replyStatusId = mNote.isSurveyReplied() ? R.string.note_item_survey_value_status_replied
                    : R.string.note_item_survey_value_status_not_replied;
            setRowView(mEventRows[2],
                    context.getString(R.string.note_item_survey_label_reply_status),
                    context.getString(replyStatusId), false);
            setRowView(mTailView, context.getString(R.string.note_item_survey_label_show_details),
                    R.color.common_theme_color, null, true);
            mTailView.setVisibility(View.VISIBLE);
        }

        private void updateForMeeting(Note note) {
            mViewTable.setBackgroundResource(R.drawable.note_item_meeting_bg);
            mMeetingOp.setVisibility(View.GONE);

            Context context = NoteItemView.this.getContext();
            String finishLabel = null;

            // Accept and decline buttons appear only for a meeting that is neither canceled nor
            // expired.
            if (note.isEventCanceled()) {
                finishLabel = context.getString(R.string.note_item_event_canceled);
                mMeetingOp.setVisibility(View.GONE);
            } else if (note.isEventExpired()) {
                finishLabel = context.getString(R.string.note_item_event_expired);
                mMeetingOp.setVisibility(View.GONE);
            } else {
                mMeetingOp.setVisibility(View.VISIBLE);
            }

            // The sign of the reply picks which button gets the selected background: negative
            // marks decline, positive marks accept, zero marks neither.
            int reply = note.getMeRepliedMeeting();
            if (reply < 0) {
                mMeetingAccept.setBackgroundResource(R.drawable.note_item_meeting_op_normal_selector);
                mMeetingDecline
                        .setBackgroundResource(R.drawable.note_item_meeting_op_selected_selector);
            } else if (reply > 0) {
                mMeetingAccept
                        .setBackgroundResource(R.drawable.note_item_meeting_op_selected_selector);
                mMeetingDecline.setBackgroundResource(R.drawable.note_item_meeting_op_normal_selector);
            } else {
                mMeetingAccept.setBackgroundResource(R.drawable.note_item_meeting_op_normal_selector);
                mMeetingDecline.setBackgroundResource(R.drawable.note_item_meeting_op_normal_selector);
            }

            setRowView(mTitleView, context.getString(R.string.meeting_title),
                    R.color.note_item_view_main_text, finishLabel, false);
            // A meeting shows only the date row, so that row is treated as last and loses its
            // divider. The other middle rows and the tail are hidden.
            setRowView(mEventRows[0], context.getString(R.string.note_item_meeting_label_date),
                    note.getFormattedEventTime(), true);

            for (int i = 1; i < mEventRows.length; i++) {
                mEventRows[i].setVisibility(View.GONE);
            }
            mTailView.setVisibility(View.GONE);
        }
    }

}
