/*
 * Shows a splash screen while a background task fetches remote JSON settings and stores them in
 * Prefs. It then either starts MainActivity or blocks with a forced-update dialog. The task passes
 * the force_update string to onPostExecute on the main thread, and only that value decides which
 * path follows. Each setting falls back to a built-in default when its key is absent, and each
 * string key falls back to a string resource.
 */
package com.zenraro.radioapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenraro.radioapp.Kenya.R;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ConfigLoadTask task = new ConfigLoadTask();
        // The task starts each time the activity is created, including when it is recreated after
        // a configuration change.
        task.execute();
    }

    class ConfigLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The result stays "NO" whenever the fetch, the parsing or any later step throws, so a
            // failure leads straight to MainActivity.
            String version = "NO";
            try {
                String responseData = Prefs.fetchText("https://storage.example/config/kenya.json");

                // A response that is not valid JSON throws here, before any setting is written, so
                // earlier stored values stay in place.
                JSONObject jsonObj = new JSONObject(responseData);
                // optInt also accepts numbers sent as strings, and it uses the default when the
                // key is missing or not numeric.
                int radio_click_enable = jsonObj.optInt("radio_click_enable", 0);
                Prefs.putInt(MyApplication.getAppContext(), "radio_click_enable", radio_click_enable);
                int interstitial_count = jsonObj.optInt("interstitial_count", 3);
                Prefs.putInt(MyApplication.getAppContext(), "interstitial_count", interstitial_count);
                int num_of_native_ad = jsonObj.optInt("num_of_native_ad", 3);
                Prefs.putInt(MyApplication.getAppContext(), "num_of_native_ad", num_of_native_ad);
                // force_update is only read here and not stored; it becomes the task's result.
                version = jsonObj.optString("force_update", "NO");
                int banner_position = jsonObj.optInt("banner_position", 2);
                Prefs.putInt(MyApplication.getAppContext(), "banner_position", banner_position);

                int ad_type = jsonObj.optInt("ad_type", 0);
                Prefs.putInt(MyApplication.getAppContext(), "ad_type", ad_type);

                Prefs.putString(MyApplication.getAppContext(), "admob_app", jsonObj.optString("admob_app", getString(R.string.admob_app_id)));
                Prefs.putString(MyApplication.getAppContext(), "admob_banner", jsonObj.optString("admob_banner", getString(R.string.admob_banner_id)));
                Prefs.putString(MyApplication.getAppContext(), "admob_interstitial", jsonObj.optString("admob_interstitial", getString(R.string.admob_interstitial_id)));
                Prefs.putString(MyApplication.getAppContext(), "admob_native", jsonObj.optString("admob_native", getString(R.string.admob_native_id)));
                Prefs.putString(MyApplication.getAppContext(), "fan_banner", jsonObj.optString("fan_banner", getString(R.string.fan_banner_id)));
                Prefs.putString(MyApplication.getAppContext(), "fan_interstitial", jsonObj.optString("fan_interstitial", getString(R.string.fan_interstitial_id)));
                Prefs.putString(MyApplication.getAppContext(), "fan_native", jsonObj.optString("fan_native", getString(R.string.fan_native_id)));

                Prefs.putString(MyApplication.getAppContext(), "native_ad_enable_country", jsonObj.optString("native_ad_enable_country", ""));
            } catch (Exception ignored) {

            }
            return version;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String version) {
            // Only the exact text 1000 shows the dialog. Lowering the case leaves digits
            // unchanged, so "NO" and any other value go to MainActivity.
            if (version.toLowerCase().equals("1000")) {
                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(getString(R.string.welcome_force_update_title))
                        .setMessage(getString(R.string.welcome_force_update_body))
                        .setPositiveButton(getString(R.string.welcome_force_update_action), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The market scheme opens the installed store app; if no
                                    // activity handles it, the catch opens the web store page for
                                    // the same package instead.
                                    Uri uri = Uri.parse("market://details?id=" + MyApplication.getAppContext().getPackageName());
                                    Intent updateIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(updateIntent);
                                } catch (ActivityNotFoundException e) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + MyApplication.getAppContext().getPackageName()));
                                    startActivity(intent);
                                }
                                // Either button finishes the activity, and setCancelable(false)
                                // means back or an outside tap cannot dismiss the dialog to skip
                                // both choices.
                                WelcomeActivity.this.finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_exit_action), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                WelcomeActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing the welcome screen keeps it off the back stack, so pressing back from
                // MainActivity does not return here.
                WelcomeActivity.this.finish();
            }
        }
    }
}
