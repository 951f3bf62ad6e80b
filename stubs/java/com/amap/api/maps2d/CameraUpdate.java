// Stand-in for the AMap 2D map SDK's CameraUpdate: a camera change (new centre and/or zoom)
// made by CameraUpdateFactory and applied by AMap.moveCamera.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
