/*
 * Reports whether external storage is mounted for reading and writing.
 */
package com.zenraro.radioapp;

import android.os.Environment;

public class Utils {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
