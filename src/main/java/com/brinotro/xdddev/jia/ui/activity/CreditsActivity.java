/*
 * Shows a list of credit records for the user id passed in the launching intent, filtered by a
 * credit type picked from the title-bar popup menu. onCreate reads the id, maps each menu label to
 * a numeric type, wires up the title bar and list, then calls getTeacherCreditsList, and each menu
 * pick sets mCreditsType and calls it again. Each load runs as a background task that queries
 * CreditsProtocol and reads the stored records from CreditsDao into mCreditses. Its completion
 * callback moves the records into the adapter and switches between the list and the empty-state
 * text.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.CreditsDao;
import com.brinotro.xdddev.jia.entity.Credits;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.CreditsProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.bases.MagicMenuBaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.CreditsAdapter;
import com.brinotro.xdddev.jia.ui.widget.MagicMenu;
import com.brinotro.xdddev.jia.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 奖点列表
 */
public class CreditsActivity extends MagicMenuBaseActivity{
	// UI
	private CreditsAdapter mAdapter;
	private ListView mListView;
	private TextView mTvCreditsNone;

	// data
	private List<Credits> mCreditses = new ArrayList<Credits>();
	private TaskUtil.TaskThread mLoadLocalDataTask;
	private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();

	/**
	 * Menu labels from the credits_array resource; initStringRes reads indices 0 to 4, so the
	 * array needs at least five entries.
	 */
	private String[] mCreditsTypeStr; 
	private String mClsUserId;
	/**
	 * Numeric type sent to CreditsProtocol; it starts at 1, the type mapped to the first menu
	 * label.
	 */
	private int mCreditsType = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kid_credits_activity);
		
		Bundle bundle = getIntent().getExtras();
		if( bundle != null) {
			mClsUserId = bundle.getString("com.brinotro.xdddev.jia.String");
		}
		
		// With no user id there is nothing to query, so the screen closes and the else branch
		// skips all view setup.
		if( TextUtils.isEmpty(mClsUserId)) {
			finish();
		}else {
			initStringRes();
			curTitle = mCreditsTypeStr[0];
			mCreditsType = 1;
			mTitleActionBar = getTitleActionBar(R.id.credits_title);
			if( mTitleActionBar == null) {
				mTitleActionBar =  (TitleActionBar) findViewById(R.id.credits_title);
			}
			mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.credits_reg));
			initTitleMenu(R.id.credits_title, mCreditsTypeStr,  new TitleBarPopupWindow.MenuItemOnClickListener(){

				@Override
				public void onClick(MagicMenu parent, String item, int position) {
					String titleName = mCreditsTypeStr[position];
					if( !TextUtils.isEmpty(titleName)) {
						curTitle = titleName;
						mTitleActionBar.setMiddleText(curTitle);
						// Converts the picked label back to its numeric type, e.g. the label at
						// index 1 gives 5; labels must be distinct, since a repeated label keeps
						// only the type from its last put.
						mCreditsType = mMenuDatasMap.get(curTitle);
						getTeacherCreditsList();
					}
				}
			}, 0);
			mTitleActionBar.setTitleActionBarListener(this);
			
			mListView = (ListView) findViewById(R.id.lv_credits);
			mTvCreditsNone = (TextView) findViewById(R.id.credits_tv_none_credits_toast);
			mAdapter = new CreditsAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setVisibility(View.GONE);
			//加载奖点单
			getTeacherCreditsList();
		}
	}
	
	/**
	 * Builds the label-to-type map: index 0 to 1, 1 to 5, 2 to 4, 3 to 3, 4 to 2.
	 */
	private void initStringRes() {
		mCreditsTypeStr = getResources().getStringArray(R.array.credits_array);
		mMenuDatasMap.put(mCreditsTypeStr[0], 1);
		mMenuDatasMap.put(mCreditsTypeStr[1], 5);
		mMenuDatasMap.put(mCreditsTypeStr[2], 4);
		mMenuDatasMap.put(mCreditsTypeStr[3], 3);
		mMenuDatasMap.put(mCreditsTypeStr[4], 2);
	}
	
	@Override
	protected TitleActionBar getTitleActionBar(int titleBarResId) {
		if( mTitleActionBar == null) {
			mTitleActionBar = (TitleActionBar) findViewById(titleBarResId);
		}
		return mTitleActionBar;
	}
	
	/**
	 * 加载奖点单
	 */
	private void getTeacherCreditsList() {
		// A still-running earlier load is interrupted before a new one starts for the newly
		// selected type.
		if( mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted() ){
			mLoadLocalDataTask.interrupt();
		}
		mLoadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {
			
			@Override
			public void execute() throws Exception {
				CreditsProtocol protocol = CreditsProtocol.getKidCredits(mCreditsType, mClsUserId);
				protocol.execute();
				// The field is replaced on the background thread and read afterwards in
				// onComplete.
				mCreditses = CreditsDao.getAllCredits();
			}
		}, new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int taskCode, XddException exception) {
				if(taskCode == 0) {
					// Gives the adapter a new list built from the results, so the clear two lines
					// below does not empty the list the adapter received.
					mAdapter.loadCreditsData(new ArrayList<Credits>(mCreditses));
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);
					mCreditses.clear();
					closeProgressBar();
				}else {
					closeProgressBar();
					onException(taskCode, exception, -1);
				}
				
				// Runs after both success and failure; after a failure the adapter keeps its
				// previous rows, so visibility follows the data last shown.
				if(mAdapter.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
					mTvCreditsNone.setVisibility(View.GONE);
				}else {
					mListView.setVisibility(View.GONE);
					mTvCreditsNone.setVisibility(View.VISIBLE);
				}
			}
		});
		
		startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton button) {
		// LEFT goes back, MIDDLE opens the type menu, RIGHT opens the web page with flag 2 and
		// hides the menu.
		switch (button) {
		case LEFT:
			onBackPressed();
			break;
		case MIDDLE:
			mTitleActionBar.showMenu();
			break;
		case RIGHT:
			startWebViewActivity();
			mTitleActionBar.hideMenu();
			break;
		default:
			break;
		}
		
	}
	private void startWebViewActivity() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("com.brinotro.xdddev.jia.flag", 2);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
	}
}
