// Stand-in for the AMap 2D map SDK's LocationSource: the app-side provider the map activates
// when its my-location layer is enabled and deactivates when it is disabled or destroyed.
package com.amap.api.maps2d;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Handle the map gives the source on activation. */
    interface OnLocationChangedListener {
    }
}
