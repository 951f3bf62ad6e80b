/*
 * Splits a geo URI from the intent into a name and a latitude/longitude pair. It shows the name
 * and an AMap 2D map with a marker there at zoom 16, and offers to open the URI in another map
 * app. In confirm mode the title bar gains an OK button that ends with RESULT_OK and an empty
 * intent. Each lifecycle call is passed on to the MapView. The null checks cover the early finish,
 * where the map was never created.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * Shows a place on the map from its geo URI ("geo:lat,lng?q=name"). Opened to confirm a place
 * (Type true), its OK button returns RESULT_OK; the caller keeps the place itself.
 */
public class PlaceActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private MapView mMapView;
    private String mGeoUri;
    private boolean mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        if (mInitViewFail) {
            return;
        }
        mGeoUri = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        mConfirm = getIntent().getBooleanExtra("com.brinotro.xdddev.jia.Type", false);
        // A missing extra or a URI that is not geo: closes the screen before any view is bound.
        if (mGeoUri == null || !mGeoUri.startsWith("geo:")) {
            finish();
            return;
        }
        // "geo:31.200000,121.500000?q=Park": the name is everything after "q=", as written.
        String body = mGeoUri.substring("geo:".length());
        String name = "";
        // A query without "q=" is used whole as the name. Without a "?" the name stays empty and
        // the whole body is read as coordinates.
        int query = body.indexOf('?');
        if (query >= 0) {
            String q = body.substring(query + 1);
            name = q.startsWith("q=") ? q.substring(2) : q;
            body = body.substring(0, query);
        }
        double lat = 0;
        double lng = 0;
        // E.g. "31.2,121.5" splits into lat 31.2 and lng 121.5. A lone "31.2" gives lng 0.
        String[] coords = body.split(",");
        try {
            lat = Double.parseDouble(coords[0]);
            lng = coords.length > 1 ? Double.parseDouble(coords[1]) : 0;
        } catch (NumberFormatException e) {
            // Unparsable coordinates reset both values to 0, so the marker is placed at 0,0.
            lat = 0;
            lng = 0;
        }

        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.place_title);
        titleBar.setTitleActionBarListener(this);
        // Only confirm mode puts an OK label on the right side.
        titleBar.setTitleActionBar(mConfirm ? 1 : 3, preTitle != null ? preTitle : getString(R.string.common_back),
                preTitlePicId, getString(R.string.place_title), mConfirm ? getString(R.string.common_ok) : null);
        ((TextView) findViewById(R.id.place_name)).setText(name);

        mMapView = (MapView) findViewById(R.id.place_map);
        // The MapView receives onCreate with the saved state before its map is used.
        mMapView.onCreate(savedInstanceState);
        AMap map = mMapView.getMap();
        LatLng latLng = new LatLng(lat, lng);
        map.addMarker(new MarkerOptions().position(latLng));
        // Centres on the point first, then sets zoom 16 in a separate move.
        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        map.moveCamera(CameraUpdateFactory.zoomTo(16));

        findViewById(R.id.place_open_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 40: BaseActivity says so when no map app is installed.
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(mGeoUri)), 40);
            }
        });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                // RIGHT does something only in confirm mode.
                if (mConfirm) {
                    // The result carries no data; the caller already holds the place it asked to
                    // confirm.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is null when onCreate finished early, so each forwarded call is guarded.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
