package ru.mibevia.parom;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.mibevia.parom.ui.activity.MainActivity;

/**
 * The app's start, as Android does it: the host creates {@link App}, then MainActivity from the
 * launcher intent (or a VIEW intent with -Dstart.uri=...), with the stub server answering on the
 * data of stubs/data (or -Dstub.data=...). Writes target/start.png and prints the screen's texts.
 * Not part of the default test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun.stub();
        final String uri = System.getProperty("start.uri");
        final Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRun.settle();
        final View root = activity.getWindow().getDecorView();
        // the map asks for its tiles when it draws: draw, let them arrive, draw again
        AppRun.screenshot(root, "target/start.png");
        AppRun.settle();
        AppRun.screenshot(root, "target/start.png");
        for (String text : AppRun.texts(root)) {
            System.out.println("[screen] " + text);
        }
    }
}
