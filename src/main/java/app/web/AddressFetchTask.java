/*
 * Finds the web address the app should show, and opens it or reports failure. doInBackground runs
 * off the main thread and tries each given URL in order with a GET. It expects a JSON reply whose
 * "status" is "success" and takes data.encrypted_url through UrlCipher.decrypt. The first
 * non-empty result wins. onPostExecute then runs on the UI thread, stores the address in the
 * "AppPrefs" preferences and loads it into the activity's WebView, or shows an error text instead.
 */
package app.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.okav.webapp.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import crypto.UrlCipher;

/**
 * Single-use task; the activity is held so the result can update its views and preferences.
 */
public final class AddressFetchTask
extends AsyncTask<String, Void, String> {

    public final MainActivity activity;

    public AddressFetchTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Tries each URL in turn and returns the first decrypted address it yields
    @Override
    public final String doInBackground(String... urls) {
        for (String url : urls) {
            String address = null;
            String response = null;
            // Per-URL state is reset on each pass, so a failure on one URL cannot leak its
            // response into the next.
            HttpURLConnection httpURLConnection = null;
            BufferedReader reader = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; sampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36");
                httpURLConnection.connect();
                // An HTTP error status such as 404 makes getInputStream throw IOException, which
                // is logged and leaves response null, so the loop moves on to the next URL.
                InputStream inputStream = httpURLConnection.getInputStream();
                StringBuilder stringBuilder = new StringBuilder();
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with "\n"; the trailing newline is harmless because
                        // the JSON parser skips whitespace.
                        stringBuilder.append(line).append("\n");
                    }
                    if (stringBuilder.length() != 0) {
                        response = stringBuilder.toString();
                    }
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
            finally {
                // Runs on success and failure alike, so no connection or reader outlives its
                // attempt.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                    }
                }
            }
            if (response != null && !response.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(response);
                    if ("success".equals(object.getString("status"))) {
                        address = UrlCipher.decrypt(object.getJSONObject("data").getString("encrypted_url"));
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (address != null && !address.isEmpty()) {
                    return address;
                }
            }
        }
        // Reached only when every URL failed or none were given, which selects the error branch of
        // onPostExecute.
        return null;
    }

    @Override
    public final void onPostExecute(String address) {
        MainActivity mainActivity = this.activity;
        if (address != null) {
            mainActivity.address = address;
            // The address is saved under "SavedAddress" so it can be reused; ClearCacheListener
            // wipes it again.
            SharedPreferences.Editor editor = mainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
            editor.putString("SavedAddress", address);
            editor.apply();
            mainActivity.webView.loadUrl(address);
            mainActivity.errorTextView.setVisibility(View.GONE);
            mainActivity.webView.setVisibility(View.VISIBLE);
        } else {
            mainActivity.errorTextView.setText("网络异常，请检查网络，或者请联系电子邮箱：sampleapp@mail.example 下载新app");
            mainActivity.errorTextView.setVisibility(View.VISIBLE);
            mainActivity.webView.setVisibility(View.GONE);
        }
    }
}
