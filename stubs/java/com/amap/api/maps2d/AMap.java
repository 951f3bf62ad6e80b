// Stand-in for the AMap 2D map SDK's AMap: the map model behind a MapView. It keeps the camera
// (centre and zoom) and markers, draws no tiles, and reports camera moves on the main thread.
package com.amap.api.maps2d;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    private static final double DEFAULT_LAT = 39.90923;
    private static final double DEFAULT_LNG = 116.397428;
    private static final float DEFAULT_ZOOM = 10f;
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    private static final double MAX_MERCATOR_LAT = 85.05112878;
    private static final String KEY_LAT = "amap.camera.lat";
    private static final String KEY_LNG = "amap.camera.lng";
    private static final String KEY_ZOOM = "amap.camera.zoom";

    private final MapView mapView;
    private final UiSettings uiSettings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng center = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
    private float zoom = DEFAULT_ZOOM;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean sourceActive;
    private boolean reportPending;

    /**
     * The handle given to the source has no methods in this stub, so fixes the source receives
     * cannot reach the map. In the AMap SDK, this handle has onLocationChanged, which moves the
     * map's my-location marker.
     */
    private final LocationSource.OnLocationChangedListener locationHandle =
            new LocationSource.OnLocationChangedListener() {
            };

    // Several moveCamera calls in one main-thread turn are reported once, like a single redraw.
    private final Runnable cameraReport = new Runnable() {
        @Override
        public void run() {
            reportPending = false;
            CameraPosition position = getCurrentPosition();
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (source == locationSource) {
            return;
        }
        deactivateSource();
        locationSource = source;
        if (myLocationEnabled) {
            activateSource();
        }
    }

    /** Enabling always asks the source for a fresh activation, as the location layer restarts. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        deactivateSource();
        if (enabled) {
            activateSource();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.mapTouchListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update == null) {
            return;
        }
        if (update.target != null) {
            center = clampToMercator(update.target);
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        mapView.invalidate();
        if (!reportPending) {
            reportPending = true;
            mainHandler.post(cameraReport);
        }
    }

    CameraPosition getCurrentPosition() {
        // The reported position is built from the centre alone and leaves out the zoom, which the
        // AMap SDK's CameraPosition carries along with the target.
        return new CameraPosition(center);
    }

    List<Marker> getMarkers() {
        return markers;
    }

    void dispatchMapTouch(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
    }

    /** Drags the map content by (dx, dy) screen pixels, which moves the centre the opposite way. */
    void panBy(float dx, float dy) {
        double worldSize = worldSize();
        double x = mercatorX(center.longitude, worldSize) - dx;
        double y = mercatorY(center.latitude, worldSize) - dy;
        y = Math.max(0, Math.min(worldSize, y));
        center = clampToMercator(new LatLng(latitudeAt(y, worldSize), longitudeAt(x, worldSize)));
        mapView.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(getCurrentPosition());
        }
    }

    void finishPan() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(getCurrentPosition());
        }
    }

    /** Screen position of a point, relative to the view whose centre shows the camera target. */
    PointF toScreen(LatLng point, int viewWidth, int viewHeight) {
        double worldSize = worldSize();
        double dx = mercatorX(point.longitude, worldSize) - mercatorX(center.longitude, worldSize);
        // Take the short way round the date line.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = mercatorY(point.latitude, worldSize) - mercatorY(center.latitude, worldSize);
        return new PointF((float) (viewWidth / 2.0 + dx), (float) (viewHeight / 2.0 + dy));
    }

    void onMyLocationButtonClick() {
        if (myLocationEnabled) {
            deactivateSource();
            activateSource();
        }
    }

    void saveState(Bundle out) {
        out.putDouble(KEY_LAT, center.latitude);
        out.putDouble(KEY_LNG, center.longitude);
        out.putFloat(KEY_ZOOM, zoom);
    }

    void restoreState(Bundle in) {
        if (in.containsKey(KEY_LAT) && in.containsKey(KEY_LNG)) {
            center = clampToMercator(new LatLng(in.getDouble(KEY_LAT), in.getDouble(KEY_LNG)));
            zoom = in.getFloat(KEY_ZOOM, DEFAULT_ZOOM);
        }
    }

    void destroy() {
        mainHandler.removeCallbacks(cameraReport);
        reportPending = false;
        deactivateSource();
        cameraChangeListener = null;
        mapTouchListener = null;
    }

    private void activateSource() {
        if (locationSource != null && !sourceActive) {
            sourceActive = true;
            locationSource.activate(locationHandle);
        }
    }

    private void deactivateSource() {
        if (locationSource != null && sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    private double worldSize() {
        float density = mapView.getResources().getDisplayMetrics().density;
        return 256.0 * (density > 0 ? density : 1f) * Math.pow(2.0, zoom);
    }

    private static LatLng clampToMercator(LatLng point) {
        double lat = Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, point.latitude));
        return lat == point.latitude ? point : new LatLng(lat, point.longitude);
    }

    private static double mercatorX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double mercatorY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private static double longitudeAt(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    private static double latitudeAt(double y, double worldSize) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
