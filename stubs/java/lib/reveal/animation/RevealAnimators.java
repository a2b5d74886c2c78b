// Stand-in for lib.reveal's RevealAnimators (a circular-reveal library), for this build: the
// factory of RevealAnimator.
package lib.reveal.animation;

import android.view.View;

public final class RevealAnimators {

    private RevealAnimators() { }

    /** A circle centred at (centerX, centerY) in the view's coordinates, growing or shrinking. */
    public static RevealAnimator createReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new RevealAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
