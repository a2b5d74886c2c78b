// Stand-in for lib.reveal's DialogRootLayout (a circular-reveal library), for this build: the
// root container of a dialog whose content is revealed. The framework reveal clips the view
// itself, so a plain FrameLayout serves.
package lib.reveal.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class DialogRootLayout extends FrameLayout {

    public DialogRootLayout(Context context) {
        super(context);
    }
}
