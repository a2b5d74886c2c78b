package ru.mibevia.parom.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess();
    }

    /** The first-run help: five pages whose colours blend while swiping, "Поехали!" on the
     * last page, and the close button. */
    @Test
    public void fivePagesBlendColoursAndClose() throws Exception {
        AppRun.stub();
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent help;
        do {
            help = shadowOf(main).getNextStartedActivity();
        } while (!HelpActivity.class.getName().equals(help.getComponent() == null ? null : help.getComponent().getClassName()));
        final Activity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.help_pager);
        final TextView close = (TextView) screen.findViewById(R.id.help_close);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0xff88c7ff, background(screen));
        assertEquals(0xff88c7ff, screen.getWindow().getStatusBarColor());
        final String skip = close.getText().toString();

        // half way from the first page to the second: each channel between the two colours
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        final int mid = background(screen);
        assertTrue(between(Color.red(mid), 0x88, 0x69) && between(Color.green(mid), 0xc7, 0x26)
                && between(Color.blue(mid), 0xff, 0x57));
        assertEquals(mid, screen.getWindow().getStatusBarColor());
        pager.endFakeDrag();

        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page, false);
            assertEquals(skip, close.getText().toString());
        }
        assertEquals(0xff534b8d, background(screen));
        pager.setCurrentItem(4, false);
        assertEquals("Поехали!", close.getText().toString());
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    private static int background(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.container).getBackground()).getColor();
    }

    private static boolean between(int value, int a, int b) {
        return value > Math.min(a, b) && value < Math.max(a, b);
    }
}
