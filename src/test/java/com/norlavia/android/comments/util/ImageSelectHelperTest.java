/*
 * Checks that ImageSelectHelper handles a gallery result whose media row has no file path: it
 * copies the image through the content resolver and holds the copy until its onResume. The Remote
 * provider answers the media query with a MIME type and a null DATA column. A registered stream
 * supplier serves the bytes of a real JPEG file for the picked uri. The listener only collects
 * delivered files, so the test can see that nothing arrives before onResume and one full-length
 * file arrives after it.
 */
package com.norlavia.android.comments.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.ui.fragment.ChatFragmentImplTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectHelperTest {

    /** A gallery image without a file path is copied; copied while paused, it reaches the listener
     * when the screen resumes. */
    @Test
    public void deliversImageCopiedWhilePausedOnResume() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File photo = ChatRun.jpeg(new File(activity.getCacheDir(), "remote.jpg"));
        final Uri picked = Uri.parse("content://media/external/images/media/9");
        // Remote answers every query on the "media" authority, so the picked uri resolves to a
        // JPEG row whose DATA path is null and the helper must read the bytes through the
        // resolver.
        Robolectric.setupContentProvider(Remote.class, "media");
        // Each openInputStream on the picked uri opens a new stream over the photo file; the
        // supplier cannot throw a checked exception, so a missing file is rethrown unchecked.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        final List<File> selected = new ArrayList<>();
        final ImageSelectHelper helper = new ImageSelectHelper(activity, 1000, 1001, new ImageSelectHelper.OnImageSelectListener() {
            @Override
            public void onImgSelected(SelectType selectType, File imgFile) {
                selected.add(imgFile);
            }

            @Override
            public void onImgSelectError(SelectType selectType, int error) {
            }

            @Override
            public void onImgSelectCancel(SelectType selectType) {
            }
        });

        // 1001 is the second of the two request codes given to the constructor; the result arrives
        // before any onResume call on the helper, as it does on a device.
        helper.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
        // settle idles the main looper for about two seconds, so a copy made on a background
        // thread can post back.
        AppRun.settle();
        assertTrue(selected.isEmpty());
        // Only now may the held copy reach the listener.
        helper.onResume();
        assertEquals(1, selected.size());
        // Equal lengths show the delivered file is a complete copy of the photo.
        assertEquals(photo.length(), selected.get(0).length());
    }

    /** The media provider: a JPEG image with no file path. */
    public static class Remote extends ChatFragmentImplTest.Gallery {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Images.Media.DATA});
            // A null DATA value leaves the helper no file path to use.
            cursor.addRow(new Object[]{"image/jpeg", null});
            return cursor;
        }
    }
}
