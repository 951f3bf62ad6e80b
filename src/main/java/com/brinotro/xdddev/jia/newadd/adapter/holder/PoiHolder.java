/*
 * Displays one point of interest from an AMap search result as a title and an address line, with a
 * location marker shown only on the selected entry. The row is inflated and its views cached when
 * BaseListHolder's constructor calls initHolderView.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.brinotro.xdddev.jia.R;

import java.util.Map;

public class PoiHolder extends BaseListHolder<Map<String, Object>> {

    private TextView poi_location;
    private TextView poi_text;
    private ImageView iv_location;
    private int defaultSelect = 0;

    public PoiHolder(Context context) {
        super(context);
    }

    @Override
    public View initHolderView() {
        // Inflated without a parent so the adapter can attach the view itself. The lookups happen
        // here during the base constructor, and fields without initializers keep these assignments
        // after it returns.
        View view = inflater.inflate(R.layout.poi_item, null);
        poi_text = (TextView) view.findViewById(R.id.poi_text);
        poi_location = (TextView) view.findViewById(R.id.poi_location);
        iv_location = (ImageView) view.findViewById(R.id.iv_location);
        return view;
    }

    @Override
    public void bindData(Map<String, Object> data, int position) {
        // Each map must hold a PoiItem under itemData and a Boolean under selected; a missing
        // selected entry fails when the value is unboxed.
        PoiItem itemData = (PoiItem) data.get("itemData");
        boolean isSelected = (boolean) data.get("selected");
        iv_location.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        poi_text.setText(itemData.getTitle());
        poi_location.setText(itemData.getSnippet());
    }

    /**
     * Only records the position in defaultSelect; the marker shown on screen comes from each map's
     * selected flag.
     */
    public void updataSelected(int position) {
        defaultSelect = position;
    }
}
