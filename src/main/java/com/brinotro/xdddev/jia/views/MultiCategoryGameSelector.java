/*
 * Stacked selector with one row of options for each category key, plus an overlay, that slides
 * between showing only its last row and showing all rows. init builds the rows, preselects the
 * first shown option of each row, collapses the view and reports the selections to the listener.
 * Tapping an option records it under its category and reports again. The filter control toggles
 * between collapse and stretch, which animate the move and then set topMargin so the view stays
 * where the animation left it. All of these share isStretch, selectedData and the captured
 * originalTopMargin.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.util.ViewUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiCategoryGameSelector extends LinearLayout {

    /**
     * This is called with the same selectedData map every time, so it holds every category's
     * current choice, not just the one that changed.
     */
    public onSelectedChangedListener mSelectedChangeListener;

    private final int ANIMATION_DURATION = 200;

    private final int ARROW_ANIMATION_DURATION = 1000;

    private Context context;

    /**
     * This is the first list index shown in the row being built, set per row inside init.
     */
    private int mIndex;

    private View arrow;

    private View overLayView;

    /**
     * This starts true, but init sets it to false before any user interaction.
     */
    private boolean isStretch = true;

    /**
     * The map is keyed by category and keeps the insertion order of the first time init ran. It is
     * cleared at the start of each init.
     */
    private Map<String, String> selectedData = new LinkedHashMap<String, String>();

    /**
     * Integer.MAX_VALUE marks the margin as not yet captured, so the first updatePostion call
     * records the layout's topMargin once.
     */
    private int originalTopMargin = Integer.MAX_VALUE;

    private boolean isInited = false;

    public MultiCategoryGameSelector(Context context) {
        super(context);
        this.context = context;
    }

    public MultiCategoryGameSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The separator is a 1dp grey line appended after every row. Because of it, there are twice as
     * many children as rows.
     */
    private View getSeperatorView() {
        View seperator = new View(context);
        seperator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dipToPx(
                context, 1)));
        seperator.setBackgroundColor(0xffc8c7cc);
        return seperator;
    }

    /**
     * The overlay is added only when the parent is a RelativeLayout. It fills the parent below
     * this view's top margin, and a touch on it collapses an expanded selector.
     */
    private void addOverLay() {
        ViewGroup view = (ViewGroup)this.getParent();
        if (view != null) {
            overLayView = new View(context);
            ViewGroup.LayoutParams lp = null;
            if (view instanceof RelativeLayout) {
                lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                ((RelativeLayout.LayoutParams)lp).topMargin = ((RelativeLayout.LayoutParams)this
                        .getLayoutParams()).topMargin;
            } else {
                return;
            }
            overLayView.setLayoutParams(lp);
            // Inserted one index below this view. If this view is the parent's first child the
            // overlay is inserted at index 0.
            view.addView(overLayView, Math.max(0, view.indexOfChild(this) - 1));
            overLayView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isStretch) {
                        collapse();
                    }
                    // Returning false lets the touch continue to the views behind the overlay.
                    return false;
                }
            });
        }
    }

    /**
     * The map's iteration order fixes the row order, and the last key gets the last-item layout. A
     * null or empty map leaves the selector with no children and does not notify the listener.
     */
    public void init(Integer index, Map<String, List<String>> cateGoryMap,
            final Boolean hasFilter, onSelectedChangedListener listener) {
        removeAllViews();
        selectedData.clear();
        if (cateGoryMap == null) {
            return;
        }
        Set<String> key = cateGoryMap.keySet();
        if (key.size() == 0) {
            return;
        }
        Iterator<String> iterator = key.iterator();

        while (iterator.hasNext()) {
            String keyStr = iterator.next();
            int resid = R.layout.multi_cateory_selector;
            List<String> list = null;
            // Rows other than the last start listing at index, and the last row always starts at
            // 0. For example, with index 1 and list [All, A, B], an earlier row shows A and B,
            // while the last row shows all three.
            mIndex = index;
            if (!iterator.hasNext()) {
                resid = R.layout.multi_cateory_selector_last_item;
                mIndex = 0;
            }
            View layout = LayoutInflater.from(context).inflate(resid, this, false);
            LinearLayout catContainer = (LinearLayout)layout.findViewById(R.id.category_container);
            list = cateGoryMap.get(keyStr);
            // If index is at or past the list size, that row gets no options and no preselection.
            for (int i = mIndex; i < list.size(); i++) {
                RelativeLayout cateSelectView = (RelativeLayout)LayoutInflater.from(context)
                        .inflate(R.layout.cateory_selector_item, this, false);
                TextView catValue = (TextView)cateSelectView.findViewById(R.id.value);
                String value = list.get(i);
                catValue.setText(value);
                catContainer.addView(cateSelectView);
                cateSelectView.setTag(keyStr);
                cateSelectView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every option in the tapped row is reset to black before the tapped one
                        // is coloured green, so each row shows only one highlighted choice.
                        LinearLayout parent = (LinearLayout)v.getParent();
                        TextView value = null;
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            value = (TextView)parent.getChildAt(i).findViewById(R.id.value);
                            value.setTextColor(getResources().getColor(R.color.black));
                        }
                        value = (TextView)v.findViewById(R.id.value);
                        value.setTextColor(Color.parseColor("#7fbe26"));
                        // The tag holds the category key, so this replaces that category's
                        // previous selection.
                        selectedData.put(v.getTag().toString(), value.getText().toString());
                        if (null != mSelectedChangeListener) {
                            mSelectedChangeListener.onSelectedChanged(selectedData);
                        }
                    }
                });
                // The first option shown in each row is the default selection.
                if (i == mIndex) {
                    selectedData.put(keyStr, value);
                    catValue.setTextColor(Color.parseColor("#7fbe26"));
                }
            }
            this.addView(layout);
            this.addView(getSeperatorView());
        }
        arrow = findViewById(R.id.filter_arrow);
        // The filter control is hidden only when there is exactly one category and hasFilter is
        // true.
        if (key.size() == 1 && hasFilter) {
            this.findViewById(R.id.filter).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.filter).setVisibility(View.VISIBLE);
        }
        this.findViewById(R.id.filter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStretch) {
                    collapse();
                } else {
                    stretch();
                }
            }
        });
        // The overlay is created on the first init only, so later rebuilds reuse it.
        if (!isInited) {
            addOverLay();
            isInited = true;
        }
        // Measuring with zero specs, which is MeasureSpec.UNSPECIFIED, gives getMeasuredHeight a
        // value before layout, and updatePostion depends on it.
        this.measure(0, 0);
        isStretch = false;
        updatePostion(isStretch);
        ((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.down);
        if (null != listener) {
            mSelectedChangeListener = listener;
            mSelectedChangeListener.onSelectedChanged(selectedData);
        }
    }

    /**
     * Deltas are fractions of the view's own size. Fill-after keeps the view at its end position
     * until clearAnimation.
     */
    private TranslateAnimation transAnimation(float fromXDelta, float toXDelta, float fromYDelta,
            float toYDelta, int startOffset, int duration, Animation.AnimationListener listener) {
        TranslateAnimation tAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                fromXDelta, TranslateAnimation.RELATIVE_TO_SELF, toXDelta,
                TranslateAnimation.RELATIVE_TO_SELF, fromYDelta,
                TranslateAnimation.RELATIVE_TO_SELF, toYDelta);
        tAnimation.setStartOffset(startOffset);
        tAnimation.setDuration(duration);
        tAnimation.setFillEnabled(true);
        tAnimation.setFillAfter(true);
        tAnimation.setAnimationListener(listener);
        return tAnimation;
    }

    /**
     * The rotation pivots on the view's centre and holds its final angle after it ends.
     */
    private RotateAnimation rotateAnimation(float fromDegrees, float toDegrees, int startOffset,
            int duration, Animation.AnimationListener listener) {
        RotateAnimation rAnimation = new RotateAnimation(fromDegrees, toDegrees,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rAnimation.setStartOffset(startOffset);
        rAnimation.setDuration(duration);
        rAnimation.setFillEnabled(true);
        rAnimation.setFillAfter(true);
        rAnimation.setAnimationListener(listener);
        return rAnimation;
    }

    public void setOnSelectedChangedListener(onSelectedChangedListener listener) {
        mSelectedChangeListener = listener;
    }

    public interface onSelectedChangedListener {
        public void onSelectedChanged(Map<String, String> selected);
    }

    public int getDataCount() {
        // The division is integer division, and the ceil does not change the result. For example,
        // 3 rows plus 3 separators make 6 children, which gives 3.
        return (int)Math.ceil(getChildCount() / 2);
    }

    public void updatePostion(boolean isStretch) {
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)getLayoutParams();
        if (originalTopMargin == Integer.MAX_VALUE) {
            originalTopMargin = lp.topMargin;
        }
        float top = originalTopMargin;
        int count = getDataCount();
        // When collapsed, the view moves up by (count-1)/count of its measured height. For
        // example, with a height of 300px and 3 rows, it moves up 200px and leaves the bottom
        // 100px showing.
        if (!isStretch) {
            top += -(Float.valueOf(this.getMeasuredHeight()) * Float.valueOf(count - 1) / Float
                    .valueOf(count));
        }
        lp.topMargin = (int)top;
        setLayoutParams(lp);
    }

    public void collapse() {
        int count = getDataCount();
        // With a single row, there is nothing to hide or reveal.
        if (count <= 1) {
            return;
        }
        this.clearAnimation();
        // The view slides up by the same fraction that updatePostion later applies as margin, so
        // the view does not jump when the animation is cleared.
        float toY = -Float.valueOf(count - 1) / Float.valueOf(count);
        startAnimation(transAnimation(0, 0, 0, toY, 0, ANIMATION_DURATION,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (overLayView != null) {
                            overLayView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation is cleared before the margin changes. Otherwise the
                        // fill-after offset would be added on top of the new margin.
                        clearAnimation();
                        isStretch = false;
                        updatePostion(isStretch);
                        ((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.down);
                    }
                }));
    }

    public void stretch() {
        int count = getDataCount();
        if (count <= 1) {
            return;
        }
        this.clearAnimation();
        // The view slides down by the fraction it was shifted up, which brings it back to
        // originalTopMargin.
        float toY = Float.valueOf(count - 1) / Float.valueOf(count);
        startAnimation(transAnimation(0, 0, 0, toY, 0, ANIMATION_DURATION, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (overLayView != null) {
                    overLayView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
                isStretch = true;
                updatePostion(isStretch);
                // The overlay is shown only once the view is fully expanded, and it is hidden at
                // the start of either animation.
                if (overLayView != null) {
                    overLayView.setVisibility(View.VISIBLE);
                }
                ((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.up);
            }
        }));
    }

    public boolean isStretch() {
        return isStretch;
    }
}
