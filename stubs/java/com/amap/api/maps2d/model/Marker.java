// Stand-in for the AMap 2D map SDK's Marker: a marker placed on an AMap, made from the
// MarkerOptions it was added with.
package com.amap.api.maps2d.model;

public class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    /** Where the marker sits, or null when its options had no position. */
    public LatLng getPosition() {
        return position;
    }
}
