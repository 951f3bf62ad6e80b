/*
 * Builds each grid cell in code, with no layout file: a centred vertical LinearLayout holding an
 * ImageView and, 6 dp below it, a TextView. getView creates a cell and its ViewHolder only when it
 * gets no recycled view. The holder is kept in the cell's tag, so a recycled cell skips the
 * lookups and is only rebound to the icon and label of its new position.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Grid of menu entries: each cell is an icon above its label. Labels and icons pair up by index,
 * so both arrays must have the same length and order.
 */
public class MyGridAdapter extends BaseAdapter {

    private final Context mContext;

    private final String[] mTexts;

    private final int[] mImages;

    public MyGridAdapter(Context context, String[] texts, int[] images) {
        mContext = context;
        mTexts = texts;
        mImages = images;
    }

    @Override
    public int getCount() {
        // The count comes from the labels alone, so a null or empty labels array gives an empty
        // grid.
        return mTexts == null ? 0 : mTexts.length;
    }

    @Override
    public String getItem(int position) {
        return mTexts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already carries the ViewHolder that was stored in its tag when the cell
        // was built.
        if (convertView == null) {
            LinearLayout cell = new LinearLayout(mContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // The padding is converted from dp, so it scales with screen density: 12 dp at density
            // 2 gives 24 px on each side.
            int padding = dp(12);
            cell.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.image = new ImageView(mContext);
            cell.addView(holder.image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.text = new TextView(mContext);
            holder.text.setTextColor(Color.parseColor("#333333"));
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = dp(6);
            cell.addView(holder.text, textParams);

            convertView = cell;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both views are set on every call, including for recycled cells, so a reused cell never
        // keeps the previous position's icon or text.
        holder.image.setImageResource(mImages[position]);
        holder.text.setText(mTexts[position]);
        return convertView;
    }

    /**
     * Converts dp to pixels with the display density and drops the fraction: 6 dp at density 1.5
     * is 9 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
