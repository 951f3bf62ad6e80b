/*
 * An Android login screen. It checks the typed login name and password, runs
 * AccountProtocol.signIn on a TaskUtil thread, and on success opens the requested activity or
 * HomeActivity. A horizontal strip of saved accounts lets an account with a stored token be
 * switched to directly. WeChat and QQ icons start UMShareAPI authorization, and the returned
 * platform data is posted to a server endpoint: a bound account is stored and opens HomeActivity,
 * while an unbound one goes to AccountBindActivity. Failure codes from the login flow go to
 * onException, which counts wrong passwords per login name across recreation and offers a password
 * reset on the third.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.net.Base64;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.AccountBindActivity;
import com.brinotro.xdddev.jia.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.jia.newadd.activity.NoPhoneAndLoginLoginActivity;
import com.brinotro.xdddev.jia.newadd.bean.SanFangInformationBean;
import com.brinotro.xdddev.jia.newadd.bean.SanSignBean;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.protocol.AccountProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.views.HorizontalListView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.BaseRequest;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用户登陆界面
 */
public class SignInActivity extends BaseActivity implements OnClickListener {
    public static final String PATTERN_EMAIL = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,2})$";
    /**
     * ID rule: a leading 0 or 9 followed by 5 to 11 digits, 6 to 12 digits in all; "012345"
     * matches, "112345" does not.
     */
    private static final String PATTERN_ID = "^[09]\\d{5,11}$";
    /**
     * Mobile rule: "1" followed by exactly 10 more digits. Because the ID rule needs a leading 0
     * or 9, no string matches both this and the ID rule.
     */
    private static final String PATTERN_MOBILE = "^1\\d{10}$"; //mobile
    /**
     * Private app file read by loadSigninData; when it holds both an email and a pwd key, onCreate
     * fills the fields and signs in at once.
     */
    private static final String MONKEY_SIGNIN_PROPERTY_FILE_NAME = "login.properties";
    
    /**
     * onException switches from the plain error alert to the reset prompt once wrongPwdCount
     * reaches this value.
     */
    private static final int WRONG_PWD_COUNT_MAX = 3; //将允许的最大密码错误次数
    /**
     * Bundle keys under which onSaveInstanceState keeps the wrong-password counter and the login
     * name it belongs to.
     */
    private static final String SAVED_EXTRA_WRONG_PASSWORD_COUNT = "com.brinotro.xdddev.signin.wrong_pwd_count";
    private static final String SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME = "com.brinotro.xdddev.signin.wrong_pwd_login_name";
	/**
	 * Set only from WeChat authorization data and sent as the unionID request parameter.
	 */
	private String unionID;

    
    private LinearLayout mAccountListContainer;
    private EditText mEditLoginName;
    private EditText mEditPwd;
    private View mUnderLoginName;
    private View mUnderPwd;
    private RelativeLayout mCleanLoginName;
    private RelativeLayout mCleanPwd;
    /**
     * True when the launching intent carries the flag; a successful login then just finishes this
     * screen instead of starting another one.
     */
    private boolean reSignin;
    /**
     * The whole incoming extras bundle, passed on to toActivity after a successful login.
     */
    private Bundle toExtra;

    private HorizontalListView mAccountListView;

    private AccountGridAdapter mAdapter;
    /**
     * Login name whose wrong passwords wrongPwdCount is counting; a different name restarts the
     * count.
     */
    private String lastLoginName = null;
    private int wrongPwdCount = 0;
    /**
     * Read from the intent extras and set to HomeActivity when extras exist but name no class.
     * Without extras it stays null, and success then opens HomeActivity with CLEAR_TOP.
     */
    private Class<?> toActivity;
    private UMShareAPI mShareAPI = null;//集成shareAPI
    /**
     * userId and token start empty and are joined as "userId:token" for the Basic Authorization
     * header of the third-party request. They are overwritten when the server reports a bound
     * account.
     */
    private String token ="";
    private String userId ="";
    /**
     * Endpoint picked per platform inside umAuthListener before each third-party request.
     */
    String url = null;
    private TextView mTvCommunition;
    private String accessToken;
    private String openId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the window surface to 32-bit RGBA.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.signin_activity);
        // Kept for onClick, onActivityResult, onPause and onDestroy, which all go through this
        // instance.
        mShareAPI = UMShareAPI.get(this);
        // All view wiring is skipped when the base class reports a failed view setup.
        if (!mInitViewFail) {

            // Attached only to the password field, so the keyboard's done action there validates
            // and signs in.
            TextView.OnEditorActionListener listener = new EditorDoneActionListener();
            mTvCommunition = (TextView) findViewById(R.id.tv_communition);
            mTvCommunition.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startCommunition();
				}
			});
            mEditLoginName = (EditText)findViewById(R.id.login_name);
            mEditPwd = (EditText)findViewById(R.id.edit_passwd);

            mUnderLoginName = findViewById(R.id.editor_underline_login_name);
            mUnderPwd = findViewById(R.id.editor_underline_password);
            mCleanLoginName = (RelativeLayout)findViewById(R.id.clean_login_name);
            mCleanPwd = (RelativeLayout)findViewById(R.id.clean_login_pwd);

            // Each field gets its own watcher bound to its own underline and clear button, so
            // typing in one never changes the other's decoration.
            mEditLoginName.addTextChangedListener(new InputTextChangeWatcher(mEditLoginName, mUnderLoginName, mCleanLoginName));
            mEditPwd.addTextChangedListener(new InputTextChangeWatcher(mEditPwd, mUnderPwd, mCleanPwd));
            mEditPwd.setOnEditorActionListener(listener);

            // Focus changes recolor the underline and show the clear button only while the field
            // is focused and non-empty.
            mEditLoginName.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateEditorState(mEditLoginName, mUnderLoginName, mCleanLoginName, hasFocus);
                }
            });

            mEditPwd.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateEditorState(mEditPwd, mUnderPwd, mCleanPwd, hasFocus);
                }
            });

            mCleanLoginName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cleanEditorContent(mEditLoginName);
                }
            });

            mCleanPwd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cleanEditorContent(mEditPwd);
                }
            });

            String accountFromIntent = null;
            reSignin = false;
            // Extras carry the re-sign-in flag, a prefilled login name, the target activity class
            // and, as a whole, the extras to forward.
            final Bundle data = getIntent().getExtras();
            if (data != null) {
            	reSignin = data.getBoolean("com.brinotro.xdddev.jia.flag",false);
                accountFromIntent = data.getString("com.brinotro.xdddev.jia.String");
                toActivity = (Class<?>)data.getSerializable("com.brinotro.xdddev.jia.activity");
                toExtra = data;
                if (toActivity == null) {
                    toActivity = HomeActivity.class;
                }
            }
            // With a prefilled login name the keyboard goes to the password field; otherwise it
            // goes to the login name.
            if (accountFromIntent != null && accountFromIntent.length() > 0) {
                mEditLoginName.setText(accountFromIntent);
                showKeyboardDelayed(mEditPwd);
            } else {
                showKeyboardDelayed(mEditLoginName);
            }

            TextView resetPassword = (TextView)findViewById(R.id.reset_password);
            resetPassword.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgetPassword();
                }
            });
            TextView registerAccount = (TextView) findViewById(R.id.register_account);
            registerAccount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					registerAccount();
				}
			});
            //获取控件
            ImageView ivWeixin = (ImageView) findViewById(R.id.iv_weixin);
    		ImageView ivQQ = (ImageView) findViewById(R.id.iv_qq);
    		
    		//添加侦听
    		ivWeixin.setOnClickListener(this);
    		ivQQ.setOnClickListener(this);

            
            curTitle = getResources().getString(R.string.account_signin);
            // The submit button signs in only after validateSignIn passes; on failure that method
            // already showed its own dialog.
            findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateSignIn()) {
                        doSignIn();
                    }
                }
            });

            // Runs after the fields are wired and skips validateSignIn, so stored credentials are
            // submitted as they are.
            if (loadSigninData()) {
                doSignIn();
            }
            View kbdOverlay = findViewById(R.id.keyboard_overlay);
            // Touching the overlay hides the keyboard, and returning false lets the touch reach
            // the views underneath.
            kbdOverlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(mEditLoginName);
                    return false;
                }
            });

            mAccountListContainer = (LinearLayout) findViewById(R.id.horizontal_account_list_container);
            mAccountListView = (HorizontalListView)findViewById(R.id.horizontal_account_list);
            // The adapter starts empty; accounts are loaded in onResume.
            mAdapter = new AccountGridAdapter();
            mAccountListView.setAdapter(mAdapter);
            mAccountListView.setOnItemClickListener(new AccountImageOnClick());

        }
    }
    /**
     * Opens MyCommunitionActivity on top of this screen without finishing it.
     */
    private void startCommunition() {
    	Intent intent=new Intent(this,MyCommunitionActivity.class);
		startActivity(intent);
	}
	/**
	 * Starts the registration screen with a SanFangInformationBean whose eight fields are all
	 * empty. It uses the same extra key that the third-party bind path fills with platform data.
	 */
	private void registerAccount() {
		Intent intent=new Intent(this,NoPhoneAndLoginLoginActivity.class);
		Bundle bundle = new Bundle();
		SanFangInformationBean bean = new SanFangInformationBean("","", "", "", "","", "", "");
		bundle.putSerializable("SANFANF_INFORMATION", bean);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
    /**
     * Resets the wrong-password counter so counting starts over after a reset visit. The login
     * name is passed on only when getProperAccount accepts it.
     */
    private void forgetPassword() {
        wrongPwdCount = 0;
        Intent it = new Intent(this, SecuritySelectActivity.class);
        String account = getProperAccount();
        if (account != null) {
            it.putExtra("com.brinotro.xdddev.jia.String", account);
        }
        startActivity(it);
    }

    /**
     * Only a non-empty field is cleared; it then gets focus and the keyboard again.
     */
    private void cleanEditorContent(EditText editor) {
        if (editor.getText() != null && editor.getText().length() != 0) {
            editor.setText("");
            showKeyboardDelayed(editor);
        }
    }

    /**
     * 用来更新EditView，显示聚焦状态，清除按钮显隐效果
     *
     * @param editor   录入框
     * @param underLine 录入框下方的线条
     * @param cleaner  清除按钮
     * @param focused  是否聚焦
     */
    private void updateEditorState(EditText editor, View underLine, View cleaner, boolean focused) {
        // The clear button needs both focus and text. A focused empty field shows the focused
        // underline color with no clear button.
        boolean showCleaner = focused && editor.getText() != null && editor.getText().length() > 0;
        cleaner.setVisibility(showCleaner ? View.VISIBLE : View.GONE);
        underLine.setBackgroundColor(getResources().getColor(focused ? R.color.sign_in_editor_line_focused : R.color.sign_in_editor_line_normal));
    }

    private void hideKeyboard(EditText editor) {
        LogUtils.d("Hiding keyboard.");
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // Uses the editor's window token, so the call hides the keyboard for the whole window
        // whichever field has focus.
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private void showKeyboard(EditText editor) {
        LogUtils.d("showing keyboard:request focus..");
        // The keyboard is requested only if the editor actually took focus.
        if (editor.requestFocus()) {
            LogUtils.d("showing keyboard: focus requested");
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editor, 0);
        }
    }

    private void showKeyboardDelayed(final EditText editor) {
        // The 200 ms delay on the app handler lets focus and layout settle before showSoftInput is
        // called.
        XddApp.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(editor);
            }
        }, 200);
    }
	/**
	 * Only the WeChat and QQ icons register this activity as their listener; any other id falls
	 * through the switch.
	 */
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
	          case R.id.iv_weixin:
	        	  mShareAPI.getPlatformInfo(SignInActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);//传入三个参数，上下文、平台，回调监听器
	         break;
	          case R.id.iv_qq:
	        	  mShareAPI.getPlatformInfo(SignInActivity.this, SHARE_MEDIA.QQ, umAuthListener);//传入三个参数，上下文、平台，回调监听器
	         break;
		 }
	}
	/**
	 * 友盟三方授权回调
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
	    @Override
	    public void onComplete(final SHARE_MEDIA platform, int action, final Map<String, String> data) {
	        // A null data map does nothing, with no message to the user.
	        if(data!=null){
	        	openId = data.get("openid");
	        	accessToken = data.get("access_token");
	        	// Both platforms send openID and accessToken; WeChat also sends unionID and uses
	        	// its own endpoint.
	        	HttpParams httpParams = new HttpParams();
	        	httpParams.put("openID",openId);
	        	httpParams.put("accessToken",accessToken);
	        	if(platform == SHARE_MEDIA.WEIXIN){
	        		unionID = data.get("unionid");
	        		url = NewUrls.NEW_GET_WEIXIN;
	        		httpParams.put("unionID",unionID);
	        	}else if(platform == SHARE_MEDIA.QQ){
	        		url=NewUrls.NEW_GET_QQ;
	        	}
	        	// Credentials are whatever userId and token hold now, so before any bound
	        	// third-party login they are still the initial empty strings.
	        	String idAndToken = userId+":"+token;
	        	byte[] idData = idAndToken.getBytes();
	    		OkHttpUtils.post(url).headers("X-Kmx-Appname", "jia").headers("Authorization", "Basic "+Base64.encode(idData,0,idData.length)).params(httpParams).tag(this).execute(new StringCallback() {
					
					
					@Override
					public void onResponse(boolean arg0, String arg1, Request arg2,
							@Nullable Response arg3) {
						// isBinding decides the path: a bound account is stored and opens
						// HomeActivity, while an unbound one carries the platform data to
						// AccountBindActivity.
						SanSignBean bean = GsonUtil.GsonToBean(arg1, SanSignBean.class);
						if(bean.isBinding){
							userId = bean.userId;
							token = bean.token;
							Account account = new Account(bean.userId,bean.token,"");
							// resetAccount runs before updateAccount, the same order
							// AccountImageOnClick uses when switching to a saved account.
							AccountDao.resetAccount();
							AccountDao.updateAccount(account);
							// The push alarm starts only after the new account has been saved.
							XddApp.startPushAlarm();
							Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
				            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            startActivity(intent);
				            SignInActivity.this.finish();
						}else{
							Intent intent = new Intent(SignInActivity.this, AccountBindActivity.class);
							// Stays "secret" when the platform's gender value matches neither
							// expected value.
							String indexEt="secret";
							Bundle bundle = new Bundle();
							if(platform == SHARE_MEDIA.WEIXIN){
								// WeChat gender is compared with the Chinese characters for male
								// and female, while QQ sends "1" or "0".
								if(data.get("gender").equals("男")){
									indexEt="male";
								}else if(data.get("gender").equals("女")){
									indexEt="female";
								}
								// The constructor's first three slots take WeChat's openid,
								// unionid and token, and the fourth and fifth stay empty; the QQ
								// branch fills the reverse. The last three slots are always
								// gender, image URL and screen name.
								SanFangInformationBean bean1 = new SanFangInformationBean(data.get("openid"),data.get("unionid"), data.get("access_token"), "", "",indexEt, data.get("profile_image_url"), data.get("screen_name"));
								bundle.putSerializable("SANFANF_INFORMATION", bean1);
								intent.putExtras(bundle);
								
							}else if(platform == SHARE_MEDIA.QQ){
								if(data.get("gender").equals("1")){
									indexEt="male";
								}else if(data.get("gender").equals("0")){
									indexEt="female";
								}
			        			// QQ also passes the gender as a separate extra alongside the
			        			// bean.
			        			intent.putExtra("SANGFANG_GENDER", indexEt);

								SanFangInformationBean bean1 = new SanFangInformationBean("", "", "", data.get("openid"), data.get("access_token"),indexEt, data.get("profile_image_url"), data.get("screen_name"));
								bundle.putSerializable("SANFANF_INFORMATION", bean1);
								intent.putExtras(bundle);
							}
							
							// The bind screen opens on top, and this screen stays in the back
							// stack.
							startActivity(intent);
						}
					}
					@Override
					public void onBefore(BaseRequest arg0) {
						super.onBefore(arg0);
				        // The progress bubble shown here is hidden in onAfter, which runs after
				        // both success and error.
				        LemonBubble.showRoundProgress(SignInActivity.this, "三方登录中..");

					}
					@Override
					public void onAfter(boolean isFromCache, @Nullable String s,
							Call call, @Nullable Response response,
							@Nullable Exception e) {
						super.onAfter(isFromCache, s, call, response, e);
						LemonBubble.hide();
					}
					@Override
					public void onError(boolean isFromCache, Call call,
							@Nullable Response response, @Nullable Exception e) {
						super.onError(isFromCache, call, response, e);
						// When the server sent a body, ExceptionUtils interprets its JSON and uses
						// the password field as the anchor view. The generic error bubble then
						// shows for 2000 ms in every case.
						if (response != null) {
							ResponseBody body = response.body();
							try {
								String str = body.string().toString();
								ExceptionUtils.fromJsonUtils(mEditPwd, str);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						LemonBubble.showError(SignInActivity.this, "授权失败", 2000);
					}
					
				});
	        }
	    }

	    @Override
	    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
	        // Failed or cancelled authorization only shows a toast; no request is sent.
	        UIUtils.showToastSafe("授权失败");
	    }

	    @Override
	    public void onCancel(SHARE_MEDIA platform, int action) {
	    	UIUtils.showToastSafe("授权取消");
	    }
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    mShareAPI.onActivityResult(requestCode, resultCode, data);
	}
    
    
    //检验字符串是否为合法的用户名
    private String getProperAccount() {
        // Unlike validateSignIn, this trims first, so " 012345 " is accepted here. It returns null
        // for empty text or text that matches none of the three rules.
        String account = mEditLoginName.getText().toString().trim();
        if (account == null || account.length() == 0) {
            account = null;
        } else if (!account.matches(PATTERN_EMAIL)
        		&& !account.matches(PATTERN_ID)
        		&& !account.matches(PATTERN_MOBILE)) {
            // not email, id or mobile
            account = null;
        }
        return account;
    }

    /**
     * A saved account with a token becomes the active account (status 1) and opens HomeActivity
     * without a password. An account with only a login name just fills the name field and moves
     * the keyboard to the password.
     */
    private class AccountImageOnClick implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Account account = (Account) mAdapter.getItem(position);
            if (account != null && account.token != null && account.token.length() > 0) {
                AccountDao.resetAccount();
                account.status = 1;
                AccountDao.updateAccount(account);
                Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (account != null && account.accountString != null && account.accountString.length() > 0) {
                String str = mEditLoginName.getText() != null ? mEditLoginName.getText().toString() : "";
                // The name is rewritten only when it differs, which avoids a needless text-change
                // callback and keeps the cursor.
                if (str.length() <= 0 || !str.equals(account.accountString)) {
                    mEditLoginName.setText(account.accountString);
                }
                showKeyboardDelayed(mEditPwd);
            }
        }
    }

    /**
     * Up to three accounts get exactly their width. More accounts show three and a third items so
     * a cut-off icon hints at scrolling: item width 90 px with 5 accounts gives 270 + 30 = 300 px.
     */
    private void updateAccountListViewSize() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            int count = mAdapter.getCount();
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.signin_account_item_width);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAccountListContainer.getLayoutParams();
            if (count <= 3) {
                lp.width = itemWidth * count;
            } else {
                lp.width = itemWidth * 3 + itemWidth / 3;
            }
            mAccountListContainer.setLayoutParams(lp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Accounts are reloaded on every resume, so changes made on other screens show up when the
        // user returns. An empty list hides the strip.
        mAdapter.loadAccounts();
        if (mAdapter.getCount() == 0) {
            mAccountListView.setVisibility(View.GONE);
        } else {
            mAccountListView.setVisibility(View.VISIBLE);
            updateAccountListViewSize();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_EXTRA_WRONG_PASSWORD_COUNT, wrongPwdCount);
        outState.putString(SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME, lastLoginName);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The fallback of 3 applies only when the key is missing from the bundle.
        wrongPwdCount = savedInstanceState.getInt(SAVED_EXTRA_WRONG_PASSWORD_COUNT, 3);
        lastLoginName = savedInstanceState.getString(SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME);
    }

    /**
     * The login name is checked first and the password only if the name passes, so one dialog
     * names one field. Messages: empty name, name matching no rule, empty password, password
     * shorter than 6. Example: "10000000000" with "abc" passes the mobile rule and fails on length
     * 3. OK selects the offending field's text and reopens the keyboard. The method returns true
     * only when no field was flagged.
     */
    private boolean validateSignIn() {
        EditText editor = null;
        int msgId = 0;
        boolean found = false;
        if (mEditLoginName.getText() != null) {
            String str = mEditLoginName.getText().toString();
            if (str.length() == 0) {
                msgId = R.string.signin_alert_no_email;
                found = true;
            } else if (!(str.matches(PATTERN_EMAIL)
            		|| str.matches(PATTERN_ID) 
            		|| str.matches(PATTERN_MOBILE))) {
                msgId = R.string.signin_alert_invalid_login_name;
                found = true;
            }
        } else {
            msgId = R.string.signin_alert_no_email;
            found = true;
        }
        if (found) {
            editor = mEditLoginName;
        } else {
            if (mEditPwd.getText() != null) {
                String str = mEditPwd.getText().toString();
                if (str.length() <= 0) {
                    msgId = R.string.signin_alert_no_pwd;
                    found = true;
                } else if (str.length() < 6) {
                    msgId = R.string.signin_alert_invalid_pwd;
                    found = true;
                }
            } else {
                msgId = R.string.signin_alert_no_pwd;
                found = true;
            }
            if (found) {
                editor = mEditPwd;
            }
        }
        if (editor != null) {
            final EditText dimmEditor = editor;
            new AlertDialog.Builder(this).setTitle(R.string.signin_alert_title).setMessage(msgId)
            		.setNeutralButton(R.string.common_ok,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dimmEditor.selectAll();
                            showKeyboardDelayed(dimmEditor);
                        }
                    }).show();

        }
        return editor == null;
    }

    @Override
    public void onBackPressed() {
        // Back leaves through the base class's ExitApp instead of returning to the previous
        // screen.
        ExitApp();
    }

    private void doSignIn() {
        // The keyboard is hidden before the request so the progress UI is not covered.
        hideKeyboard(mEditLoginName);
        signIn();
    }

    private void onFailed(EditText failedEditor, boolean needClearPwd) {
        // Only the password is ever cleared, and only when the caller asks.
        if (needClearPwd) {
            mEditPwd.setText("");
        }
    }

    /**
     * Known codes get their own dialog or toast; unknown codes fall through to the base class.
     * Whether the password is cleared depends on the code: 20023 clears it and 20025 keeps it,
     * through the actionId == 20023 argument.
     */
    @Override
    public void onException(int actionId, XddException e, int reason) {
        boolean toProcess = false;
        String profile;
        if (mEditLoginName.getText() != null) {
            profile = mEditLoginName.getText().toString();
        } else {
            profile = "";
        }
        switch(actionId) {
        case 20021:
            showErrorAlert(getString(R.string.signin_alert_title),
                    getString(R.string.signin_authorization_failed_not_bind_format, getString(R.string.str_email), profile),
                    true);
            break;
        case 20022:
            showErrorAlert(getString(R.string.signin_alert_title),
                    getString(R.string.signin_authorization_failed_not_bind_format, getString(R.string.str_mobile), profile),
                    true);
            break;
        case 20023: //EMAIL
        case 20025: //ID
            showErrorAlert(getString(R.string.signin_alert_title),
                    getString(R.string.signin_alert_account_not_exist_format, profile),
                    actionId == 20023);
            break;
        case 20024: //密码错误,登录次数超出限制，将给出密码重置提示
            // Counting is per login name. Three wrong passwords in a row for one name show the
            // error alert twice and then the reset prompt. A new name restarts at 0 and so counts
            // 1.
            if (lastLoginName == null || !profile.equals(lastLoginName)) {
                wrongPwdCount = 0;
                lastLoginName = profile;
            }
            wrongPwdCount++;
            if (wrongPwdCount >= WRONG_PWD_COUNT_MAX) {
                // While the activity is not showing, no dialog appears for the limit case and the
                // code just leaves the switch.
                if (isShowing()) {
                    AlertDialog dlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.signin_alert_forget_password_title)
                            .setMessage(R.string.signin_alert_forget_password_message)
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.signin_alert_forget_password,
                                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forgetPassword();
                            dialog.dismiss();
                        }
                    }).create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                    // Returns early, skipping the base-class handler after the reset prompt.
                    return;
                }
            } else {
                showErrorAlert(getString(R.string.signin_alert_title),
                        getString(R.string.signin_authorization_failed_format, profile),
                        true);
            }
            toProcess = false;
            break;
        case 20026:
            toProcess = false;
            // The wrong-client case shows a toast and keeps the password.
            activityToast.show(R.string.signin_alert_wrong_client, 1);
            onFailed(mEditLoginName, false);
            break;
        case 20027: //NOT SUPPORT
            // Passing false keeps the typed password after this alert.
            showErrorAlert(getString(R.string.signin_alert_title),
                    getString(R.string.signin_alert_not_support),
                    false);
            break;
        default:
        	toProcess=true;
            break;
        }
        if (toProcess)
            super.onException(actionId, e, reason);
    }

    /**
     * Shown only while the activity is visible. The password is cleared in the dismiss listener,
     * so it happens however the dialog closes; outside taps cannot close it.
     */
    private void showErrorAlert(String title, String message, final boolean needClearPwd) {
        if (isShowing()) {
            AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onFailed(mEditLoginName, needClearPwd);
                }
            });
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    /**
     * Reads the untrimmed field text and runs the protocol on a TaskUtil thread. Code 0 clears
     * cached file-server and survey data and routes onward; 50000 cleans stored accounts; 20020
     * reports an already signed-in profile and offers HomeActivity; any other code goes to
     * onException. The progress bar closes in every branch.
     */
    private void signIn() {
        String loginName = mEditLoginName.getText().toString();
        String password = mEditPwd.getText().toString();
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(AccountProtocol.signIn(loginName, password), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                if (resultCode == 0) {
                    XddApp.cleanFileServerData();
                    MiscUtils.cleanSurveySelected();
                    // The order of checks sets priority: re-sign-in only closes this screen, then
                    // a requested target, then HomeActivity. This screen finishes afterwards in
                    // all three cases.
                    if (reSignin) {
                        finish();
                    }
                    else if (toActivity != null) {
                    	Intent it = new Intent(SignInActivity.this, toActivity);
                    	it.putExtras(toExtra);
                    	startActivity(it);
                    } 
                    else {
                        Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    SignInActivity.this.finish();
                } else if (resultCode == 50000) {
                    AccountDao.clean();
                } else if (resultCode == 20020) { //20020: 重复登录错误
                    if (isShowing()) {
                        // The message names the profile ProfileDao currently holds, that is, the
                        // account already signed in.
                        Profile profile = ProfileDao.getCurrent();
                        new AlertDialog.Builder(SignInActivity.this)
                        .setMessage(getString(R.string.signin_account_already_signed_in, profile.getFullName()))
                        .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).show();
                    }
                } else {
                    onException(resultCode, e, -1);
                }
                closeProgressBar();
            }
        });
        // The progress bar is tied to the thread and the thread is registered with the base class,
        // which can then manage it with the activity's lifecycle.
        startProgressBar(R.string.processing_signin, thread);
        registerThread(thread);
    }

    /**
     * Any failure, such as a missing file or a read error, is swallowed and returns false, so
     * normal manual login goes on. Both keys must be present for a prefill.
     */
    public boolean loadSigninData() {
        boolean result = false;
        try {
            Properties properties = new Properties();
            InputStream is = XddApp.context.openFileInput(MONKEY_SIGNIN_PROPERTY_FILE_NAME);
            properties.load(is);
            is.close();
            String email = properties.getProperty("email", null);
            String pwd = properties.getProperty("pwd", null);
            if (email != null && pwd != null) {
                mEditLoginName.setText(email);
                mEditPwd.setText(pwd);
                result = true;
            }
        } catch (Exception e){
        }
        return result;
    }
	/**
	 * Any text change refreshes the field as focused, so the clear button appears as soon as text
	 * exists.
	 */
	private class InputTextChangeWatcher implements TextWatcher {
        private EditText mEditor;
        private View mViewLine;
        private View mCleaner;

        public InputTextChangeWatcher(EditText editor, View viewLine, View cleaner) {
            mEditor = editor;
            mViewLine = viewLine;
            mCleaner = cleaner;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateEditorState(mEditor, mViewLine, mCleaner, true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class EditorDoneActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event means a soft-keyboard action. For hardware keys ACTION_DOWN is ignored,
            // so one key press signs in once. Returning true consumes the action either way.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                if (validateSignIn()) {
                    doSignIn();
                }
            }
            return true;
        }
    }

    /**
     * Backs the saved-account strip. The list comes from AccountDao, and each item shows the
     * stored user's icon.
     */
    private class AccountGridAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private List<Account> accountList;

        public AccountGridAdapter() {
            layoutInflater = LayoutInflater.from(SignInActivity.this);
        }

        /**
         * Clears any previous list before replacing it with a fresh one from AccountDao, and
         * returns the new size.
         */
        public int loadAccounts() {
            if (accountList != null) {
                accountList.clear();
            }
            accountList = AccountDao.getAccounts();
            return accountList.size();
        }

        @Override
        public int getCount() {
            return accountList != null ? accountList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return accountList != null ? accountList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views reuse their ViewHolder, so the icon view is looked up only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.account_gridview_item, parent, false);
                holder = new ViewHolder();
                holder.userIcon = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (accountList != null) {
                Account account = accountList.get(position);
                if (account != null) {
                    // The icon is loaded only when UserDao knows the account's user; it uses that
                    // user's icon and gender.
                    User user = UserDao.getUserByID(account.userid);

                    if (user != null) {
                        ImageLoader.loadUserIcon(holder.userIcon , SignInActivity.this, user.icon, user.gender);
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder{
            ImageView userIcon;
        }
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Platform authorization for both WeChat and QQ is removed whenever the screen pauses or
		// is destroyed, so the next tap on an icon authorizes again.
		mShareAPI.deleteOauth(SignInActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);//删除授权
		mShareAPI.deleteOauth(SignInActivity.this, SHARE_MEDIA.QQ, umAuthListener);//删除授权
	}

	@Override
	protected void onPause() {
		super.onPause();
		mShareAPI.deleteOauth(SignInActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);//删除授权
		mShareAPI.deleteOauth(SignInActivity.this, SHARE_MEDIA.QQ, umAuthListener);//删除授权
	}
}
