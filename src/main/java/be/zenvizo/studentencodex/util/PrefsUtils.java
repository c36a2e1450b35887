/*
 * Static holder of the application context and of the stored last sync time, kept in private
 * preferences named codex.
 */
package be.zenvizo.studentencodex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the application context and the app's settings in SharedPreferences.
 */
public class PrefsUtils {
    private static final String PREFS_NAME = "codex";
    private static final String KEY_LAST_SYNC = "last_sync";

    private static Context sContext;

    /**
     * Must run before any other call: getPrefs dereferences sContext, so while it is null those
     * calls throw NullPointerException.
     */
    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * @return the time of the last sync in milliseconds, 0 when never synced
     */
    public static long getLastSync() {
        return getPrefs().getLong(KEY_LAST_SYNC, 0);
    }

    public static void setLastSync(long lastSync) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        getPrefs().edit().putLong(KEY_LAST_SYNC, lastSync).apply();
    }

    private static SharedPreferences getPrefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
