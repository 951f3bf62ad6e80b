/*
 * Lets the user bind either an email address or a mobile number, picked by an int extra whose
 * default is TYPE_EMAIL. Email binding is a single request: bindEmail sends the address and
 * finishes with RESULT_OK on code 0. Mobile binding takes two requests. sendSms asks for a code,
 * then onSmsSent swaps the number field for the code field and starts a 60-second countdown driven
 * by mHandler, and bindMobile finally sends the number with the code. mIsSmsSent and mSmsSentAt
 * survive recreation through the saved-state bundle, and onResume uses them to rebuild the visible
 * stage and the remaining countdown.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.MobileBindProtocol;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.StringUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * 绑定手机/邮箱
 */
public class SecurityBindActivity extends BaseActivity {
    /**
     * 绑邮箱
     */
    public static final int TYPE_EMAIL = 1;

    /**
     * 绑手机
     */
    public static final int TYPE_MOBILE = 2;

    /**
     * 手机上保存输入内容的KEY
     */
    private static final String SAVED_EXTRA_EDITOR_TEXT = "com.brinotro.jjgdev.security_bind.text_editor";

    /**
     * 手机上保存验证码输入内容的KEY
     */
    private static final String SAVED_EXTRA_EDITOR_CODE = "com.brinotro.jjgdev.security_bind.code_editor";

    /**
     * 手机上保存Type值的KEY
     */
    private static final String SAVED_EXTRA_TYPE = "com.brinotro.jjgdev.security_bind.type";

    /**
     * 手机上保存是否发过短信的KEY
     */
    private static final String SAVED_EXTRA_IS_SMS_SENT = "com.brinotro.jjgdev.security_bind.is_sms_sent";

    /**
     * 手机上保存发短信时间戳的KEY
     */
    private static final String SAVED_EXTRA_SMS_TIMESTAMP = "com.brinotro.jjgdev.security_bind.saved_sms_timestamp";

    /**
     * 倒计时计数器的时间间隔
     */
    private static final long COUNTER_INTERVAL = 1000L;

    /**
     * 异步消息Code
     */
    private static final int MESSAGE_COUNT_DOWN = 1;

    /**
     * 锁对象，保证倒计时变量计数的线程安全性
     */
    private static final Object LOCK = new Object();

    /**
     * 用户绑定邮箱时显示建议username
     */
    private AutoCompleteTextView mAutoCompleteTextView;

    /**
     * text输入框
     */
    private EditText mEditor;

    /**
     * code输入框
     */
    private EditText mEditorCode;

    /**
     * code输入容器
     */
    private View mCodeContainer;

    /**
     * 提示
     */
    private TextView mTextHint;

    /**
     * 确定按钮
     */
    private TextView mButtonOK;

    /**
     * “获取验证码”按钮
     */
    private Button mButtonCode;

    /**
     * Holds the number or address last read from an editor before a request; onSmsSent builds its
     * masked hint from it, so it must hold the number before onSmsSent runs.
     */
    private String mText;

    /**
     * Verification code last read from mEditorCode, either for bindMobile or while saving instance
     * state.
     */
    private String mCode;

    /**
     * Set from the intent in onCreate and again from the bundle on restore; onCreate tests it
     * against TYPE_EMAIL, while onBackPressed and onResume test it against TYPE_MOBILE.
     */
    private int mType;

    /**
     * 是否已发过短信
     */
    private boolean mIsSmsSent;

    /**
     * 发短信的时间戳
     */
    private long mSmsSentAt;

