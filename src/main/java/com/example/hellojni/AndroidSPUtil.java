/*
 * Stores and reads string values in a private shared-preferences file named "SP", through a
 * context cached by init. Both reads and writes need init to have run first; readString gives null
 * when the key is absent.
 */
package com.example.hellojni;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidSPUtil {

    private static Context _ctx = null;

    public static void init(Context ctx) {
        _ctx = ctx;
    }

    public static String readString(String key) {
        SharedPreferences sp = _ctx.getSharedPreferences("SP",Context.MODE_PRIVATE);
        String crc32 = null;
        if (sp.contains(key)) {
            // The key was checked with contains above, so the null default is only returned when
            // null was stored.
            crc32 = sp.getString(key, null);
        }
        return crc32;
    }

    public static void writeString(String key, String value) {
        SharedPreferences sp = _ctx.getSharedPreferences("SP",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a value is on disk before this method returns.
        editor.commit();
    }
}
