/*
 * Builds an animation set whose children come from one of two subclass hooks, chosen by direction,
 * and gives the set one duration.
 */
package com.brinotro.xdddev.jia.views.animation;

import android.view.animation.AnimationSet;

public abstract class InOutAnimation extends AnimationSet {
	public enum Direction {
		IN, OUT
	};

	public final Direction direction;

	public InOutAnimation(Direction animDirection, long duration) {
		super(true);
		direction = animDirection;
		// The hooks run inside this constructor, so subclass fields are not yet initialised when
		// they are called.
		if (direction == Direction.IN) {
			addInAnimation();
		} else if (direction == Direction.OUT) {
			addOutAnimation();
		}
		this.setDuration(duration);
	}

	protected abstract void addInAnimation();

	protected abstract void addOutAnimation();

}
