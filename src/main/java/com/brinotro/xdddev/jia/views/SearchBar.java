/*
 * Wraps a search box that starts a background search on every non-blank edit and reports results
 * through a SearchAction. Each new search interrupts the running thread and bumps a sequence
 * number; a completion is passed on only if its number is still the latest, so just the newest
 * search updates the progress bar, clear button and isSearching. Clearing the text, the clear
 * button and stopSearching all cancel, which notifies the action through XddApp.handler and resets
 * the progress and clear-button state. A placeholder layer covers the box until it is tapped or
 * focused, after which the keyboard is requested.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

public class SearchBar extends LinearLayout {
	public static interface SearchAction {
		//调用protocol去执行搜索，不包含回调
		abstract void doSearch(String query) throws Exception;

		abstract void onSearchDone(int errorCode, XddException exception, String q);

		abstract void onSearchCanceled();
	}

	/**
	 * Wraps a keyword as a task for TaskUtil.executeProtocol; the search runs inside execute, and
	 * with no action set it does nothing.
	 */
	private class SearchTask extends AbstractTask {

		public SearchTask(String searchText) {
			mSearchText = searchText;
		}

		private String mSearchText;

		@Override
		public void execute() throws Exception {
			if (mSearchAction != null) mSearchAction.doSearch(mSearchText);
		}
	}

	private XThread mSearchThread;
	private SearchAction mSearchAction;
	private InputMethodManager mInputMethodManger;
	private EditText mText;
	private RelativeLayout mRlSearchText;
	private ProgressBar mProgressBar;
	private ImageView mCleanBtn;
	/**
	 * Set when a search starts; cleared by the completion callback or by a posted cancel.
	 */
	private boolean isSearching;
	private String q;
	/**
	 * Incremented on every doSearch; each completion compares its captured value against it to
	 * drop results from superseded searches.
	 */
	private int mSearchSeq;

	public SearchBar(Context context) {
		this(context, null);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInputMethodManger = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View root = LayoutInflater.from(context).inflate(
				R.layout.search_bar, this);

		mText = (EditText) root.findViewById(R.id.search_box);
		mRlSearchText = (RelativeLayout) root.findViewById(R.id.rl_seach_text);
		mCleanBtn = (ImageView) root.findViewById(R.id.progress_clean);
		mProgressBar = (ProgressBar)root.findViewById(R.id.progressbar);

		mText.clearFocus();
		mRlSearchText.setVisibility(View.VISIBLE);
		mText.addTextChangedListener(new InputTextChangeWatcher());
		RelativeLayout searchView = (RelativeLayout) root.findViewById(R.id.search_view);
		searchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editSearchQuery();
			}
		});
		// Any focus change, gained or lost, hides the placeholder; only the constructor ever shows
		// it.
		mText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mRlSearchText.setVisibility(View.GONE);
			}
		});
		
		if(mText.getText().toString().length()>0){
			mRlSearchText.setVisibility(View.GONE);
		}
		
		
		mRlSearchText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editSearchQuery();
			}
		});
		
		mText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				editSearchQuery();				
			}
		});
		
		mCleanBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text also fires the watcher, whose empty branch cancels as well; q
				// is emptied so no old keyword remains.
				mText.setText("");
				q = "";
				cancelSearch();
			}
		});

		isSearching = false;
	}

	private void editSearchQuery(){
		mRlSearchText.setVisibility(View.GONE);
		mText.requestFocus();
		// SHOW_IMPLICIT requests the keyboard without forcing it.
		mInputMethodManger.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void setSearchHint(String hintText) {
		mText.setHint(hintText);
	}

	public void setSearchAction(SearchAction searchAction) {
		mSearchAction = searchAction;
	}

	public boolean isSearching() {
		return isSearching;
	}

	public void stopSearching(){
		cancelSearch();
	}
	
	/**
	 * setText fires the watcher, which starts a search for the trimmed keyword; the explicit call
	 * then starts another with a higher sequence number, so only this one reports.
	 */
	public void search(String keyword) {
		mText.setText(keyword);
		doSearch(keyword);
	}

	private void doSearch(String keyword) {
		// Interrupting only signals the old thread; its completion may still arrive, and the
		// sequence check below filters it out.
		if (mSearchThread != null && mSearchThread.isAlive()) {
			mSearchThread.interrupt();
		}
		isSearching = true;
		// q is overwritten before the new task starts; a late completion from an interrupted
		// search is ignored, so only the newest search reports.
		q = keyword;
		mProgressBar.setVisibility(View.VISIBLE);
    	mCleanBtn.setVisibility(View.GONE);
		// Captured per call so the callback can tell whether a newer doSearch has run since.
		final int seq = ++mSearchSeq;
		mSearchThread =  TaskUtil.executeProtocol(new SearchTask(keyword), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errorCode, XddException exception) {
				if (seq == mSearchSeq) {
					onSearchDone.onComplete(errorCode, exception);
				}
			}
		});
	}

	private void cancelSearch() {
		if (mSearchThread != null && mSearchThread.isAlive()) {
			mSearchThread.interrupt();
		}
		if (mSearchAction != null) {
			// The reset is posted to XddApp.handler and runs when that handler processes it, not
			// inline.
			XddApp.handler.post(new Runnable() {

				@Override
				public void run() {
					mSearchAction.onSearchCanceled();
					mProgressBar.setVisibility(View.GONE);
			    	mCleanBtn.setVisibility(View.GONE);
			    	isSearching = false;
				}
			});
		}
	}

	public void hideKeyboard() {
		// The soft keyboard is hidden using the text box's window token, and only while the input
		// method reports itself active.
		if (mInputMethodManger.isActive()) {
			mInputMethodManger.hideSoftInputFromWindow(mText.getWindowToken(),
					0);
		}
	}

	/**
	 * 搜索内容改变监听类
	 */
	private class InputTextChangeWatcher implements TextWatcher {
		
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

        public void onTextChanged(CharSequence s, int start, int before,int count) {
            
        }

        public void afterTextChanged(final Editable s) {
        	// Trimmed text decides: whitespace-only counts as empty and cancels; otherwise the
        	// trimmed text is searched, so " tea " searches "tea".
        	final String newKeyboard = s.toString().trim();
            if (newKeyboard == null || newKeyboard.length() == 0) {
            	mCleanBtn.setVisibility(View.GONE);
				cancelSearch();
			} else {
				mCleanBtn.setVisibility(View.VISIBLE);
				doSearch(newKeyboard);
			}
        }
    }

	/**
	 * Reports q, the latest keyword. Only the newest search's completion gets here (see doSearch).
	 */
	private TaskUtil.ProtocolCompletion onSearchDone = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int errorCode, XddException exception) {
			if (mSearchAction != null) {
				mSearchAction.onSearchDone(errorCode, exception, q);
			}
			// Completion restores the idle state: progress hidden and the clear button shown,
			// since text was present.
			mProgressBar.setVisibility(View.GONE);
	    	mCleanBtn.setVisibility(View.VISIBLE);
	    	isSearching = false;
		}
	};
}
