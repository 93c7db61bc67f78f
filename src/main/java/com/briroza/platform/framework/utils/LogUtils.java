/*
 * Writes log messages either to logcat or as appended lines in a text file. writeLogtoFile gets
 * the application context from BaseApplication, picks a storage folder and opens, writes and
 * closes the file on every call.
 */
package com.briroza.platform.framework.utils;

import android.content.Context;
import android.util.Log;

import com.briroza.platform.common.application.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogUtils {

    private static final String LOG_FILE = "log.txt";

    /**
     * Goes only to logcat at error level; nothing is written to the file.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Appends one line "time level/tag: msg" to log.txt in the app's external files folder
     * (the internal files folder when there is no external storage).
     */
    public static synchronized void writeLogtoFile(String level, String tag, String msg) {
        // Without an application instance there is no folder to write to, so the line is dropped
        // without any error.
        Context context = BaseApplication.getInstance();
        if (context == null) {
            return;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String line = DateUtils.date2Str(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
        FileWriter writer = null;
        try {
            // The true flag opens the file for appending, so earlier lines are kept and the file
            // grows with every call.
            writer = new FileWriter(new File(dir, LOG_FILE), true);
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // Closing in finally releases the file handle even when the write failed; a
                    // failed close is printed, not thrown.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
