/*
 * Relative layout that sets its own visibility from the direction of an InOutAnimation. It becomes
 * VISIBLE when such an animation starts and GONE when an OUT animation ends, and a
 * NullPointerException from the superclass callback is swallowed.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.views.animation.InOutAnimation;

public class InOutRelativeLayout extends RelativeLayout {

    /**
     * This is the last animation passed to startAnimation, which the start and end callbacks read.
     */
    private Animation animation;

    public InOutRelativeLayout(Context context) {
        super(context);
    }

    public InOutRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAnimationEnd() {
        try {
            super.onAnimationEnd();
        } catch (NullPointerException e) {
            // Only an InOutAnimation with direction OUT hides the view, and any other animation
            // leaves visibility unchanged.
            if (this.animation instanceof InOutAnimation) {
                if (((InOutAnimation)this.animation).direction == InOutAnimation.Direction.OUT) {
                    this.setVisibility(View.GONE);
                }
            }
        } finally {
            // The finally block applies the change whether or not super threw, so a swallowed
            // exception still ends with the right visibility.
            if (this.animation instanceof InOutAnimation) {
                if (((InOutAnimation)this.animation).direction == InOutAnimation.Direction.OUT) {
                    this.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onAnimationStart() {
        try {
            super.onAnimationStart();
        } catch (NullPointerException e) {
            if (this.animation instanceof InOutAnimation) {
                this.setVisibility(View.VISIBLE);
            }
        } finally {
            if (this.animation instanceof InOutAnimation) {
                this.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
        // The field is set after super.startAnimation, and the callbacks read it later while the
        // view is drawing. Invalidating the root view requests that redraw.
        this.animation = animation;
        this.getRootView().postInvalidate();
    }

}
