/*
 * Wraps one private SharedPreferences file in typed getters and setters whose defaults for a
 * missing key are 0, null or false. It also holds a connectivity check and a plain HTTP GET.
 * Writes use apply(), so they reach memory at once and disk in the background.
 */
package com.zenraro.radioapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's SharedPreferences and its small network helpers.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * GETs the url and returns its body as text, or null on any failure.
     */
    public static String fetchText(String url) {
        try {
            // The cast expects an http or https url; any other scheme throws, and the exception is
            // caught below and returns null.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 s, so a stalled server yields null
            // instead of blocking.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status but 200, such as 204 or 404, returns null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Copies 8 KB at a time until read returns -1 at the end of the stream; the whole
                // body is held in memory.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decodes as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                // The finally block also disconnects on the early null return and when an
                // exception is thrown.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
