// Stand-in for the AMap 2D map SDK's UiSettings: switches the map's on-screen controls (here
// the my-location button).
package com.amap.api.maps2d;

public class UiSettings {

    private final MapView mapView;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mapView.setLocationButtonVisible(enabled);
    }
}
