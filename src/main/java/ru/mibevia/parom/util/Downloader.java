/*
 * Downloads a zipped database into a temporary file that the listener supplies, then unpacks it
 * into the listener's target file and deletes the archive. If a partial temporary file exists, the
 * download resumes from its length with an HTTP Range request. start() runs on the calling thread
 * and reports every outcome through DownloadListener callbacks instead of return values or
 * exceptions. pause() may be called from another thread. It sets a volatile flag that stops the
 * copy loop and leaves the partial archive for a later start() to resume.
 */
package ru.mibevia.parom.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class Downloader {

    private static final String FILE_URL = "http://mobiledb.map.provider.example/crimea_20160316.db.zip";
    /**
     * Expected full size of the archive in bytes. A smaller combined length is rejected, and this
     * value is the total passed to every onProgress call.
     */
    public static final long TOTAL_SIZE = 33098482L;

    private final DownloadListener listener;

    /**
     * Volatile because pause() writes it from another thread while start() is looping.
     */
    private volatile boolean isPaused;
    /**
     * Minimum number of milliseconds between intermediate onProgress calls.
     */
    private final long publishPeriod;

    public Downloader(DownloadListener listener, long publishPeriod) {
        this.publishPeriod = publishPeriod;
        this.listener = listener;
    }


    public void start() {
        URL url;
        File targetFile, tempZipFile;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            targetFile = listener.onRequestFile();
            // An already unpacked target means nothing needs downloading, so only the final
            // callback is sent.
            if (targetFile.exists()) {
                if (isPaused) {
                    listener.onPaused();
                } else {
                    listener.onComplete();
                }
                return;
            }
            url = new URL(FILE_URL);
            tempZipFile = listener.onRequestTempFile();
            long fileLength = 0;
            // The leftover archive's length is the resume offset, so 10485760 bytes on disk
            // produce the header "bytes=10485760-".
            if (tempZipFile.exists()) {
                fileLength = tempZipFile.length();
            }
            URLConnection urlConnection = url.openConnection();
            if (fileLength > 0) {
                urlConnection.addRequestProperty("Range", "bytes=" + fileLength + "-");
            }
            urlConnection.connect();
            if (fileLength > 0 && ((HttpURLConnection) urlConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                fileLength = 0;
            }
            // A 206 response reports only the remaining bytes, so the offset is added back; for
            // example, 10000000 + 23098482 = 33098482. An unknown length of -1 makes the sum fall
            // short, and the check below rejects it.
            long totalLength = fileLength + urlConnection.getContentLength();
            inputStream = urlConnection.getInputStream();
            // A GZIPInputStream means the content length counts compressed bytes. The request is
            // repeated with deflate encoding and no Range header, and starts again from zero.
            if (inputStream instanceof GZIPInputStream) {
                inputStream.close();
                urlConnection = url.openConnection();
                urlConnection.addRequestProperty("Accept-Encoding", "deflate");
                urlConnection.connect();
                fileLength = 0;
                totalLength = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
            }

            // A shorter total is treated as a wrong or truncated response.
            if (totalLength < TOTAL_SIZE) {
                listener.onNetworkError();
                return;
            }

            //Оставляем 2Mb
            if (!IOUtils.isAvailableSpace(tempZipFile.getParentFile(), totalLength + 2 * 1024 * 1024)) {
                // The full total is checked, not just the remaining bytes, even when resuming.
                listener.onSpaceNotAvailable();
                return;
            }

            // Appends when resuming and truncates otherwise.
            fileOutputStream = new FileOutputStream(tempZipFile, fileLength > 0);
            flow(inputStream, fileOutputStream, fileLength, TOTAL_SIZE);
            fileOutputStream.close();
            inputStream.close();
            // Unpacking runs only when the stream ended on its own. A paused run keeps the partial
            // archive.
            if (!isPaused) {
                File unpackedFile = listener.onRequestFile();
                try {
                    IOUtils.unpackZip(tempZipFile, unpackedFile);
                } catch (Exception e) {
                    if (unpackedFile != null && unpackedFile.exists())
                        IOUtils.deleteQuietly(unpackedFile);
                    listener.onUnzipError();
                    return;
                } finally {
                    // The archive is deleted whether unpacking succeeds or fails, so after an
                    // unzip error the next run downloads from zero.
                    IOUtils.deleteQuietly(tempZipFile);
                }
            }

            if (isPaused) {
                listener.onPaused();
            } else {
                listener.onComplete();
            }
        } catch (Exception e) {
            // Any failure, including a malformed address or a non-HTTP connection, is reported as
            // a network error. The partial archive stays in place for resuming.
            listener.onNetworkError();
            Log.d("DOWNLOADER", "Download error", e);
        } finally {
            // On the success path the streams are already closed, so this second close only
            // matters after an exception.
            if (fileOutputStream != null) try {
                fileOutputStream.close();
            } catch (Exception e) { /*ignore*/ }
            if (inputStream != null) try {
                inputStream.close();
            } catch (Exception e) { /*ignore*/ }
        }
    }

    /**
     * Copies the stream in 1 KB chunks, starting from the downloaded offset. It flushes after each
     * chunk so that the archive's length on disk matches the bytes counted. Progress is reported
     * once at the start, then at most once per publishPeriod, then once at the end unless paused.
     * A chunk read after pause() is never written.
     */
    private void flow(InputStream inputStream, OutputStream outputStream, long downloaded, long total) throws IOException {
        listener.onProgress(downloaded, total);
        long lastPublish = System.currentTimeMillis();


        int read;
        byte[] buffer = new byte[1024];
        while ((read = inputStream.read(buffer)) > 0 && !isPaused) {
            outputStream.write(buffer, 0, read);
            downloaded += read;
            if ((System.currentTimeMillis() - lastPublish) > publishPeriod) {
                listener.onProgress(downloaded, total);
                lastPublish = System.currentTimeMillis();
            }
            outputStream.flush();
        }

        if (!isPaused) {
            listener.onProgress(downloaded, total);
        }
    }

    /**
     * Only sets the flag. start() then finishes the current chunk and calls onPaused().
     */
    public void pause() {
        isPaused = true;
    }

    /**
     * start() calls onRequestFile() twice, once to check for an existing target and once to unpack
     * into it, so both calls must return the same location.
     */
    public interface DownloadListener {
        void onProgress(long downloaded, long total);

        void onSpaceNotAvailable();

        void onComplete();

        void onNetworkError();

        void onPaused();

        void onUnzipError();

        File onRequestFile();

        File onRequestTempFile();
    }

}
