/*
 * Builds a list row from one inflated layout: an optional square icon, a text label, an optional
 * trailing arrow and an optional divider. The constructor takes its starting values from XML
 * attributes, or from defaults when there are none. It then creates the icon view through an
 * overridable factory and applies the icon, arrow and divider values through the same setters that
 * callers use later, so the fields match what is shown.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

public class LabelView extends RelativeLayout {
	protected Context context; 
    private CharSequence mText;

    private Drawable mIcon;

    private boolean mIsDisplayArrow;

    private boolean mIsDisplayDivider;

    private int mIconSize;

    private TextView mTvName;
    public TextView coverSecretaryUnread;

    private LinearLayout mLLIcon;

    private ImageView mIvItemArrow;

    public View mViewDivider;

    private ImageView mIvIcon;
    
    /**
     * Factory hook for the icon view. It runs from the constructor, so an override executes before
     * any field initializers of the subclass; it may use the context field, which is assigned
     * first.
     */
    protected ImageView createImageView() {
        return new ImageView(context);
    }
    
    public final ImageView getImageView() {
    	return mIvIcon;
    }
    public LabelView(Context context) {
        this(context, null, 0);
    }
    public LabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
    	super(context, attrs, defStyleAttr);
    	this.context = context;
    	// Values are read by index, so 0 to 4 must follow the attribute order in the LabelView
    	// styleable: text, icon, icon size, arrow, divider. Missing attributes fall back to arrow
    	// shown, divider hidden and the default icon dimension.
    	if (attrs != null) {
    		TypedArray mTypeArray = context.obtainStyledAttributes(attrs, R.styleable.LabelView);

        	mText = mTypeArray.getString(0);
        	mIcon = mTypeArray.getDrawable(1);
        	mIsDisplayArrow = mTypeArray.getBoolean(3, true);
        	mIsDisplayDivider = mTypeArray.getBoolean(4, false);
        	mIconSize = mTypeArray.getDimensionPixelSize(2,
        			getResources().getDimensionPixelSize(R.dimen.label_view_icon_default_size));

        	mTypeArray.recycle();
    	} else {
    		mText = "";
        	mIcon = null;
        	mIsDisplayArrow = true;
        	mIsDisplayDivider = false;
        	mIconSize = getResources().getDimensionPixelSize(R.dimen.label_view_icon_default_size);
    	}
    	// Inflating with this as root attaches the layout directly, so the lookups below search
    	// this view's children.
    	View view = LayoutInflater.from(context).inflate(R.layout.set_item_view_layout, this);

    	mTvName = (TextView)view.findViewById(R.id.tv_name);
    	coverSecretaryUnread = (TextView)view.findViewById(R.id.cover_secretary_unread);

    	mLLIcon = (LinearLayout)view.findViewById(R.id.ll_icon);
    	mIvItemArrow = (ImageView)view.findViewById(R.id.iv_arrow);
    	mViewDivider = view.findViewById(R.id.item_divider);

    	mIvIcon = createImageView();
    	// The icon is a square of mIconSize pixels on each side, placed inside the ll_icon
    	// container.
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mIconSize, mIconSize);
    	mLLIcon.addView(mIvIcon, params);

    	mTvName.setText(mText);
    	setIcon(mIcon);
    	setItemArrowVisibility(mIsDisplayArrow);
    	setDividerVisible(mIsDisplayDivider);
    }
    public void setText(CharSequence text) {
    	this.mText = text;
    	mTvName.setText(mText);
    }
    /**
     * A null drawable clears the image and sets the whole icon container GONE so it takes no
     * space; any non-null drawable makes it visible again.
     */
    public void setIcon(Drawable drawable) {
    	this.mIcon = drawable;
    	if (mIcon != null) {
    		mIvIcon.setImageDrawable(mIcon);
    		mLLIcon.setVisibility(View.VISIBLE);
    	} else {
    		mIvIcon.setImageDrawable(null);
    		mLLIcon.setVisibility(View.GONE);
    	}
    }
    /**
     * Ids of zero or below count as no icon and take the null path.
     */
    public void setIcon(int resource) {
    	if (resource > 0) {
    		Drawable drawable = getResources().getDrawable(resource);
    		setIcon(drawable);
    	} else {
    		setIcon((Drawable)null);
    	}
    }
    public void setItemArrowVisibility(boolean isVisiable) {
    	this.mIsDisplayArrow = isVisiable;
    	mIvItemArrow.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
    }
    public void setDividerVisible(boolean isVisible) {
    	this.mIsDisplayDivider = isVisible;
    	mViewDivider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
