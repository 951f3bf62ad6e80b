/*
 * Builds styled text for notes, comments and user lists, turning user names into clickable,
 * theme-coloured spans that open the user through the hosting activity. Most builders first
 * assemble plain text in a StringBuilder while recording each name's start and end in a SpanItem.
 * They then pass the text through EmotionManager.buildExpression and attach a UserNameSpan at each
 * recorded range. Names come from UserDao.getUserNameById. removeUnderlines and the two span
 * classes change how links and names are drawn and how they react to clicks.
 */
package com.brinotro.xdddev.jia.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.ClickPreventableTextView;

import java.util.ArrayList;
import java.util.List;

public class TextSpanUtils {
    /**
     * Resolved once at class load from resources, so XddApp.context must be set before the class
     * is used; every UserNameSpan draws in this colour.
     */
    private static int THEME_COLOR = XddApp.context.getResources().getColor(R.color.common_theme_color);

    /**
     * A user id plus the half-open [startPos, endPos) range its name occupies in the built text.
     */
    private static class SpanItem {
        public String userId;
        public int startPos;
        public int endPos;

        public SpanItem(String userId, int startPos, int endPos) {
            this.userId = userId;
            this.startPos = startPos;
            this.endPos = endPos;
        }
    }

    /**
     * 获得Note的带表情内容.
     */
    public static SpannableString getSpannedTextWithEmoji(Note note, float textSize) {
        StringBuilder strBuilder = new StringBuilder();
        // Notes with ref type 17 contribute no text; an empty result becomes an empty
        // SpannableString instead of going through buildExpression.
        if (note.getRefType() != 17) {
            strBuilder.append(note.text);
        }

        SpannableString spanStr;

        // Unsupported note types keep their raw text without emoji processing.
        if (note.unsupportedType()) {
            spanStr = new SpannableString(strBuilder);
        } else if (strBuilder.length() > 0) {
            spanStr = EmotionManager.buildExpression(strBuilder, textSize);
        } else {
            spanStr = new SpannableString("");
        }

        return spanStr;
    }

