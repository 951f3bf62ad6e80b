// Stand-in for the AMap location SDK's AMapLocationClientOption: the request settings an
// AMapLocationClient reads (positioning mode, one fix or repeated fixes).
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Positioning mode. The stand-in reports the configured position whatever the mode. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    /** Gap between fixes when the option is not once-only, in milliseconds. */
    static final long INTERVAL_MS = 2000L;

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation = false;

    public void setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
    }

    public void setOnceLocation(boolean once) {
        this.onceLocation = once;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }
}
