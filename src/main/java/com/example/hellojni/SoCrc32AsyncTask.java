/*
 * Computes the CRC-32 of the file at params[0] off the main thread with Crc32Util and logs the
 * result when done.
 */
package com.example.hellojni;

import android.os.AsyncTask;
import android.util.Log;

public class SoCrc32AsyncTask extends AsyncTask<String,Integer,String> {

    @Override
    protected String doInBackground(String... params) {
        return Crc32Util.checksum(params[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        Log.d(SoCrc32AsyncTask.class.getSimpleName(), "native so crc32 " + s);
        super.onPostExecute(s);
    }
}
