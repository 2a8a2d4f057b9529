package app.EldeRex;

import android.content.Context;

/**
 * The app's small key-value store, kept in its SharedPreferences so that saved values outlast
 * the screen that saved them.
 */
public class StorageManager {

    private static final String PREFERENCES_NAME = "EldeRex";

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
