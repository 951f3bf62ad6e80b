/*
 * Builds a full-screen, focusable popup from a guide layout that holds a message, two buttons and
 * an overlay. This layout serves only as the anchor the popup is shown from. Callers fill it with
 * setContent and then call showMenu. Tapping the overlay or calling closeMenu dismisses it. Both
 * methods check the current state, so repeated calls do nothing. Button listeners come from the
 * caller and are not tied to dismissal, so a listener that should close the popup must call
 * closeMenu itself.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

/**
 * Full-screen popup showing a guide message with one or two buttons.
 * 
 */
public class GuidePopupView extends RelativeLayout {
    private TextView mText;

    private Button mBtn;

    private Button mBtn2;

    private View mGuideOverlay;

    private View view;

    private PopupWindow window;

    public GuidePopupView(Context context) {
        this(context, null);
    }

    public GuidePopupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuidePopupView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        // The guide layout is inflated without attaching it to this layout, so view becomes the
        // popup's content and this layout can serve as the anchor.
        view = LayoutInflater.from(ctx).inflate(R.layout.guide_popup_dialog, this, false);
        mGuideOverlay = view.findViewById(R.id.guide_overlay);
        mText = (TextView) view.findViewById(R.id.guide_message);
        mBtn = (Button) view.findViewById(R.id.guide_button);
        mBtn2 = (Button) view.findViewById(R.id.guide_button2);

        // consume clicks on the content so they do not reach the overlay
        view.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
                );
        
        mGuideOverlay.setOnClickListener(
                new OnClickListener() { 
                    @Override
                    public void onClick(View v) {
                        closeMenu();
                    }
                }
                );
        
        // The last argument makes the popup focusable, so it takes touch and key input while it is
        // shown.
        window = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.composer_button_animation);
    }
    
    public boolean isShowing() {
    	return window.isShowing();
    }

    public void showMenu() {
        if (!window.isShowing()) {
            // Shown centred with no offset. showAtLocation uses this view's window token, so this
            // view must already be attached to a window.
            window.showAtLocation(GuidePopupView.this, Gravity.CENTER, 0, 0);
        }
    }
    
    public void closeMenu() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }
    
    public void setContent(String text, String btnText1, View.OnClickListener listener1, String btnText2, View.OnClickListener listener2) {
    	mText.setText(text);
    	mBtn.setText(btnText1);
    	// listener1 replaces any listener set on the first button before.
    	mBtn.setOnClickListener(listener1);
    	// A null second label hides the second button. listener2 is then not applied, so any
    	// listener set earlier stays on the hidden button.
    	if (btnText2 != null) {
    		mBtn2.setVisibility(View.VISIBLE);
        	mBtn2.setText(btnText2);
        	mBtn2.setOnClickListener(listener2);
    	} else {
    		mBtn2.setVisibility(View.GONE);
    	}
    	
    }
}