    /**
     * Returns null when the note is null or has no with users.
     */
    public static SpannableString getSpannedWithText(BaseActivity ctx, Note note, float textSize, boolean shouldAddSeparator) {
        SpannableString spanStr = null;

        if (note != null && note.with != null && note.with.size() > 0) {
            List<Note.WithUser> withUsers = note.with;

            final String split = ctx.getString(R.string.common_item_splitter);

            StringBuilder strBuilder = new StringBuilder();

            if (shouldAddSeparator) {
                strBuilder.append(" - ");
            }

            strBuilder.append(ctx.getString(R.string.common_be_friend));
            // initLen marks where the names begin, so the splitter is added only once a name has
            // been appended.
            int initLen = strBuilder.length();

            List<SpanItem> spans = new ArrayList<SpanItem>();
            for (Note.WithUser withUsr : withUsers) {

                if (strBuilder.length() > initLen) {
                    strBuilder.append(split);
                }

                String id = withUsr.id;
                // Only isVella users are looked up by name and made clickable; any other entry
                // appends its raw id as plain text.
                if (withUsr.isVella) {
                    String name = UserDao.getUserNameById(id);
                    // Positions are taken before the name is appended; for example, with initLen 5
                    // the first name "Ann" covers 5 to 8.
                    spans.add(new SpanItem(id, strBuilder.length(), strBuilder.length() + name.length()));
                    strBuilder.append(name);
                } else {
                    strBuilder.append(id);
                }
            }

            // The recorded ranges are applied unchanged to the result of buildExpression, so they
            // line up only while that call keeps characters at the same offsets.
            spanStr = EmotionManager.buildExpression(strBuilder, textSize);

            for (SpanItem spanR : spans) {
                spanStr.setSpan(new UserNameSpan(ctx, spanR.userId), spanR.startPos, spanR.endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spanStr;
    }

    public static SpannableString getSpannedJoinedText(BaseActivity ctx, Note note, float textSize) {
        String name = UserDao.getUserNameById(note.senderId);
        int nameLen = name.length();

        String fmt = ctx.getString(R.string.activity_join_kids_app);
        // nameIndex is the position of the first '%', where String.format places the name as long
        // as no earlier specifier changes the text before it. With a format "%s joined" and the
        // name "Ann", the span covers 0 to 3.
        int nameIndex = fmt.indexOf("%");
        SpannableString spanStr = EmotionManager.buildExpression(String.format(fmt, name), textSize);
        spanStr.setSpan(new UserNameSpan(ctx, note.senderId), nameIndex, nameIndex + nameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * textSize is not used; the cover text carries no spans.
     */
    public static SpannableString getChangedCoverText(BaseActivity ctx, float textSize) {
        String content = ctx.getString(R.string.change_cover);
        return new SpannableString(content);
    }

    public static SpannableString getSpannedBeFriendsText(BaseActivity ctx, Note note, float textSize) {
        String fmt = ctx.getString(R.string.be_friends);
        int nameIndex = fmt.indexOf("%");
        // Only the first with user is named, so note.with must hold at least one entry.
        String id = note.with.get(0).id;
        String name = UserDao.getUserNameById(id);
        String content = String.format(fmt, name);
        SpannableString spanStr = EmotionManager.buildExpression(content, textSize);
        spanStr.setSpan(new UserNameSpan(ctx, id), nameIndex, nameIndex + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    public static SpannableString getSpannedPlaceText(BaseActivity ctx, Note note, float textSize) {
        // The +1 covers the space added between the label and atName; with a two-character label
        // and atName "Park", the bold span covers 3 to 7.
        int offSet = ctx.getString(R.string.common_be_place).length() + 1;
        int length = offSet + note.atName.length();

        SpannableString spanStr = EmotionManager.buildExpression(ctx.getString(R.string.common_be_place) + " " + note.atName, textSize);
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), offSet, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    public static SpannableStringBuilder getSpannedAddedUserText(BaseActivity ctx, Note note, float textSize) {
        List<String> ids = new ArrayList<String>();
        for (Note.WithUser withUsr : note.with) {
            if (withUsr.isVella) {
                ids.add(withUsr.id);
            }
        }

        String prefix = ctx.getString(R.string.add_friend_invite_prefix);
        SpannableString listStr = getSpannedUserListText(ctx, prefix, ids, textSize);
        // When no with user is isVella, getSpannedUserListText returns null and the plain prefix
        // is used instead; the suffix is appended in both cases.
        return new SpannableStringBuilder(listStr != null ? listStr : prefix)
                .append(ctx.getString(R.string.add_friend_invite_suffix));
    }

    /**
     * Passes -1 as showCount to list every user.
     */
    public static SpannableString getSpannedUserListText(BaseActivity ctx, String startStr, List<String> userIds, float textSize) {
        return getSpannedUserListText(ctx, startStr, userIds, -1, textSize);
    }

    /**
     * Returns null for a null or empty id list; a null startStr is treated as empty.
     */
    public static SpannableString getSpannedUserListText(BaseActivity ctx, String startStr, List<String> userIds, int showCount, float textSize) {
        SpannableString returnStr = null;

        if (userIds != null && userIds.size() > 0) {

            String preStr = startStr == null ? "" : startStr;
            final String split = ctx.getString(R.string.common_item_splitter);

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(preStr);
            final int initLen = strBuilder.length();

            List<SpanItem> spans = new ArrayList<SpanItem>();

            // A negative count shows every user
            int maxCount = showCount;

            for (String id : userIds) {
                // A positive showCount limits the names: with showCount 2 and five ids, only the
                // first two are listed, and showCount 0 leaves just the prefix.
                if (maxCount == 0) break;
                maxCount--;

                if (strBuilder.length() > initLen) {
                    strBuilder.append(split);
                }
                String name = UserDao.getUserNameById(id);
                spans.add(new SpanItem(id, strBuilder.length(), strBuilder.length() + name.length()));
                strBuilder.append(name);
            }

            returnStr = EmotionManager.buildExpression(strBuilder, textSize);

            for (SpanItem spanR : spans) {
                returnStr.setSpan(new UserNameSpan(ctx, spanR.userId), spanR.startPos, spanR.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return returnStr;
    }

    public static SpannableString getSpannedUserName(BaseActivity ctx, String userId, float textSize) {
        String userName = UserDao.getUserNameById(userId);

        SpannableString spanString = EmotionManager.buildExpression(userName, textSize);
        UserNameSpan spk = new UserNameSpan(ctx, userId);
        spanString.setSpan(spk, 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanString;
    }

    /**
     * Returns null for a null comment. A reply adds the reply label and a second clickable name,
     * and each span covers only its own name.
     */
    public static SpannableStringBuilder getSpannedCommentUserName(BaseActivity ctx, Comment comment, float textSize) {
        SpannableStringBuilder returnStr = null;
        if (comment != null) {
            returnStr = new SpannableStringBuilder();
            returnStr.append(getSpannedUserName(ctx, comment.userId, textSize));
            if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
                returnStr.append(ctx.getString(R.string.comment_reply));
                returnStr.append(getSpannedUserName(ctx, comment.replyUserId, textSize));
            }
        }

        return returnStr;
    }

    /**
     * Ref type 3 selects the sleep tip and every other type the wake-up tip; textSize is not used.
     */
    public static SpannableString makeWakeOrSleepMain(BaseActivity ctx, Note note, float textSize) {
        String formatStr;
        switch (note.getRefType()) {
            case 3:
                formatStr = ctx.getString(R.string.sleep_tip);
                break;
            default:
                formatStr = ctx.getString(R.string.wake_up_tip);
                break;
        }
        SpannableString spStr = new SpannableString(formatStr);
        return spStr;
    }

    /**
     * Swaps each URLSpan for a URLSpanNoUnderline over the same range; text that is not Spannable
     * is left untouched. The span array is fetched once before the loop, so spans added during it
     * are not revisited.
     */
    public static void removeUnderlines(TextView textView) {
        if (textView.getText() instanceof Spannable) {
            Spannable s = (Spannable) textView.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                if (start != -1 && end != -1) {
                    s.removeSpan(span);
                    span = new URLSpanNoUnderline(span.getURL());
                    s.setSpan(span, start, end, 0);
                }
            }
        }
    }

    public static class URLSpanNoUnderline extends ClickPreventableTextView.TrickyUrlSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint p_DrawState) {
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
        }
    }

    public static class UserNameSpan extends ClickPreventableTextView.TrickyClickableSpan {

        private BaseActivity mCtxActivity;
        private String mUserId;

        public UserNameSpan(BaseActivity ctxActivity, String userId) {
            this.mCtxActivity = ctxActivity;
            this.mUserId = userId;
        }

        /**
         * The superclass is not called, so the name is drawn only with the theme colour and no
         * underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(THEME_COLOR);
            ds.setUnderlineText(false);
        }

        /**
         * A click opens the user through the activity captured at construction.
         */
        @Override
        public void onSpanClick(View widget) {
            mCtxActivity.showUser(mUserId);
        }

        public String getUserId() {
            return mUserId;
        }
    }
}
