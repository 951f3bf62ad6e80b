/*
 * The keyword goes from startSearch, which clears the rows and paging state and bumps the serial,
 * to search, which sends one asynchronous AMap query, and on to handleResult, which adds that page
 * to the row list the adapter shows. The paging fields are shared by the scroll listener and these
 * methods, so a new keyword has to go through startSearch and not straight to search. An empty
 * first page in the city sends the same query again without a city before anything is listed.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.adapter.PoiAdapter;
import com.brinotro.xdddev.jia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds places by keyword for the map picker. The search runs as the keyword is typed, in the
 * caller's city ("location_city") and nearest to the caller's point ("search_latitude",
 * "search_longitude") first; when the city has no match, every city is searched. Scrolling to the
 * end loads the next page. The tapped place goes back as "lat_location" and "lng_location" (both
 * as text) and "key_detail_address" (its name).
 */
public class PoiKeywordSearchActivity extends BaseActivity {

    /**
     * A page with fewer rows than this is taken as the last: 20 rows keep paging on, 19 end it.
     */
    private static final int PAGE_SIZE = 20;
    /** 1000 is the AMap services success code. */
    private static final int CODE_SUCCESS = 1000;

    private EditText mKeywordView;
    private ListView mListView;
    private TextView mEmptyView;
    private PoiAdapter mAdapter;
    /**
     * Each row holds the PoiItem under "itemData" and false under "selected"; the adapter is given
     * this same list, so it is cleared in place and never replaced.
     */
    private List<Map<String, Object>> mPoiItems = new ArrayList<Map<String, Object>>();

    private String mCity;
    /**
     * Stays null when both extras are 0 or missing, and then no distance bound is set.
     */
    private LatLonPoint mCenter;

    private String mKeyword = "";
    /** The city the running search is limited to; null searches every city. */
    private String mSearchCity;
    /**
     * Zero-based page sent with the query; the scroll listener raises it before each next page.
     */
    private int mPage;
    /**
     * True from sending a query until its result is handled, so the burst of scroll events at the
     * list's end sends one request and not many.
     */
    private boolean mLoading;
    private boolean mHasMore;
    /** Counts searches, so a result of an outdated search is dropped. */
    private int mSearchSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_keyword_search);
        if (mInitViewFail) {
            return;
        }
        Intent intent = getIntent();
        mCity = intent.getStringExtra("location_city");
        double lat = intent.getDoubleExtra("search_latitude", 0);
        double lng = intent.getDoubleExtra("search_longitude", 0);
        // The point (0, 0) counts as no point, since missing extras also read as 0.
        if (lat != 0 || lng != 0) {
            mCenter = new LatLonPoint(lat, lng);
        }

        mKeywordView = (EditText) findViewById(R.id.poi_search_keyword);
        mListView = (ListView) findViewById(R.id.poi_search_list);
        mEmptyView = (TextView) findViewById(R.id.poi_search_empty);
        mAdapter = new PoiAdapter(mPoiItems, this);
        mListView.setAdapter(mAdapter);

        mKeywordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts over, and an edit that empties the box just clears the list.
                startSearch(s.toString());
            }
        });
        mKeywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(v.getText().toString());
                    // Returning true consumes the search key, so the keyboard does nothing more
                    // with it.
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.poi_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(mKeywordView.getText().toString());
            }
        });
        findViewById(R.id.poi_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips any position outside the row list.
                if (position < 0 || position >= mPoiItems.size()) {
                    return;
                }
                PoiItem item = (PoiItem) mPoiItems.get(position).get("itemData");
                LatLonPoint point = item.getLatLonPoint();
                Intent data = new Intent();
                // Coordinates go back as text, for example 39.9 as "39.9".
                data.putExtra("lat_location", String.valueOf(point.getLatitude()));
                data.putExtra("lng_location", String.valueOf(point.getLongitude()));
                data.putExtra("key_detail_address", item.getTitle());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible; totalItemCount > 0 keeps an empty list from
                // asking for more, and mHasMore and mLoading stop repeat requests.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && mHasMore && !mLoading) {
                    mPage++;
                    search();
                }
            }
        });
    }

    /**
     * Starts over for keyword: the city is tried first and the list is cleared.
     */
    private void startSearch(String keyword) {
        // Trimmed, so "  park " searches "park" and blank input counts as empty.
        mKeyword = keyword.trim();
        mPoiItems.clear();
        mAdapter.setData(mPoiItems);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.GONE);
        mHasMore = false;
        mPage = 0;
        // Bumping the serial before the empty check also drops the answer of any search still
        // running.
        mSearchSerial++;
        if (mKeyword.length() == 0) {
            return;
        }
        // An empty city is treated like no city.
        mSearchCity = (mCity != null && mCity.length() > 0) ? mCity : null;
        search();
    }

    private void search() {
        mLoading = true;
        // The empty second argument leaves the category open, and an empty city searches every
        // city.
        PoiSearch.Query query = new PoiSearch.Query(mKeyword, "", mSearchCity != null ? mSearchCity : "");
        query.setPageSize(PAGE_SIZE);
        query.setPageNum(mPage);
        PoiSearch poiSearch = new PoiSearch(this, query);
        if (mCenter != null) {
            // The radius takes in the whole earth: the bound only orders the places by distance.
            poiSearch.setBound(new PoiSearch.SearchBound(mCenter, Integer.MAX_VALUE, true));
        }
        // The serial is captured per query: typing "pa" then "par" sends two searches, and when
        // the "pa" answer comes back with serial 1 while mSearchSerial is 2, it is dropped.
        final int serial = mSearchSerial;
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                if (serial == mSearchSerial) {
                    handleResult(result, rCode);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem item, int rCode) {
            }
        });
        poiSearch.searchPOIAsyn();
    }

    private void handleResult(PoiResult result, int rCode) {
        // Cleared before every return path, so no path leaves loading stuck on.
        mLoading = false;
        // A failed request ends paging; the empty text shows only if no earlier page is listed.
        if (rCode != CODE_SUCCESS || result == null) {
            mHasMore = false;
            mEmptyView.setVisibility(mPoiItems.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }
        ArrayList<PoiItem> pois = result.getPois();
        // Only an empty first page within a city falls back; since mSearchCity becomes null, the
        // fallback runs at most once per keyword, still at page 0.
        if (pois.isEmpty() && mPage == 0 && mSearchCity != null) {
            // Nothing in the caller's city: look everywhere.
            mSearchCity = null;
            search();
            return;
        }
        for (PoiItem poi : pois) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("itemData", poi);
            row.put("selected", false);
            mPoiItems.add(row);
        }
        // A full page means there may be more, which the scroll listener fetches.
        mHasMore = pois.size() >= PAGE_SIZE;
        mAdapter.setData(mPoiItems);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mPoiItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
