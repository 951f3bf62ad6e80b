/*
 * Registers or logs in a toy-section user with a phone number and an SMS code. The send button
 * checks the phone number, starts a 60-second countdown on itself and requests a code. The done
 * button checks the phone number and the code, then sends a login request tagged 2. progressResult
 * decodes only that reply. On success parseJson stores the user id, token and logged-in flag
 * through saveUtils and then opens FamilyToyActivity.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.bean.RegistBean;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TelNumMatch;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

public class ToyLoginActivity extends BaseActivity implements View.OnClickListener {


    private ClearEditText cetPhones, cetVcodes;
    private TextView sendCodes;
    private Button btnDones;

    //初始化控件
    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_recruitment_login);
        visibleTitleMidText("淘玩具注册登录");
        visibleTitleLeftIcon(R.drawable.kindergarten_back);
    }

    //初始化试图
    @Override
    protected void initView() {
        cetPhones = (ClearEditText) getViewById(R.id.cet_phones);
        cetVcodes = (ClearEditText) getViewById(R.id.cet_vcodes);
        sendCodes = (TextView) getViewById(R.id.send_codes);
        btnDones = (Button) getViewById(R.id.btn_dones);

        // Both buttons get the toy colour as background, the same colour the toasts use.
        btnDones.setBackgroundResource(R.color.base_toy);
        sendCodes.setBackgroundResource(R.color.base_toy);

    }
    //逻辑代码
    @Override
    protected void otherLogic() {


    }
    //设置监听
    @Override
    protected void setListener() {
        sendCodes.setOnClickListener(this);
        btnDones.setOnClickListener(this);

    }
    //处理请求结果
    @Override
    protected void progressResult(Message msg) {
        switch (msg.what) {
            case 2:
                String jsonString = msg.obj.toString();
                parseJson(jsonString);
                break;
        }
    }

    //解析数据
    private void parseJson(String jsonString) {
        RegistBean registAndloginBean = GsonUtil.GsonToBean(jsonString, RegistBean.class);
        // Any flag other than success leaves the screen as it is, with no message shown.
        if (registAndloginBean.flag.equals("success")) {
            saveUtils.saveToyLogin(registAndloginBean.userID, registAndloginBean.token);
            saveUtils.saveToyIsLogin(true);

            Intent intent = new Intent(this, FamilyToyActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing FamilyToyActivity
            // in the task, and finish also removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }


    //登录
    private void goToLogin() {
        String mCetVcode = cetVcodes.getText().toString().trim();
        String mCetPhone = cetPhones.getText().toString().trim();
        try {

            // The phone number is checked before the code, so a bad number is reported even when
            // the code is empty.
            if (TelNumMatch.isValidPhoneNumber(mCetPhone)) {
                if (!mCetVcode.isEmpty() || !mCetVcode.equals("")) {
                    // The final 2 is the message code that progressResult matches in order to
                    // parse the login reply.
                    okHttpBussiness.toyLogin(mInstance, mUiHandler, mCetPhone, mCetVcode, 2);
                } else {
                    UIUtils.showToastSafe_color("亲,验证码不能为空哦~", R.color.base_toy);
                }
            } else {
                UIUtils.showToastSafe_color("亲,请输入正确的手机号码哦~", R.color.base_toy);
            }
        } catch (Exception e) {
            UIUtils.showToastSafe_color("亲,发生了未知错误~", R.color.base_toy);
        }

    }

    //监听事件

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_codes:
                getVcode();
                break;
            case R.id.btn_dones:
                goToLogin();
                break;

        }
    }

    //获取验证码
    private void getVcode() {
        try {
            String telephone = cetPhones.getText().toString().trim();
            if (TelNumMatch.isValidPhoneNumber(telephone)) {
                // Counts down 60000 ms in 1000 ms steps, that is 60 ticks, on the send button. An
                // invalid number starts no countdown and shows no toast.
                TimeCountUtil timeCountUtil = new TimeCountUtil(this, 60000L, 1000L, sendCodes);
                timeCountUtil.start();
                // progressResult does not match code 1, so nothing on screen depends on this
                // reply.
                okHttpBussiness.getToyCode(mInstance, mUiHandler, telephone, 1);
            }
        } catch (Exception e) {

        }
    }
}
