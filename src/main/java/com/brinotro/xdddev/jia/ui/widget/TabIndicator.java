/*
 * A tab-bar item that inflates its own label, icon and unread badge, stores the position and key
 * given to setup, and passes them to the registered listener when the item is tapped. Call setup
 * before the first tap, or the listener receives position 0 and a null key.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

public class TabIndicator extends LinearLayout implements View.OnClickListener {
	
	public interface OnTabIndicatorClickListener {
		
		public void onTabIndicatorClicked(View view, int tabPosition, String tabKey);
	}

	/**
	 * Position and key are only stored so they can be handed back through the click callback.
	 */
	private int mTabPosition;
	private String mTabKey;
	private TextView tabText;
	private ImageView tabIcon;
    private TextView mTabUnread;
	
	private OnTabIndicatorClickListener mListener;
	
	public void setOnTabIndicatorClickListener(OnTabIndicatorClickListener listener) {
		mListener = listener;
	}
	
	public TabIndicator(Context context) {
		this(context, null);
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true the returned view is this layout itself, so every lookup below
		// searches the same tree.
		View view = inflater.inflate(R.layout.tab_indicator, this, true);
		tabText = (TextView)view.findViewById(R.id.tab_label);
		tabIcon = (ImageView)view.findViewById(R.id.tab_icon);
        mTabUnread = (TextView) findViewById( R.id.tab_unread );
		
		// The listener is set on the whole item, so a tap anywhere on it reaches onClick.
		setOnClickListener(this);
	}
	
	public void setup(int position, String tabKey, CharSequence label, int icon) {
		mTabPosition = position;
		mTabKey = tabKey;
		tabText.setText(label);
		tabIcon.setImageResource(icon);
	}
	

    /**
     * Shows or hides the unread mark.
     *
     */
    public void setUnread(boolean unread) {
        // GONE rather than INVISIBLE, so a hidden badge takes no space in the row.
        mTabUnread.setVisibility( unread ? View.VISIBLE : View.GONE);
    }
	
	@Override
	public void onClick(View v) {
		// With no listener registered, a tap is ignored.
		if (null != mListener) {
			mListener.onTabIndicatorClicked(v, mTabPosition, mTabKey);
		}
	}

}
