package com.brinotro.xdddev.jia.net;

import com.brinotro.xdddev.jia.util.LogUtils;
import com.lzy.okhttputils.OkHttpUtils;

/**
 * The app's HTTP settings shared by all requests (they run on OkHttpUtils' client).
 */
public class DefaultHttpConfiguration {

    private static final String TAG = "DefaultHttpConfiguration";

    private static DefaultHttpConfiguration instance;

    private DefaultHttpConfiguration() {
    }

    public static synchronized DefaultHttpConfiguration getInstance() {
        if (instance == null) {
            instance = new DefaultHttpConfiguration();
        }
        return instance;
    }

    /**
     * Called when the device is connected again or switched networks: pooled connections were
     * opened on the old network and would fail, so they are dropped and the next requests open
     * new ones.
     */
    public void setNetworkStateChanged() {
        OkHttpUtils.getInstance().getOkHttpClient().connectionPool().evictAll();
        LogUtils.i(TAG, "network changed, connections dropped");
    }
}
