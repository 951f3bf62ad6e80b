/*
 * Maps a server error response to a short user-facing toast. The JSON body is parsed into
 * ErrorBean with one shared, lazily created Gson, and the bean's error string selects one message
 * from a fixed list of known codes, shown through UIUtils.showToastSafe. Bodies with no error
 * code, and codes missing from the list, produce no toast.
 */
package com.brinotro.xdddev.jia.newadd.Exception;

import android.view.View;

import com.google.gson.Gson;
import com.brinotro.xdddev.jia.newadd.bean.ErrorBean;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;

public class ExceptionUtils {

    /**
     * Created on the first fromJsonUtils call and reused by every later call instead of building a
     * parser per response.
     */
    private static Gson gson = null;

    /**
     * Shows at most one toast per call and returns nothing, so callers cannot tell whether a
     * message was shown. Example: an error of "TooFrequent" matches its case, shows the
     * sending-too-often message and breaks out of the switch.
     */
    public static void fromJsonUtils(View view, String response) {
        if (gson == null) gson = new Gson();
        // Gson returns null for a null or empty body and throws JsonSyntaxException for malformed
        // JSON; that exception is not caught here and reaches the caller.
        ErrorBean errorBean = gson.fromJson(response, ErrorBean.class);
        // 没有错误码时不提示
        if (errorBean == null || errorBean.error == null) return;
        // The null check above is required because a switch on a null String throws
        // NullPointerException. Matching uses String.equals, so codes are case-sensitive, and
        // there is no default branch, so an unlisted code falls through silently.
        switch (errorBean.error) {
            case "InvalidVerifyCode":
                UIUtils.showToastSafe("验证码不匹配,请重新输入");
                break;
            case "TooFrequent":
                UIUtils.showToastSafe("发送过于频繁哦~");
                break;
            case "InvalidMobile":
                UIUtils.showToastSafe("不合法的手机号");
                break;
            case "MobileBinded":
                UIUtils.showToastSafe("手机号已经被注册了哦");
                break;
            case "VerifyCodeExpired":
                UIUtils.showToastSafe("验证码过期");
                break;
            case "InvalidNickname":
                UIUtils.showToastSafe("昵称为空或长度不合法");
                break;
            case "InvalidPassword":
                UIUtils.showToastSafe("密码为空或长度不合法");
                break;
            case "MissingUserType":
                UIUtils.showToastSafe("未提供用户类型或用户类型为空");
                break;
            case "MissingPassword":
                UIUtils.showToastSafe("未提供密码或密码为空");
                break;
            case "DbError":
                UIUtils.showToastSafe("后台数据库错误");
                break;
            case "InvalidUserType":
                UIUtils.showToastSafe("UserType不是合法的值");
                break;
            case "WrongClientType":
                UIUtils.showToastSafe("使用错误的客户端");
                break;
            case "NoAccessRight":
                UIUtils.showToastSafe("获取信息有误");
                break;
            // AuthenticationFailed and AuthFailed further down are separate codes with
            // near-identical authentication-failure messages, so each needs its own case.
            case "AuthenticationFailed":
                UIUtils.showToastSafe("身份验证失败");
                break;
            case "NoMobileBinded":
                UIUtils.showToastSafe("此账号是没有绑定的手机号");
                break;
            case "InvalidOpenID":
                UIUtils.showToastSafe("openID非法");
                break;
            case "InvalidAccessToken":
                UIUtils.showToastSafe("accessToken非法");
                break;
            case "MissingOpenID":
                UIUtils.showToastSafe("未提供openID参数");
                break;
            case "MissingAccessToken":
                UIUtils.showToastSafe("未提供accessToken参数");
                break;
            case "QQBinded":
                UIUtils.showToastSafe("该QQ已绑定其他账户");
                break;
            case "MissingUnionID":
                UIUtils.showToastSafe("未提供unionID参数");
                break;
            case "WeixinBinded":
                UIUtils.showToastSafe("该微信已绑定其他账户");
                break;
            case "MissingVerifyCode":
                UIUtils.showToastSafe("未提供验证码或验证码为空");
                break;
            case "NoQQBinded":
                UIUtils.showToastSafe("此账号没有绑定的手机号");
                break;
            case "NoWeixinBinded":
                UIUtils.showToastSafe("此账号没有绑定的微信号");
                break;
            case "AppTooOld":
                UIUtils.showToastSafe("App版本过低");
                break;
            case "InternalError":
                UIUtils.showToastSafe("后台程序出错");
                break;
            case "MissingMobile":
                UIUtils.showToastSafe("未提供手机号参数");
                break;
            case "StaffDeleted":
                UIUtils.showToastSafe("仅针对教师用户，已被删除");
                break;
            case "QQBindedByOthers":
                UIUtils.showToastSafe("QQ已经绑定了其它账号");
                break;
            case "NoSuchClass":
                UIUtils.showToastSafe("未找到指定班级哦~");
                break;
            // SmsSendFail shows a send-too-often, please-wait message, close to the one for
            // TooFrequent.
            case "SmsSendFail":
                UIUtils.showToastSafe("短信发送太频繁了,请稍后再发哦~");
                break;
            case "NoSuchKid":
                UIUtils.showToastSafe("未找到指定孩子哦~");
                break;
            case "AuthFailed":
                UIUtils.showToastSafe("身份验证失败哦~");
                break;
            case "MissingName":
                UIUtils.showToastSafe("请填写宝宝姓名哦~");
                break;
            case "MissingRelation":
                UIUtils.showToastSafe("请确认与宝宝的关系哦~");
                break;

        }
    }

}
