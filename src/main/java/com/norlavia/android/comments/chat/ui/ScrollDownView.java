/*
 * Button that slides down out of view and back up by animating its vertical translation. show and
 * hide wait for the next layout when the view has no measured height yet, because the slide
 * distance depends on that height. Passing now runs the animation with zero duration.
 */
package com.norlavia.android.comments.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.norlavia.android.commons.util.ViewUtils;

public class ScrollDownView extends ImageView {

	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;
	/**
	 * Starts true, so hide is the first call that has an effect. The flag flips only when an
	 * animation ends.
	 */
	private boolean isShowed = true;

	public ScrollDownView(Context context) {
		this(context, null);
	}

	public ScrollDownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollDownView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void show(final boolean now) {
		if (getMeasuredHeight() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					showInternal(now);
					// The listener removes itself on its first layout pass, so it runs once.
					ViewUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
				}
			});
		} else {
			showInternal(now);
		}
	}

	public void hide(final boolean now) {
		if (getMeasuredHeight() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					hideInternal(now);
					ViewUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
				}
			});
		} else {
			hideInternal(now);
		}
	}

	private void showInternal(boolean now) {
		// Acts only once the view is fully hidden and no show animation is running.
		if (!isShowed && showAnimator == null) {
			if (hideAnimator != null) {
				hideAnimator.end();
				hideAnimator = null;
			}
			setVisibility(VISIBLE);
			// The view starts below its resting place by its height plus its vertical margins, and
			// overshoots slightly on the way back to 0.
			showAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y.getName(), getMeasuredHeight()
					+ getYMargin(), 0);
			showAnimator.setDuration(now ? 0 : 200);
			showAnimator.setInterpolator(new OvershootInterpolator());
			showAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					showAnimator = null;
					isShowed = true;
				}
			});
			showAnimator.start();
		}
	}

	private void hideInternal(boolean now) {
		// Acts only while the view is shown and no hide is running; a running show is ended first,
		// so that only one animation moves the view.
		if (isShowed && hideAnimator == null) {
			if (showAnimator != null) {
				showAnimator.end();
				showAnimator = null;
			}
			hideAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y.getName(), 0, getMeasuredHeight()
					+ getYMargin());
			hideAnimator.setDuration(now ? 0 : 200);
			hideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			hideAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					isShowed = false;
					hideAnimator = null;
				}
			});
			hideAnimator.start();
		}
	}

	/**
	 * Returns the sum of the top and bottom margins, or 0 without margin layout params. For
	 * example, a 48px view with a 16px bottom margin slides 64px.
	 */
	private int getYMargin() {
		int result = 0;
		if (getLayoutParams() != null && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			result = params.bottomMargin + params.topMargin;
		}
		return result;
	}
}
