/*
 * Splits the menu entries into pages of up to eight and shows each page as a four-column GridView
 * inside a wrapper layout. Each page's GridView is kept in a map keyed by page, so ComposerMenu
 * can size and animate the current one. Range objects describe each page's slice, and both the
 * grid adapter and the click listener use them to map a cell position back to an entry in the
 * shared mItems list. KickBackAnimator supplies the overshooting curve used when the icons rise
 * in.
 */
package com.brinotro.xdddev.jia.ui.composer;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ComposerMenuPagerAdapter extends PagerAdapter {

    /**
     * Equals ROW times COL, the grid size of one page.
     */
    private static final int                        MAX_ITEM_PER_PAGE = 8;

    private static final int                        ROW               = 2;

    private static final int                        COL               = 4;

    private LayoutInflater                          mLayoutInflater;

    private List<ComposerMenuItem>                  mItems            = new ArrayList<ComposerMenuItem>();

    private Context                                 mContext;

    private int                                     pageCount;

    /**
     * Filled in instantiateItem; a page created again replaces its earlier GridView.
     */
    private Map<Integer, GridView>                  mPageMap          = new HashMap<Integer, GridView>();

    private OnComposerMenuItemClickListener         mOnComposerMenuItemClickListener;

    public ComposerMenuPagerAdapter(Context context, List<ComposerMenuItem> menuItems) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems.addAll(menuItems);
        // Ceiling division: 4 items give 3/8+1 = 1 page, 8 give 1 and 9 give 2. An empty list
        // gives -1/8+1 = 1, because Java truncates toward zero, so one empty page is shown.
        pageCount = (mItems.size() - 1) / MAX_ITEM_PER_PAGE + 1;
    }

    public void setOnComposerMenuItemClickListener(OnComposerMenuItemClickListener listener) {
        this.mOnComposerMenuItemClickListener = listener;
    }

    public GridView getGridViewAtPosition(int position) {
        return mPageMap.get(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the wrapper itself as the key object, so an identity comparison
        // is enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout wrapper = new LinearLayout(mContext, null);

        GridView gridView = new GridView(mContext);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setNumColumns(COL);
        gridView.setHorizontalScrollBarEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setFadingEdgeLength(0);
        gridView.setVerticalSpacing(ViewUtils.dipToPx(mContext, 12));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setOnItemClickListener(new GridViewItemOnClickListener(position));
        gridView.setSelector(R.drawable.main_menu_sub_selector);
        gridView.setPadding(0, ViewUtils.dipToPx(mContext, 20), 0, 0);

        ComposerMenuGridAdapter adapter = new ComposerMenuGridAdapter(getRangeObjForPage(position));
        gridView.setAdapter(adapter);
        wrapper.addView(gridView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        container.addView(wrapper, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPageMap.put(position, gridView);

        // Taps on the wrapper outside the grid cells report -1, which is not an entry id, so the
        // listener can treat them as taps on empty space.
        wrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnComposerMenuItemClickListener != null) {
                    mOnComposerMenuItemClickListener.onMenuItemClick(-1);
                }
            }
        });

        return wrapper;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the wrapper; the GridView stays in mPageMap.
        container.removeView((View) object);
    }

    /**
     * Half-open slice [start, end) of mItems. With 9 items, page 1 gives start 8 and end 16
     * clamped to 9, so one cell.
     */
    private Range getRangeObjForPage(final int page) {
        int start = page * MAX_ITEM_PER_PAGE;
        int end = (page + 1) * MAX_ITEM_PER_PAGE;
        if (end > mItems.size()) {
            end = mItems.size();
        }
        return new Range(start, end);
    }

    private class GridViewItemOnClickListener implements AdapterView.OnItemClickListener {

        private int page;

        GridViewItemOnClickListener(int page) {
            this.page = page;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mOnComposerMenuItemClickListener != null) {
                Range range = getRangeObjForPage(page);
                // Converts the cell index into an index in mItems; cell 0 on page 1 is item 8.
                int realPosition = range.start + position;
                mOnComposerMenuItemClickListener.onMenuItemClick(mItems.get(realPosition).id);
            }
        }

    }

    private class Range {

        int start, end;

        public Range(final int start, final int end) {
            this.start = start;
            this.end = end;
        }

        public int size() {
            return end - start;
        }
    }

    private class ComposerMenuGridAdapter extends BaseAdapter {

        private Range range;

        public ComposerMenuGridAdapter(final Range range) {
            super();
            this.range = range;
        }

        @Override
        public int getCount() {
            return range.size();
        }

        @Override
        public ComposerMenuItem getItem(int position) {
            return mItems.get(range.start + position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.composer_menu_item, parent, false);
                holder = new Holder();
                holder.icon = (ImageView) convertView.findViewById(R.id.composer_menu_item_icon);
                holder.label = (TextView) convertView.findViewById(R.id.composer_menu_item_label);
                holder.ll = (LinearLayout) convertView.findViewById(R.id.ll_position);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            ComposerMenuItem item = getItem(position);
            holder.icon.setImageResource(item.iconResource);
            holder.label.setText(item.label);
            
            // Every bind, including a rebind of a recycled cell, hides the cell content and
            // replays the rise-in after position*65 ms.
            holder.ll.setVisibility(View.INVISIBLE);
            final Holder itemHolder = holder;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                	itemHolder.ll.setVisibility(View.VISIBLE);
                    ObjectAnimator ran = ObjectAnimator.ofFloat(itemHolder.ll, "translationY", 600, 0);
                    ran.setDuration(400);
                    KickBackAnimator ani = new KickBackAnimator();
                    ani.setDuration(300);
                    ran.setEvaluator(ani);
                    ran.start();
                }

            }, position * 65);
            return convertView;
        }

        private class Holder {

            ImageView icon;

            TextView  label;

            LinearLayout ll;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class KickBackAnimator implements TypeEvaluator<Float> {

        /**
         * Overshoot constant; larger values push the curve further past the end value.
         */
        private final float s = 1.70158f;

        float               mDuration;

        public KickBackAnimator() {
            this.mDuration = 0;
        }

        public void setDuration(float duration) {
            this.mDuration = duration;
        }

        public Float evaluate(float fraction, Float startValue, Float endValue) {
            // t/d equals fraction, so with a nonzero duration the set duration cancels out and
            // only the fraction shapes the curve.
            float t = mDuration * fraction;
            float b = startValue;
            float c = endValue - startValue;
            float d = mDuration;
            float result = calculate(t, b, c, d);
            return result;
        }

        public Float calculate(float t, float b, float c, float d) {
            // With u = t/d - 1, the result is c*(u*u*((s+1)*u+s)+1)+b, which is b at fraction 0
            // and b+c at fraction 1 but overshoots in between. For 600 to 0 at fraction 0.8, u =
            // -0.2 gives about -27.9, so the icon passes its rest place by about 28 px before
            // settling.
            return c * ((t = t / d - 1) * t * ((s + 1) * t + s) + 1) + b;
        }
    }

}
