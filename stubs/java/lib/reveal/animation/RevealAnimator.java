// Stand-in for lib.reveal's RevealAnimator (a circular-reveal library), for this build: a
// circular reveal or hide of a view on the framework's ViewAnimationUtils.
package lib.reveal.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

public class RevealAnimator {

    public interface EndListener {
        void onAnimationEnd();
    }

    private final View view;
    private final int centerX, centerY;
    private final float startRadius, endRadius;
    private final Animator animator;
    private Interpolator interpolator;

    RevealAnimator(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        animator.setInterpolator(interpolator);
    }

    public void addEndListener(final EndListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    public void start() {
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void end() {
        animator.end();
    }

    /** A new animator going from the end radius back to the start radius, on the same view. */
    public RevealAnimator getReverse() {
        RevealAnimator reverse = new RevealAnimator(view, centerX, centerY, endRadius, startRadius);
        if (interpolator != null) {
            reverse.setInterpolator(interpolator);
        }
        return reverse;
    }
}
