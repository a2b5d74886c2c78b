package ru.mibevia.parom.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.io.service.SendFeedbackService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final Host host = new Host();
    private StubServer stub;

    @Before
    public void setUp() {
        stub = AppRun.stub();
        // a device has an Android id; Robolectric leaves it empty
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDown() throws Exception {
        Host.endProcess();
    }

    /** The drawer's report item opens the form, the account picker fills the e-mail, the
     * feedback reaches the feedback server and the result is shown. */
    @Test
    public void feedbackFromDrawerReachesServer() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.forgetStarts();
        main.findViewById(R.id.drawer_report).performClick();
        final Activity form = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the user picks an account
        final Intent picker = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ivan@example.com"));
        assertEquals("ivan@example.com", text(form, R.id.email));

        ((EditText) form.findViewById(R.id.problem_description)).setText("Не обновляется очередь в порту Кавказ");
        final int before = stub.feedback().size();
        send(form);
        host.runServices(SendFeedbackService.class);
        assertTrue(AppRun.settleUntil(form::isFinishing));
        assertEquals("Отзыв успешно отправлен, спасибо за уделенное время", ShadowToast.getTextOfLatestToast());
        final Map<String, String> sent = stub.feedback().get(before);
        assertEquals("ivan@example.com", sent.get("email"));
        assertEquals("Не обновляется очередь в порту Кавказ", sent.get("message"));
        assertEquals("ferry_app", sent.get("application"));
        assertEquals("9774d56d682e549c", sent.get("device_id"));
    }

    /** The checks before sending, in order: an e-mail, a valid e-mail, a description; each
     * failure tells the user and sends nothing. */
    @Test
    public void feedbackChecksEmailThenDescription() throws Exception {
        final Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        final int before = stub.feedback().size();
        ((EditText) form.findViewById(R.id.problem_description)).setText("Карта не грузится");
        send(form);
        assertEquals("Введите e-mail, чтобы мы могли ответить Вам", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.email)).setText("ivan@example");
        send(form);
        assertEquals("Введите корректный e-mail", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.email)).setText("ivan@example.com");
        ((EditText) form.findViewById(R.id.problem_description)).setText("");
        send(form);
        assertEquals("Введите пожалуйста описание Вашей проблемы", ShadowToast.getTextOfLatestToast());
        host.runServices(SendFeedbackService.class);
        assertEquals(before, stub.feedback().size());
        assertTrue(!form.isFinishing());
    }

    /** The toolbar's send item, as a tap on it runs it. */
    private static void send(Activity form) {
        assertTrue(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0));
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
