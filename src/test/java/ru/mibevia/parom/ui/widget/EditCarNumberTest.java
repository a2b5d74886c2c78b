/*
 * Robolectric tests of EditCarNumber inside ProfileActivity, typed through
 * ProfileActivityTest.type. They cover which keys each position accepts, the nine-character limit
 * and backspace. They also check that the number survives a parcelled state and that setting an
 * empty number clears it.
 */
package ru.mibevia.parom.ui.widget;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.ui.activity.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static ru.mibevia.parom.ui.activity.ProfileActivityTest.type;

@RunWith(RobolectricTestRunner.class)
public class EditCarNumberTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess();
    }

    /** Typed on the profile keyboard: a letter at positions 1, 5 and 6, digits elsewhere, nine
     * characters at most; a key that does not fit is ignored; backspace takes the last one. */
    @Test
    public void lettersAndDigitsByPosition() throws Exception {
        AppRun.stub();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        final EditCarNumber car = (EditCarNumber) profile.findViewById(R.id.car_number);
        // "1" is refused at position 1, which takes a letter; "А" is accepted, giving "А".
        type(profile, "1А");
        assertEquals("А", car.getCarNumber());
        // "В" is refused at position 2, which takes a digit; then "123" fills positions 2–4.
        type(profile, "В123");
        assertEquals("А123", car.getCarNumber());
        // At position 5, "4" is refused and "В" taken; at position 6, "5" is refused and "С"
        // taken: "А123ВС".
        type(profile, "4В5С");
        assertEquals("А123ВС", car.getCarNumber());
        // "М" is refused at position 7; "827" fills positions 7–9, giving nine characters.
        type(profile, "М827");
        assertEquals("А123ВС827", car.getCarNumber());
        // A tenth key is ignored.
        type(profile, "1");
        assertEquals("А123ВС827", car.getCarNumber());
        // Four backspaces remove 7, 2, 8 and С, leaving "А123В"; then "Х" is taken at position 6.
        type(profile, "⌫⌫⌫⌫Х");
        assertEquals("А123ВХ", car.getCarNumber());
    }

    /** The typed number survives the screen's state written to a parcel and read back. */
    @Test
    public void numberRestoredFromParcelledState() throws Exception {
        AppRun.stub();
        final ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        type(controller.get(), "А123ВС82");
        final Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved);
        final Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        // The read position goes back to the start before the bundle is read out.
        parcel.setDataPosition(0);
        // The widget's class loader is passed, so the parcelled state of the view can be
        // recreated.
        final Bundle restored = parcel.readBundle(EditCarNumber.class.getClassLoader());
        final ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup(restored).get();
        assertEquals("А123ВС82", ((EditCarNumber) again.findViewById(R.id.car_number)).getCarNumber());
    }

    /** An empty number set after one was typed clears it and tells the listener. */
    @Test
    public void emptyNumberClearsTypedOne() throws Exception {
        AppRun.stub();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        final EditCarNumber car = (EditCarNumber) profile.findViewById(R.id.car_number);
        type(profile, "А123");
        final String[] heard = {null};
        // The listener is set only after typing, so it hears only the setCarNumber call.
        car.setOnNumberUpdateListener(number -> heard[0] = number);
        car.setCarNumber("");
        assertEquals("", car.getCarNumber());
        assertEquals("", heard[0]);
    }
}
