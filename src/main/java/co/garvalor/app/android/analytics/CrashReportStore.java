/*
 * Keeps one crash report string both in memory and in a file under the app's no-backup files
 * directory, so a report saved before a crash can be read back on the next launch. Callers go
 * through the shared instance. saveReport and getReport hold the same lock, so the cached field
 * and the file change together. The file helpers below do the disk work and log failures instead
 * of throwing.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import co.garvalor.app.android.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CrashReportStore {
    public static CrashReportStore instance = new CrashReportStore();
    /**
     * Guards the cached report and the file so that a save and a lazy load never interleave.
     */
    public final Object lock = new Object();
    /**
     * Null means not yet loaded from disk; a null or empty save also leaves it that way and
     * deletes the file.
     */
    public String report;

    public static CrashReportStore getInstance() {
        return instance;
    }

    /**
     * A missing file is left alone. A failed delete is only logged, so the old file could still be
     * read back later.
     */
    public final void deleteCrashLog(Context context) {
        File file = new File(ContextCompat.getNoBackupFilesDir(context), "co.garvalor.app.android/crash_log.txt");

        if (file.exists() && !file.delete()) {
            Logger.debug("AppCrashReport", "Failed to delete crash log.");
        }
    }

    public void saveReport(Context context, String report) {
        synchronized (lock) {
            this.report = report;

            if (!TextUtils.isEmpty(report)) {
                writeCrashLog(context, report);
            } else {
                deleteCrashLog(context);
            }
        }
    }

    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.debug("AppCrashReport", "Failed to close stream.");
            }
        }
    }

    public String getReport(Context context) {
        synchronized (lock) {
            // When no file exists, readCrashLog returns null, so the field stays null and each
            // later call checks the disk again.
            if (report == null) {
                report = readCrashLog(context);
            }

            return report;
        }
    }

    public final void writeCrashLog(Context context, String report) {
        FileOutputStream outputStream = null;

        File file = new File(ContextCompat.getNoBackupFilesDir(context), "co.garvalor.app.android/crash_log.txt");
        File dirFile = file.getParentFile();

        // Creates the subdirectory on first write. If the directory neither exists nor can be
        // made, the report is kept in memory only.
        if (null == dirFile || !(dirFile.exists() || dirFile.mkdirs())) {
            Logger.warn("AppCrashReport", "Unable to create crash log file.");
            return;
        }

        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(report.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Logger.debug("AppCrashReport", "Failed to write crash log.");
        } finally {
            closeQuietly(outputStream);
        }
    }

    public final String readCrashLog(Context context) {
        String savedReport = null;
        FileInputStream inputStream = null;

        File file = new File(ContextCompat.getNoBackupFilesDir(context), "co.garvalor.app.android/crash_log.txt");
        if (!file.exists()) {
            return null;
        }

        try {
            inputStream = new FileInputStream(file);
            // The buffer is sized from the file length, and its bytes are decoded as UTF-8 below.
            byte[] buffer = new byte[(int) file.length()];
            inputStream.read(buffer);
            savedReport = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Logger.debug("AppCrashReport", "Failed to read crash log.");
            // Any read error yields null, which getReport treats the same as having no saved
            // report.
            return null;
        } finally {
            closeQuietly(inputStream);
        }

        return savedReport;
    }

}
