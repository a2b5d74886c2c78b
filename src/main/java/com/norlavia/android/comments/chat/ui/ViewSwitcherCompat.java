/*
 * Shows one child of a FrameLayout by index and switches between children with optional in and out
 * animations. addView leaves the first child VISIBLE and later ones GONE, which matches
 * shownChildIndex starting at 0. showChild cancels any running switch, builds animators from the
 * two factories, plays them together under the shared interpolator, and stores the new index
 * before starting. The factories and the interpolator are read at each switch, so the setters
 * affect only later switches.
 */
package com.norlavia.android.comments.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewSwitcherCompat extends FrameLayout {
    private int shownChildIndex = 0;

    /**
     * Set for the latest switch. Its end listener clears it, and cancelling it when a new switch
     * begins fires that listener before the new set is stored.
     */
    private Animator currentAnimation;
    private AnimatorFactory inAnimatorFactory;
    private AnimatorFactory outAnimatorFactory;
    private TimeInterpolator interpolator = new AccelerateInterpolator();

    public ViewSwitcherCompat(Context context) {
        this(context, null);
    }

    public ViewSwitcherCompat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSwitcherCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInAnimatorFactory(AnimatorFactory in) {
        inAnimatorFactory = in;
    }

    public void setOutAnimatorFactory(AnimatorFactory out) {
        outAnimatorFactory = out;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Returns null when no factory is set, so that side of the switch runs without animation; the
     * factory may also return null.
     */
    Animator createAnimator(AnimatorFactory factory, View view, int index) {
        if (factory == null) return null;
        return factory.createAnimator(view, index);
    }

    public void showChild(int index) {
        // Asking for the child already shown does nothing, and a running switch is not cancelled.
        if (index == shownChildIndex) return;

        if (currentAnimation != null) currentAnimation.cancel();

        // index must name an existing child, because getChildAt gives null otherwise and the
        // visibility call below then throws.
        View shownChild = getChildAt(index);
        View hiddenChild = getChildAt(shownChildIndex);

        Animator inAnimator = createAnimator(inAnimatorFactory, shownChild, index);
        Animator outAnimator = createAnimator(outAnimatorFactory, hiddenChild, shownChildIndex);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(interpolator);
        List<Animator> animatorList = new ArrayList<>(2);
        if (inAnimator != null) animatorList.add(inAnimator);
        shownChild.setVisibility(VISIBLE);

        // Without an out animator the old child is hidden at once; with one, its visibility is
        // left to that animator.
        if (outAnimator != null) {
            animatorList.add(outAnimator);
        } else {
            hiddenChild.setVisibility(GONE);
        }

        animatorSet.playTogether(animatorList);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimation = null;
            }
        });

        shownChildIndex = index;
        currentAnimation = animatorSet;
        animatorSet.start();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // getChildCount already counts child here, so a count of 1 means it is the first child.
        if (getChildCount() == 1) {
            child.setVisibility(View.VISIBLE);
        } else {
            child.setVisibility(View.GONE);
        }
    }

    public interface AnimatorFactory {
        @Nullable
        Animator createAnimator(View view, int index);
    }
}
