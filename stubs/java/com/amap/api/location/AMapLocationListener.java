// Stand-in for the AMap location SDK's AMapLocationListener: receives the fixes an
// AMapLocationClient reports, on the main thread.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
