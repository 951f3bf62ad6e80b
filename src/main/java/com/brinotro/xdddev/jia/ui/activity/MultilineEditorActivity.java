/*
 * Edits one block of text for a caller, who supplies the title, brief, hint, original text and a
 * maximum length (500 if absent) as extras; with no extras bundle at all, onCreate throws. The
 * text is loaded through EmotionManager, capped by an InputFilter.LengthFilter, and watched so
 * that a toast appears at the cap. Save returns the current text with RESULT_OK. Back compares the
 * current text with the original and asks through dialog 11 before dropping changes. Instance
 * state stores the current text and every parameter under the same keys, so a recreated activity
 * keeps the user's edits.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * Edits multi-line text under a length cap. On save it returns the text under
 * "com.brinotro.xdddev.jia.String" with RESULT_OK.
 */
public class MultilineEditorActivity extends BaseActivity {

	private TextView mTvBrief;
	private EditText mEditor;
	
	/**
	 * The current text saved across recreation; when non-empty it is shown in place of mTxtInput.
	 */
	private String mTxtInputNew;
	private String mTxtTitle;
	private String mTxtBrief;
	private String mTxtHint;
	/**
	 * Original text from the caller; onBackPressed compares the current text with it to detect
	 * edits.
	 */
	private String mTxtInput;
	/**
	 * Maximum number of characters, shared by the length filter and the limit watcher.
	 */
	private int mTxtLimitation;
	
