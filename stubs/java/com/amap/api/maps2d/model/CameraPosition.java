// Stand-in for the AMap 2D map SDK's CameraPosition: where the map camera points, as reported
// to AMap.OnCameraChangeListener.
package com.amap.api.maps2d.model;

public class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
