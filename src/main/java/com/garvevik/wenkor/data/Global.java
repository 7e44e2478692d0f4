/*
 * Shares app-wide static state and keeps the key string in the default SharedPreferences with a
 * seven-day expiry. saveData writes key together with an expiry stamp. loadData restores key only
 * while that stamp is still ahead of now. deleteData wipes the whole preferences file.
 */
package com.garvevik.wenkor.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvevik.wenkor.MyApplication;

import java.util.Calendar;
import java.util.List;

public class Global {

    public static Cache cache;
    public static String key;
    public static UserInfo info;
    public static List<String> bannersurl;

    public static void init() {

    }

    public static void loadData() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // -1 means no stamp was ever saved. An expired stamp leaves key as it is rather than
        // clearing it.
        long timeout = sharedPreferences.getLong("timeout", -1);
        if (timeout != -1) {
            if (timeout >= Calendar.getInstance().getTimeInMillis()) {
                key = sharedPreferences.getString("key", null);
            }
        }
    }

    public static void saveData() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The expiry is now plus 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which is seven days,
        // computed as a long.
        editor.putLong("timeout", Calendar.getInstance().getTimeInMillis() + 1000L * 60L * 60L * 24L * 7L);
        editor.putString("key", key);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    public static void deleteData() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every entry in the default preferences file, not only timeout and key.
        editor.clear();
        editor.commit();
    }
}
