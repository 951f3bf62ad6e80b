// Stand-in for the AMap services SDK's PoiSearch: searches a local POI data file (System
// property xdd.pois, default stubs/data/pois.json) instead of AMap's servers, and reports
// pages of matches on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** What to look for: a keyword, a type and a city (each may be empty), and which page. */
    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String query, String ctgr, String city) {
            this.keyword = query != null ? query.trim() : "";
            this.category = ctgr != null ? ctgr.trim() : "";
            this.city = city != null ? city.trim() : "";
        }

        public void setPageSize(int size) {
            this.pageSize = size;
        }

        /** Pages count from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    /** A circle to search in: centre and radius in metres, optionally sorted by distance. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }
    }

    private static final String TAG = "PoiSearch";
    static final int CODE_SUCCESS = 1000;
    static final int CODE_UNKNOWN_ERROR = 1900;
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Unlike AMap's PoiSearch, which searches off the caller's thread, this stub reads the data
     * file and filters it on the calling thread, so a large file blocks the caller; only the
     * listener call is posted to the main thread. A missing or malformed file gives the listener a
     * null result with code 1900.
     */
    public void searchPOIAsyn() {
        PoiResult result = null;
        int code;
        try {
            result = new PoiResult(search(loadPlaces()));
            code = CODE_SUCCESS;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read the POI data file " + dataFile(), e);
            code = CODE_UNKNOWN_ERROR;
        }
        final PoiResult delivered = result;
        final int rCode = code;
        final OnPoiSearchListener target = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onPoiSearched(delivered, rCode);
                }
            }
        });
    }

    /**
     * Where AMap searches on its servers, this stub keeps the file's order and matches by plain
     * substring. A non-empty keyword must appear in the title, address or type text, and a
     * non-empty category must appear in the type text. The city must match once a trailing 市 is
     * dropped, so a query for 上海 takes 上海市 places, and a place with no city name never matches a
     * city query.
     */
    private ArrayList<PoiItem> search(List<Place> places) {
        final List<Place> matches = new ArrayList<Place>();
        for (Place place : places) {
            if (!query.keyword.isEmpty()
                    && !place.title.contains(query.keyword)
                    && !place.snippet.contains(query.keyword)
                    && !place.typeDes.contains(query.keyword)) {
                continue;
            }
            if (!query.category.isEmpty() && !place.typeDes.contains(query.category)) {
                continue;
            }
            if (!query.city.isEmpty() && !sameCity(query.city, place.cityName)) {
                continue;
            }
            if (bound != null && bound.center != null) {
                place.distance = distanceMeters(bound.center.getLatitude(), bound.center.getLongitude(),
                        place.lat, place.lng);
                if (place.distance > bound.radiusInMeters) {
                    continue;
                }
            }
            matches.add(place);
        }
        if (bound != null && bound.center != null && bound.distanceSort) {
            Collections.sort(matches, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Double.compare(a.distance, b.distance);
                }
            });
        }
        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        int size = Math.max(1, query.pageSize);
        long from = (long) Math.max(0, query.pageNum) * size;
        for (long i = from; i < matches.size() && i < from + size; i++) {
            Place place = matches.get((int) i);
            page.add(new PoiItem(place.title, place.snippet, new LatLonPoint(place.lat, place.lng)));
        }
        return page;
    }

    /** "上海" and "上海市" name the same city. */
    private static boolean sameCity(String wanted, String cityName) {
        String a = stripCitySuffix(wanted);
        String b = stripCitySuffix(cityName);
        return !b.isEmpty() && (a.contains(b) || b.contains(a));
    }

    private static String stripCitySuffix(String name) {
        String s = name == null ? "" : name.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static File dataFile() {
        return new File(System.getProperty("xdd.pois", "stubs/data/pois.json"));
    }

    private static List<Place> loadPlaces() throws IOException, JSONException {
        JSONArray array = new JSONArray(readUtf8(dataFile()));
        List<Place> places = new ArrayList<Place>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Place place = new Place();
            place.title = o.optString("title", "");
            place.snippet = o.optString("snippet", "");
            place.lat = o.getDouble("lat");
            place.lng = o.getDouble("lng");
            place.cityName = o.optString("cityName", "");
            place.typeDes = o.optString("typeDes", "");
            places.add(place);
        }
        return places;
    }

    private static String readUtf8(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** One entry of the data file. */
    private static class Place {
        String title;
        String snippet;
        double lat;
        double lng;
        String cityName;
        String typeDes;
        double distance;
    }
}
