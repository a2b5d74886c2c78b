/*
 * Robolectric tests of Downloader against the stub server's offline map archive. A Listener
 * records progress and final states and can pause the download at a byte count. It also names the
 * temp and map files in a private directory. ShadowStatFs sets the free space the download sees,
 * and each test checks the states, the progress and the files left behind. A last test calls
 * IOUtils.unpackZip directly on a truncated archive.
 */
package ru.mibevia.parom.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import ru.mibevia.parom.AppRun;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /** What the download told its listener, and where it keeps its files. */
    private static class Listener implements Downloader.DownloadListener {
        /**
         * One directory per Listener; each run reuses the same temp and map files, so one run's
         * leftovers are the next run's starting point.
         */
        final File dir = RuntimeEnvironment.getApplication().getDir("download-test", Context.MODE_PRIVATE);
        final List<Long> progress = new ArrayList<>();
        final List<String> states = new ArrayList<>();
        /**
         * Long.MAX_VALUE means a run never pauses itself.
         */
        long pauseAt = Long.MAX_VALUE;
        Downloader downloader;

        @Override
        public void onProgress(long downloaded, long total) {
            progress.add(downloaded);
            if (downloaded >= pauseAt) {
                // The pause is asked for from inside the progress callback, as soon as a report
                // reaches pauseAt.
                downloader.pause();
            }
        }

        @Override
        public void onSpaceNotAvailable() {
            states.add("no_space");
        }

        @Override
        public void onComplete() {
            states.add("complete");
        }

        @Override
        public void onNetworkError() {
            states.add("net_error");
        }

        @Override
        public void onPaused() {
            states.add("paused");
        }

        @Override
        public void onUnzipError() {
            states.add("cant_unzip");
        }

        @Override
        public File onRequestFile() {
            return new File(dir, "map.crimea.zip");
        }

        @Override
        public File onRequestTempFile() {
            return new File(dir, "temp.zip");
        }

        /**
         * Each run gets a fresh Downloader and empty records; the tests read the records as soon
         * as run returns.
         */
        void run() {
            progress.clear();
            states.clear();
            downloader = new Downloader(this, 0);
            downloader.start();
        }
    }

    /**
     * A paused download keeps what it has; the next start asks the server for the rest (Range)
     * and the map file unpacked at the end is the archive's first entry, whole.
     */
    @Test
    public void pausedDownloadResumesWithRangeAndUnpacksTheMap() throws Exception {
        final File zip = AppRun.stub().offlineMapFile();
        final Listener listener = new Listener();
        // ShadowStatFs counts 4096-byte blocks, so 100,000 available blocks is 409,600,000 bytes,
        // plenty for the archive.
        ShadowStatFs.registerStats(listener.dir, 100_000, 100_000, 100_000);

        listener.pauseAt = 5_000_000;
        listener.run();
        assertEquals(Arrays.asList("paused"), listener.states);
        final long kept = listener.onRequestTempFile().length();
        // The kept part is at least the pause point and less than the whole size.
        assertTrue("kept " + kept, kept >= 5_000_000 && kept < Downloader.TOTAL_SIZE);
        assertFalse(listener.onRequestFile().exists());

        listener.pauseAt = Long.MAX_VALUE;
        listener.run();
        assertEquals(Arrays.asList("complete"), listener.states);
        // The first report of the second run equals the bytes kept, so it went on from there
        // instead of from zero.
        assertEquals(kept, (long) listener.progress.get(0));
        // The last report is the whole archive length.
        assertEquals(zip.length(), (long) listener.progress.get(listener.progress.size() - 1));
        assertFalse(listener.onRequestTempFile().exists());
        assertArrayEquals(firstEntry(zip), Files.readAllBytes(listener.onRequestFile().toPath()));

        // once the map is there, a start only reports it complete
        listener.run();
        assertEquals(Arrays.asList("complete"), listener.states);
        assertTrue(listener.progress.isEmpty());
    }

    /** Without room for the file and 2 MB more the download does not begin. */
    @Test
    public void noRoomNoDownload() throws Exception {
        AppRun.stub();
        final Listener listener = new Listener();
        // 8,000 blocks of 4096 bytes is 32,768,000 bytes, less than the archive plus 2 MB.
        ShadowStatFs.registerStats(listener.dir, 100_000, 8_000, 8_000);
        listener.run();
        assertEquals(Arrays.asList("no_space"), listener.states);
        // Refusing early means not even a temp file is made.
        assertFalse(listener.onRequestTempFile().exists());
    }

    /** A server that ignores Range sends the whole file again, which replaces the part kept. */
    @Test
    public void serverIgnoringRangeStartsTheFileOver() throws Exception {
        final StubServer stub = AppRun.stub();
        final File zip = stub.offlineMapFile();
        final Listener listener = new Listener();
        ShadowStatFs.registerStats(listener.dir, 100_000, 100_000, 100_000);
        listener.pauseAt = 10_000;
        listener.run();
        assertEquals(Arrays.asList("paused"), listener.states);

        listener.pauseAt = Long.MAX_VALUE;
        // The finally turns the switch off again even if the run throws.
        stub.ignoreOfflineMapRange(true);
        try {
            listener.run();
        } finally {
            stub.ignoreOfflineMapRange(false);
        }
        assertEquals(Arrays.asList("complete"), listener.states);
        // The last report is the archive length, not the kept 10,000 bytes plus it, as the whole
        // file was written again.
        assertEquals(zip.length(), (long) listener.progress.get(listener.progress.size() - 1));
        assertArrayEquals(firstEntry(zip), Files.readAllBytes(listener.onRequestFile().toPath()));
    }

    /** An archive that does not unpack is reported as such only, not as complete too. */
    @Test
    public void archiveThatDoesNotUnpackIsNotComplete() throws Exception {
        final File zip = AppRun.stub().offlineMapFile();
        final Listener listener = new Listener();
        ShadowStatFs.registerStats(listener.dir, 100_000, 100_000, 100_000);
        // the first kilobyte kept from an earlier run, with a byte of the map spoilt
        final byte[] part = Arrays.copyOf(Files.readAllBytes(zip.toPath()), 1024);
        // Flipping the lowest bit leaves the length at 1024 bytes but spoils one data byte.
        part[1000] ^= 1;
        // Written as the temp file, so the run treats these 1024 bytes as already downloaded and
        // asks for the rest.
        Files.write(listener.onRequestTempFile().toPath(), part);
        listener.run();
        assertEquals(Arrays.asList("cant_unzip"), listener.states);
        assertFalse(listener.onRequestFile().exists());
        // A failed unpack leaves neither file behind.
        assertFalse(listener.onRequestTempFile().exists());
    }

    /** A cut-off archive is an error to the caller of unpackZip. */
    @Test(expected = IOException.class)
    public void cutOffArchiveFailsToUnpack() throws Exception {
        final File zip = AppRun.stub().offlineMapFile();
        final Listener listener = new Listener();
        final File cut = new File(listener.dir, "cut.zip");
        // Only the first 1024 bytes of the archive are kept, so the archive ends partway.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 1024));
        IOUtils.unpackZip(cut, listener.onRequestFile());
    }

    private static byte[] firstEntry(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            in.getNextEntry();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[65536];
            // read returns -1 at the end of the entry, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
