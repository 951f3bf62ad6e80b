/*
 * Wraps an optional delegate TextWatcher on an EditText and rebuilds emoji image spans after each
 * edit that inserts or removes text. Every callback is forwarded to the delegate after this class
 * does its own work.
 */
package com.brinotro.xdddev.jia.ui.emotion;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.brinotro.xdddev.jia.util.LogUtils;

public class EmotionTextWatcher implements TextWatcher {

    private EditText mEditor;
    private TextWatcher mTextWatcher = null;

    public EmotionTextWatcher(EditText editText, TextWatcher textWatcher) {
        mEditor = editText;
        mTextWatcher = textWatcher;
    }

    boolean needProcessExpression = false;

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Cleared before each edit, so afterTextChanged reprocesses only when onTextChanged saw
        // characters added or removed.
        needProcessExpression = false;
        if (mTextWatcher != null)
            mTextWatcher.beforeTextChanged(s, start, count, after);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Together the three checks set the flag whenever count or before is nonzero; an edit with
        // both zero leaves it false.
        if (count > 0 && before == 0) {
            needProcessExpression = true;

        }

        if (count == 0 && before > 0) {
            needProcessExpression = true;
        }
        if (count > 0 && before > 0) {
            needProcessExpression = true;
        }
        LogUtils.d("s start before count",s + " " + start + " " + before + " " + count);
        if (mTextWatcher != null)
            mTextWatcher.onTextChanged(s, start, before, count);
    }

    public void afterTextChanged(Editable s) {

        // The cursor is read before the spans are rebuilt and put back afterwards; with empty text
        // it is set to 0.
        int index = mEditor.getSelectionStart();
        int length = s.toString().length();
        if (needProcessExpression &&s instanceof SpannableStringBuilder) {
            SpannableStringBuilder spannableString = (SpannableStringBuilder) s;
            // Every ImageSpan in the text is removed, not only those this class added, before
            // buildEditableExpression spans the whole text again.
            ImageSpan[] spans = spannableString.getSpans(0, s.length(), ImageSpan.class);
            for (ImageSpan imageSpan : spans) {
                spannableString.removeSpan(imageSpan);
            }
            EmotionManager.buildEditableExpression(spannableString, mEditor.getTextSize());
        }

        if(index == 0 && length <= 0){
            mEditor.setSelection(length);
        }else{
            mEditor.setSelection(index);
        }
        if (mTextWatcher != null)
            mTextWatcher.afterTextChanged(s);
    }
}
