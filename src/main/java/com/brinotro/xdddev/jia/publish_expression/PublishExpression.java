/*
 * Builds an expression picker panel, adds it hidden to the given parent, and wires paging, tab and
 * item clicks back to a Publish host. A gallery backed by ExpressionAdapter shows the pages of the
 * selected section. An IndicatorDrawable whose level tracks the selected page mirrors the
 * position, and both gallery swipes and the previous/next buttons update it. The tab views either
 * switch the adapter's section and rebuild the indicator for the new page count, or, for the close
 * tab, hide the panel. A separate emoji grid built in initViewMatrix is handed to the adapter, and
 * chosen expressions reach the host through setExpression as key, resource id and section type.
 */
package com.brinotro.xdddev.jia.publish_expression;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.ui.adapter.ExpressionAdapter;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.ExpressionGallery;
import com.brinotro.xdddev.jia.ui.widget.ExpressionLayout;
import com.brinotro.xdddev.jia.ui.widget.IndicatorDrawable;

public class PublishExpression {

	/**
	 * The entry value picks the item background and decides whether closing also hides the host's
	 * attach area, which happens only for ENTRY_PUBLISH.
	 */
	public static final int ENTRY_PUBLISH   = 0;
	public static final int ENTRY_DETAIL    = 1;
	public static final int ENTRY_CHAT      = 2;
     
	
	private Publish act;
	private ExpressionLayout layout;
	private int entry;
	private ViewGroup parent;
	private View expression;
	private View expressionSinaView;
	private View expressionEmojiView;
	private View expressionCharView;
	private ExpressionGallery expressionGallery;
	private ExpressionAdapter expressionAdapter;
	private ImageView indicatorView;
	private IndicatorDrawable indicator;
	/**
	 * Forwards clicks from the grid items built in initViewMatrix to the host. It is assigned near
	 * the end of the constructor, after those listeners exist; this works only because the
	 * listeners read it when clicked, not when created.
	 */
	ExpressionAdapter.Callback cal;
	public PublishExpression(Publish activity,ViewGroup parent,int entry){
		this.parent = parent;
		this.act = activity;
		this.entry = entry;
		LayoutInflater mInflater = LayoutInflater.from(XddApp.context);  
		// Inflated against parent for its layout params but not attached, so it can be set GONE
		// before addView.
		expression = mInflater.inflate(R.layout.common_publish_expression, this.parent, false);
		expression.setVisibility(View.GONE);
		parent.addView(expression);
		expressionSinaView = expression.findViewById(R.id.Expression_back);
		expressionEmojiView = expression.findViewById(R.id.Expression_Emoji);
		expressionCharView = expression.findViewById(R.id.Expression_Char);
		expressionGallery = (ExpressionGallery)expression.findViewById(R.id.Expression_Section_Container);
		// Must run before the adapter is created, because it builds the layout passed into
		// ExpressionAdapter.
		initViewMatrix();
		expressionAdapter = new ExpressionAdapter(new ExpressionAdapter.Callback(){
				public void action(String key, int resId, int type) {
					activity.setExpression(key, resId, type);
				}
			},
			entry,layout);
		expressionGallery.setAdapter(expressionAdapter);
		expressionGallery.setSelection(0);
		expressionGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int position, long id) {
				// Keeps the indicator level equal to the page position when the user swipes the
				// gallery.
				PublishExpression.this.indicator.setLevel(position);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		indicatorView = (ImageView)expression.findViewById(R.id.Promotion_Indicator);
		// Sized to the adapter's page count at this moment; tab switches replace it because the
		// count can change with the section.
		indicator = new IndicatorDrawable(expressionAdapter.getCount());
		indicator.setLevel(0);
		indicatorView.setImageDrawable(indicator);
		expression.findViewById(R.id.Expression_Pre).setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				int pos = expressionGallery.getSelectedItemPosition();
				// Stops at the first page: at position 0 a click does nothing.
				if (pos > 0) {
					expressionGallery.setSelection(pos-1,true);
					indicator.setLevel(pos-1);
				}
			}
		});
		expression.findViewById(R.id.Expression_Next).setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				int count = expressionGallery.getCount();
				int pos = expressionGallery.getSelectedItemPosition();
				// Stops at the last page: with a count of 3, position 2 is the last, so a click
				// there does nothing.
				if (pos < count-1) {
					expressionGallery.setSelection(pos+1,true);
					indicator.setLevel(pos+1);
				}
			}
		});
		// section types: 1 = close (sina), 5 = emoji, 3 = characters
		expressionSinaView.setOnClickListener(new ExpressionChangeClickListener(1,entry));
		expressionEmojiView.setOnClickListener(new ExpressionChangeClickListener(5,entry));
		expressionCharView.setOnClickListener(new ExpressionChangeClickListener(3,entry));
		cal = new ExpressionAdapter.Callback(){
			public void action(String key, int resId, int type) {
				act.setExpression(key, resId, type);
			}
		};
		// The emoji tab (type 5) starts highlighted.
		showItem(5);
}
	private Drawable getBackGroundDrawable(){
		Drawable  drawable;
		// Detail and chat share the comment background; publish and any other entry value fall
		// through to the submit background.
		switch(entry){
		case ENTRY_DETAIL:
	    case ENTRY_CHAT: 
			drawable = XddApp.context.getResources().getDrawable(R.drawable.comment_expression_item_background);
			break;
		default : 
			drawable = XddApp.context.getResources().getDrawable(R.drawable.submit_expression_item_background);
			break;
		}
		return drawable;
	}
	private void initViewMatrix(){
		LayoutInflater mInflater = LayoutInflater.from(XddApp.context);  
		layout = (ExpressionLayout) mInflater.inflate(R.layout.expression_page, null,false);

		// 8 columns by 3 rows gives 24 items, indices 0 to 23, and each index is looked up in
		// EmotionManager section 5.
		int columnCount       = 8;
		int rowsForEmoji      = 3;
		int pageCount = columnCount * rowsForEmoji; 
		layout.setNumColumns(columnCount);
		layout.setNumRows(rowsForEmoji);
		for (int i = 0; i < pageCount ; i++) {
			View item = mInflater.inflate(R.layout.expression_icon_item, layout, false);
			final String key = EmotionManager.getinputKey(5, i);
			Drawable dr = getBackGroundDrawable();
			item.setBackgroundDrawable(dr);

			final int resId = EmotionManager.getResId(5, i);
			ImageView icon = (ImageView) item.findViewById(R.id.Expression_Item_Icon);
			icon.setImageResource(resId);

			item.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// Section type 5 is fixed here, so every item in this grid reports itself as
					// emoji.
					cal.action(key,resId,5);
				}
			});
			layout.addView(item);
		}
	}
	
	private class ExpressionChangeClickListener implements OnClickListener {
		
		private int type;
		private int entry;
		
		public ExpressionChangeClickListener(int type,int entry){
			this.type = type;
			this.entry = entry;
		}
		
		public void onClick(View v) {
			// Type 1 closes the panel instead of switching sections; on ENTRY_PUBLISH it also asks
			// the host to hide the attach area.
			if(type==1){
				hidden();
				if(entry==ENTRY_PUBLISH){
					act.showSubmitAttach(false);
				}
			}else{
				showItem(type);
				// The adapter's type is changed before notifyDataSetChanged so the gallery redraws
				// pages for the new section. The selection then resets to page 0, and a fresh
				// indicator matches the new page count.
				expressionAdapter.type = type;
				expressionAdapter.notifyDataSetChanged();
				expressionGallery.setSelection(0,true);
				indicator = new IndicatorDrawable(expressionAdapter.getCount());
				indicator.setLevel(0);
				indicatorView.setImageDrawable(indicator);
			} 
		}
	}
	
	
	public void show() {
		expression.setVisibility(View.VISIBLE);
	}
	
	public void hidden() {
		expression.setVisibility(View.GONE);
	}
	
	public void invisible() {
		expression.setVisibility(View.INVISIBLE);
	}
	
	public int getVisibility(){
		return expression.getVisibility();
	}
	
	/**
	 * Each of the three tabs is set active or normal on its own, so exactly one ends active for
	 * type 1, 5 or 3, and none does for any other value.
	 */
	private void showItem(int type){
		if(type==1){
			changeView(expressionSinaView, R.drawable.expression_button_active, 0);
			View view = expressionSinaView.findViewById(R.id.Expression_close_img);
			changeView(view, 0, R.drawable.expression_sina_active);
		}else{
			changeView(expressionSinaView, R.drawable.expression_button_normal, 0);
			View view = expressionSinaView.findViewById(R.id.Expression_close_img);
			changeView(view, 0, R.drawable._expression_sina_mormal);
		}
		if(type==5){
			changeView(expressionEmojiView, R.drawable.expression_button_active, 0);
			View view = expressionEmojiView.findViewById(R.id.Expression_Emoji_Icon);
			changeView(view, 0, R.drawable.expression_emoji_active);
		}else{
			changeView(expressionEmojiView, R.drawable.expression_button_normal, 0);
			View view = expressionEmojiView.findViewById(R.id.Expression_Emoji_Icon);
			changeView(view, 0, R.drawable.expression_emoji_mormal);
		}
		if(type==3){
			changeView(expressionCharView, R.drawable.expression_button_active, 0);
			View view = expressionCharView.findViewById(R.id.Expression_Char_Icon);
			changeView(view, 0, R.drawable.expression_fh_active);
		}else{
			changeView(expressionCharView, R.drawable.expression_button_normal, 0);
			View view = expressionCharView.findViewById(R.id.Expression_Char_Icon);
			changeView(view, 0, R.drawable.expression_fh_mormal);
		}
	}
	
	private void changeView(View view,int back,int src){
		// Padding is saved first because setting a background resource can replace the view's
		// padding with the drawable's; it is restored at the end.
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingButtom = view.getPaddingBottom();
		if(back!=0){
			view.setBackgroundResource(back);
		}
		// A nonzero src requires the view to be an ImageView; callers pass it only for the icon
		// views found by id.
		if(src!=0){
			((ImageView)view).setImageResource(src);
		}
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingButtom);
	}
	
	/**
	 * point needs room for at least two ints; the panel's x and y on screen are written into it.
	 */
	public void getLocationOnScreen(int[] point){
		expression.getLocationOnScreen(point);
	}
	
	public int getWidth(){
		return expression.getWidth();
	}
	
	public int getHeight(){
		return expression.getHeight();
	}
}
