/*
 * A compact audio-clip control: a tappable icon whose width follows the screen width, next to a
 * label that shows the clip's duration. A styleable attribute picks the NORMAL or SMALL style,
 * which sets the height, text size, background and width factor. The constructor reads that
 * attribute before init, because init applies the style only once. setContent sets the duration
 * text and makes a tap on the icon pass the URL, length and label to the given IAudioPlay, which
 * does the playback. clearContent removes that tap handler.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.util.ViewUtils;

public class VoiceView extends LinearLayout {
    /**
     * These values match the styleable integer. Any value other than 1 falls back to NORMAL.
     */
    private static final int STYLE_NORMAL = 0;
    private static final int STYLE_SMALL = 1;

    private int mStyleName = STYLE_NORMAL;
    private Style mStyle = Style.NORMAL;
    private TextView mIcon;
    private TextView mLength;

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.VoiceView);
            if (null != arr) {
                // Reads the first attribute of the VoiceView styleable, defaulting to 0, which is
                // the normal style.
                mStyleName = arr.getInt(0, 0);
                switch (mStyleName) {
                case STYLE_SMALL:
                    mStyle = Style.SMALL;
                    break;
                case STYLE_NORMAL:
                default:
                    mStyle = Style.NORMAL;
                    break;
                }
                arr.recycle();
            }
        }
        init(context);
    }

    public VoiceView(Context context) {
        this(context, null);
    }

    public void setVoiceBg(boolean isRepost){
        // Only the normal style has a separate repost background. The small style keeps its usual
        // background even for reposts.
        if(mStyleName == 0 && isRepost){
            mIcon.setBackgroundResource(R.drawable.note_item_voice_normal_repost);
        }else{
            mIcon.setBackgroundResource(mStyle.resDrawableVoiceBg);
        }
    }
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.voice_view, this, true);
        
        View wrapper = root.findViewById(R.id.voice_wrapper);
        mIcon = (TextView) root.findViewById(R.id.voice_icon);
        mLength = (TextView) root.findViewById(R.id.voice_len);
        Resources res = context.getResources();
        int height = res.getDimensionPixelSize(mStyle.resDimensionHeight);
        int textSize = res.getDimensionPixelSize(mStyle.resDimensionTextSize);
        int drawableBg = mStyle.resDrawableVoiceBg;
        // Example: on a 1080 px wide display, NORMAL gives 432 px (1080 × 0.4), and SMALL gives
        // 154 px (1080 / 7 = 154.28, truncated).
        int width = (int) (ViewUtils.getDisplayWidth(context) * mStyle.widthFactor);
        mIcon.setBackgroundResource(drawableBg);
        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps the size from
        // being scaled again as sp.
        mLength.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // These casts require the wrapper, icon and label to sit inside LinearLayouts in the
        // inflated layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
        params.height = height;
        // The wrapper fills the width, the icon has the computed fixed width, and the length label
        // wraps its text.
        params.width = LayoutParams.MATCH_PARENT;
        wrapper.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mIcon.getLayoutParams();
        params.height = height;
        params.width = width;
        mIcon.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mLength.getLayoutParams();
        params.height = height;
        params.width = LayoutParams.WRAP_CONTENT;

        if (mStyleName == STYLE_SMALL) {
            // The small style halves the label's left margin from the layout. For example, 10 px
            // becomes 5 and 7 px becomes 3 after truncation.
            int leftMargin = (int) (1f * params.leftMargin / 2);

            params.setMargins(leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        }

        mLength.setLayoutParams(params);
    }

    public void setContent(IAudioPlay ctxAcitvity, String url, int audioLength) {
        mLength.setText(getVoiceLengthString(audioLength));
        // Each call installs a new listener that replaces the previous one. The duration label is
        // passed as the timer view, and the note id and control button are passed as null.
        mIcon.setOnClickListener(new VoiceOnClickListener(ctxAcitvity, url, null, mLength, null, audioLength));
    }
    
    public void clearContent() {
        mIcon.setOnClickListener(null);
    }

    private String getVoiceLengthString(int audioLength) {
        return StringUtil.stringForTimeDuration(audioLength);
    }

    /**
     * Holds resource ids, not resolved values; init resolves them against the context's resources.
     */
    static class Style {
        int resDimensionHeight;
        float widthFactor;
        int resDrawableVoiceBg;
        int resDimensionTextSize;

        private Style(int resIdHeight, float widthFactor, int resIdVoiceBg, int resIdTextSize) {
            this.resDimensionHeight = resIdHeight;
            this.widthFactor = widthFactor;
            this.resDrawableVoiceBg = resIdVoiceBg;
            this.resDimensionTextSize = resIdTextSize;
        }

        public static final Style NORMAL =
                new Style(R.dimen.voice_view_normal_height, 0.4f, R.drawable.note_item_voice_normal,
                        R.dimen.voice_view_normal_text_size);

        public static final Style SMALL = new Style(R.dimen.voice_view_small_height,
                1f / 7f, R.drawable.note_item_voice_small, R.dimen.voice_view_small_text_size);
    }

    /**
     * Captures the arguments at setContent time, so every tap forwards the same URL, views and
     * length to handleVoice.
     */
    private class VoiceOnClickListener implements View.OnClickListener {
        private String url;
        private String noteId;
        private TextView mTimer;
        private ImageView mControl;
        private IAudioPlay mCtxActivity;
        private int mLen;

        public VoiceOnClickListener(IAudioPlay ctxActivity, String url, String noteId,
                TextView txtTimer, ImageView btnControl, int audioLength) {
            mCtxActivity = ctxActivity;
            this.url = url;
            this.noteId = noteId;
            mTimer = txtTimer;
            mControl = btnControl;
            mLen = audioLength;
        }

        @Override
        public void onClick(View v) {
            mCtxActivity.handleVoice(url, noteId, mTimer, mControl, mLen);
        }
    }
}
