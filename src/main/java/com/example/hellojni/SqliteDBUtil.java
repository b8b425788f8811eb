/*
 * Recognises database URLs by the "mhzc" marker and reports that databases never need updating.
 */
package com.example.hellojni;

import android.content.Context;

public class SqliteDBUtil {

    private static Context _ctx = null;

    private static final String DB_SIMPLE_NAME = "mhzc";

    public static boolean isDbByUrl(String url){
        // Only a match after position zero counts, as in ElfUtil.isSoByUrl.
        return (url.indexOf(DB_SIMPLE_NAME) > 0);
    }

    public static boolean needUpdated() {
        return false;
    }

    public static void init(Context ctx) {
        _ctx = ctx;
    }
}
