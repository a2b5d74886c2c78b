/*
 * A single Robolectric test that shows a BottomDialog over an already set-up activity, dismisses
 * it at once with no looper idling in between, and checks that it is no longer showing.
 */
package com.norlavia.android.comments.chat.ui;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BottomDialogTest {

    /** Closed right after it is shown, before its reveal has started, the dialog closes. */
    @Test
    public void dismissRightAfterShowCloses() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final BottomDialog dialog = new BottomDialog(activity, new TextView(activity), 10, 10);
        dialog.show();
        // Nothing runs the looper between show and dismiss, so dismiss comes before any work
        // posted by show.
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
