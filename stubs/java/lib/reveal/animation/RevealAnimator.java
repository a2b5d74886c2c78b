// Stand-in for lib.reveal's RevealAnimator (a circular-reveal library), for this build: a
// circular reveal or hide of a view, a ValueAnimator on the circle's radius that the view's
// DialogRootLayout clips the view to.
package lib.reveal.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import lib.reveal.widget.DialogRootLayout;

public class RevealAnimator {

    public interface EndListener {
        void onAnimationEnd();
    }

    private final View view;
    private final int centerX, centerY;
    private final float startRadius, endRadius;
    private final ValueAnimator animator;
    private Interpolator interpolator;

    RevealAnimator(final View view, final int centerX, final int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.animator = ValueAnimator.ofFloat(startRadius, endRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view.getParent() instanceof DialogRootLayout) {
                    ((DialogRootLayout) view.getParent()).clipChild(view, centerX, centerY,
                            (Float) animation.getAnimatedValue());
                }
            }
        });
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
