/*
 * Shows one site in a WebView. onCreate binds the layout's views, enables JavaScript and multiple
 * windows, and gives page and window events to MainWebViewClient and MainChromeClient, which the
 * tests show driving this activity's public fields. An address saved under SavedAddress is loaded
 * directly; with none saved, AddressFetchTask gets every address_urls entry and takes over the
 * start.
 */
package com.okav.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.web.AddressFetchTask;
import app.web.ClearCacheListener;
import app.web.MainChromeClient;
import app.web.MainWebViewClient;

/**
 * The app's one screen: a WebView on the saved site address, or on the one AddressFetchTask looks
 * up when none is saved.
 */
public final class MainActivity extends Activity {
    /**
     * Null when nothing is saved; onCreate then loads nothing itself and leaves the start to the
     * lookup.
     */
    public String address;
    /**
     * Per WebClientsTest, the main-frame URL the client last let through; a click blocked while
     * offline leaves it unchanged.
     */
    public String currentUrl;
    public WebView webView;
    public TextView errorTextView;
    public ProgressBar progressBar;
    public View loadingView;
    /**
     * The shown fullscreen view, or null when none is up; the callback, UI flags and orientation
     * after it are what hiding restores.
     */
    public View customView;
    public FrameLayout fullscreenContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public int savedSystemUiVisibility;
    public int savedOrientation;
    /**
     * Set by a load error, even a sub-resource's; while true, a same-site click hides the loading
     * overlay instead of showing it.
     */
    public boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.webView = this.findViewById(R.id.webView);
        this.errorTextView = this.findViewById(R.id.errorTextView);
        this.progressBar = this.findViewById(R.id.progressBar);
        this.loadingView = this.findViewById(R.id.loadingView);
        this.fullscreenContainer = this.findViewById(R.id.fullscreenContainer);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // MainChromeClient.onCreateWindow is reached only with multiple windows on
        settings.setSupportMultipleWindows(true);
        // Both clients are set before any loadUrl so that the first page's events already reach
        // them.
        this.webView.setWebViewClient(new MainWebViewClient(0, this));
        this.webView.setWebChromeClient(new MainChromeClient(this));
        // ClearCacheListener empties these preferences, so the start after a cache clear looks the
        // address up again.
        this.address = this.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("SavedAddress", null);
        if (this.address != null) {
            this.webView.loadUrl(this.address);
        } else {
            new AddressFetchTask(this).execute(this.getResources().getStringArray(R.array.address_urls));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "清除缓存");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        new AlertDialog.Builder(this)
                .setMessage("确定清除缓存吗？")
                .setPositiveButton("确定", new ClearCacheListener(this))
                .setNegativeButton("取消", null)
                .show();
        return true;
    }

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when there is no active network, hence the check before
        // isConnected.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
