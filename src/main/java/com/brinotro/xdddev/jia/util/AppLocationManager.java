package com.brinotro.xdddev.jia.util;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.brinotro.xdddev.jia.XddApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The device location from the AMap location client. place is the last place found (its address),
 * which chat entries and comments send along when the user allows it; doPositioning asks for a new
 * fix and reports it to the listener.
 */
public class AppLocationManager {

    private static final String TAG = "AppLocationManager";

    /**
     * A fix that has not arrived after this long is reported as a failure.
     */
    private static final long POSITIONING_TIMEOUT = 30 * 1000L;

    /**
     * Gets the result of doPositioning on the main thread. All three values are null when no
     * location could be found.
     */
    public interface PositioningResultListener {
        void onComplete(Float latitude, Float longitude, String place);
    }

    private static AppLocationManager sInstance;

    public volatile String place;

    private final List<PositioningResultListener> mListeners = new ArrayList<PositioningResultListener>();
    private AMapLocationClient mClient;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtils.w(TAG, "Positioning timed out");
            deliver(null, null, null);
        }
    };

    private final AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null && location.getErrorCode() == 0) {
                Float lat = (float) location.getLatitude();
                Float lng = (float) location.getLongitude();
                String address = location.getAddress();
                if (address != null && address.length() > 0) {
                    place = address;
                }
                deliver(lat, lng, address);
            } else {
                LogUtils.w(TAG, "Positioning failed: "
                        + (location != null ? location.getErrorCode() + " " + location.getErrorInfo() : "no location"));
                deliver(null, null, null);
            }
        }
    };

    private AppLocationManager() {
    }

    /**
     * The first call also asks for one fix, so place is known by the time something is sent.
     */
    public static synchronized AppLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppLocationManager();
            sInstance.startClient();
        }
        return sInstance;
    }

    /**
     * Asks for one fix; listener gets it (or the failure) once. Can be called from any thread.
     */
    public void doPositioning(PositioningResultListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        startClient();
    }

    /**
     * The listener is not told of the fix in progress; the fix stops when nobody waits for it.
     */
    public void cancelPositioning(PositioningResultListener listener) {
        boolean none;
        synchronized (mListeners) {
            mListeners.remove(listener);
            none = mListeners.isEmpty();
        }
        if (none) {
            stopClient();
        }
    }

    private synchronized void startClient() {
        if (mClient == null) {
            mClient = new AMapLocationClient(XddApp.context);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            mClient.setLocationOption(option);
            mClient.setLocationListener(mLocationListener);
        }
        XddApp.handler.removeCallbacks(mTimeout);
        XddApp.handler.postDelayed(mTimeout, POSITIONING_TIMEOUT);
        mClient.startLocation();
    }

    private synchronized void stopClient() {
        XddApp.handler.removeCallbacks(mTimeout);
        if (mClient != null) {
            mClient.stopLocation();
        }
    }

    private void deliver(Float lat, Float lng, String address) {
        stopClient();
        List<PositioningResultListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<PositioningResultListener>(mListeners);
            mListeners.clear();
        }
        for (PositioningResultListener l : listeners) {
            l.onComplete(lat, lng, address);
        }
    }
}
