/*
 * Lays out one row per category as a vertical stack, each row a horizontal strip of tappable
 * values, and keeps one chosen value per category in an insertion-ordered map that is handed to a
 * listener on init and on every tap. Collapsing slides the whole view up by all rows but the last,
 * so only the bottom row stays in view; stretching slides it back down. Each move is a
 * self-relative translate animation whose end callback rewrites the top margin so the layout
 * matches. The view must sit in a RelativeLayout, since its layout params are cast to that type,
 * and init must run before collapse, stretch or updatePostion because it measures the view and
 * finds the arrow.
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

public class MultiCategorySelector extends LinearLayout {

	public static interface onSelectedChangedListener {
		void onSelectedChanged(Map<String, String> selected);
	}

	private Context context;
	private final int ANIMATION_DURATION = 200;
	private final int ARROW_ANIMATION_DURATION = 1000;
	private View overLayView;
	public onSelectedChangedListener mSelectedChangeListener;
	private View arrow;
	/**
	 * True while all rows are shown; init sets it to false, the filter click reads it to choose a
	 * direction, and the animation end callbacks flip it afterwards.
	 */
	private boolean isStretch = true;// 展开收缩动画用到
	/**
	 * Start index into each category's list: the count passed to init for every row but the last,
	 * and 0 for the last.
	 */
	private int mIndex;
	/**
	 * Category key to chosen value; LinkedHashMap keeps the order in which keys were first put,
	 * and the listener receives this same map instance.
	 */
	private Map<String, String> selectedData = new LinkedHashMap<String,String>();
	/**
	 * Integer.MAX_VALUE marks the margin as not yet captured; the first updatePostion stores it,
	 * and later calls reuse it even though they rewrite topMargin.
	 */
	private int originalTopMargin = Integer.MAX_VALUE;//同一界面多次调用该控件originalTopMargin要保持一致
	/**
	 * Limits addOverLay to one call per instance, so repeated init calls do not stack overlays in
	 * the parent.
	 */
	private boolean isInited = false;

	public MultiCategorySelector(Context context) {
		super(context);
		this.context = context;
	}

	public MultiCategorySelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Builds a 1dp full-width gray divider; init adds one after every category row.
	 */
	private View getSeperatorView() {
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, ViewUtils.dipToPx(
						context, 1f)));
		view.setBackgroundColor(0xffc8c7cc);
		return view;
	}

	/**
	 * 动态添加透明view
	 * */
	private void addOverLay() {
		// 添加透明view，uncheck下拉菜单
		ViewGroup view = (ViewGroup) this.getParent();
		// Nothing is added when there is no parent yet or the parent is not a RelativeLayout;
		// overLayView then stays null, which the animation callbacks check.
		if (view != null) {
			overLayView = new View(context);
			if (view instanceof RelativeLayout) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				// Copies the selector's top margin at this moment so the overlay starts where the
				// selector starts; later margin changes are not applied to it.
				layoutParams.topMargin = ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin;
				overLayView.setLayoutParams(layoutParams);
				view.addView(overLayView, view.indexOfChild(this));//布局中逻辑关系为overlay在category_selector之上，这样才能收到菜单收缩的onTouch消息
				overLayView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (isStretch) {
							collapse();
						}
						// Returning false leaves the touch unconsumed so it can still reach views
						// under the overlay.
						return false;
					}
				});
			}
		}

	}

	public void init(Integer countInEachRow,
			Map<String, List<String>> cateGoryMap, Boolean hasFilter,
			onSelectedChangedListener listener) {
		// Clearing first makes init repeatable; with a null or empty map it returns here, before
		// the listener is stored or called.
		removeAllViews();
		selectedData.clear();
		if (cateGoryMap == null || cateGoryMap.keySet().size() == 0) {
			return;
		}
		Set<String> key = cateGoryMap.keySet();
		Iterator<String> it = key.iterator();
		int layoutId;
		String tmp;
		while (it.hasNext()) {
			layoutId = R.layout.multi_cateory_selector;
			tmp = it.next();
			mIndex = countInEachRow;
			// The last key gets its own layout and starts at index 0. Example: countInEachRow 1
			// and lists [A,B,C] for two keys: the first row shows B and C, the last row A, B and
			// C.
			if (!it.hasNext()) {
				layoutId = R.layout.multi_cateory_selector_last_item;
				// 最后一行的忽略传入值，设为0行
				mIndex = 0;
			}
			View view = LayoutInflater.from(context).inflate(layoutId, this,
					false);
			LinearLayout catContainer = (LinearLayout) view
					.findViewById(R.id.category_container);
			List<String> data = cateGoryMap.get(tmp);
			// A list no longer than the start index yields an empty row and no entry for that key.
			for (int i = mIndex; i < data.size(); i++) {
				RelativeLayout cateSelectView = (RelativeLayout) LayoutInflater.from(context)
						.inflate(R.layout.cateory_selector_item, this, false);
				TextView catValue = (TextView) cateSelectView.findViewById(R.id.value);
				String value = data.get(i);
				catValue.setText(value);
				catContainer.addView(cateSelectView);
				cateSelectView.setTag(tmp);

				cateSelectView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resets every value in the tapped row to black, highlights the tapped
						// one, records it under the category key held in the view tag, then
						// notifies the listener.
						LinearLayout parent = (LinearLayout) v.getParent();
						for (int i = 0; i < parent.getChildCount(); i++) {
							TextView value = (TextView) parent.getChildAt(i)
									.findViewById(R.id.value);
							value.setTextColor(getResources().getColor(
									R.color.black));
						}
						TextView value = (TextView) v.findViewById(R.id.value);
						value.setTextColor(Color.parseColor("#7fbe26"));
						selectedData.put(v.getTag().toString(), value.getText().toString());
						if(mSelectedChangeListener != null){
							mSelectedChangeListener.onSelectedChanged(selectedData);
						}
					}
				});

				// The first shown value of each row is preselected; with start index 1 the value
				// at position 1 is highlighted and put in the map.
				if (i == mIndex) {
					selectedData.put(tmp, value);
					catValue.setTextColor(Color.parseColor("#7fbe26"));
				}
			}
			addView(view);
			addView(getSeperatorView());
		}
		arrow = findViewById(R.id.filter_arrow);
		if (key.size() == 1 && hasFilter) {
			findViewById(R.id.filter).setVisibility(View.GONE);
		} else {
			findViewById(R.id.filter).setVisibility(View.GONE);
		}
		findViewById(R.id.filter).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isStretch) {
					collapse();
				} else {
					stretch();
				}
			}
		}); 
		if(!isInited){
			isInited = true;
			addOverLay();
		}
		// Both specs 0 mean UNSPECIFIED, so getMeasuredHeight in updatePostion holds the full
		// stacked height before the first layout pass.
		measure(0, 0);
		// Starts collapsed: the margin is set at once without animation and the arrow points down.
		isStretch = false;
		updatePostion(isStretch); 
		((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.down);
		// A null listener keeps any listener set earlier and skips the initial callback.
		if (listener != null) {
			this.mSelectedChangeListener = listener;
			listener.onSelectedChanged(selectedData);
		}
	}

	/**
	 * Offsets are fractions of the view's own size; fill-after holds the end position until the
	 * end callback clears the animation and moves the view by margin instead.
	 */
	private TranslateAnimation transAnimation(float fromXType, float toXType,
			float fromYType, float toYType, int startOffset, int duration,
			Animation.AnimationListener listener) {

		TranslateAnimation ret = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, fromXType,
				TranslateAnimation.RELATIVE_TO_SELF, toXType,
				TranslateAnimation.RELATIVE_TO_SELF, fromYType,
				TranslateAnimation.RELATIVE_TO_SELF, toYType);
		ret.setStartOffset(startOffset);
		ret.setDuration(duration);
		ret.setFillEnabled(true);
		ret.setFillAfter(true);
		ret.setAnimationListener(listener);
		return ret;
	}

	private RotateAnimation rotateAnimation(float fromDegrees, float toDegrees,
			int startOffset, int duration, Animation.AnimationListener listener) {
		RotateAnimation ret = new RotateAnimation(fromDegrees, toDegrees,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ret.setStartOffset(startOffset);
		ret.setDuration(duration);
		ret.setFillEnabled(true);
		ret.setFillAfter(true);
		ret.setAnimationListener(listener);
		return ret;

	}

	public void setOnSelectedChangedListener(onSelectedChangedListener listener){
		this.mSelectedChangeListener = listener;
	}
	/**
	 * 返回分类个数
	 */
	public int getDataCount() {
		// Each category adds two children, its row and a divider, so half the child count is the
		// category count: 3 categories give 6 children and 3. The overlay goes to the parent and
		// is not counted.
		return (int) Math.ceil(getChildCount() / 2);

	}
	
	

	/**
	 * Stretched uses the captured margin as is; collapsed subtracts measuredHeight*(n-1)/n.
	 * Example: height 300 and 3 categories move the view up 200, leaving the bottom 100 in view.
	 */
	public void updatePostion(boolean isStretch){
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		if (originalTopMargin == Integer.MAX_VALUE) {
			
			originalTopMargin = layoutParams.topMargin;
		}
		float toYOffset = originalTopMargin;
		int dataCount = getDataCount();
		if (!isStretch) {
			toYOffset += - (Float.valueOf(getMeasuredHeight())
					* Float.valueOf(dataCount - 1) / Float
					.valueOf(dataCount));
		}
		layoutParams.topMargin = (int) toYOffset;
		this.setLayoutParams(layoutParams);
	}

	public void collapse() {
		int dataCount = getDataCount();
		// With fewer than two categories no animation runs and isStretch is left unchanged.
		if (dataCount > 1) {
			clearAnimation();

			// 收起下拉动画
			float toYOffset = -Float.valueOf(dataCount - 1)
					/ Float.valueOf(dataCount);

			startAnimation(transAnimation(0, 0, 0, toYOffset, 0,
					ANIMATION_DURATION, new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// 隐藏透明view，使下面的menu能够接受到点击消息
							if (overLayView != null) {
								overLayView.setVisibility(View.GONE);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// 更新布局
							clearAnimation();
							isStretch = false;
							updatePostion(isStretch);
							((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.down);
						}
					}));
		}
	}

	public void stretch() {
		int dataCount = getDataCount();
		if (dataCount > 1) {
			clearAnimation();
			// Moves down by the fraction collapse moves up; with 3 categories the view slides down
			// two thirds of its height.
			float toYOffset = Float.valueOf(dataCount - 1) / Float.valueOf(dataCount);
			// 展开下拉动画
			startAnimation(transAnimation(0, 0, 0, toYOffset, 0,
					ANIMATION_DURATION, new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// 隐藏透明view
							if (overLayView != null) {
								overLayView.setVisibility(View.GONE);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// 更新布局
							clearAnimation();
							isStretch = true;
							updatePostion(isStretch);
							// The overlay is shown only once fully stretched, so touches reaching
							// it can collapse the menu.
							if (overLayView != null) {
								overLayView.setVisibility(View.VISIBLE);
							}
							// 设置向上箭头
							((CustomArrow)arrow).setArrowDirect(CustomArrow.ArrowDirection.up);

						}
					}));
		}
	}

	public boolean isStretch() {
		return isStretch;
	}

}
