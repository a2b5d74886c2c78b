package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayerFilterActivityTest {

    /** Save keeps exactly the checked layers (also across a restart); home leaves them as they were. */
    @Test
    public void saveKeepsTheCheckedLayersAndHomeDropsChanges() throws Exception {
        Host.endProcess();
        try {
            LayerFilterActivity filter = Robolectric.buildActivity(LayerFilterActivity.class).setup().get();
            assertTrue(((CheckBox) filter.findViewById(R.id.users_chk)).isChecked());
            filter.findViewById(R.id.users).performClick();
            filter.findViewById(R.id.gas).performClick();
            filter.findViewById(R.id.gas).performClick();
            filter.findViewById(R.id.other).performClick();
            assertTrue(shadowOf(filter).clickMenuItem(R.id.action_save));
            assertTrue(filter.isFinishing());
            assertEquals(new HashSet<>(Arrays.asList(1, 3, 4, 5, 6, 7)), SettingsManager.getInstance().getSelectedLayers());
            assertEquals(new HashSet<>(Arrays.asList("1", "3", "4", "5", "6", "7")), RuntimeEnvironment.getApplication()
                    .getSharedPreferences(SettingsManager.PREFS, Context.MODE_PRIVATE).getStringSet(SettingsManager.SELECTED_LAYERS, null));

            // a new process reads the same; a change left through home is not kept
            Host.endProcess();
            filter = Robolectric.buildActivity(LayerFilterActivity.class).setup().get();
            assertFalse(((CheckBox) filter.findViewById(R.id.users_chk)).isChecked());
            assertFalse(((CheckBox) filter.findViewById(R.id.other_chk)).isChecked());
            assertTrue(((CheckBox) filter.findViewById(R.id.gas_chk)).isChecked());
            filter.findViewById(R.id.ferries).performClick();
            assertTrue(shadowOf(filter).clickMenuItem(android.R.id.home));
            assertTrue(filter.isFinishing());
            assertEquals(new HashSet<>(Arrays.asList(1, 3, 4, 5, 6, 7)), SettingsManager.getInstance().getSelectedLayers());
        } finally {
            SettingsManager.getInstance().setSelectedLayers(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)));
        }
    }
}
