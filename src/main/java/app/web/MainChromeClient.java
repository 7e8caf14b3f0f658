/*
 * Handles browser-window events for the activity's WebView. It opens pop-up windows in a detached
 * WebView, drives the progress bar and runs HTML5 fullscreen. onShowCustomView saves the system UI
 * flags and the orientation into the activity, and onHideCustomView puts them back, so the two
 * must run as a pair.
 */
package app.web;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.okav.webapp.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // The pop-up gets a mode-1 MainWebViewClient, so any navigation inside it opens in an
        // external app instead of loading here.
        WebView popupWebView = new WebView(webView.getContext());
        popupWebView.setWebViewClient(new MainWebViewClient(1, this));
        ((WebView.WebViewTransport)message.obj).setWebView(popupWebView);
        message.sendToTarget();
        // Returning true tells WebView the new window was supplied through the transport message.
        return true;
    }

    @Override
    public final void onHideCustomView() {
        // Guards against a second hide call, which would otherwise remove a null view and call a
        // stale callback.
        if (this.activity.customView == null) {
            return;
        }
        this.activity.fullscreenContainer.removeView(this.activity.customView);
        this.activity.fullscreenContainer.setVisibility(View.GONE);
        this.activity.customView = null;
        this.activity.getWindow().getDecorView().setSystemUiVisibility(this.activity.savedSystemUiVisibility);
        this.activity.setRequestedOrientation(this.activity.savedOrientation);
        this.activity.webView.setVisibility(View.VISIBLE);
        this.activity.customViewCallback.onCustomViewHidden();
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        this.activity.progressBar.setProgress(progress);
        // The bar hides only at exactly 100; any lower value shows it again.
        this.activity.progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // A show request while a view is already fullscreen only leaves fullscreen; the new view
        // is not displayed.
        if (this.activity.customView != null) {
            this.onHideCustomView();
            return;
        }
        this.activity.customView = view;
        this.activity.customViewCallback = customViewCallback;
        // The state is saved before the flags and orientation change, so onHideCustomView restores
        // what was there before.
        this.activity.savedSystemUiVisibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        this.activity.savedOrientation = this.activity.getRequestedOrientation();
        this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.activity.fullscreenContainer.addView(view);
        this.activity.fullscreenContainer.setVisibility(View.VISIBLE);
        this.activity.webView.setVisibility(View.GONE);
    }
}
