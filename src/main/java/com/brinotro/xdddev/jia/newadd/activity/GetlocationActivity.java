/*
 * Lets the user pick a place on a map and hands its latitude, longitude and description back to
 * the calling screen. A one-shot device fix centres the map first. After that, each camera move
 * that follows a touch resets latLonPoint to the new centre and starts a paged nearby search whose
 * results fill the list. Tapping a row moves the map there without a new search. A keyword search
 * screen can also supply the point, and later fixes then keep that point instead of the device
 * position. latLonPoint, title and city are shared by the map, list and buttons, and searchGen
 * keeps late replies from an older centre out of the list.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.brinotro.xdddev.jia.NearKindergarten.activity.PoiKeywordSearchActivity;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.adapter.PoiAdapter;
import com.brinotro.xdddev.jia.newadd.view.PulmListView;
import com.brinotro.xdddev.jia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetlocationActivity extends BaseActivity implements View.OnClickListener,
        LocationSource, AMapLocationListener, AMap.OnCameraChangeListener,
        PoiSearch.OnPoiSearchListener,AMap.OnMapScreenShotListener{
    /**
     * Extra keys under which onClick returns the chosen point and its description to the caller.
     */
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DES = "des";
    private Button btnSend;
    private MapView mapView;
    private Button btnCancel;
    private PulmListView listView;
    private TextView tvSearch;
    private AMap aMap;
    private Context mContext;
    /**
     * While true, the next finished camera move starts a new nearby search. Map touches set it,
     * and a list tap clears it so that moving to the tapped place keeps the current list.
     */
    private boolean isSertch=true;
    /**
     * Set once a keyword-search result arrives. From then on, location fixes centre on latLonPoint
     * instead of replacing it and the title.
     */
    private boolean isLocation=false;
    private LatLng latLng;
    private OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * The current chosen point. It is set from the device fix, from each searched camera centre,
     * from a tapped row or from the keyword result, and it is both sent back on send and used as
     * the search centre.
     */
    private LatLonPoint latLonPoint;
    private String city;
    private String title;
    /**
     * Page index of the nearby search. It is reset to 0 for each new centre and raised by one on
     * each pull-up.
     */
    private int currentPage;
    private PoiAdapter adapter;
    private ArrayList<com.amap.api.services.core.PoiItem> pois;
    /**
     * Rows accumulated across pages, each a map with an itemData PoiItem and a boolean selected
     * flag. The adapter is given this same list.
     */
    private List<Map<String, Object>> poiItems;
    /**
     * Bumped for each new centre so replies from an older centre are ignored.
     */
    private int searchGen;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_location);
        mContext = this;
        info();
        // info() must look up mapView before it gets onCreate, and init() asks for the map only
        // after that call.
        mapView.onCreate(savedInstanceState);
        poiItems = new ArrayList<>();
        init();
    }

    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }
    private void setUpMap() {
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch re-arms searching, so the camera move it causes reloads the list
                // around the new centre.
                isSertch=true;
                switch (motionEvent.getAction()) {
                    default:
                        break;
                }
            }
        });
    }
    private void info() {
        mapView = (MapView)findViewById(R.id.mapaddress_map);
        listView = (PulmListView)findViewById(R.id.addresslistview);
        tvSearch = (TextView)findViewById(R.id.tv_search);
        btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnSend = (Button)findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_send:
                Intent i = new Intent();
                // latLonPoint and title hold whichever point was picked last: the fix, a map
                // centre, a tapped row or a keyword result.
                i.putExtra(KEY_LAT,latLonPoint.getLatitude());
                i.putExtra(KEY_LNG,latLonPoint.getLongitude());
                i.putExtra(KEY_DES,title);
                setResult(RESULT_OK,i);
                finish();
                break;
            case R.id.tv_search:
                Intent intent = new Intent(this,PoiKeywordSearchActivity.class);
                // The keyword screen receives the current city and centre. Its answer comes back
                // in onActivityResult under request code 0.
                intent.putExtra("location_city", city);
                intent.putExtra("search_latitude", latLonPoint.getLatitude());
                intent.putExtra("search_longitude", latLonPoint.getLongitude());
                startActivityForResult(intent,0);
                break;
        }
    }
    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
        }
        // A fresh option is built on each activation and set to a single high-accuracy fix, so the
        // client stops after one result.
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置为单次定位
        mLocationOption.setOnceLocation(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            // The client is released here and nulled so that the next activate builds a new one.
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes that arrive after deactivate, when mListener is null, are ignored.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                // After a keyword result, the fix only supplies the city and the map stays on the
                // chosen point. Otherwise the fix becomes the point and its address becomes the
                // title.
                if (isLocation){
                    latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                }else {
                    latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    latLonPoint=new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
                    title=amapLocation.getAddress();
                }

                setMarkenOntions(latLng);
                city=amapLocation.getCity();
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                Toast.makeText(this, "定位失败，请检查您的网络.", Toast.LENGTH_LONG).show();
                Log.e("AmapErr",errText);
            }
        }
    }
    private void setMarkenOntions(LatLng latLng){
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.draggable(false);//设置Marker不可拖动
        // A marker gets a position only for a device fix. In both cases the camera is centred on
        // the point and then zoomed to level 15 in a separate step.
        if (!isLocation){
            markerOption.position(latLng);
            markerOption.period(50);
        }
        aMap.addMarker(markerOption);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and frees the location client before the map view is destroyed.
        deactivate();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (isSertch){
            // A new centre starts over: page 0, a new generation, an empty row list, and a null
            // adapter so that setDataOrNotify builds a fresh one.
            latLonPoint=new LatLonPoint(cameraPosition.target.latitude,cameraPosition.target.longitude);
            currentPage=0;
            searchGen++;
            poiItems.clear();
            adapter=null;
            initSearch();
        }

    }

    private void initSearch() {

        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        // Pages of 15 results are requested, and currentPage chooses which page.
        query.setPageSize(15);
        query.setPageNum(currentPage);
        PoiSearch poiSearch = new PoiSearch(this, query);
        // Captures the generation at request time. A reply is passed on only if no newer centre
        // has been searched since. For example, a reply tagged 3 is dropped once searchGen is 4.
        final int gen = searchGen;
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rcode) {
                if (gen == searchGen) {
                    GetlocationActivity.this.onPoiSearched(poiResult, rcode);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });
        // Limits the search to a 500-metre circle around latLonPoint.
        poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 500, true));
        poiSearch.searchPOIAsyn();
    }


    @Override
    public void onPoiSearched(PoiResult poiResult, int rcode) {
        // Only result code 1000 is treated as success. Any other code just ends the list's loading
        // state.
        if (rcode == 1000) {

            if (pois==null){
                pois=new ArrayList<PoiItem>();
            }else {
                pois.clear();
            }
            // pois ends up as the result's own list for this page.
            pois = poiResult.getPois();
            if (pois.size()==0){
                listView.onFinishLoading(true);
            }else {
                // Selects the first row only while fewer than 10 rows exist. For example, after a
                // new centre poiItems is empty, so 0 is passed and row 0 is selected. When a later
                // page loads on top of 15 rows, -1 is passed, which matches no index.
                setData(poiItems.size()>=10?-1:0);
                setDataOrNotify();
            }
        } else {
            listView.onFinishLoading(false);
        }
    }

    private void setData(int position) {

        // Appends one row per result, so rows from every page loaded for the same centre stay in
        // order.
        for (int i=0;i<pois.size();i++){
            Map<String, Object> items = new HashMap<>();
            items.put("itemData", pois.get(i));
            items.put("selected", position == i);
            poiItems.add(items);
        }
    }

    private PoiItem getSelected() {
        for (int i = 0; i < poiItems.size(); i++) {
            Map<String, Object> poiMap = poiItems.get(i);
            boolean isSelected = (boolean) poiMap.get("selected");
            if(isSelected){
                return  (PoiItem) poiMap.get("itemData");
            }
        }
        return null;
    }
    private void setDataOrNotify() {

        // The first page after a new centre builds the adapter and wires pull-up and item clicks.
        // Later pages only refresh it.
        if(adapter == null){
            adapter=new PoiAdapter(poiItems,this);
            listView.setAdapter(adapter);
            listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {
                @Override
                public void onPullUpLoadMore() {
                    // Pull-up asks for the next page around the same centre and generation, and
                    // onPoiSearched appends the results.
                    currentPage=currentPage+1;
                    initSearch();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The list position indexes poiItems directly.
                    PoiItem poiItem=(PoiItem) poiItems.get(position).get("itemData");
                    title=poiItem.getTitle();
                    latLonPoint=poiItem.getLatLonPoint();
                    latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                    // Clearing the flag keeps the camera move below from starting a search that
                    // would clear the list.
                    isSertch=false;
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                    setSelected(position);
                    adapter.setData(poiItems);
                    adapter.notifyDataSetChanged();

                }
            });
        }else {
            // Later pages reuse the adapter with the grown list and end the loading state with
            // false.
            adapter.setData(poiItems);
            listView.onFinishLoading(false);
        }
        // Both branches end by redrawing the list.
        adapter.notifyDataSetChanged();
    }
    private void setSelected(int position) {
        // Marks only the given row as selected and clears every other row, whichever page it came
        // from.
        for (int i = 0; i < poiItems.size(); i++) {
            Map<String, Object> stringObjectMap = poiItems.get(i);
            stringObjectMap.put("selected", position == i);
        }
    }
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the keyword search started from onClick.
        if (requestCode==0){
            if (data!=null){
                String Lat = data.getStringExtra("lat_location");
                String Lng = data.getStringExtra("lng_location");
                title=data.getStringExtra("key_detail_address");
                isLocation=true;
                // Both extras must be numeric strings, because Double.valueOf throws on null or
                // non-numeric text.
                latLonPoint=new LatLonPoint(Double.valueOf(Lat), Double.valueOf(Lng));
                setUpMap();
            }
        }
    }
}
