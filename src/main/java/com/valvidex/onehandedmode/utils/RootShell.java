package com.valvidex.onehandedmode.utils;

import android.util.Log;

import java.io.File;

/**
 * Runs commands as root through Android's su
 */

public class RootShell {

    private static final String TAG = "RootShell";

    /**
     * Where rooted Android systems keep su
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static boolean isRootAvailable() {
        return findSu() != null;
    }

    /**
     * Runs the command through su and waits for it. Without su nothing runs.
     */
    public static void runCommand(String command) {
        String su = findSu();
        if (su == null) {
            Log.e(TAG, "No su for: " + command);
            return;
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{su, "-c", command});
            Log.i(TAG, command + " exited with " + process.waitFor());
        } catch (Exception exception) {
            Log.e(TAG, "Could not run: " + command, exception);
        }
    }

    private static String findSu() {
        for (String path : SU_PATHS) {
            if (new File(path).canExecute()) {
                return path;
            }
        }
        return null;
    }
}
