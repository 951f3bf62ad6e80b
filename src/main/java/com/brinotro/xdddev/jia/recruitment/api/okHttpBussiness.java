/*
 * Sends the app's HTTP requests through the OkHttpUtils and OkGo libraries and turns each outcome
 * into a Message for a Handler that the caller supplies. Each public method starts at most one
 * request and tags it with the calling activity. Where the endpoint needs them, it also adds the
 * stored user ID and token as headers. The callbacks funnel into two private helpers: failures
 * post what 0 with no payload, and successes post the caller's code with the reply text as obj.
 * The recruitment methods read the saveUtils login and location values, while the toy and book
 * methods read the separate toy ones.
 */
package com.brinotro.xdddev.jia.recruitment.api;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.constants;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PutRequest;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**数据请求类
 * 结果通过 Handler 返回主线程
 * 非活动类中勿直接调用
 * 失败时 msg.what 为 0
 * 成功时 msg.what 为传入的 code, msg.obj 为返回字符串
 */
public class okHttpBussiness {


    //error msg
    private static void errorMsg(Handler handler, Exception e) {
        // Failures are reported only as what 0 with no obj, so the exception and HTTP status stay
        // out of the message; a caller that passed 0 as its own success code could not tell the
        // two outcomes apart.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        // sendToTarget queues the message on the Handler's looper, so handleMessage runs on that
        // Handler's thread.
        msg.sendToTarget();
    }

    //response
    private static void response(Handler handler, String response, int code) {
        // The caller's code becomes what, letting one Handler serve several requests and tell
        // their replies apart; the raw reply string goes in obj for the caller to parse.
        Message msg = handler.obtainMessage();
        msg.what = code;
        msg.obj = response;
        msg.sendToTarget();
    }

