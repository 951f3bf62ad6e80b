/*
 * Checks the server for a newer app version. update posts a GET of SYSTEM_HOST + "app/version" on
 * the app handler and parses the reply as JSON. answer then compares the reply's versionCode with
 * the installed code. A JSON error is routed into the same onError as a network failure, so both
 * cases log, and show the failure toast unless the check is silent. Only a non-silent check
 * reaches the user: a toast when nothing is newer, or a dialog whose button opens the download
 * link.
 */
package com.brinotro.xdddev.jia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's update check. It asks the server for the latest version's record (app/version:
 * versionCode, versionName, notes, url) and compares it with the installed version; a newer one
 * is offered with its name and notes.
 */
public class UmengUpdateUtil {

    private static final String TAG = "UmengUpdateUtil";

    public static void update(Context context, boolean silent) {
        // No delay: the request is posted to run at once.
        update(context, silent, 0L);
    }

    /**
     * A silent check (a background one, e.g. for an unknown push type) only logs the answer; a
     * check the user asked for tells them, after delayMillis.
     */
    public static void update(Context context, final boolean silent, long delayMillis) {
        // A null context falls back to the application context. That still allows toasts, but
        // never the dialog, since answer shows the dialog only for an Activity.
        final Context ctx = context != null ? context : XddApp.context;
        // The request runs later on XddApp.handler; a negative delayMillis is clamped to 0.
        XddApp.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils.get(XddApp.SYSTEM_HOST + "app/version").execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            answer(ctx, silent, new JSONObject(s));
                        } catch (JSONException e) {
                            // An unparseable reply goes through the failure path with a null call;
                            // onError uses only e and silent.
                            onError(isFromCache, null, response, e);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        LogUtils.e(TAG, "Update check failed: " + e);
                        if (!silent) {
                            Toast.makeText(ctx.getApplicationContext(), R.string.update_check_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, delayMillis > 0 ? delayMillis : 0L);
    }

    private static void answer(Context ctx, boolean silent, JSONObject latest) {
        final String versionName = latest.optString("versionName");
        // optInt gives 0 for a missing versionCode, so such a reply is not newer than any
        // installed code of 0 or more.
        boolean newer = latest.optInt("versionCode") > SystemUtil.getCurrentVersionCode();
        LogUtils.d(TAG, "Update check: latest " + versionName + (newer ? " is newer than " : ", installed ")
                + SystemUtil.getCurrentVersionName());
        if (silent) {
            return;
        }
        if (!newer) {
            Toast.makeText(ctx.getApplicationContext(), R.string.update_latest_version, Toast.LENGTH_SHORT).show();
        } else if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
            final Activity activity = (Activity) ctx;
            // The reply's url is relative to SYSTEM_HOST; the positive button opens the full link
            // with ACTION_VIEW.
            final String url = XddApp.SYSTEM_HOST + latest.optString("url");
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.update_new_version, versionName))
                    .setMessage(latest.optString("notes"))
                    .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    })
                    .setNegativeButton(R.string.update_later, null).show();
        }
    }
}
