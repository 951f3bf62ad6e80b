/*
 * Runs the account-security screens as a state machine on mState: the menu of bindings, changing
 * the password, setting security questions, and the reset flow by e-mail, SMS code or security
 * questions. Every transition sets mState (and sometimes mFlag or mIsSmsSent) and then calls
 * setViews, which rebuilds visibility, titles and listeners from that state. The right title
 * button goes through doRightTitleAction to the handler for the current state. Back and the left
 * button step to the previous state. Server work runs through TaskUtil.executeProtocol or
 * OkHttpUtils callbacks, which close progress, update ProfileDao or fields like originPwd, email
 * and mCode, then redraw.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TelNumMatch;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.protocol.AccountSecurityProtocol;
import com.brinotro.xdddev.jia.protocol.MobileBindProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.KTextView;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.BaseRequest;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

//密保设置页面
public class SecurityActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Tag for the verbose logs written in buildRestSeQuestionsPara and TvListener.
     */
    private String TAG = SecurityActivity.class.getSimpleName();
	/**
	 * Allowed password characters are ASCII digits, letters and underscore, at least one. With
	 * PASSWORD_MIN_LENGTH, "abc_12" passes and "abc-12" fails the character check.
	 */
	private static final String REGEX_VALID_PASSWORD = "^[0-9a-zA-Z_]{1,}$";
	/**
	 * Length is tested before the regex, so "a-1" reports a length error rather than a character
	 * error.
	 */
	private static final int PASSWORD_MIN_LENGTH = 6;
	/**
	 * Current screen, one of the STATE_ constants. It starts at 0, which equals STATE_MODIFY_PWD,
	 * until onCreate reads the intent extra.
	 */
	int mState = 0;
	int index = 0;
	/**
	 * The PWD_TYPE_ values only choose the prompt validatePasswordTextView returns when the
	 * field's text is null. PWD_TYPE_NORMAL falls to the default prompt.
	 */
	private static final int PWD_TYPE_NORMAL = 0;
	private static final int PWD_TYPE_CURRENT = 1;
	private static final int PWD_TYPE_NEW = 2;
	private static final int PWD_TYPE_CONFIRM_NEW = 3;
	private TitleActionBar mTitleActionBar;
	/**
	 * The four containers below are the only top-level sections. setViews shows one group and
	 * hides the rest according to mState.
	 */
	private LinearLayout seQuLl;
	private LinearLayout pwdChangeLl;
	private LinearLayout getCurAccountLl;
	private LinearLayout setActionLl;
	/**
	 * In the modify and reset states, the first field holds the new password and the second holds
	 * its confirmation, as onModifyPwd and onResetBySeQu read them.
	 */
	private EditText etInputOrigin;
	private EditText etInputNew;


	/**
	 * Account prefilled from an intent extra. setViews copies it into etAccount once, then nulls
	 * it so later redraws keep what the user typed.
	 */
	private String preAccount;

	/**
	 * Account text entered on the lookup screen. The reset protocols later send it, including the
	 * mobile reset.
	 */
	private String email;

	private EditText etAccount;
	/**
	 * Button that sends or resends the SMS code. onCountingDown disables it and shows the
	 * remaining seconds.
	 */
	private TextView mButtonCode;

	private EditText mBindCode;

	
	/**
	 * Code read by VerifyCode and sent again by onResetByMobile with the new password.
	 */
	private String mCode;

	/**
	 * Number the SMS was sent to. The code-entry label shows it masked, and error messages quote
	 * it.
	 */
	private String mText;
	/**
	 * Current password, taken from an intent extra or from the password dialog. It goes with the
	 * question fetch, setMeSecurityQuestions and changePwd.
	 */
	private String originPwd;

	//所有密保问题列表为服务器端取得
	private List<String> allSeQuestions = new ArrayList<String>();
	//我的密保问题——
	private List<String> mySeQuestions = new ArrayList<String>();
	
	/**
	 * Backing list for the question drop-downs. GetSeQuesTask fills it with each system question
	 * prefixed by a space.
	 */
	private List<String> filterSeQuestions = new ArrayList<String>();
	
	
	/**
	 * The three question rows, built by setViews in the question states. layoutViews,
	 * buildRestSeQuestionsPara and the TvListener helpers index it, so it must be set before they
	 * run.
	 */
	View[] selectionViews;
	private TextView tv_lable;
	
	/**
	 * Guards counter between onCountingDown and stopCountdown.
	 */
	private static final Object LOCK = new Object();
	/**
	 * 每个密保问题选择框当前的候选问题列表
	 */
	private List<List<String>> llStr = new ArrayList<List<String>>(3);

	/**
	 * Rebuilt on every showInputPwdDialog call. DoModifyQuesListener reads the password from the
	 * current inputPwdView.
	 */
	private AlertDialog inputPwdDialog;
	
	private View inputPwdView;

	/**
	 * Keys for the four values saved in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static String BUNDLE_SAVED_ACCOUNT = "bundle-saved-account";
	
	private static String BUNDLE_SAVED_EMAIL = "bundle-saved-email";
	
	private static String BUNDLE_SAVED_ORIGIN_PASSWORD = "bundle-saved-origin-password";
	
	private static String BUNDLE_SAVED_STATUS = "bundle-saved-status";
	
	/**
	 * onCreate accepts only STATE_MODIFY_PWD, STATE_MODIFY_SE_QU, STATE_RESET_PWD_GET_ACCOUNT and
	 * STATE_SELECT_ACTION from the intent. STATE_VERIFY_SE_QU and STATE_RESET_PWD_BY_SE_QU are
	 * reached only from inside the activity.
	 */
	public static final int STATE_MODIFY_PWD = 0;

	public static final int STATE_MODIFY_SE_QU = 1;
	
	public static final int STATE_RESET_PWD_GET_ACCOUNT = 3;
	
	public static final int STATE_VERIFY_SE_QU = 4;

	public static final int STATE_RESET_PWD_BY_SE_QU = 5;
	
	public static final int STATE_SELECT_ACTION = 6;
	
	/**
	 * The FLAG_BY_ values choose how STATE_RESET_PWD_GET_ACCOUNT resolves the account.
	 * onSaveGetAccount treats any value other than e-mail or phone, including -1 from a missing
	 * extra, as the security-question path.
	 */
	public static final int FLAG_BY_SE_QU = 1;

	public static final int FLAG_BY_EMAIL = 2;
	
	private int mFlag = FLAG_BY_SE_QU;
	
	public static final int FLAG_BY_PHONE = 3;
	
	public static final String emailReg = "^([a-zA-Z0-9_-])+((\\.([a-zA-Z0-9_-])+)){0,}@" + // username@
			"([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,2})$"; // domain name 
	
	/**
	 * Records which menu item opened the password dialog. getRelatedSeQuestions reads these two
	 * flags to decide where to go after fetching.
	 */
	private Boolean isShowModifyAlert = false;
	
	private Boolean isShowSecurityQuestionAlert = false;
	
	/**
	 * One countdown tick per second, used by startCountdown and onCountingDown.
	 */
	private static final long COUNTER_INTERVAL = 1000L;

    private static final int MESSAGE_COUNT_DOWN = 1;
	
	private UMShareAPI mShareAPI = null;

	/**
	 * Seconds left before the code can be resent, with -1 meaning idle. onSmsSent continues a
	 * positive remainder instead of restarting at 60.
	 */
	private long counter = -1;
	/**
	 * Set once an SMS code is sent. It turns the lookup screen into code entry and makes the save
	 * in STATE_RESET_PWD_BY_SE_QU go through onResetByMobile.
	 */
	private boolean mIsSmsSent = false;


	/**
	 * Asks the server to reset the password for the given e-mail. A result of 0 toasts and goes
	 * back, 404 reports an unknown e-mail, and any other code goes to onException with the failure
	 * text.
	 */
	private void resetPassword(final String email) {
		startProgressBar(R.string.processing_reset, null, false);
		TaskUtil.executeProtocol(AccountProtocol.resetPassword(email), new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int result, XddException e) {
				closeProgressBar();
				if (result == 0) {
					Toast.makeText(SecurityActivity.this, R.string.account_reset_success, Toast.LENGTH_LONG).show();
					onBackPressed();
				} else if (result == 404) {
					Toast.makeText(SecurityActivity.this, R.string.account_reset_email_not_found, Toast.LENGTH_LONG).show();
				} else {
					onException(result, e, R.string.account_reset_failed);
				}
			}

		});
	}
	/**
	 * Opens SecurityBindActivity with the bind type under request code 32, which onActivityResult
	 * uses to redraw on success.
	 */
	private void startBindActivity(int type){
		Intent intent1 = new Intent(SecurityActivity.this, SecurityBindActivity.class);
		intent1.putExtra("com.brinotro.xdddev.jia.Type",type);
		startActivityForResultWithTitle(intent1, 32, curTitle, curTitlePicId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the share SDK so pending platform authorizations can finish.
		// mShareAPI is assigned here as well as in onResume, since a result can arrive first.
		mShareAPI = UMShareAPI.get(this);
		mShareAPI.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for request 32 redraws, so the e-mail row reflects a new binding. Other
		// results only reach the share SDK.
		if (resultCode == RESULT_OK){
			switch(requestCode){
				case 32:
					setViews();
					break;
			}
		}

	}

	/**
	 * Rebuilds the screen from mState, mFlag, mIsSmsSent and the current Profile. It looks up
	 * views and replaces listeners on every call, which is why each state change ends with a call
	 * here. The title type and both title strings are collected along the way and applied to the
	 * title bar once at the end.
	 */
	private void setViews() {
		seQuLl = (LinearLayout) findViewById(R.id.se_selection_container);
		pwdChangeLl = (LinearLayout) findViewById(R.id.change_pwd_ll);
		getCurAccountLl = (LinearLayout) findViewById(R.id.account_ll);
		setActionLl = (LinearLayout)findViewById(R.id.choose_reset_or_modify_se_action);
		mButtonCode= (TextView) findViewById(R.id.bind_code_button);
		mButtonCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code request goes out only when isValidMobile accepts the account field for
				// the phone flag.
				if (isValidMobile(etAccount, FLAG_BY_PHONE)) {
					sendSms();
				}
			}
		});
		mBindCode = (EditText) findViewById(R.id.bind_code_editor);
		String leftTitleStr = null;
		String rightTitleStr = null;
		// Type 3 is the menu layout with no right button. The form states switch to type 1 and set
		// a right-hand action label.
		int titleType = 3;
		leftTitleStr = preTitle;
		//主动隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard on every redraw, so moving between states never leaves it open over
		// the new form.
		imm.hideSoftInputFromWindow(seQuLl.getApplicationWindowToken(), 0);

		// Menu state: it shows the selection list and builds each row through setMenu with a
		// listener for that row.
		if (mState == STATE_SELECT_ACTION){
			setActionLl.setVisibility(View.VISIBLE);
			seQuLl.setVisibility(View.GONE);
			pwdChangeLl.setVisibility(View.GONE);
			getCurAccountLl.setVisibility(View.GONE);
			titleType = 3;
			curTitle = getResources().getString(R.string.account_security_str);
			setMenu(R.id.reset_pwd_item, R.drawable.security_1_pre, "", R.string.modify_pwd,
					null, R.color.red_black, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isShowModifyAlert = true;
							isShowSecurityQuestionAlert = false;
							showInputPwdDialog(0);
						}
					});
			// value and valueName are scratch strings reused row by row. Each row sets them before
			// calling setMenu.
			String value = "";
			String valueName = "";
			if(ProfileDao.getCurrent().questionsEnabled == 0){
				value= getString(R.string.security_not_set_questions);
			}

			// When questionsEnabled is 0, the row shows the not-set text with the "set questions"
			// label. Otherwise it shows the "modify" label with an empty value. Both open the same
			// password dialog.
			if(ProfileDao.getCurrent().questionsEnabled == 0){
				setMenu(R.id.modify_se_item, R.drawable.security_2_nor,valueName, R.string.modify_security_set_questions,value,R.color.red_black,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isShowSecurityQuestionAlert = true;
								isShowModifyAlert = false;
								showInputPwdDialog(0);
							}
						});
			}else{
				setMenu(R.id.modify_se_item, R.drawable.security_2_pre,valueName, R.string.modify_security_modify_questions,value,R.color.red_black,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								isShowSecurityQuestionAlert = true;
								isShowModifyAlert = false;
								showInputPwdDialog(0);
							}
						});

			}
			final Profile profile = ProfileDao.getCurrent();
			// The binding rows are filled only when a profile exists.
			if (profile != null) {
				if (profile.mobile != null && !profile.mobile.isEmpty() && profile.mobile.length() > 0){
					int labelColor = R.color.gray_black;
					StringBuilder stringBuilder = new StringBuilder();
					int length = profile.mobile.length();
					// Characters at indexes 3 to 6 become asterisks. For example, "12345678901"
					// becomes "123****8901". A number shorter than four digits is shown unchanged.
					for (int i = 0; i < length; i++) {
						char ch = profile.mobile.charAt(i);
						if (i >= 3 && i <= 6) {
							stringBuilder.append('*');
						} else {
							stringBuilder.append(ch);
						}
					}
					valueName = stringBuilder.toString();
					value = "已绑定";
					setMenu(R.id.settings_text_mobile, R.drawable.security_3_pre, valueName, R.string.common_edit_mobile, value, labelColor, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
							// The listener re-checks the profile captured at redraw time. In this
							// branch the mobile is non-empty, so it unbinds. In the unbound branch
							// it opens the bind dialog.
							if(profile.mobile != null && !profile.mobile.equals("")){
								UnBindMobile(profile.mobile);
							}else{
								BindMobile();
							}
						}
					});

				}else{
					int labelColor = R.color.red_black;
					value = getString(R.string.common_not_binded);
					setMenu(R.id.settings_text_mobile, R.drawable.security_3_nor,"", R.string.common_edit_mobile,
							value, labelColor, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(profile.mobile != null && !profile.mobile.equals("")){
										UnBindMobile(profile.mobile);
									}else{
										BindMobile();
									}
								}
							});
				}
				// finalValueName is reset before each social row so an unbound row shows no
				// nickname from an earlier row.
				finalValueName = "";
				// WeChat counts as bound when the open ID is non-empty and not the literal text
				// "null". The click handler instead chooses unbind or bind from wxUnionID.
				if (profile.wxOpenID != null && !profile.wxOpenID.isEmpty() && !profile.wxOpenID.equals("null") && profile.wxOpenID.length() > 0){//已绑定
					int labelColor = R.color.gray_black;
					finalValueName = profile.wxNickname;
					value = "已绑定";
					setMenu(R.id.settings_text_weixin, R.drawable.security_4_pre, finalValueName, R.string.common_edit_weixin, value,
							labelColor, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(profile.wxUnionID != null && !profile.wxUnionID.equals("") && !profile.wxUnionID.isEmpty()){
										showUnBindDialog("weixin");
									}else{
										showBindDialog("weixin");
									}
								}
							});

				}else{
					int labelColor = R.color.red_black;
					value = getString(R.string.common_not_binded);
					setMenu(R.id.settings_text_weixin, R.drawable.security_4_nor,finalValueName, R.string.common_edit_weixin,
							value, labelColor, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(profile.wxUnionID != null && !profile.wxUnionID.equals("") && !profile.wxUnionID.isEmpty()){
										showUnBindDialog("weixin");
									}else{
										showBindDialog("weixin");
									}
								}
							});
				}
				finalValueName = "";
				// QQ follows the same rule as WeChat, but its click handler decides from qqOpenID.
				if (profile.qqOpenID != null && !profile.qqOpenID.isEmpty() && !profile.qqOpenID.equals("null") && profile.qqOpenID.length() > 0){
					int labelColor = R.color.gray_black;
					finalValueName = profile.qqNickname;
					value = "已绑定";
					setMenu(R.id.settings_text_qq, R.drawable.security_5_pre, finalValueName, R.string.common_edit_qq, value,
							labelColor, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(profile.qqOpenID != null && !profile.qqOpenID.equals("") && !profile.qqOpenID.isEmpty()){
										showUnBindDialog("QQ");
									}else{
										showBindDialog("QQ");
									}
								}
							});
				}else{
					int labelColor = R.color.red_black;
					value = getString(R.string.common_not_binded);
					setMenu(R.id.settings_text_qq, R.drawable.security_5_nor, finalValueName,R.string.common_edit_qq,
							value, labelColor, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(profile.qqOpenID != null && !profile.qqOpenID.equals("") && !profile.qqOpenID.isEmpty()){
										showUnBindDialog("QQ");
									}else{
										showBindDialog("QQ");
									}
								}
							});
				}
				// The e-mail row opens SecurityBindActivity with type 1 whether or not an address
				// is bound. Only the label and icon differ.
				if (profile.email != null && profile.email.length() > 0){
					int labelColor = R.color.gray_black;
					valueName = profile.email;
					value = "已绑定";
					setMenu(R.id.settings_text_email, R.drawable.security_6_pre, valueName, R.string.security_bind_title_email, value,
							labelColor, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startBindActivity(1);
								}
							});

				}else{
					valueName = "";
					int labelColor = R.color.red_black;
					value = getString(R.string.common_not_binded);
					setMenu(R.id.settings_text_email, R.drawable.security_6_nor,valueName, R.string.security_bind_title_email,
							value, labelColor, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startBindActivity(1);
								}
							});
				}
            }
		} else {
			setActionLl.setVisibility(View.GONE);
		}
		//选择了重置密码方式
		if (mState == STATE_RESET_PWD_GET_ACCOUNT) {
			// Account lookup screen. The title and the input label or hint depend on mFlag. A flag
			// outside the three known values keeps the previous title.
			seQuLl.setVisibility(View.GONE);
			pwdChangeLl.setVisibility(View.GONE);
			getCurAccountLl.setVisibility(View.VISIBLE);
			etAccount = (EditText)findViewById(R.id.account_se_qu_et);
			if(mFlag == FLAG_BY_SE_QU){
				curTitle = getResources().getString(R.string.reset_pwd_by_se_qu);
			}else if(mFlag == FLAG_BY_EMAIL){
				curTitle = getResources().getString(R.string.reset_pwd_by_email);
			}else if(mFlag == FLAG_BY_PHONE){
				curTitle = getResources().getString(R.string.reset_pwd_by_phone);
			}
			titleType = 1;
			rightTitleStr = getResources().getString(R.string.emotion_delete_yes);
			leftTitleStr = getResources().getString(R.string.common_back);
			tv_lable = (TextView) findViewById(R.id.reset_pwd_get_account_label);
			if(mFlag == FLAG_BY_EMAIL){
				tv_lable.setText(R.string.se_qu_account_et_label_text_email);
				etAccount.setHint(R.string.se_qu_account_et_hint_email);
			}else if(mFlag == FLAG_BY_PHONE){
				tv_lable.setText(R.string.se_qu_account_et_label_text_phone);
				etAccount.setHint(R.string.se_qu_account_et_hint_phone);
			}
			// After the SMS is sent, the same container switches to code entry. The account field
			// is hidden, and the label shows mText after StringUtil.replaceAtIndex puts "****" at
			// index 3.
			if (mIsSmsSent) {
				curTitle = getResources().getString(R.string.common_reset_pwd);
				titleType = 1;
				String str = StringUtil.replaceAtIndex(mText, 3, "****");
				tv_lable.setText(getString(R.string.security_bind_text_hint_code_get_format, str));
				etAccount.setVisibility(View.GONE);
				mBindCode.setVisibility(View.VISIBLE);
				mBindCode.setFocusable(true);
				mButtonCode.setVisibility(View.VISIBLE);
			}
			if (preAccount != null) {
				etAccount.setText(preAccount);
				preAccount = null;
			}

		} else {
			getCurAccountLl.setVisibility(View.GONE);
		}



		//选择了修改密码
		if (mState == STATE_MODIFY_PWD) {
			// Both password fields take the new password. The auto-login label is hidden here and
			// shown only in the reset state.
			leftTitleStr = getResources().getString(R.string.account_security_str);
			curTitle = getResources().getString(R.string.modify_pwd);
			seQuLl.setVisibility(View.GONE);
			pwdChangeLl.setVisibility(View.VISIBLE);
			etInputOrigin = (EditText) findViewById(R.id.pwd_input_et_origin);
			etInputNew = (EditText) findViewById(R.id.pwd_input_et_new);
			findViewById(R.id.reset_pwd_auto_login_label).setVisibility(View.GONE);
			titleType = 1;
			rightTitleStr = getResources().getString(R.string.sure_modify);
		}
		//还原过程
		else if (mState == STATE_MODIFY_SE_QU || mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
			//重置过程比较特殊，没有第一次填写旧的密码过程
			if (mState != STATE_RESET_PWD_BY_SE_QU) {
				pwdChangeLl.setVisibility(View.GONE);
			} else {
				pwdChangeLl.setVisibility(View.VISIBLE);
			}
			if (mState == STATE_MODIFY_SE_QU) {
				if(ProfileDao.getCurrent().questionsEnabled == 0){
					curTitle = getResources().getString(R.string.modify_security_set_questions);
				}else{
					curTitle = getResources().getString(R.string.modify_security_modify_questions);
				}
				titleType = 1;
				rightTitleStr = getResources().getString(R.string.common_save);
				leftTitleStr = getResources().getString(R.string.account_security_str);
			} else if (mState == STATE_VERIFY_SE_QU) {
				curTitle = getResources().getString(R.string.common_reset_pwd);
				TextView tv = (TextView) findViewById(R.id.modify_se_qu_tip);
				tv.setText(R.string.common_reset_by_se_label_tx);
				titleType = 1;
				rightTitleStr = getResources().getString(R.string.emotion_delete_yes);
				seQuLl.setVisibility(View.VISIBLE);
			} else if (mState == STATE_RESET_PWD_BY_SE_QU) {
				seQuLl.setVisibility(View.GONE);
				etInputNew = (EditText) findViewById(R.id.pwd_input_et_new);
				etInputOrigin = (EditText) findViewById(R.id.pwd_input_et_origin);
				etInputNew.setHint(R.string.change_pwd_input_login_confirm_new_pwd);
				etInputOrigin.setHint(R.string.change_pwd_input_login_new_pwd);
				titleType = 1;
				rightTitleStr = getResources().getString(R.string.common_save);
				findViewById(R.id.origin_pwd_root).setVisibility(View.VISIBLE);
				findViewById(R.id.reset_pwd_auto_login_label).setVisibility(View.VISIBLE);
			}
			// Each question label is tagged with its own AutoCompleteTextView so TvListener can
			// fetch that view through getTag.
			if (mState != STATE_RESET_PWD_BY_SE_QU) {
				final View seRoot1 = findViewById(R.id.se_qu_1);
				final View seRoot2 = findViewById(R.id.se_qu_2);
				final View seRoot3 = findViewById(R.id.se_qu_3);
				selectionViews = new View[] { seRoot1, seRoot2, seRoot3 };
				for (View selectionView : selectionViews) {
					final AutoCompleteTextView auct = (AutoCompleteTextView) selectionView.findViewById(R.id.auto_cmp);
					final TextView showTv = (TextView) selectionView.findViewById(R.id.tv_mask);
					showTv.setTag(auct);
				}

				EditText[] editors = new EditText[3];
				editors[0] = (EditText) selectionViews[0].findViewById(R.id.et_ans);
				editors[1] = (EditText) selectionViews[1].findViewById(R.id.et_ans);
				editors[2] = (EditText) selectionViews[2].findViewById(R.id.et_ans);

				// The first two answer fields move focus to the next field on the IME action. The
				// third uses DONE and hides the keyboard.
				for (int i = 0; i < 2; ++i) {
					editors[i].setImeOptions(EditorInfo.IME_ACTION_NEXT);
					editors[i].setOnEditorActionListener(new SecurityQuestionEditorActionListener(editors[i + 1]));
				}

				editors[2].setImeOptions(EditorInfo.IME_ACTION_DONE);
				editors[2].setOnEditorActionListener(new SecurityQuestionEditorActionListener(null));
			}
		}
		mTitleActionBar = (TitleActionBar) findViewById(R.id.pwd_confirm_qa_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(titleType, leftTitleStr, 0, curTitle, rightTitleStr);

	}
	/**
	 * Dialog for unbinding the mobile. The phone field is hidden. The code button starts a
	 * 60-second TimeCountUtil and requests an unbind code. The positive button sends a DELETE with
	 * the entered code, and on success clears the stored mobile and redraws.
	 */
	private void UnBindMobile(String mobile){
		new MDDialog.Builder(this,ViewGroup.LayoutParams.MATCH_PARENT)
				.setContentView(R.layout.content_mobile_dialog)

				.setTitle("解绑手机号")
				.setContentViewOperator(new MDDialog.ContentViewOperator() {
					@Override
					public void operate(View contentView) {
						ClearEditText ce = (ClearEditText) contentView.findViewById(R.id.cet_phone);
						ce.setVisibility(View.GONE);
						final TextView tv = (TextView) contentView.findViewById(R.id.tv_show_code);
						tv.setText("发送验证码");
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 60000 ms total with a 1000 ms tick. The timer drives the text
								// and enabled state of tv.
								final TimeCountUtil timeCountUtil = new TimeCountUtil(SecurityActivity.this, 60000, 1000, tv);//构造CountDownTimer对象
								timeCountUtil.start();
								OkHttpUtils
										.post(NewUrls.NEW_GET_UNBIND_MOBILE_CODE)
										.headers( "X-Kmx-Appname","jia")
										.headers("Authorization", AccountDao.getAuthHeader())
										.tag(this)
										.execute(new StringCallback() {
											@Override
											public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
												super.onError(isFromCache, call, response, e);
												// On failure the timer is cancelled and onFinish
												// runs at once, so the send button is restored
												// immediately.
												timeCountUtil.cancel();
												timeCountUtil.onFinish();
												// With no HTTP response, as on a network failure,
												// there is no body to hand to ExceptionUtils.
												if (response == null) {
													return;
												}
												ResponseBody responseBody=response.body();
												try {
													String body=responseBody.string().toString();
													ExceptionUtils.fromJsonUtils(tv,body);
												} catch (IOException e1) {
													e1.printStackTrace();
												}
											}

											@Override
											public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
												UIUtils.showToastSafe("发送成功");
											}
										});
							}
						});
					}
				})
				.setPositiveButtonMultiListener(new MDDialog.OnMultiClickListener() {
					@Override
					public void onClick(View clickedView, View contentView) {
						final ClearEditText code = (ClearEditText) contentView.findViewById(R.id.cet_code);

						// The code goes as the vcode parameter on a DELETE with an empty JSON
						// body.
						OkHttpUtils
								.delete(NewUrls.NEW_GET_UNBIND_MOBILE)
								.headers( "X-Kmx-Appname","jia")
								.headers("Authorization", AccountDao.getAuthHeader())
								.params("vcode",code.getText().toString().trim())
								.content("{}")
								.tag(this)
								.execute(new StringCallback() {
									@Override
									public void onBefore(BaseRequest request) {
										super.onBefore(request);
										LemonBubble.showRoundProgress(SecurityActivity.this, "解绑中...");
									}

									@Override
									public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
										UIUtils.showToastSafe("解绑成功");
										LemonBubble.showRight(SecurityActivity.this, "解绑成功", 2000);
										// The local profile is cleared before setViews so the
										// mobile row redraws as unbound.
										ProfileDao.updateMobile("");
										setViews();
									}
									@Override
									public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
										super.onError(isFromCache, call, response, e);
										if (response != null) {
											ResponseBody responseBody=response.body();
											try {
												String body=responseBody.string().toString();
												ExceptionUtils.fromJsonUtils(etInputOrigin,body);
											} catch (IOException e1) {
												e1.printStackTrace();
											}
										}
										LemonBubble.showError(SecurityActivity.this, "解绑失败", 2000);
										UIUtils.showToastSafe("解绑失败");
									}
								});
					}
				})
				.setNegativeButtonMultiListener(new MDDialog.OnMultiClickListener() {
					@Override
					public void onClick(View clickedView, View contentView) {
						UIUtils.showToastSafe("解绑取消了哦~");
					}
				})
				.setBackgroundCornerRadius(5)
				.setWidthMaxDp(400)
				.create()
				.show();
	}
	/**
	 * Dialog for binding a mobile. The code button first checks the number with TelNumMatch, then
	 * starts the 60-second timer and requests a code. The positive button PUTs code and number to
	 * the same endpoint the unbind dialog DELETEs.
	 */
	private void BindMobile(){
		new MDDialog.Builder(this,ViewGroup.LayoutParams.MATCH_PARENT)
				.setContentView(R.layout.content_mobile_dialog)

				.setTitle("绑定手机")
				.setContentViewOperator(new MDDialog.ContentViewOperator() {
					@Override
					public void operate(View contentView) {
						final ClearEditText et = (ClearEditText) contentView.findViewById(R.id.cet_phone);

						final TextView tv = (TextView) contentView.findViewById(R.id.tv_show_code);

						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String phone = et.getText().toString().trim();
								if (TelNumMatch.isValidPhoneNumber(phone)) {

									final TimeCountUtil timeCountUtil = new TimeCountUtil(SecurityActivity.this, 60000, 1000, tv);//构造CountDownTimer对象
									timeCountUtil.start();
									OkHttpUtils
											.post(NewUrls.NEW_GET_BIND_MOBILE_CODE)
											.headers( "X-Kmx-Appname","jia")
											.headers("Authorization", AccountDao.getAuthHeader())
											.params("mobile",phone)
											.tag(this)
											.execute(new StringCallback(){
												@Override
												public void onBefore(BaseRequest request) {
													super.onBefore(request);
													LemonBubble.showRoundProgress(SecurityActivity.this, "验证码发送中...");
												}
												@Override
												public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
													super.onError(isFromCache, call, response, e);
													LemonBubble.showError(SecurityActivity.this, "验证码发送失败", 2000);
													timeCountUtil.cancel();
													timeCountUtil.onFinish();
													if (response == null) {
														return;
													}
													ResponseBody body = response.body();
													try {
														String result = body.string();
														ExceptionUtils.fromJsonUtils(etInputOrigin, result);
													} catch (Exception e1) {
														e1.printStackTrace();
														LogUtils.e("body", e1);
													}
												}

												@Override
												public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
													UIUtils.showToastSafe("验证码发送成功");
													LemonBubble.showRight(SecurityActivity.this, "验证码发送成功", 2000);
												}
											});
								} else {
									UIUtils.showToastSafe("请输入正确的手机号哦~");
								}

							}
						});
					}
				})
				.setPositiveButtonMultiListener(new MDDialog.OnMultiClickListener() {
					@Override
					public void onClick(View clickedView, View contentView) {
						final ClearEditText code = (ClearEditText) contentView.findViewById(R.id.cet_code);
						final ClearEditText phone = (ClearEditText) contentView.findViewById(R.id.cet_phone);
						// The submitted number is captured as final, so the success callback
						// stores exactly what was sent.
						final String mobile = phone.getText().toString().trim();

						OkHttpUtils
								.put(NewUrls.NEW_GET_UNBIND_MOBILE)
								.headers( "X-Kmx-Appname","jia")
								.headers("Authorization", AccountDao.getAuthHeader())
								.params("vcode",code.getText().toString().trim())
								.params("mobile",mobile)
								.tag(this)
								.execute(new StringCallback() {
									@Override
									public void onBefore(BaseRequest request) {
										super.onBefore(request);
										LemonBubble.showRoundProgress(SecurityActivity.this, "绑定中...");
									}

									@Override
									public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
										UIUtils.showToastSafe("绑定成功");
										LemonBubble.showRight(SecurityActivity.this, "绑定成功", 2000);
										ProfileDao.updateMobile(mobile);
										setViews();
									}
									@Override
									public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
										super.onError(isFromCache, call, response, e);
										LemonBubble.showError(SecurityActivity.this, "绑定失败", 2000);
										UIUtils.showToastSafe("绑定失败了哦~");
										if (response == null) {
											return;
										}
										ResponseBody body=response.body();
										try {
											String result=body.string().toString();
											ExceptionUtils.fromJsonUtils(etInputOrigin,result);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									}
								});
					}
				})
				.setNegativeButtonMultiListener(new MDDialog.OnMultiClickListener() {
					@Override
					public void onClick(View clickedView, View contentView) {
						UIUtils.showToastSafe("绑定取消了哦~");
					}
				})
				.setBackgroundCornerRadius(5)
				.setWidthMaxDp(400)
				.create()
				.show();
	}

    /**
     * Confirms and unbinds a social account. "QQ" or "weixin" chooses the endpoint stored in
     * sanfangUrl; any other value leaves the previous URL. On success the matching local binding
     * fields are blanked and the screen redraws.
     */
    private void showUnBindDialog(final String sanfang){
		new MDDialog.Builder(this,ViewGroup.LayoutParams.MATCH_PARENT)
				.setTitle("解除绑定")
				.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(sanfang.equals("QQ")){
							sanfangUrl = NewUrls.NEW_GET_BIND_QQ;
						}else if(sanfang.equals("weixin")){
							sanfangUrl = NewUrls.NEW_GET_BIND_WEIXIN;
						}
						OkHttpUtils
								.delete(sanfangUrl)
								.headers( "X-Kmx-Appname","jia")
								.headers("Authorization", AccountDao.getAuthHeader())
								.content("{}")
								.tag(this)
								.execute(new StringCallback() {
									@Override
									public void onBefore(BaseRequest request) {
										super.onBefore(request);
										LemonBubble.showRoundProgress(SecurityActivity.this, "解除绑定中...");
									}

									@Override
									public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
										UIUtils.showToastSafe("解绑成功");
										LemonBubble.showRight(SecurityActivity.this, "解绑成功", 2000);
										if(sanfang.equals("weixin")){
											// Blanks the four stored WeChat values and the three
											// QQ values, so the row's bound checks fail on the
											// next redraw.
											ProfileDao.updateXeiXin("","","","");
										}else if(sanfang.equals("QQ")){
											ProfileDao.updateQQ("","","");
										}
										setViews();
									}
									@Override
									public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
										super.onError(isFromCache, call, response, e);
										LemonBubble.showError(SecurityActivity.this, "解绑失败", 2000);
										UIUtils.showToastSafe("解绑失败");
										if (response == null) {
											return;
										}
										ResponseBody responseBody=response.body();
										try {
											String body=responseBody.string().toString();
											ExceptionUtils.fromJsonUtils(etInputNew,body);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									}
								});

					}
				})
				.setNegativeButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.showToastSafe("解绑取消了哦~");
					}
				})
				.setBackgroundCornerRadius(5)
				.setWidthMaxDp(400)
				.create()
				.show();
	}

    /**
     * Scratch nickname shown on the WeChat and QQ rows. setViews resets it before each row.
     */
    String finalValueName = "";
	/**
	 * Starts platform authorization through the share SDK; the result arrives in umAuthListener.
	 * Values other than "QQ" and "weixin" do nothing. It uses the mShareAPI assigned in onResume
	 * or onActivityResult.
	 */
	private void showBindDialog(String sanfang){
		if(sanfang.equals("QQ")){
			mShareAPI.getPlatformInfo(SecurityActivity.this, SHARE_MEDIA.QQ, umAuthListener);
		}else if(sanfang.equals("weixin")){
			mShareAPI.getPlatformInfo(SecurityActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
		}
    }
	/**
	 * Endpoint of the last social bind or unbind, set by showUnBindDialog and by umAuthListener.
	 */
	String sanfangUrl = "";
	/**
	 * Handles the platform authorization result. On success it PUTs the open ID, token and screen
	 * name, plus the union ID for WeChat, to that platform's bind endpoint. On a successful reply
	 * it saves them in ProfileDao and redraws. A null data map does nothing.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(final SHARE_MEDIA platform, int action, final Map<String, String> data) {
			if (data != null) {
				final String openId = data.get("openid");
				final String accessToken = data.get("access_token");
				final String nickname = data.get("screen_name");
				HttpParams params = new HttpParams();
				params.put("openID", openId);
				params.put("accessToken", accessToken);
				params.put("nickname", data.get("screen_name"));
				if (platform == SHARE_MEDIA.WEIXIN) {
					final String unionID = data.get("unionid");
					sanfangUrl = NewUrls.NEW_GET_BIND_WEIXIN;
					params.put("unionID", unionID);

				}else if(platform == SHARE_MEDIA.QQ){
					sanfangUrl = NewUrls.NEW_GET_BIND_QQ;
				}

				OkHttpUtils
						.put(sanfangUrl)
						.headers( "X-Kmx-Appname","jia")
						.headers("Authorization", AccountDao.getAuthHeader())
						.params(params)
						.tag(this)
						.execute(new StringCallback() {
							@Override
							public void onBefore(BaseRequest request) {
								super.onBefore(request);
								LemonBubble.showRoundProgress(SecurityActivity.this, "绑定中...");
							}

							@Override
							public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
								UIUtils.showToastSafe("绑定成功");
								LemonBubble.showRight(SecurityActivity.this, "绑定成功", 2000);
								// The same map keys sent to the server are stored locally, so the
								// WeChat row's bound check on openID passes after setViews.
								if(platform == SHARE_MEDIA.WEIXIN) {
									ProfileDao.updateXeiXin(openId, accessToken, data.get("unionid"), nickname);
								}else if(platform == SHARE_MEDIA.QQ){
									ProfileDao.updateQQ(openId, accessToken, nickname);
								}
								setViews();

							}
							@Override
							public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
								super.onError(isFromCache, call, response, e);
								UIUtils.showToastSafe("绑定失败");
								LemonBubble.showError(SecurityActivity.this, "绑定失败", 2000);
								if (response == null) {
									return;
								}
								ResponseBody responseBody = response.body();
								try {
									String body = responseBody.string().toString();
									ExceptionUtils.fromJsonUtils(etInputOrigin, body);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}

							@Override
							public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
								super.onAfter(isFromCache, s, call, response, e);
								// onAfter runs after both success and error, so both platforms'
								// authorizations are cleared and the next bind asks the user
								// again.
								mShareAPI.deleteOauth(SecurityActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
								mShareAPI.deleteOauth(SecurityActivity.this, SHARE_MEDIA.QQ, umAuthListener);
							}
						});
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			UIUtils.showToastSafe("授权失败");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			UIUtils.showToastSafe("授权取消");
		}

	};

	/**
	 * Fills one menu row: icon, label, optional value text in the given colour, and optional name.
	 * The row's click listener is replaced on each call, so the latest redraw's listener wins.
	 */
	private void setMenu(int id,int drawable,String isName, int labelStringId, String value, int valueTextColorId,
			 View.OnClickListener callback) {
		View menu = findViewById(id);
		menu.setOnClickListener(callback);
		ImageView ivLogo = (ImageView) menu.findViewById(R.id.iv_logo);
		ivLogo.setImageResource(drawable);
		TextView label = (TextView) menu.findViewById(R.id.select_tv);
		label.setText(labelStringId);
		label.setVisibility(View.VISIBLE);

		ImageView tagImage = (ImageView) menu.findViewById(R.id.extra_iv);
		tagImage.setVisibility(View.GONE);

		final TextView label1 = (TextView) menu.findViewById(R.id.extra_tv);
		label1.setTextColor(getResources().getColor(valueTextColorId));
		// A null value hides the value text. An empty string still shows it, but blank.
		if (value != null) {
			label1.setText(value);
			label1.setVisibility(View.VISIBLE);
		} else {
			label1.setVisibility(View.GONE);
		}
		KTextView kvName = (KTextView) menu.findViewById(R.id.kv_name);
		// The name view is shown only for a non-empty name. Callers pass "" when there is none.
		if(!isName.isEmpty() && !isName.equals("") && isName != null){
			kvName.setText(isName);
			kvName.setVisibility(View.VISIBLE);
		}else{
			kvName.setVisibility(View.GONE);
		}
		ImageView tagarrow = (ImageView) menu.findViewById(R.id.item_arrow);
		tagarrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Reset after answering the questions. The two password fields are checked in order: new
	 * password, confirmation, then equality. The answers are then collected from selectionViews,
	 * which still hold the rows filled in STATE_VERIFY_SE_QU, and sent with email and the new
	 * password. Success opens HomeActivity with CLEAR_TOP and finishes this activity.
	 */
	private void onResetBySeQu() {
		String newPwd = etInputOrigin.getText().toString().trim();
		String newConfirmPwd = etInputNew.getText().toString().trim();
		int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
		if (msg != -1) {
			showPwdInvalidDialog(etInputOrigin, msg);
		} else {
			msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
			if (msg != -1) {
				showPwdInvalidDialog(etInputNew, msg);
			} else {
				if (newPwd.equals(newConfirmPwd) == false) {
					showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
				} else {
					List<String> paras = new ArrayList<String>();
					boolean isEmpty = buildRestSeQuestionsPara(paras);
					if (isEmpty) {
						activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
					} else {
						TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.resetPwdBySecurityQuestions(email, newPwd, paras), new TaskUtil.ProtocolCompletion() {

							@Override
							public void onComplete(int result, XddException e) {
								closeProgressBar();
								LogUtils.e("--------",""+result);
								if (result == 0) {
									Intent intent = new Intent(SecurityActivity.this, HomeActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									// close current activity
									finish();
								} else {
									// Any non-zero result gets the same fixed toast. The
									// completion does not inspect the exception.
									activityToast.show("bad para", Toast.LENGTH_LONG);
								}
							}

						});
						// The progress bar is started after executeProtocol and receives the task
						// thread it returned.
						startProgressBar(R.string.processing_saving_settings, tst);
					}
				}
			}
		}

	}

	/**
	 * Sends the typed answers for the looked-up account. On 0 it moves to STATE_RESET_PWD_BY_SE_QU
	 * for the new-password form. Any other code only toasts.
	 */
	private void onVerifySeQu() {
		List<String> paras = new ArrayList<String>();
		boolean isEmpty = buildRestSeQuestionsPara(paras);
		if (isEmpty) {
			activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
		} else {
			TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.verifySecurityQuestions(email, paras), new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int result, XddException e) {
					closeProgressBar();
					if (result == 0) {
						mState = STATE_RESET_PWD_BY_SE_QU;
						setViews();
					} else {
						activityToast.show(R.string.verify_se_wrong_tip, Toast.LENGTH_LONG);
					}
				}

			});
			startProgressBar(R.string.verifying, tst);
		}

	}

	private void onModifySeQu() {
		doModifySeQuestions();
	}

	/**
	 * Shows a modal message. Its OK button refocuses the offending field after a 100 ms delay
	 * through GetFocusRunnable.
	 */
	private void showPwdInvalidDialog(EditText et, int msg) {
		AlertDialog ad = new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(R.string.common_ok, new InvalidPasswordDialogOnClickListener(et)).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * Changes the password using originPwd from the dialog or intent, and the new password
	 * validated the same way as on reset. Success clears both fields and returns to the menu. Any
	 * failure code shows the wrong-original-password dialog, and only while the activity is
	 * showing.
	 */
	private void onModifyPwd() {
		String newPwd = etInputOrigin.getText().toString().trim();
		String newConfirmPwd = etInputNew.getText().toString().trim();
		int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
		if (msg != -1) {
			showPwdInvalidDialog(etInputOrigin, msg);
		} else {
			msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
			if (msg != -1) {
				showPwdInvalidDialog(etInputNew, msg);
			} else {
				if (newPwd.equals(newConfirmPwd) == false) {
					showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
				} else {
					TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.changePwd(originPwd, newPwd), new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int result, XddException e) {
							closeProgressBar();
							if (result == 0) {
								activityToast.show(R.string.modify_pwd_success, Toast.LENGTH_LONG);
								// clear input data
								etInputOrigin.setText("");
								etInputNew.setText("");
								mState = STATE_SELECT_ACTION;
								setViews();
							} else {
								if (SecurityActivity.this.isShowing()) {
									AlertDialog ad = new AlertDialog.Builder(SecurityActivity.this).setTitle(R.string.origin_pwd_wrong)
										  .setPositiveButton(R.string.emotion_delete_yes, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                          XddApp.handler.postDelayed(new GetFocusRunnable(etInputOrigin), 100); 
										      }
										  }).create();
									ad.setCanceledOnTouchOutside(false);
									ad.show();
								}
							}
						}
					});
					startProgressBar(R.string.processing_saving_settings, tst);
				}

			}
		}
	}

	/**
	 * Handles the lookup screen's right button according to mFlag. E-mail is checked against
	 * emailReg and then reset. Phone either sends the SMS or, once sent, verifies the code. Any
	 * other flag fetches the account's security questions.
	 */
	private void onSaveGetAccount() {
		email = etAccount.getText().toString();
		if (email == null || email.length() == 0) {
			if (mFlag == FLAG_BY_EMAIL) {
				activityToast.show(R.string.se_qu_account_et_hint_email, Toast.LENGTH_LONG);
			} else if (mFlag == FLAG_BY_PHONE) {
				activityToast.show(R.string.se_qu_account_et_hint_phone, Toast.LENGTH_LONG);
			} else {
				activityToast.show(R.string.se_qu_account_et_hint, Toast.LENGTH_LONG);
			}
		} else {
			if (mFlag == FLAG_BY_EMAIL) {
				Pattern regex = Pattern.compile(emailReg);
				Matcher mch = regex.matcher(email);
				boolean isMatch = mch.matches();
				if (isMatch) {
					resetPassword(email);
				} else {
					Toast.makeText(this, R.string.email_error_tips, Toast.LENGTH_LONG).show();
				}
			} else if (mFlag == FLAG_BY_PHONE) {
				// isValid checks the number, or the code once mIsSmsSent is set. The same button
				// then moves from sending to verifying.
				if (isValid(etAccount, mFlag, mIsSmsSent, mBindCode)) {
					if (mIsSmsSent) {
						VerifyCode();
					} else {
						sendSms();
					}
				}
			} else {
				TaskUtil.TaskThread tst = TaskUtil.executeProtocol(new GetUserQuestions(email), new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int result, XddException e) {
						closeProgressBar();
						// Result codes: 400 clears and refocuses the account field; 0 with
						// questions moves to verification; 403 reports an unknown account. Other
						// codes only close the progress bar.
						if (result == 400) {
							activityToast.show(R.string.reset_pwd_account_wrong_tip, Toast.LENGTH_LONG);
							SecurityActivity.this.etAccount.setText("");
							SecurityActivity.this.etAccount.requestFocus();
						} else if (result == 0) {
							if (mySeQuestions == null || mySeQuestions.size() == 0) {
								activityToast.show(R.string.no_se_qu_found_tip, Toast.LENGTH_LONG);
							} else {
								mState = STATE_VERIFY_SE_QU;
								// setViews must run before layoutViews, because it builds
								// selectionViews for the verify state and layoutViews fills those
								// rows.
								setViews();
								layoutViews();
							}
						} else if(result == 403){
							activityToast.show(R.string.security_account_none_exist, Toast.LENGTH_LONG);
						}
					}

				});
				startProgressBar(R.string.main_menu_processing_loading, tst);
			}
		}

	}

	/**
	 * Asks for the current password, reusing the reset dialog layout with its reset_email field as
	 * the input. A titleId of 0 selects the default "enter password" title. The dialog is shown
	 * only while the activity is showing. Cancel and the back key clear both menu flags, so no
	 * later fetch routes anywhere.
	 */
	private void showInputPwdDialog(int titleId) {
		inputPwdView = getLayoutInflater().inflate(R.layout.reset_password_dialog, null);
		EditText et = ((EditText) inputPwdView.findViewById(R.id.reset_email));
		et.setHint(R.string.modify_security_questions_dialog_hint);

		TextView tv = (TextView)inputPwdView.findViewById(R.id.dialog_tip);
		tv.setText(R.string.modify_security_questions_dialog_tip);
		if (titleId == 0) {
			titleId = R.string.enter_pwd;
		}
		// OK is handled by DoModifyQuesListener, which validates the input and either reopens this
		// dialog or starts the question fetch.
		inputPwdDialog = new AlertDialog.Builder(this). 
									setTitle(titleId).
									setView(inputPwdView).
									setPositiveButton(R.string.emotion_delete_yes, new DoModifyQuesListener()).
									setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputPwdDialog.dismiss();
					isShowSecurityQuestionAlert = false;
					isShowModifyAlert = false;
				}
			}).create();


		inputPwdDialog.setCanceledOnTouchOutside(false);
		inputPwdDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	
        	@Override
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isShowSecurityQuestionAlert = false;
					isShowModifyAlert = false;
				}
				return false;
        	}
        });

		if(isShowing()){
			inputPwdDialog.show();
		}

	}

	/**
	 * Puts three null slots in llStr, one per question row, so TvListener can set its row's list
	 * by index.
	 */
	private void initLlstr() {
		for (int i = 0; i < 3; i++) {
			llStr.add(null);
		}
	}
	/**
	 * Reads the start state, password and prefilled account from the intent, and finishes unless
	 * the state is one of the four entry states. Lookup also reads mFlag. STATE_MODIFY_SE_QU opens
	 * the password dialog at once, since the questions cannot be fetched without originPwd.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_activity);
		// Setup is skipped when mInitViewFail is set.
		if (!mInitViewFail) {
			mState = getIntent().getIntExtra("com.brinotro.xdddev.jia.Type", -1);
			originPwd = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
			preAccount = getIntent().getStringExtra("com.brinotro.xdddev.jia.Object");
			if (mState != STATE_MODIFY_PWD && mState != STATE_MODIFY_SE_QU && mState != STATE_RESET_PWD_GET_ACCOUNT
					&& mState != STATE_SELECT_ACTION) {
				finish();
			} else {
				
				if (mState == STATE_RESET_PWD_GET_ACCOUNT) {
					mFlag = getIntent().getIntExtra("com.brinotro.xdddev.jia.flag", -1);
				}
				initLlstr();
				setViews();
				if (mState == STATE_MODIFY_SE_QU) {
					isShowSecurityQuestionAlert = true;
					showInputPwdDialog(0);
				}
			}
		}

	}
	
	/**
	 * Saves account, e-mail, original password and state. mFlag and mIsSmsSent are not saved, so a
	 * restore falls back to what onCreate reads from the intent.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	if (outState != null) {
    		outState.putString(BUNDLE_SAVED_ACCOUNT, preAccount);
    		outState.putString(BUNDLE_SAVED_EMAIL, email);
    		outState.putString(BUNDLE_SAVED_ORIGIN_PASSWORD, originPwd);
    		outState.putInt(BUNDLE_SAVED_STATUS, mState);
    	}
    	super.onSaveInstanceState(outState); 
    }
	
	/**
	 * Restores the four values and rebuilds the state. STATE_MODIFY_SE_QU refetches questions with
	 * the restored originPwd. The two question states fall back to lookup and rerun it with the
	 * saved e-mail. An unknown state returns early without calling super.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			preAccount = savedInstanceState.getString(BUNDLE_SAVED_ACCOUNT);
			email = savedInstanceState.getString(BUNDLE_SAVED_EMAIL);
			originPwd = savedInstanceState.getString(BUNDLE_SAVED_ORIGIN_PASSWORD);
			mState = savedInstanceState.getInt(BUNDLE_SAVED_STATUS);
			switch (mState) {
			case STATE_MODIFY_PWD:
			case STATE_RESET_PWD_GET_ACCOUNT:
			case STATE_SELECT_ACTION:
				break;
			case STATE_MODIFY_SE_QU:
				isShowSecurityQuestionAlert = true;
				getRelatedSeQuestions();
				break;
			case STATE_VERIFY_SE_QU:
			case STATE_RESET_PWD_BY_SE_QU:
				mState = STATE_RESET_PWD_GET_ACCOUNT;
				// setViews looks up etAccount only in the lookup state, so it may still be null
				// here.
				if (etAccount == null) {
					etAccount = (EditText)findViewById(R.id.account_se_qu_et);
				}
				etAccount.setText(email);
				onSaveGetAccount();
				break;
				default:
					return;
			}
			setViews();
			
		}
		 super.onRestoreInstanceState(savedInstanceState);
		 
	}

	/**
	 * Fills the three question rows. The user's stored questions are used only when there are
	 * exactly three, each stored as "question\nanswer". For example, "Q\nA" shows "Q" with answer
	 * "A" when modifying, and an empty answer when verifying. Otherwise the first three system
	 * questions appear with empty answers.
	 */
	private void layoutViews() {
		boolean isUseEverQues = true;
		if (mySeQuestions == null || mySeQuestions.size() != 3) {
			isUseEverQues = false;
		}
		TextView tvLabel = (TextView) findViewById(R.id.modify_se_qu_tip);
		if (!isUseEverQues) {
			tvLabel.setText(R.string.setting_security_question);
		}

		for (int i = 0; i < 3; ++i) {
			View view = selectionViews[i];
			TextView tv = (TextView) view.findViewById(R.id.tv_mask);
			EditText et = (EditText) view.findViewById(R.id.et_ans);

			// Verification only asks for answers, so only the modify state attaches a drop-down
			// and the label-tap picker.
			if (mState != STATE_VERIFY_SE_QU) {
				AutoCompleteTextView auct = (AutoCompleteTextView) view.findViewById(R.id.auto_cmp);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, filterSeQuestions);
				auct.setAdapter(adapter);
				auct.setOnItemClickListener(new AutoItemListner(tv, i));
			}
			String useText;
			String useAns;

			//使用服务器端返回的列表+我对我自己的当前的套题的印象
			if (isUseEverQues) {
				String[] strs = mySeQuestions.get(i).split("\n");
				useText = strs[0];
				if (mState != STATE_VERIFY_SE_QU) {
					useAns = strs[1];
				} else {
					useAns = "";
				}
			} else {
				useText = allSeQuestions.get(i);
				useAns = "";
			}
			tv.setText(useText);
			et.setText(useAns);
		}

		if (mState != STATE_VERIFY_SE_QU) {
			setOnlyTextSelection();
		}
	}

	/**
	 * Returns the trimmed question text of all three rows. TvListener uses it to keep a question
	 * from appearing in two rows.
	 */
	private List<String> buildOnlyStrListForAutoTextView() {
		List<String> existStr = new ArrayList<String>();
		for (int i = 0; i < 3; ++i) {
			TextView tv = (TextView) selectionViews[i].findViewById(R.id.tv_mask);
			existStr.add(tv.getText().toString().trim());
		}
		return existStr;
	}

	private void hideKeyBoard() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (m != null) {
			View focusView = getCurrentFocus();
			if (focusView != null) {
				IBinder ib = focusView.getWindowToken();
				if (ib != null) {
					m.hideSoftInputFromWindow(ib, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	private void setOnlyTextSelection() {
		for (int i = 0; i < 3; ++i) {
			TextView tv = (TextView) selectionViews[i].findViewById(R.id.tv_mask);
			tv.setOnClickListener(new TvListener(i));
		}
	}

	/**
	 * Fetches the system and user questions with originPwd. On 0 it routes by the menu flags:
	 * questions go to the modify-questions form, password goes to the modify-password form. A 403
	 * reopens the password dialog with a retry title. Other codes report no connection.
	 */
	private void getRelatedSeQuestions() {
		TaskUtil.TaskThread tst = TaskUtil.executeProtocol(new GetSeQuesTask(), new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int result, XddException e) {
				closeProgressBar();
				if (result == 0) {
					if (isShowSecurityQuestionAlert) {
						mState = STATE_MODIFY_SE_QU;
						setViews();
						layoutViews();
						// setViews hides seQuLl in the menu state and leaves it alone in
						// STATE_MODIFY_SE_QU, so it is made visible here after the rows are
						// filled.
						seQuLl.setVisibility(View.VISIBLE);
					} else if (isShowModifyAlert) {
						mState = STATE_MODIFY_PWD;
						setViews();
					}

				} else if (result == 403) {
					showInputPwdDialog(R.string.wrong_pwd_request_retry);
				} else {
					activityToast.show(R.string.settings_no_connection, Toast.LENGTH_LONG);
				}
			}
		});
		startProgressBar(R.string.note_detail_update_note, tst);
	}

	/**
	 * Saves the three question-answer pairs with originPwd. Success returns to the menu, whose
	 * questions row then reads the current profile.
	 */
	private void doModifySeQuestions() {
		List<String> paras = new ArrayList<String>();
		boolean isEmpty = buildRestSeQuestionsPara(paras);
		if (isEmpty) {
			activityToast.show(R.string.modify_se_qu_empty_tip, Toast.LENGTH_LONG);
		} else {
			TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.setMeSecurityQuestions(originPwd, paras), new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int result, XddException e) {
					closeProgressBar();
					if (result == 0) {
						mState = STATE_SELECT_ACTION;
						setViews();
					} else {
						if (SecurityActivity.this.isShowing()) {
							activityToast.show(R.string.settings_no_connection, Toast.LENGTH_LONG);
						}
						
					}
				}

			});
			startProgressBar(R.string.operating, tst);
		}

	}

	/**
	 * Appends "question\nanswer" per row, the format layoutViews splits. It returns true and stops
	 * at the first empty answer, so paras may hold only some rows; every caller then discards it
	 * and shows a toast.
	 */
	private boolean buildRestSeQuestionsPara(List<String> paras) {
		boolean isEmpty = false;
		for (View selectionView : selectionViews) {
			TextView tv = (TextView) selectionView.findViewById(R.id.tv_mask);
			String qu = tv.getText().toString().trim();

			EditText et = (EditText) selectionView.findViewById(R.id.et_ans);
			String ans = et.getText().toString().trim();
			if (ans == null || ans.length() == 0) {
				isEmpty = true;
				break;
			}
			paras.add(qu + "\n" + ans);
			LogUtils.v(TAG, qu + ans);
		}
		return isEmpty;
	}

	private void clearEdit() {
		etInputNew.setText("");
		etInputOrigin.setText("");
	}

	/**
	 * Returns -1 when the text is valid, otherwise a message resource. Empty text gives the length
	 * error because "" is shorter than 6. The pwdType prompts apply only when getText returns
	 * null. For example, "abc12" fails on length and "abcdef!" fails on characters.
	 */
	private int validatePasswordTextView(TextView pwdTextView, int pwdType) {
		int alert = -1;
		boolean isNone = false;
		if (pwdTextView.getText() != null) {
			String tmp = pwdTextView.getText().toString();
			if (tmp.length() < PASSWORD_MIN_LENGTH) {
				alert = R.string.change_passwd_invalid_length;
			} else if (tmp.matches(REGEX_VALID_PASSWORD) == false) {
				alert = R.string.change_passwd_invalid_char;
			}
		} else {
			isNone = true;
		}
		if (alert == -1 && isNone == true) {
			switch (pwdType) {
			case PWD_TYPE_CURRENT:
				alert = R.string.change_passwd_input_old;
				break;
			case PWD_TYPE_NEW:
				alert = R.string.change_passwd_input_new;
				break;
			case PWD_TYPE_CONFIRM_NEW:
				alert = R.string.change_pwd_input_login_confirm_new_pwd;
				break;
			default:
				alert = R.string.password_alert_no_pwd;
			}
		}
		return alert;
	}

	/**
	 * In STATE_RESET_PWD_BY_SE_QU, mIsSmsSent decides whether the new password is sent with the
	 * SMS code or with the question answers.
	 */
	private void doRightTitleAction() {
		switch (mState) {
		case STATE_MODIFY_PWD:
			onModifyPwd();
			break;
		case STATE_MODIFY_SE_QU:
			onModifySeQu();
			break;
		case STATE_RESET_PWD_GET_ACCOUNT:
			onSaveGetAccount();
			break;
		case STATE_VERIFY_SE_QU:
			onVerifySeQu();
			break;
		case STATE_RESET_PWD_BY_SE_QU:
			if (mIsSmsSent) {
				onResetByMobile();
			} else {
				onResetBySeQu();
			}

			break;

		default:
			break;
		}
	}
	
	
	
	
	/**
	 * Phone lookup after sending the SMS returns to number entry. The two question states return
	 * to lookup. The modify forms return to the menu, clearing the password fields. Anything else
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if ((mState == STATE_RESET_PWD_GET_ACCOUNT) && (mFlag == FLAG_BY_PHONE) && mIsSmsSent) {
			mIsSmsSent = false;
			modifyMobileNumber();
		} else if (mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
			mState = STATE_RESET_PWD_GET_ACCOUNT;
			setViews();
		} else if (mState == STATE_MODIFY_SE_QU || mState == STATE_MODIFY_PWD) {
			if (mState == STATE_MODIFY_PWD) {
				clearEdit();
			}
			mState = STATE_SELECT_ACTION;
			setViews();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * LEFT mirrors back for the question and modify states and otherwise calls onBackPressed,
	 * which also covers the SMS code step. RIGHT runs the current state's save action.
	 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			if (mState == STATE_VERIFY_SE_QU || mState == STATE_RESET_PWD_BY_SE_QU) {
				mState = STATE_RESET_PWD_GET_ACCOUNT;
				setViews();
			} else if (mState == STATE_MODIFY_SE_QU || mState == STATE_MODIFY_PWD) {
				if (mState == STATE_MODIFY_PWD) {
					clearEdit();
				}
				mState = STATE_SELECT_ACTION;
				setViews();
			} else {
				onBackPressed();
			}
			break;
		case RIGHT:
			doRightTitleAction();
			break;
		default:
			break;
		}
	}
	
	/**
	 * AutoCompleteTextView item点击监听器
	 *
	 */
	private class AutoItemListner implements AdapterView.OnItemClickListener {

		/**
		 * tv is the row's question label, and index selects that row's list in llStr.
		 */
		private TextView tv;
		private int index;

		public AutoItemListner(TextView tv, int index) {
			this.tv = tv;
			this.index = index;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Positions match llStr[index], because TvListener fills the adapter and that list in
			// the same order.
			List<String> listStr = llStr.get(index);
			String str = listStr.get(arg2);
			tv.setText(str);

		}
	}
	
	/**
	 * On a tap of a question label, refills that row's drop-down with the system questions not
	 * shown in any row, each prefixed by a space, and records the list in llStr[index]. For
	 * example, with system questions A, B, C and D and rows showing A, B and C, the list holds
	 * only " D".
	 */
	private class TvListener implements View.OnClickListener {

		int index;

		public TvListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			hideKeyBoard();
			AutoCompleteTextView autv = (AutoCompleteTextView) v.getTag();
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) autv.getAdapter();
			List<String> newStrs = new ArrayList<String>();
			// The three row adapters were built over the same filterSeQuestions list, so clearing
			// and refilling here changes that shared list.
			adapter.clear();
			List<String> existStrs = buildOnlyStrListForAutoTextView();
			for (String str1 : allSeQuestions) {
				boolean isAdd = true;
				for (String str2 : existStrs) {
					if (str2.trim().equals(str1.trim())) {
						isAdd = false;
						break;
					}
				}
				if (isAdd == true) {
					newStrs.add(" " + str1.trim());
					adapter.add(" " + str1.trim());
				}
			}
			adapter.notifyDataSetChanged();
			autv.setText(" ");
			autv.requestFocus();
			LogUtils.v(TAG,""+llStr.size());
			LogUtils.v(TAG,""+index);
			llStr.set(index, newStrs);
		}

	}
	
	/**
	 * Validates the password typed in the dialog. If it is invalid, it toasts, clears the field
	 * and reopens the dialog; PWD_TYPE_NORMAL is 0, so the default title is used. If it is valid,
	 * it stores originPwd and starts the question fetch, whose 403 reopens the dialog.
	 */
	private class DoModifyQuesListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText et = ((EditText) inputPwdView.findViewById(R.id.reset_email));
			int msg = validatePasswordTextView(et, PWD_TYPE_NORMAL);
			if (msg != -1) {
				activityToast.show(msg, Toast.LENGTH_LONG);
				et.setText("");
				showInputPwdDialog(PWD_TYPE_NORMAL);
			} else {
				originPwd = et.getText().toString().trim();
				getRelatedSeQuestions();
			}
		}
		
	}
	
	/**
	 * Dismisses the invalid-password message and refocuses the field it named.
	 */
	private class InvalidPasswordDialogOnClickListener implements DialogInterface.OnClickListener{

		EditText et;
		
		public InvalidPasswordDialogOnClickListener(EditText et) {
			this.et = et;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			XddApp.handler.postDelayed(new GetFocusRunnable(et), 100);
		}
		
	}
	
	/**
	 * Moves the cursor to the end, focuses the field and asks for the keyboard. It is posted 100
	 * ms after a dialog closes.
	 */
	private class GetFocusRunnable implements Runnable {

		private EditText et;
		
		public GetFocusRunnable(EditText focusEt) {
			et = focusEt;
		}
		
		@Override
		public void run() {
			et.setSelection(et.length());
			et.requestFocus();
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(manager != null){
				manager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
			}

		}
		
	}
	
	/**
	 * Runs inside the executeProtocol task. It loads the system questions, appends them to
	 * filterSeQuestions with a leading space, then loads the user's questions with originPwd. The
	 * second call needs originPwd already set.
	 */
	private class GetSeQuesTask extends AbstractTask {

		@Override
		public void execute() throws Exception {
			AccountSecurityProtocol prol = AccountSecurityProtocol.getSysSecurityQuestions();
			prol.execute();
			allSeQuestions = prol.getQuesListResult();
			for (String str : allSeQuestions) {
				filterSeQuestions.add(" " + str);
			}
			prol = AccountSecurityProtocol.getMeSecurityQuestions(originPwd);
			prol.execute();
			mySeQuestions = prol.getQuesListResult();
		}
		
	}
	
	/**
	 * Loads the questions stored for the given account into mySeQuestions. onSaveGetAccount checks
	 * that list after the task completes.
	 */
	private class GetUserQuestions extends AbstractTask {

		String email;
		
		public GetUserQuestions(String email) {
			this.email = email;
		}
		
		@Override
		public void execute() throws Exception {
			AccountSecurityProtocol prol = AccountSecurityProtocol.getUserQuestions(email);
			prol.execute();
			mySeQuestions = prol.getQuesListResult();
		}
		
	}
	
	private class SecurityQuestionEditorActionListener implements TextView.OnEditorActionListener {

        private EditText mNext;

        public SecurityQuestionEditorActionListener(EditText nextEditor) {
            mNext = nextEditor;
        }
        
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Acts on an IME action (null event) or a non-down key event, so a key press is not
			// handled twice. It always returns true, consuming the action.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				if (mNext != null) {
					mNext.requestFocus();
				} else {
					InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
			}
			return true;
		}
	}



	//-----------------------sendsms----------------------------
	private void sendSms() {
		mText = etAccount.getText().toString();
		final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(MobileBindProtocol.sendSMS(mText, true),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, XddException e) {
						closeProgressBar();
						if (code == 0) {
							onSmsSent();
						} else if (code == 403) {
							showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client), etAccount);
						} else if (code == 404) {
							//账号不存在
							showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText), etAccount);
						} else if (code == 400) {
							showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), etAccount);
						} else {
							onException(code, e, -1);
						}
					}
				});

		startProgressBar(R.string.security_bind_processing, thread);
	}

	/**
	 * Uses a positive remaining count if one is left, else 60, then redraws into the code-entry
	 * layout.
	 */
	private void onSmsSent() {
		mIsSmsSent = true;
		startCountdown(counter > 0 ? counter : 60);
		setViews();
	}

	/**
	 * Sets the count and schedules the first tick one second later. Each tick reschedules itself
	 * from onCountingDown.
	 */
	private void startCountdown(long counterInit) {
		counter = counterInit;
		mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mShareAPI is assigned here and in onActivityResult, and onPause and onActivityResult use it.
		mShareAPI = UMShareAPI.get(this);
	}

	@Override
	protected void onDestroy() {
		// Removes pending ticks, so the handler does not update views after destroy.
		stopCountdown();
		super.onDestroy();
	}

	/**
	 * Each tick lowers counter by one and shows it. From 60 the button shows 59 down to 0, and the
	 * tick after 0 re-enables it with the normal label. After stopCountdown the counter is -1, so
	 * the next tick ends at once.
	 */
	private void onCountingDown() {
		boolean stop = false;
		synchronized (LOCK) {
			if (counter <= 0) {
				stop = true;
			} else {
				--counter;
			}
		}
		if (!stop) {
			mButtonCode.setEnabled(false);
			mButtonCode.setText(getString(R.string.security_bind_button_get_code_again_format, counter));
			mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
		} else {
			mButtonCode.setEnabled(true);
			mButtonCode.setText(R.string.security_bind_button_get_code);
		}
	}
	/**
	 * Checks the SMS code for the number. On 0 it moves to the new-password form; mIsSmsSent stays
	 * true, so saving goes through onResetByMobile. Codes 20012, 20013 and 20014 point at the code
	 * field, while 403 and 404 point at the account field.
	 */
	private void VerifyCode() {
		mText = etAccount.getText().toString();
		mCode = mBindCode.getText().toString();
		final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(MobileBindProtocol.verifyCode(mText, true,
				mCode), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException e) {
				closeProgressBar();
				if (code == 0) {
					mState  = STATE_RESET_PWD_BY_SE_QU ;
					setViews();
				} else if (code == 403) {
					showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client), etAccount);
				} else if (code == 404) {
					//账号不存在
					showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText), etAccount);
				} else if (code == 20013) {
					showAlertDialog(getString(R.string.security_bind_mobile_invalid_code), mBindCode);
				} else if (code == 20012) {
					showAlertDialog(getString(R.string.security_bind_input_code), mBindCode);
				} else if (code == 20014) {
					showAlertDialog(getString(R.string.security_bind_mobile_code_expired), mBindCode);
				} else {
					onException(code, e, -1);
				}
			}
		});

		startProgressBar(R.string.security_bind_processing, thread);
	}
	/**
	 * Stops the countdown and switches the lookup screen from code entry back to phone-number
	 * entry, leaving mState unchanged.
	 */
	private void modifyMobileNumber() {
		stopCountdown();
		mIsSmsSent = false;
		mBindCode.setVisibility(View.GONE);
		mButtonCode.setVisibility(View.GONE);
		tv_lable.setVisibility(View.VISIBLE);
		tv_lable.setText(R.string.se_qu_account_et_label_text_phone);
		etAccount.setVisibility(View.VISIBLE);
		etAccount.setHint(R.string.se_qu_account_et_hint_phone);
	}

	/**
	 * Sets counter to -1 under the lock and drops queued ticks. A later onSmsSent then starts
	 * again from 60.
	 */
	private void stopCountdown() {
		synchronized (LOCK) {
			counter = -1;
		}
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
	}

	/**
	 * Validates the two password fields like the other forms, then sends the lookup account, the
	 * verified code and the new password. The countdown stops on any result. Success opens
	 * HomeActivity and finishes. Error codes map to the same messages as VerifyCode.
	 */
	private void onResetByMobile() {
		String newPwd = etInputOrigin.getText().toString().trim();
		String newConfirmPwd = etInputNew.getText().toString().trim();
		int msg = validatePasswordTextView(etInputOrigin, PWD_TYPE_NEW);
		if (msg != -1) {
			showPwdInvalidDialog(etInputOrigin, msg);
		} else {
			msg = validatePasswordTextView(etInputNew, PWD_TYPE_CONFIRM_NEW);
			if (msg != -1) {
				showPwdInvalidDialog(etInputNew, msg);
			} else {
				if (newPwd.equals(newConfirmPwd) == false) {
					showPwdInvalidDialog(etInputNew, R.string.change_pwd_input_not_same);
				} else {
					TaskUtil.TaskThread tst = TaskUtil.executeProtocol(AccountSecurityProtocol.resetPwdByMobileCode(email, mCode, newPwd), new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int result, XddException e) {
							closeProgressBar();
							stopCountdown();
							if (result == 0) {
								Intent intent = new Intent(SecurityActivity.this, HomeActivity.class);
								startActivity(intent);
								// close current activity
								finish();
							} else if (result == 403) {
								showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_client), etAccount);
							} else if (result == 404) {
								//账号不存在
								showAlertDialog(getString(R.string.common_reset_pwd_by_mobile_format, mText), etAccount);
							} else if (result == 20013) {
								showAlertDialog(getString(R.string.security_bind_mobile_invalid_code), mBindCode);
							} else if (result == 20012) {
								showAlertDialog(getString(R.string.security_bind_input_code), mBindCode);
							} else if (result == 20014) {
								showAlertDialog(getString(R.string.security_bind_mobile_code_expired), mBindCode);
							} else {
								onException(result, e, -1);
							}
						}

					});
					startProgressBar(R.string.processing_saving_settings, tst);
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears both platforms' authorizations on every pause, using the mShareAPI assigned in
		// onResume or onActivityResult.
		mShareAPI.deleteOauth(this, SHARE_MEDIA.WEIXIN, umAuthListener);
		mShareAPI.deleteOauth(this, SHARE_MEDIA.QQ, umAuthListener);
	}

	/**
	 * Bound to the looper of the thread that creates the activity. It delivers the
	 * MESSAGE_COUNT_DOWN ticks to onCountingDown and passes any other message to the default
	 * handler.
	 */
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_COUNT_DOWN) {
                onCountingDown();
            } else {
                super.handleMessage(msg);
            }
        }
    };
}
