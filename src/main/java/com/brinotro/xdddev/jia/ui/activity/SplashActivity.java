/*
 * Runs the launch screen and, one second after creation, routes the user according to their
 * account and state. Without a token it goes to the introduction the first time, or to sign-in
 * afterwards; a signed-in user who is marked asleep goes to SleepActivity. Otherwise it fetches a
 * splash ad. When the ad is present, handler1 counts down and then opens HomeActivity, unless the
 * user taps the ad area first. Any error, a non-200 code or a missing ad goes straight to
 * HomeActivity.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.bean.WelcomeBean;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class SplashActivity extends BaseActivity {
    private ImageView ivAd;
    private LinearLayout llWel;
    private WelcomeBean info;
    private TextView textView;
    /**
     * Countdown ticks left before HomeActivity opens by itself.
     */
    private int Count = 5;
    /**
     * Set once navigation has started, by a tap or by the countdown, so that handler1 stops
     * rescheduling.
     */
    private boolean isOnClick = false;

    /**
     * Message 0 is one countdown tick; it calls getCount and reschedules itself every 1200 ms
     * until isOnClick is set.
     */
    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!isOnClick) {
                        getCount();
                        handler1.sendEmptyMessageDelayed(0, 1200);
                    }
                    break;
            }

        }
    };

    /**
     * Left empty, so Back does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.splash_activity);
        ivAd = (ImageView) findViewById(R.id.iv_ad);
        llWel = (LinearLayout) findViewById(R.id.ll_wel);
        if (!mInitViewFail) {
            XddApp.setForeground();
            // Routing is delayed 1000 ms through the app-wide handler so that the splash layout
            // stays visible first.
            XddApp.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    afterSplash();
                }
            }, 1000);
        }
    }

    private void afterSplash() {
        Account ac = AccountDao.getCurrent();
        // A null account, a null token or an empty token all count as not signed in.
        if (ac == null || ac.token == null || ac.token.length() <= 0) {
            // Defaults to true, so the introduction is shown until this preference is stored as
            // false.
            boolean showIntro = XddApp.preferences.getBoolean("com.brinotro.zella.show_intro", true);
            if (showIntro) {
                Intent i = new Intent(XddApp.context, IntroductionActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
            } else {
                Intent i = new Intent(XddApp.context, SignInActivity.class);
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    String whoami = b.getString("com.brinotro.xdddev.jia.String");
                    // The string extra is passed on to sign-in only when it is present and
                    // non-empty.
                    if (whoami != null && whoami.length() > 0) {
                        i.putExtra("com.brinotro.xdddev.jia.String", whoami);
                    }
                }
                StartActivity(i);
            }
        } else {
            if (DictionaryDao.getSleepStatus()) {
                Intent i = new Intent(XddApp.context, SleepActivity.class);
                StartActivity(i);
            } else {
                getData();
            }
        }
    }

    /**
     * Launches the target, finishes the splash so Back cannot return to it, and applies the fade
     * transition.
     */
    private void StartActivity(Intent i) {
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.anim_splash_fade_in, R.anim.anim_splash_fade_out);
    }

    private void getData() {
        GetRequest getRequest = OkHttpUtils.get(XddApp.SYSTEM_HOST + "ads/splashscreenads");
        // Uses the URL as the cache key, with a mode that falls back to the cached response when
        // the network request fails.
        getRequest.tag(this)
                .cacheKey(XddApp.SYSTEM_HOST + "ads/splashscreenads").cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .execute(new StringCallback() {

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        Intent i = new Intent(XddApp.context, HomeActivity.class);
                        StartActivity(i);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        try {
                            Gson gson = new Gson();
                            info = gson.fromJson(s, WelcomeBean.class);
                            // The ad is shown only for code 200 with a non-null ad; any other
                            // code, a null ad or a parse exception falls through to HomeActivity
                            // below.
                            if (info.code == 200) {
                                if (info.ad != null) {
                                    Glide.with(XddApp.context).load(info.ad.imageUrl).fitCenter().animate(R.anim.anim_splash_fade_in).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivAd);
                                    llWel.setVisibility(View.VISIBLE);
                                    llWel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Removes the pending tick so that the countdown
                                            // cannot open HomeActivity a second time after the
                                            // tap.
                                            handler1.removeMessages(0);
                                            isOnClick = true;
                                            Intent i = new Intent(XddApp.context, HomeActivity.class);
                                            StartActivity(i);
                                        }
                                    });
                                    // First tick after 1000 ms and then every 1200 ms, so Count
                                    // goes 4, 3, 2, 1, 0 and HomeActivity opens about 5.8 s after
                                    // the ad appears.
                                    handler1.sendEmptyMessageDelayed(0, 1000);
                                    // Returning here skips the immediate navigation to
                                    // HomeActivity below.
                                    return;
                                }
                            }
                        } catch (Exception e) {

                        }
                        Intent i = new Intent(XddApp.context, HomeActivity.class);
                        StartActivity(i);
                    }
                });
    }

    /**
     * Decrements Count and, when it reaches 0, sets isOnClick to end the handler loop and opens
     * HomeActivity.
     */
    private int getCount() {
        Count--;
        if (Count == 0) {
            isOnClick = true;
            Intent i = new Intent(SplashActivity.this, HomeActivity.class);
            StartActivity(i);
        }
        return Count;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so that the countdown cannot navigate after the activity is
        // destroyed.
        handler1.removeMessages(0);
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtils.setTranslucent(this);
    }

}