	public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW = "com.brinotro.xdddev.multiline_editor_activity.extras.input_text_new";
	public static final String EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH = "com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length";
	public static final String EXTRA_MULTI_EDITOR_TITLE_TEXT = "com.brinotro.xdddev.multiline_editor_activity.extras.title_text";
	public static final String EXTRA_MULTI_EDITOR_BRIEF_TEXT = "com.brinotro.xdddev.multiline_editor_activity.extras.brief_text";
	public static final String EXTRA_MULTI_EDITOR_HINT_TEXT = "com.brinotro.xdddev.multiline_editor_activity.extras.hint_text";
	public static final String EXTRA_MULTI_EDITOR_INPUT_TEXT = "com.brinotro.xdddev.multiline_editor_activity.extras.input_text";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiline_editor_activity);
		if (!mInitViewFail) {
			Bundle bundle = this.getIntent().getExtras();
			if(bundle == null){
				// the editor cannot work without its extras
				throw new RuntimeException("");
			}
			mTxtTitle = bundle.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
			mTxtBrief = bundle.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
			mTxtHint = bundle.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
			mTxtInput = bundle.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
			mTxtLimitation = bundle.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
			// Saved state overrides every value taken from the intent, so a recreated editor keeps
			// what was typed rather than the caller's original.
			if (savedInstanceState != null) {
				mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
				mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
				mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
				mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
				mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
				mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
			}
			TitleActionBar title = (TitleActionBar) findViewById(R.id.title_bar);
			title.setTitleActionBar(1, getString(R.string.common_back), 0, mTxtTitle, 0, getString(R.string.common_save), 0);
			title.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
				@Override
				public void onActionButtonClicked(TitleActionBar.TitleButton b) {
					// The soft keyboard is hidden before either action, so it does not stay open
					// once the screen is left.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
					switch(b) {
					case LEFT: {
						onBackPressed();
						break;
					}
					case RIGHT: {
						saveText();
						break;
					}
					}
				}
			});
			mTvBrief = (TextView)findViewById(R.id.multiline_brief);
			mTvBrief.setText(mTxtBrief);
			mEditor = (EditText)findViewById(R.id.multiline_editor);
			mEditor.setHint(mTxtHint);
			// LengthFilter trims inserted text to fit the cap. For example, with a limit of 500
			// and 498 characters present, pasting 5 characters keeps only the first 2.
			InputFilter f = new InputFilter.LengthFilter(mTxtLimitation);
			mEditor.setFilters(new InputFilter[] {f});
			// An empty saved edit counts as none. So after recreation, an editor the user had
			// cleared shows mTxtInput again.
			if (mTxtInputNew != null && mTxtInputNew.length() > 0) {
				EmotionManager.dealContent(mEditor, mTxtInputNew);
			}
			else if (mTxtInput != null && mTxtInput.length() > 0) {
				EmotionManager.dealContent(mEditor, mTxtInput);
			}
			// InputTextChangeWatcher is passed into EmotionTextWatcher, and the wrapper is what
			// gets attached to the editor.
			mEditor.addTextChangedListener(new EmotionTextWatcher(mEditor, new InputTextChangeWatcher(this)));
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		String txt = getResultString();
		outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW, txt);
		outState.putString(EXTRA_MULTI_EDITOR_TITLE_TEXT, mTxtTitle);
		outState.putString(EXTRA_MULTI_EDITOR_BRIEF_TEXT, mTxtBrief);
		outState.putString(EXTRA_MULTI_EDITOR_HINT_TEXT, mTxtHint);
		outState.putString(EXTRA_MULTI_EDITOR_INPUT_TEXT, mTxtInput);
		outState.putInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, mTxtLimitation);
	}
	
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mTxtInputNew = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT_NEW);
		mTxtTitle = savedInstanceState.getString(EXTRA_MULTI_EDITOR_TITLE_TEXT);
		mTxtBrief = savedInstanceState.getString(EXTRA_MULTI_EDITOR_BRIEF_TEXT);
		mTxtHint = savedInstanceState.getString(EXTRA_MULTI_EDITOR_HINT_TEXT);
		mTxtInput = savedInstanceState.getString(EXTRA_MULTI_EDITOR_INPUT_TEXT);
		mTxtLimitation = savedInstanceState.getInt(EXTRA_MULTI_EDITOR_TEXT_MAX_LENGTH, 500);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			insertEndOfLine(mEditor);
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Falls back to "" when the editor has no Editable, so callers never get null.
	 */
	private String getResultString ()
	{
		String txt = "";
		Editable e = mEditor.getText();
		if (e != null)
		{
			txt = e.toString();
		}
		return txt;
	}
	
	/**
	 * Returns the text, possibly empty, under "com.brinotro.xdddev.jia.String" with RESULT_OK and
	 * then finishes.
	 */
	private void saveText ()
	{
		String txt = getResultString();
		Intent intent = new Intent();
		intent.putExtra("com.brinotro.xdddev.jia.String", txt);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed ()
	{
		String txt = getResultString();
		// The edit check runs only when there was original text. For example, with original "abc",
		// leaving at "abc" cancels and goes back, while "abd" opens dialog 11. With no original
		// text, back leaves at once even after typing.
		if (mTxtInput != null && mTxtInput.length() > 0)
		{
			if (txt.equals(mTxtInput))
			{
				setResult(RESULT_CANCELED);
				super.onBackPressed();
			}
			else
			{
				// text was changed, ask before discarding it
				showDialogEx(11);
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public Dialog onCreateDialog (int id)
	{
		switch(id)
		{
		case 11: 
			return new AlertDialog.Builder(MultilineEditorActivity.this)
			.setMessage(R.string.common_multiline_editor_leave_confirmation)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					MultilineEditorActivity.this.setResult(RESULT_CANCELED);
					MultilineEditorActivity.this.finish();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					dialog.dismiss();
				}
			}).create();
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Of the three callbacks, only afterTextChanged acts; it compares the new length with
	 * mTxtLimitation.
	 */
	private class InputTextChangeWatcher implements TextWatcher
	{
		MultilineEditorActivity activity;
		
		public InputTextChangeWatcher (MultilineEditorActivity act)
		{
			activity = act;
		}
		
		public void beforeTextChanged (CharSequence s, int start, int count, int after)
		{
		}
		
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
		}
		
		public void afterTextChanged (Editable s)
		{
			String txt;
			txt = s.toString();
			if (txt != null && txt.length() > 0)
			{
				// The test is >=, so reaching the cap exactly already warns. With a limit of 500,
				// 499 characters give no toast and 500 do, and each later change that leaves the
				// text at 500 shows it again.
				if (txt.length() >= mTxtLimitation)
				{
					Toast toast = Toast.makeText(activity, R.string.common_input_reach_limit, Toast.LENGTH_LONG);
					// The toast is centred and then moved 100 pixels up from the centre.
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.show();
				}
			}
		}
	}
}
