/*
 * Gives one lazily built shared logger whose d method writes a debug line to android.util.Log;
 * getInstance is synchronized so racing first calls still end with a single instance.
 */
package net.calravex.unitynotification;

import android.content.Context;
import android.util.Log;

public class LogUtils {
    private static LogUtils instance;

    public static synchronized LogUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LogUtils();
        }
        return instance;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
