/*
 * Relative layout that plays one animation when shown and another when hidden, and only becomes
 * GONE once the hide animation has finished. Callers set both animations first, with resource ids
 * or with Animation objects, then call show() and hide(). The resource-id setters load through the
 * context kept at construction and pass the result to the Animation setters.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class AnimatedRelativeLayout extends RelativeLayout {
    // in animation
    private Animation mInAnimation;
    // out animation
    private Animation mOutAnimation;
    // out animation listener, hides the layout when the out animation ends
    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
	    setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
    };
    // context used to load animations
    private Context mCtx;

    public AnimatedRelativeLayout(Context context) {
	this(context, null);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	this.mCtx = context;
    }

    public void show() {
	// The view is made visible before the animation starts, because a GONE view is not drawn and
	// the animation would not be seen.
	setVisibility(View.VISIBLE);
	startAnimation(this.mInAnimation);
    }

    public void hide() {
	startAnimation(mOutAnimation);
    }

    public void setInAnimation(int resId) {
	// Ids of zero or below are ignored, so the animation set earlier stays in place.
	if (resId > 0) {
	    this.setInAnimation(AnimationUtils.loadAnimation(this.mCtx, resId));
	}
    }

    public void setOutAnimation(int resId) {
	if (resId > 0) {
	    this.setOutAnimation(AnimationUtils.loadAnimation(this.mCtx, resId));
	}
    }

    public void setInAnimation(Animation inAnimation) {
	// A null argument is ignored, so the animation set earlier stays in place.
	if (inAnimation != null) {
	    this.mInAnimation = inAnimation;
	}
    }

    public void setOutAnimation(Animation outAnimation) {
	if (outAnimation != null) {
	    this.mOutAnimation = outAnimation;
	    // The listener goes on the new animation here, so any animation passed to this setter ends
	    // by hiding the layout.
	    this.mOutAnimation.setAnimationListener(mOutAnimationListener);
	}
    }

}
