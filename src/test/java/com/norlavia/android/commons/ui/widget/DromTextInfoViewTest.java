package com.norlavia.android.commons.ui.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DromTextInfoViewTest {

    /** An icon hidden by a null drawable shows again with the next drawable. */
    @Test
    public void iconShowsAgainAfterNull() {
        final DromTextInfoView view = new DromTextInfoView(RuntimeEnvironment.getApplication());
        view.updateIcon(new ColorDrawable(0xff0000ff));
        view.updateIcon(null);
        assertEquals(View.VISIBLE, view.updateIcon(new ColorDrawable(0xffff0000)).getVisibility());
    }

    /** A view made without a placeholder shows the one set later while it has no info. */
    @Test
    public void laterPlaceholderShowsWithoutInfo() {
        final DromTextInfoView view = new DromTextInfoView(RuntimeEnvironment.getApplication());
        view.setEmptyInfo("Нет данных");
        assertEquals("Нет данных", view.getInfoView().getText().toString());
    }
}
