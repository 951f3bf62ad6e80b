/*
 * Turns emoji in text into inline image spans and gives the emoji pickers counts, keys and
 * drawable ids. initial must run first and loads UnicodeEmotion and CharEmotion once.
 * buildExpression first rewrites each character that has a resource key into that key text, then
 * spans Unicode emoji and escaped 0xe…; codes. Its drawables are sized textSize + 20.
 * buildEditableExpression runs the same two passes in place on an editor's SpannableStringBuilder
 * at plain textSize, without the rewrite.
 */
package com.brinotro.xdddev.jia.ui.emotion;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionManager {
    public static final int TYPE_CLOSE_EXPRESSION = 1;
    public static final int TYPE_EMOJI = 2;
    public static final int TYPE_CHAR = 3;
    public static final int TYPE_EMOJI_UICODE6 = 4;

    /**
     * Emoji表情代码(用于输入控件)
     */
    public static final int TYPE_EMOJI_INPUT = 5;

    /**
     * Set before the two loads run, so a load that throws leaves the flag true and a later initial
     * call does not retry.
     */
    public static boolean initialized = false;

    public final static synchronized void initial() {
        if (!initialized) {
            initialized = true;
            UnicodeEmotion.init();
            CharEmotion.init();
        }
    }

    /**
     * Only TYPE_EMOJI, TYPE_EMOJI_INPUT and TYPE_CHAR have counts; any other type, including
     * TYPE_CLOSE_EXPRESSION and TYPE_EMOJI_UICODE6, yields 0.
     */
    public static int getCount(int type) {
        if (type == TYPE_EMOJI) {
            return UnicodeEmotion.getInstance().getCount();
        } else if (type == TYPE_EMOJI_INPUT) {
            return UnicodeEmotion.getInstance().getInputCount();
        } else if (type == TYPE_CHAR) {
            return CharEmotion.getInstance().getCount();
        } else {
            return 0;
        }
    }

    public static String getResString(int position) {
        return CharEmotion.getInstance().getString(position);
    }

    /**
     * Returns the text for an item: the input key for TYPE_EMOJI_INPUT, the emoticon line itself
     * for TYPE_CHAR, and an empty string for any other type.
     */
    public static String getinputKey(int type, int position) {
        if (type == TYPE_EMOJI_INPUT) {
            return UnicodeEmotion.getInstance().getInputKey(position);
        } else if (type == TYPE_CHAR) {
            return CharEmotion.getInstance().getString(position);
        } else {
            return "";
        }
    }

    public static int getResId(int type, int position) {
        int ret = 0;
        if (type == TYPE_EMOJI) {
            ret = UnicodeEmotion.getInstance().getId(position);
        } else if (type == TYPE_EMOJI_INPUT) {
            ret = UnicodeEmotion.getInstance().getInputResId(position);
        }
        return ret;
    }

    private static int getShowResId(String key) {
        return UnicodeEmotion.getInstance().getShowId(key);
    }

    /**
     * Reached from the Unicode pass, where the int code point is boxed to Integer to select this
     * overload.
     */
    private static int getShowResId(Integer key) {
        return UnicodeEmotion.getInstance().getId(key);
    }

    public static void buildEditableExpression(SpannableStringBuilder spannableString, float textSize) {
        // Unicode emoji characters
        Pattern emojiPattenUnicode6 = Pattern
                .compile("[\ud800\udc00-\ud83c\udd9b]|([\ud800\udde8-\ud83c\uddfa][\ud800\udde7-\ud83c\uddfa])|[\ud83c\ude01-\udbff\udfff]|[\u2122-\u3299]|([#-9]\u20e3)");
        // Escaped emoji codes such as "0xe...;"
        Pattern emojiPatten = Pattern.compile("(0xe.+?;)",
                Pattern.CASE_INSENSITIVE);
        // The Unicode pass runs before the escaped-code pass; an exception from either is logged,
        // and spans already set stay in place.
        try {
            dealEditableExpression(spannableString,
                    TYPE_EMOJI_UICODE6, emojiPattenUnicode6, 0, textSize);
            dealEditableExpression(spannableString,
                    TYPE_EMOJI, emojiPatten, 0, textSize);
        } catch (Exception e) {
            LogUtils.e("dealExpression", e);
        }

    }

    private static void dealEditableExpression(SpannableStringBuilder spannableString,
            int type, Pattern patten, int start, float textSize) {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            int resId = 0;
            if (type == TYPE_EMOJI) {
                resId = getShowResId(key);
            } else {
                // A match that is a base character followed by U+FE0F, or a keycap such as "#"
                // plus U+20E3, is looked up by its first char, e.g. 35 for '#'. Other matches take
                // the full code point at the match position, which joins a surrogate pair into one
                // supplementary code point.
                Pattern twoCharUnicodePatten = Pattern.compile("([\u00a9-\u2b50]\ufe0f)|([#-9]\u20e3)");
                int codePoint;
                if (twoCharUnicodePatten.matcher(key).matches()) {
                    codePoint = key.codePointAt(0);
                } else {
                    codePoint = spannableString.toString().codePointAt(matcher.start());
                }
                resId = getShowResId(codePoint);
            }
            if (resId != 0) {
                Drawable bd = XddApp.context.getResources().getDrawable(resId);
                // The drawable is a square of the truncated text size in pixels, e.g. 42.5f gives
                // 42x42.
                bd.setBounds(0, 0, (int) textSize, (int) textSize);
                FixedAlignImageSpan span = new FixedAlignImageSpan(bd, 1);
                // The span covers exactly the matched chars; INCLUSIVE_EXCLUSIVE lets text typed
                // right before the emoji join the span, while text typed after it does not.
                int end = matcher.start() + key.length();
                spannableString.setSpan(span, matcher.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public static SpannableString buildExpression(CharSequence text, float textSize) {

        SpannableString spannableString = null;

        // A null input gives null, not an empty SpannableString.
        if (text == null) {
            return spannableString;
        } else {
            spannableString = new SpannableString(dealExpressionEMOJI(text
                    .toString()));
        }

        // Unicode emoji characters
        Pattern emojiPattenUnicode6 = Pattern
                .compile("[\ud800\udc00-\ud83c\udd9b]|([\ud800\udde8-\ud83c\uddfa][\ud800\udde7-\ud83c\uddfa])|[\ud83c\ude01-\udbff\udfff]|([\u2122-\u3299]\ufe0f)|([#-9]\u20e3)");
        // Escaped emoji codes such as "0xe...;"
        Pattern emojiPatten = Pattern.compile("(0xe.+?;)",
                Pattern.CASE_INSENSITIVE);
        try {
            dealExpression(spannableString, TYPE_EMOJI_UICODE6,
                    emojiPattenUnicode6, 0, textSize);
            dealExpression(spannableString, TYPE_EMOJI, emojiPatten, 0,
                    textSize);
        } catch (Exception e) {
            LogUtils.e("dealExpression", e);
        }

        return spannableString;

    }

    private static void dealExpression(SpannableString spannableString,
            int type, Pattern patten, int start, float textSize) {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            int resId = 0;
            if (type == TYPE_EMOJI) {
                resId = getShowResId(key);
            } else {
                Pattern twoCharYnicodePatten = Pattern.compile("([\u00a9-\u2b50]\ufe0f)|([#-9]\u20e3)");
                int codePoint;
                if (twoCharYnicodePatten.matcher(key).matches()) {
                    codePoint = key.codePointAt(0);
                } else {
                    codePoint = spannableString.toString().codePointAt(matcher.start());
                }
                resId = getShowResId(codePoint);
            }
            if (resId != 0) {
                Drawable bd = XddApp.context.getResources().getDrawable(resId);
                // Display drawables are 20 pixels larger than the text size, e.g. 42.5f gives
                // 62x62.
                bd.setBounds(0, 0, (int) textSize + 20, (int) textSize + 20);
                FixedAlignImageSpan span = new FixedAlignImageSpan(bd, 1);
                int end = matcher.start() + key.length();
                spannableString.setSpan(span, matcher.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static String dealExpressionEMOJI(String msg) {
        int len = msg.length();
        String ret = msg.toString();
        // Iterates over the original msg, not ret, so inserted key text is never rescanned;
        // replace swaps every occurrence of c at once, so a repeated char is handled on its first
        // visit.
        for (int i = 0; i < len; i++) {
            char c = msg.charAt(i);
            String text = UnicodeEmotion.getInstance().getResKey(c);
            if (text != null) {
                ret = ret.replace(String.valueOf(c), text);
            }
        }
        return ret;
    }

    /**
     * Uses the TextView's text size in pixels; if building throws IndexOutOfBoundsException, the
     * raw message is shown without spans.
     */
    public static void dealContent(TextView textView, CharSequence message) {
        try {
            textView.setText(buildExpression(message, textView.getTextSize()));
        } catch (IndexOutOfBoundsException e) {
            textView.setText(message);
        }
    }
}
