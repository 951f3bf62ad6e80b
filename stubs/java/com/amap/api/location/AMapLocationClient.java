// Stand-in for the AMap location SDK's AMapLocationClient: a simulated device that reports the
// position set by System properties xdd.location.lat/lng (default Beijing) and
// xdd.location.address/city, on the main thread, once or at a fixed interval.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";

    static final double DEFAULT_LAT = 39.9087;
    static final double DEFAULT_LNG = 116.3975;
    static final String DEFAULT_ADDRESS = "北京市东城区东长安街天安门广场";
    static final String DEFAULT_CITY = "北京市";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationClientOption current = option != null ? option : new AMapLocationClientOption();
            // Read here rather than at start: callers flip once-only after startLocation().
            if (current.isOnceLocation()) {
                started = false;
            }
            AMapLocation location = readLocation();
            if (listener != null) {
                listener.onLocationChanged(location);
            }
            if (started) {
                // Repeated fixes always come INTERVAL_MS apart here, because this stub's option
                // has no setInterval. The AMap SDK's option lets callers set the gap between
                // fixes.
                mainHandler.postDelayed(this, AMapLocationClientOption.INTERVAL_MS);
            }
        }
    };

    public AMapLocationClient(Context context) {
        // The simulated device needs nothing from the context.
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void startLocation() {
        mainHandler.removeCallbacks(deliver);
        started = true;
        mainHandler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        mainHandler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
        option = null;
    }

    private static AMapLocation readLocation() {
        double lat = readDouble("xdd.location.lat", DEFAULT_LAT);
        double lng = readDouble("xdd.location.lng", DEFAULT_LNG);
        boolean custom = lat != DEFAULT_LAT || lng != DEFAULT_LNG;
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            // AMap reports code 1 when the fix parameters are unusable.
            return new AMapLocation(0, 0, "", "", 1, "invalid position " + lat + "," + lng);
        }
        String address = System.getProperty("xdd.location.address");
        String city = System.getProperty("xdd.location.city");
        if (address == null) {
            // The default address only describes the default position.
            address = custom
                    ? String.format(Locale.US, "%.6f,%.6f", lat, lng)
                    : DEFAULT_ADDRESS;
        }
        if (city == null) {
            city = custom ? "" : DEFAULT_CITY;
        }
        return new AMapLocation(lat, lng, address, city, 0, "success");
    }

    private static double readDouble(String key, double fallback) {
        String text = System.getProperty(key);
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad " + key + "=" + text + ", using " + fallback);
            return fallback;
        }
    }
}
