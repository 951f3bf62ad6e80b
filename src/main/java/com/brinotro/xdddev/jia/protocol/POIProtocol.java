/*
 * Runs one GET against the place search endpoint. Latitude and longitude are added only by the two
 * positional constructors, a query only when it is non-empty, and a type only when it is non-zero.
 * The reply's data array then replaces every stored PointsOfInterest row inside one database
 * transaction.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.entity.PointsOfInterest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches places for a note's location: around a position, by keyword, or by keyword around a
 * position. The results replace the poi_temp table, which PublishPlaceActivity lists, nearest
 * first when a position was given.
 */
public class POIProtocol extends JSONProtocol {

    private static final String URL_POI = "s/poi";

    /**
     * Decides whether lat and lng are sent. Only the query-only constructor clears it, so a
     * position of 0,0 is still sent by the other two.
     */
    private final boolean mHasLocation;
    private float mLatitude;
    private float mLongitude;
    private String mQuery;
    /**
     * Left at 0 by the two shorter constructors, which keeps "type" out of the request.
     */
    private int mType;

    /**
     * A keyword search around a position; type selects the kind of search (1: keyword near the
     * position).
     */
    public POIProtocol(int type, float latitude, float longitude, String query) {
        mType = type;
        mHasLocation = true;
        mLatitude = latitude;
        mLongitude = longitude;
        mQuery = query;
        this.method = Method.GET;
    }

    public POIProtocol(float latitude, float longitude) {
        mHasLocation = true;
        mLatitude = latitude;
        mLongitude = longitude;
        this.method = Method.GET;
    }

    public POIProtocol(String query) {
        mHasLocation = false;
        mQuery = query;
        this.method = Method.GET;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + URL_POI;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mHasLocation) {
            params.put("lat", mLatitude);
            params.put("lng", mLongitude);
        }
        // A null or empty query adds no "q", so new POIProtocol("") sends no parameters at all.
        if (mQuery != null && mQuery.length() > 0) {
            params.put("q", mQuery);
        }
        if (mType != 0) {
            params.put("type", mType);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        JSONArray data = object.optJSONArray("data");
        // With no data array the previous results stay stored, while an empty array clears them.
        if (data == null) {
            return;
        }
        try {
            XddApp.database.beginTransaction();
            // The old rows are deleted inside the same transaction as the inserts, so the table is
            // emptied only together with the new list being committed.
            AbstractDao.deleteAll(PointsOfInterest.class, null, null);
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                // Entries that are not objects are skipped rather than ending the loop.
                if (obj == null) {
                    continue;
                }
                PointsOfInterest poi = new PointsOfInterest();
                poi.name = obj.optString("name");
                poi.address = obj.optString("address");
                // Missing or non-numeric coordinates become 0 instead of failing the row. The
                // double is narrowed to float, keeping about seven significant digits.
                poi.latitude = (float) obj.optDouble("latitude", 0);
                poi.longitude = (float) obj.optDouble("longitude", 0);
                AbstractDao.insert(poi);
            }
            XddApp.database.setTransactionSuccessful();
        } finally {
            XddApp.database.endTransaction();
        }
    }
}
