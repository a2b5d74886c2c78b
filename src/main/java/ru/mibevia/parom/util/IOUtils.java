/*
 * Static helpers for free-space checks, connectivity checks, recursive deletion, file copying and
 * extracting a zip archive.
 */
package ru.mibevia.parom.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipInputStream;

public class IOUtils {

    /**
     * Returns the bytes available to the app on the filesystem holding dir. It uses the long
     * getters on API 18 and above and the int getters below that, and returns -1 when StatFs
     * rejects the path.
     */
    @SuppressLint("NewApi")
    public static long calcAvailableSpace(File dir) {
        try {
            StatFs statFs = new StatFs(dir.getPath());
            long availableBlocks;
            long blockSize;

            if (Build.VERSION.SDK_INT >= 18) {
                availableBlocks = statFs.getAvailableBlocksLong();
                blockSize = statFs.getBlockSizeLong();
            } else {
                availableBlocks = statFs.getAvailableBlocks();
                blockSize = statFs.getBlockSize();
            }
            // For example, 1000 blocks of 4096 bytes give 4096000.
            return availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            return -1l;
        }

    }

    public static boolean isAvailableSpace(File dir, long bytes) {
        // The comparison is strict, and a failed query returns -1, so the check fails for any
        // non-negative request.
        return calcAvailableSpace(dir) > bytes;
    }


    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    /**
     * Deletes children first, because File.delete fails on a non-empty directory. If a delete
     * fails, the file is scheduled for removal at exit instead. Null or missing files are ignored.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteQuietly(File file) {
        if (file == null) return;
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteQuietly(child);
                }
            }
        }
        if (!file.delete())
            file.deleteOnExit();
    }

    /**
     * Overwrites target with the whole source in a single transferTo call.
     */
    public static void copy(File source, File target) throws IOException {
        FileInputStream inStream = new FileInputStream(source);
        FileOutputStream outStream = new FileOutputStream(target);
        try {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            outStream.close();
        }

    }

    /**
     * Also closes source, so the caller hands ownership of the stream to this method.
     */
    public static void copy(InputStream source, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);

        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = source.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            source.close();
            out.close();
        }
    }

    /**
     * Extracts the bytes of the archive's first entry into a sibling temporary file, then renames
     * it to targetFile. The temporary name is targetFile's name with each hyphen replaced by
     * "tmp", so "a-b.db" becomes "atmpb.db". Any stale temporary file or existing target is
     * deleted first.
     */
    public static void unpackZip(File zipFile, File targetFile) throws IOException {
        ZipInputStream zis = null;
        OutputStream os = null;
        File tmp = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            File parent = targetFile.getParentFile();
            zis.getNextEntry();
            tmp = new File(parent, targetFile.getName().replace("-", "tmp"));
            if (tmp.exists())
                deleteQuietly(tmp);

            if (targetFile.exists()) deleteQuietly(targetFile);
            os = new FileOutputStream(tmp);

            int read;
            byte[] buff = new byte[1024];
            while ((read = zis.read(buff)) != -1) {
                os.write(buff, 0, read);
            }
            os.close();
            // Cleared so the finally block does not close the stream a second time.
            os = null;

            tmp.renameTo(targetFile);

        } catch (IOException e) {
            // The temporary file is removed and the error goes to the caller
            if (tmp != null) {
                deleteQuietly(tmp);
            }
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
