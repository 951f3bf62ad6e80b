// Stand-in for the AMap 2D map SDK's MarkerOptions: builder for a marker passed to
// AMap.addMarker.
package com.amap.api.maps2d.model;

public class MarkerOptions {

    private LatLng position;
    private boolean draggable;
    private int period = 20;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The stand-in has no marker dragging, so the flag is only kept. */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Frame period of an animated marker icon; the stand-in draws a plain dot, so it is only kept. */
    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }

    LatLng getPosition() {
        return position;
    }
}