    /**
     * 发送短信计数器
     */
    private long counter = -1;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so every
     * tick runs on the main thread; each MESSAGE_COUNT_DOWN arrives COUNTER_INTERVAL after it is
     * posted and causes exactly one countdown step.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_COUNT_DOWN:
                    onCountingDown();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_bind_activity);

        // Falls back to TYPE_EMAIL when the caller passes no type; the layout and listeners below
        // are configured once from this value.
        mType = getIntent().getIntExtra("com.brinotro.xdddev.jia.Type", SecurityBindActivity.TYPE_EMAIL);

        mTextHint = (TextView) findViewById(R.id.bind_hint_text);
        mEditor = (EditText) findViewById(R.id.bind_editor);
        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.bind_email_editor);
        mCodeContainer = findViewById(R.id.bind_code_container);
        mEditorCode = (EditText) findViewById(R.id.bind_code_editor);
        mButtonCode = (Button) findViewById(R.id.bind_code_button);
        mButtonOK = (TextView) findViewById(R.id.bind_button_ok);

        // The hint and the OK button start visible; the email branch hides them again, which
        // leaves the title bar's right button as the way to submit an address.
        mTextHint.setVisibility(View.VISIBLE);
        mButtonOK.setVisibility(View.VISIBLE);
        if (mType == TYPE_EMAIL) {//绑定邮箱的处理
            curTitle = getString(R.string.security_bind_title_email);
            mTextHint.setVisibility(View.GONE);
            mEditor.setVisibility(View.GONE);
            mButtonOK.setVisibility(View.GONE);
            mAutoCompleteTextView.setVisibility(View.VISIBLE);
            mAutoCompleteTextView.setHint(R.string.security_bind_hint_email);
            mAutoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mCodeContainer.setVisibility(View.GONE);
        } else {//绑定手机的处理
            curTitle = getString(R.string.security_bind_title_mobile);
            curTitle = getString(R.string.security_bind_title_mobile);
            mTextHint.setText(R.string.security_bind_text_hint_mobile);
            mEditor.setHint(R.string.security_bind_hint_mobile);
            mEditor.setInputType(InputType.TYPE_CLASS_PHONE);
            // The code container stays hidden until onSmsSent shows it; onResume also sets its
            // visibility from mIsSmsSent.
            mCodeContainer.setVisibility(View.GONE);
            mButtonOK.setText(R.string.security_bind_button_get_code);
            mButtonCode.setText(R.string.security_bind_button_get_code);
            // This separate button only requests a code, and only after isValidMobile accepts the
            // number; the countdown keeps it disabled while it runs.
            mButtonCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isValidMobile(mEditor, mType)) {
                        sendSms();
                    }
                }
            });
        }
        // In mobile mode the OK button does two jobs: before a code has been sent it requests one,
        // and afterwards it submits the number together with the code.
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et;
                if (mType == TYPE_EMAIL) {
                    et = mAutoCompleteTextView;
                } else {
                    et = mEditor;
                }
                // isValid receives mIsSmsSent and the code editor, so what counts as valid can
                // depend on which stage the mobile flow is in.
                if (isValid(et, mType, mIsSmsSent, mEditorCode)) {
                    if (mType == TYPE_EMAIL) {
                        bindEmail();
                    } else {
                        if (mIsSmsSent) {
                            bindMobile();
                        } else {
                            sendSms();
                        }
                    }
                }
            }
        });

        // Only the email layout gets a right-hand bind button; the mobile layout passes null for
        // that slot.
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
        if (mType == TYPE_EMAIL) {
            titleBar.setTitleActionBar(1, getString(R.string.common_back),
                    0, curTitle,
                    0, getString(R.string.security_bind_button_bind), 0);
        } else {
            titleBar.setTitleActionBar(3, getString(R.string.common_back),
                    0, curTitle,
                    0, null, 0);
        }
        titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton btnClicked) {
                // The right button binds only in email mode; in mobile mode submission goes
                // through the OK button alone.
                if (btnClicked == TitleActionBar.TitleButton.LEFT) {
                    onBackPressed();
                } else if (btnClicked == TitleActionBar.TitleButton.RIGHT) {
                    if (mType == TYPE_EMAIL) {
                        bindEmail();
                    }
                }
            }
        });
    }

    // ==========================================================================
    // Override Methods
    // ==========================================================================

    @Override
    public void onBackPressed() {
        // Once a code has been sent, Back stops the countdown and returns to number entry instead
        // of leaving; a second Back then closes the activity.
        if (mType == TYPE_MOBILE && mIsSmsSent) {
            modifyMobileNumber();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Profile profile = ProfileDao.getCurrent();
        // The stage is rebuilt on every resume because the bundle restores only flags and a
        // timestamp, not the visibility of the views.
        if (mType == TYPE_MOBILE) {
            if (mIsSmsSent) {
                mCodeContainer.setVisibility(View.VISIBLE);
                mEditor.setVisibility(View.GONE);
                // The remaining countdown is rebuilt from the saved send time. For example, 15300
                // ms elapsed gives counter = 60 - 15 = 45, so the next tick shows 44.
                long timespan = System.currentTimeMillis() - mSmsSentAt;
                // Once 60 s have passed since the send, the countdown is not resumed and the code
                // button is enabled at once, while the code field stays visible.
                if (timespan >= 60000L) {
                    counter = -1l;
                    mButtonCode.setText(R.string.security_bind_button_get_code);
                    mButtonCode.setEnabled(true);
                } else {
                    // Clears any pending tick first; otherwise a resume during a running countdown
                    // would chain a second tick and count down twice per second.
                    mHandler.removeMessages(MESSAGE_COUNT_DOWN);
                    counter = 60L - (timespan / 1000L);
                    // onSmsSent clears the code field, so the typed code is saved here and written
                    // back after the call.
                    String code = mEditorCode.getText().toString();
                    onSmsSent();
                    mEditorCode.setText(code);
                }
            } else {
                mCodeContainer.setVisibility(View.GONE);
                mEditor.setVisibility(View.VISIBLE);
                // Fills in the stored mobile number only when the field is empty, so text the user
                // typed or the system restored is not overwritten; selectAll lets new typing
                // replace it.
                if (mEditor.getText().length() == 0 && profile.mobile != null
                        && profile.mobile.length() > 0) {
                    mEditor.setText(profile.mobile);
                    mEditor.selectAll();
                }
            }
        } else {
            if (mAutoCompleteTextView.getText().length() == 0 && profile.email != null && profile.email.length() > 0) {
                mAutoCompleteTextView.setText(profile.email);
                mAutoCompleteTextView.selectAll();
            }
        }
    }

    @Override
    public void onPause() {
        // Closes the suggestion drop-down so it is not left showing while the activity is paused.
        mAutoCompleteTextView.dismissDropDown();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the pending tick so that onCountingDown is not called on the views after the
        // activity is destroyed.
        mHandler.removeMessages(MESSAGE_COUNT_DOWN);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Type, stage and send time are exactly what onResume needs to rebuild the mobile stage
        // and the remaining seconds after recreation.
        outState.putInt(SAVED_EXTRA_TYPE, mType);
        outState.putBoolean(SAVED_EXTRA_IS_SMS_SENT, mIsSmsSent);
        outState.putLong(SAVED_EXTRA_SMS_TIMESTAMP, mSmsSentAt);
        // mText is refreshed from the number field here, so a restored mText used by onSmsSent's
        // hint matches what was typed.
        mText = mEditor.getText() != null ? mEditor.getText().toString() : "";
        outState.putString(SAVED_EXTRA_EDITOR_TEXT, mText);
        mCode = mEditorCode.getText() != null ? mEditorCode.getText().toString() : "";
        outState.putString(SAVED_EXTRA_EDITOR_CODE, mCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android runs this after onCreate and before onResume, so these values are the ones
        // onResume uses to choose the stage; the editors' text is not set from mText or mCode
        // here.
        mText = savedInstanceState.getString(SAVED_EXTRA_EDITOR_TEXT);
        mCode = savedInstanceState.getString(SAVED_EXTRA_EDITOR_CODE);
        mType = savedInstanceState.getInt(SAVED_EXTRA_TYPE);
        mIsSmsSent = savedInstanceState.getBoolean(SAVED_EXTRA_IS_SMS_SENT);
        mSmsSentAt = savedInstanceState.getLong(SAVED_EXTRA_SMS_TIMESTAMP);
    }

    // ==========================================================================
    // Private Methods
    // ==========================================================================

    /**
     * 填写邮箱，绑邮箱
     *
     */
    private void bindEmail() {
        mText = mAutoCompleteTextView.getText().toString();
        // The task is created first and then passed to startProgressBar; the completion callback
        // closes the progress bar before it acts on the result code.
        TaskUtil.TaskThread tt = TaskUtil.executeProtocol(ProfileProtocol.bindEmailProtocol(mText), new TaskUtil.ProtocolCompletion() {
            public void onComplete(int code, XddException e) {
                closeProgressBar();

                // Code 0 ends the activity with RESULT_OK and an empty result intent; 403 shows an
                // alert tied to mEditor, and any other code goes to the shared onException
                // handler.
                if (code == 0) {
                    Toast.makeText(SecurityBindActivity.this, R.string.security_bind_done, Toast.LENGTH_LONG).show();
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                } else if (code == 403) {
                    showAlertDialog(getString(R.string.settings_email_already_bound), mEditor);
                }else {
                    onException(code, e, -1);
                }
            }
        });
        startProgressBar(R.string.security_bind_processing, tt);
    }


    /**
     * 发过短信后变更UI
     */
    private void onSmsSent() {
        mIsSmsSent = true;
        // A positive counter left by onResume is kept, so the countdown resumes where it stopped;
        // zero or -1 starts a fresh 60. Example: counter 45 makes the first tick show 44, and
        // counter -1 makes it show 59.
        startCountdown(counter <= 0L ? 60L : counter);
        mCodeContainer.setVisibility(View.VISIBLE);
        mButtonOK.setText(R.string.security_bind_button_bind);
        // Empties the code field for the new code; onResume saves and restores the field around
        // this call.
        mEditorCode.setText("");
        // The hint shows mText changed from index 3 by StringUtil.replaceAtIndex, so mText must
        // already hold the number.
        String text = StringUtil.replaceAtIndex(mText, 3, "****");
        mTextHint.setText(getString(R.string.security_bind_text_hint_code_get_format, text));
        mEditor.setVisibility(View.GONE);
    }

    /**
     * 恢复手机号码的修改界面
     */
    private void modifyMobileNumber() {
        // Stopping the countdown resets counter to -1, so the next onSmsSent starts a full 60 s;
        // mSmsSentAt is left unchanged.
        stopCountdown();
        mIsSmsSent = false;
        mCodeContainer.setVisibility(View.GONE);
        mEditor.setVisibility(View.VISIBLE);
        mButtonOK.setText(R.string.security_bind_button_get_code);
        mTextHint.setText(R.string.security_bind_text_hint_mobile);
    }

    /**
     * 发短信
     */
    private void sendSms() {
        mText = mEditor.getText().toString();
        TaskUtil.TaskThread tt = TaskUtil.executeProtocol(MobileBindProtocol.sendSMS(mText), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();

                if (code == 0) {
                    // The send time is recorded before onSmsSent so onResume can later compute the
                    // remaining seconds; codes 20010, 20011 and 20009 each show an alert tied to
                    // the number field, and any other code goes to onException.
                    mSmsSentAt = System.currentTimeMillis();
                    onSmsSent();
                } else if (code == 20010) {
                    showAlertDialog(getString(R.string.security_bind_mobile_already_binded_format, mText), mEditor);
                } else if (code == 20011) {
                    showAlertDialog(getString(R.string.security_bind_editor_hint_mobile), mEditor);
                } else if (code == 20009) {
                    showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), mEditor);
                } else {
                    onException(code, e, -1);
                }
            }
        });
        startProgressBar(R.string.security_bind_processing, tt);
    }

    /**
     * 手机号，绑手机
     */
    private void bindMobile() {
        mText = mEditor.getText().toString();
        mCode = mEditorCode.getText().toString();
        // Codes 20010, 20011 and 20009 tie the alert to the number field, as in sendSms, while
        // 20012, 20013 and 20014 tie it to the code field.
        TaskUtil.TaskThread tt = TaskUtil.executeProtocol(MobileBindProtocol.bindMobile(mText, mCode),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            Toast.makeText(SecurityBindActivity.this, R.string.security_bind_done, Toast.LENGTH_LONG).show();
                            // Passes the bound number to ProfileDao.updateMobile before finishing
                            // with RESULT_OK.
                            ProfileDao.updateMobile(mText);
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();
                        } else if (code == 20010) {
                            showAlertDialog(getString(R.string.security_bind_mobile_already_binded_format, mText), mEditor);
                        } else if (code == 20011) {
                            showAlertDialog(getString(R.string.security_bind_editor_hint_mobile), mEditor);
                        } else if (code == 20009) {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), mEditor);
                        } else if (code == 20013) {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_code), mEditorCode);
                        } else if (code == 20012) {
                            showAlertDialog(getString(R.string.security_bind_input_code), mEditorCode);
                        } else if (code == 20014) {
                            showAlertDialog(getString(R.string.security_bind_mobile_code_expired), mEditorCode);
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        startProgressBar(R.string.security_bind_processing, tt);
    }

    /**
     * 启动倒计时
     */
    private void startCountdown(long counterInit) {
        // Disables the code button and schedules the first tick one interval later; the button
        // text changes only when that tick runs.
        mButtonCode.setEnabled(false);
        counter = counterInit;
        mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        // counter is written under LOCK, the same static lock that onCountingDown takes while it
        // reads and decrements counter.
        synchronized (LOCK) {
            counter = -1l;
        }
        mHandler.removeMessages(MESSAGE_COUNT_DOWN);
    }

    /**
     * Each tick decrements counter and reschedules itself while counter was above zero; the first
     * tick that finds it at zero or below ends the chain and enables the button again. Starting
     * from 60, the button shows 59 down to 0 over 60 ticks and is enabled again on the 61st.
     */
    private void onCountingDown() {
        boolean quit = false;
        synchronized (LOCK) {
            if (counter <= 0L) {
                quit = true;
            } else {
                counter--;
            }
        }

        if (!quit) {
            mButtonCode.setEnabled(false);
            mButtonCode.setText(getString(R.string.security_bind_button_get_code_again_format, counter));
            mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
        } else {
            mButtonCode.setEnabled(true);
            mButtonCode.setText(R.string.security_bind_button_get_code);
        }
    }

}
