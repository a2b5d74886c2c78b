// Stand-in for lib.reveal's DialogRootLayout (a circular-reveal library), for this build: the
// root container of a dialog whose content is revealed. It draws a child clipped to the circle
// that the child's RevealAnimator sets.
package lib.reveal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

public class DialogRootLayout extends FrameLayout {

    private final Path clip = new Path();
    private View clipped;

    public DialogRootLayout(Context context) {
        super(context);
    }

    /** Draws child within the circle of radius centred at (centerX, centerY) in its coordinates. */
    public void clipChild(View child, int centerX, int centerY, float radius) {
        clipped = child;
        clip.reset();
        clip.addCircle(child.getLeft() + centerX, child.getTop() + centerY, radius, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != clipped) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int save = canvas.save();
        canvas.clipPath(clip);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return more;
    }
}
