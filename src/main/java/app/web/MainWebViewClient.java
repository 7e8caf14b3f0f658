/*
 * Serves as WebViewClient for both the activity's main WebView and pop-up windows, chosen by mode.
 * In mode 0 it drives the progress bar, the loading overlay and the loadFailed flag in
 * MainActivity, and it records currentUrl so only errors for the last navigated URL raise a toast.
 * Pop-up instances defer to WebViewClient defaults, except that every navigation is handed to an
 * external app. shouldOverrideUrlLoading decides which URLs load in place, which go to other apps,
 * and which are dropped.
 */
package app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.okav.webapp.MainActivity;

import java.util.Objects;

public final class MainWebViewClient extends WebViewClient {
    // 0: client of the activity's main WebView (target is the MainActivity);
    // otherwise: client of a pop-up window (target is the MainChromeClient)
    public final int mode;
    /**
     * A MainActivity when mode is 0, otherwise a MainChromeClient; every method casts it by that
     * rule.
     */
    public final Object target;

    public MainWebViewClient(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Any mode other than 0 takes the default branch and returns; case 0 falls out of the
        // switch into the main-view handling.
        switch (this.mode) {
            default: {
                super.onPageFinished(webView, url);
                return;
            }
            case 0:
        }
        // A finished page hides both the progress bar and the loading overlay.
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.progressBar.setVisibility(View.GONE);
        mainActivity.loadingView.setVisibility(View.GONE);
        // Cleared on each finished page, so a flag set by onReceivedError lasts only until the
        // next page finishes or starts.
        mainActivity.loadFailed = false;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.mode) {
            default: {
                super.onPageStarted(webView, url, bitmap);
                return;
            }
            case 0:
        }
        ((MainActivity) this.target).loadFailed = false;
        ((MainActivity) this.target).progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.mode) {
            default: {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
            }
            case 0:
        }
        MainActivity mainActivity = (MainActivity) this.target;
        // A toast appears only when the network seems up and the failing request is the URL last
        // taken through shouldOverrideUrlLoading; errors for other resources only set the flag.
        if (MainActivity.isNetworkAvailable(mainActivity)
                && Objects.equals(mainActivity.currentUrl, webResourceRequest.getUrl().toString())) {
            mainActivity.showToast("加载失败", Toast.LENGTH_LONG);
        }
        mainActivity.loadFailed = true;
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.mode) {
            default: {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
            }
            case 0:
        }
        // Cancelling stops the load rather than continuing past a certificate error.
        sslErrorHandler.cancel();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.mode) {
            default: {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
            case 0:
        }
        // Both branches delegate, so no request is altered or replaced.
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.mode) {
            default: {
                // In a pop-up, every link leaves the app; returning true keeps the pop-up WebView
                // from loading it.
                Intent intent = new Intent(Intent.ACTION_VIEW, webResourceRequest.getUrl());
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                ((MainChromeClient) this.target).activity.startActivity(intent);
                return true;
            }
            case 0:
        }
        MainActivity mainActivity = (MainActivity) this.target;
        if (!MainActivity.isNetworkAvailable(mainActivity)) {
            mainActivity.showToast("加载失败", Toast.LENGTH_LONG);
            // True blocks the navigation, so offline taps only show a toast.
            return true;
        }
        String url = webResourceRequest.getUrl().toString();
        mainActivity.currentUrl = url;
        // Navigations outside the main frame open in an external app rather than in the page.
        if (!webResourceRequest.isForMainFrame()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, webResourceRequest.getUrl());
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            mainActivity.startActivity(intent);
            return true;
        }
        mainActivity.loadingView.setVisibility(View.VISIBLE);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (mainActivity.loadFailed) {
                mainActivity.loadingView.setVisibility(View.GONE);
            }
            // False lets the WebView load http and https itself; the overlay is hidden at once if
            // the last load failed.
            return false;
        }
        // Schemes that are neither http(s) nor start with "open" are swallowed without any action.
        if (!url.startsWith("open")) return true;
        if (mainActivity.loadFailed) {
            mainActivity.loadingView.setVisibility(View.GONE);
            return true;
        }
        // "open-<uri>" links are handed to another app
        try {
            // Keeps only the piece after the first dash, e.g. "open-tel:123" gives "tel:123", but
            // "open-a-b" gives just "a"; a URL with no dash throws and is caught below.
            String externalUri = url.split("-")[1];
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            mainActivity.startActivity(intent);
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }
}