    /**
     * 获取验证码
     */
    public static void getCode(final BaseActivity mInstance, final Handler handler, String telephone, String type,
                               final int code) {
        // Sends only the telephone and user type as form parameters, without the user ID and token
        // headers that later calls add; tag(mInstance) links the request to the activity so the
        // library can cancel it by that tag.
        OkHttpUtils.post(constants.HttpUrl.sendVcode)
                .params("telephone", telephone)
                .params("userType", type)
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(handler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        // This logs the Response object, not the body; the body s is what reaches
                        // the handler.
                        Log.e("==login==", "" + response);
                        // Unlike login, this forwards any reply that reaches onResponse without
                        // checking the status code.
                        response(handler, s, code);
                    }
                });
    }


    /**
     * 登录
     */
    public static void login(final BaseActivity mInstance, final Handler handler, String telephone, String mCetVcode,
                             String type, final int code) {
        // Login sends the telephone, the typed verification code and the user type as form
        // parameters.
        OkHttpUtils.post(constants.HttpUrl.login)
                .params("telephone", telephone)
                .params("validCode", mCetVcode)
                .params("userType", type)
                .tag(mInstance)
                .execute(new StringCallback() {
                             @Override
                             public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                 super.onError(isFromCache, call, response, e);
                                 errorMsg(handler, e);
                             }

                             @Override
                             public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                 // Only an HTTP 200 posts the code to the handler; any other
                                 // status shows a failure bubble on the activity and sends no
                                 // message, so the handler hears nothing in that case.
                                 if (response.code() == 200) {
                                     response(handler, s, code);
                                 } else {
                                     LemonBubble.showError(mInstance, "登录失败");
                                 }
                             }
                         }
                );
    }


    /**
     * 获取招人列表
     */
    public static void getEmployJobList(final BaseActivity mInstance, final Handler mUiHandler, final int start, final int code) {
        // The endpoint depends on the stored user type: "interview" selects getEmployList and
        // "employ" selects getInterviewList.
        String url = "";
        if (saveUtils.getUserType().equals("interview")) {
            url = constants.HttpUrl.getEmployList;
        } else if (saveUtils.getUserType().equals("employ")) {
            url = constants.HttpUrl.getInterviewList;
        }
        // The stored coordinates go with each page request, and count is fixed at 20, so one call
        // asks for up to 20 items beginning at start.
        OkHttpUtils.get(url)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .params("start", "" + start)
                .params("count", "20")
                .params("longitude", saveUtils.getLng())
                .params("latitude", saveUtils.getLat())
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        // The body is logged before it is handed on; the handler still receives it
                        // unchanged.
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });
    }

    /**
     * 获取招人详情
     */
    public static void getEmployJobDetail(final BaseActivity mInstance, final Handler mUiHandler, String id, final int code) {
        // For an "interview" user the detail endpoint is always getEmployInfo; for an "employ"
        // user it is getEmployInfo only while the stored list type is "employPosition", and
        // getInterviewInfo otherwise, so the list type must be saved before this call.
        String url = "";
        if (saveUtils.getUserType().equals("interview")) {
            url = constants.HttpUrl.getEmployInfo;
        } else if (saveUtils.getUserType().equals("employ")) {
            if (saveUtils.getListType().equals("employPosition")) {
                url = constants.HttpUrl.getEmployInfo;
            } else {
                url = constants.HttpUrl.getInterviewInfo;
            }
        }
        OkHttpUtils.get(url)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .params("ID", id)
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });
    }

    /**
     * 收藏职位
     */
    public static void postCollectRecuitment(final BaseActivity mInstance, final Handler mUiHandler, String id, String url, String controlType, final int code) {
        // The caller supplies both the endpoint and controlType, so this one method serves
        // whatever operation that URL and type select for the ID.
        OkHttpUtils.post(url)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .params("ID", id)
                .params("controlType", controlType)
                .tag(mInstance)
                .execute(new StringCallback() {
                    // Failures report what 0 as in every other call here, so a handler with
                    // several requests pending cannot tell from the message which one failed.
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });
    }

    /**
     * 获取 招人/求职-列表
     */
    public static void getRecuitmentList(final BaseActivity mInstance, final Handler mUiHandler, String url, int start, final int code) {
        // Uses the same paging and location parameters as getEmployJobList, but the caller passes
        // the URL instead of having it chosen from the user type.
        OkHttpUtils.get(url)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .params("start", "" + start)
                .params("count", "20")
                .params("longitude", saveUtils.getLng())
                .params("latitude", saveUtils.getLat())
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });


    }

    /**
     * 获取模板
     */
    public static void getTemplate(final BaseActivity mInstance, final Handler mUiHandler, String url, String type, final int code) {
        // Apart from the auth headers, the template request sends only the user type.
        OkHttpUtils.get(url)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .params("userType", type)
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });


    }

    /**
     * 提交定位
     */
    public static void sendPosition(final BaseActivity mInstance, final Handler mUiHandler, String info, String longitude, String latitude, final int code) {
        // Goes through OkGo, whose callback has onError(call, response, e) and onSuccess instead
        // of the isFromCache variants; here the coordinates travel as headers, not as query
        // parameters, and info is sent as the JSON body.
        OkGo.post(constants.HttpUrl.sendPositions)
                .headers("userID", saveUtils.getUserId())
                .headers("token", saveUtils.getToken())
                .headers("longitude", longitude)
                .headers("latitude", latitude)
                .upJson(info)
                .tag(mInstance)
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        errorMsg(mUiHandler, e);
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);
                    }
                });

    }

    /**
     * 上传求职、招人信息
     *
     * @param type "put" 或 "post"
     */
    public static void sendOruploadResume(final BaseActivity mInstance, final Handler mUiHandler, String info, String type,
                                          final int code) {
        // type chooses the library, verb and endpoint: "put" sends info by OkGo PUT to
        // uploadResume, and "post" sends it by OkHttpUtils POST to sendUploadResume. Any other
        // value starts no request and the handler gets no message; a null type throws
        // NullPointerException here.
        if (type.equals("put")) {
            OkGo.put(constants.HttpUrl.uploadResume)
                    .headers("userID", saveUtils.getUserId())
                    .headers("token", saveUtils.getToken())
                    .upJson(info)
                    .tag(mInstance)
                    .execute(new com.lzy.okgo.callback.StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // Errors from the OkGo PUT reach errorMsg just as OkHttpUtils errors
                            // do, so both branches report failure the same way.
                            super.onError(call, response, e);
                            errorMsg(mUiHandler, e);
                        }

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            response(mUiHandler, s, code);

                        }
                    });
        } else if (type.equals("post")) {
            // postJson sends info as the JSON body, matching upJson in the PUT branch.
            OkHttpUtils.post(constants.HttpUrl.sendUploadResume)
                    .headers("userID", saveUtils.getUserId())
                    .headers("token", saveUtils.getToken())
                    .postJson(info)
                    .tag(mInstance)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            errorMsg(mUiHandler, e);
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            LogUtils.e("s", s);
                            response(mUiHandler, s, code);
                        }
                    });

        }

    }

    /**
     * 娃圈登录
     */
    public static void toyLogin(final BaseActivity mInstance, final Handler handler, String telephone, String mCetVcode, final int code) {
        // Follows the same flow as login, but against the toy endpoint with userType fixed to
        // "twj"; a non-200 reply again shows the bubble and posts nothing.
        OkHttpUtils.post(constants.HttpUrl.toyLogin)
                .params("telephone", telephone)
                .params("validCode", mCetVcode)
                .params("userType", "twj")
                .tag(mInstance)
                .execute(new StringCallback() {
                             @Override
                             public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                 super.onError(isFromCache, call, response, e);
                                 errorMsg(handler, e);
                             }

                             @Override
                             public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                 if (response.code() == 200) {
                                     response(handler, s, code);
                                 } else {
                                     LemonBubble.showError(mInstance, "登录失败");
                                 }
                             }
                         }
                );

    }

    /**
     * 娃圈获取验证码
     */
    public static void getToyCode(final BaseActivity mInstance, final Handler handler, String telephone, final int code) {
        // Requests the toy verification code like getCode, but with userType fixed to "twj".
        OkHttpUtils.post(constants.HttpUrl.sendToyVcode)
                .params("telephone", telephone)
                .params("userType", "twj")
                .tag(mInstance)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(handler, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        Log.e("==login==", "" + response);
                        response(handler, s, code);
                    }
                });
    }

    /**
     * 获取玩具/图书列表
     *
     * @param type 产品类型
     */
    public static void getToyAndBookList(final BaseActivity mInstance, final Handler mUiHandler, String type, int start, final int code) {
        // Uses the toy user ID, token and coordinates, which are kept apart from the recruitment
        // session values.
        OkHttpUtils.get(constants.HttpUrl.getProductList)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .params("start", "" + start)
                .params("count", "20")
                .params("proType", type)
                .params("longitude", saveUtils.getToyLng())
                .params("latitude", saveUtils.getToyLat())
                .tag(mInstance)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    // With FIRST_CACHE_THEN_REQUEST a cached copy can be delivered first and the
                    // network reply after it, so the handler may receive this code twice.
                    // isFromCache is not forwarded, so the two deliveries look alike.
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);

                    }
                });
    }

    /**
     * 上传玩具/图书
     */
    public static void sendToyOrBook(final BaseActivity mInstance, final Handler mUiHandler, String url, String jsonData, final int code) {
        // The caller picks the upload URL and jsonData is the JSON body; NO_CACHE sends every call
        // to the network.
        OkHttpUtils.post(url)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .postJson(jsonData)
                .tag(mInstance)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);

                    }
                });
    }

    /**
     * 获取评论列表
     */
    public static void getCommentList(final BaseActivity mInstance, final Handler mUiHandler, String type, String url, int start, final int code) {
        // Paged like the product lists, with up to 20 comments beginning at start and controlType
        // passed through; cache-first mode means the same possible double delivery as in
        // getToyAndBookList.
        OkHttpUtils.get(url)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .params("start", "" + start)
                .params("count", "20")
                .params("controlType", type)
                .tag(mInstance)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);

                    }
                });
    }

    /**
     * 获取产品详情
     */
    public static void getCommentDetail(final BaseActivity mInstance, final Handler mUiHandler, String id, final int code) {
        // Requests the getProductInfo endpoint for one ID with the toy session headers; in
        // cache-first mode a stored detail may arrive before the fresh one.
        OkHttpUtils.get(constants.HttpUrl.getProductInfo)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .params("ID", id)
                .tag(mInstance)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);

                    }
                });
    }

    /**
     * 取消收藏
     */
    public static void cancelCollect(final BaseActivity mInstance, final Handler mUiHandler, String id, final int code) {
        // Posts the ID to cancelCollect with the toy session; NO_CACHE keeps a stored reply from
        // standing in for the real result.
        OkHttpUtils.post(constants.HttpUrl.cancelCollect)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .params("ID", id)
                .tag(mInstance)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        // The handler gets this code only after the server answers, since NO_CACHE
                        // allows no earlier cached delivery.
                        response(mUiHandler, s, code);

                    }
                });
    }

    /**
     * 按 controlType 提交对产品的操作
     */
    public static void customerHandle(final BaseActivity mInstance, final Handler mUiHandler, String url, String id, String type, final int code) {
        // The caller chooses both the endpoint and the controlType for the ID. No cached reply
        // is used, so the handler sees this code once per request.
        OkHttpUtils.post(url)
                .headers("userID", saveUtils.getToyUserId())
                .headers("token", saveUtils.getToyToken())
                .params("ID", id)
                .params("controlType", type)
                .tag(mInstance)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        errorMsg(mUiHandler, e);

                    }

                    // As in every method here, the reply string is forwarded unparsed, so the
                    // handler has to decide success from its content.
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LogUtils.e("s", s);
                        response(mUiHandler, s, code);

                    }
                });
    }
}
