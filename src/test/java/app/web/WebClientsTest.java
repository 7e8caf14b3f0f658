/*
 * Drives MainWebViewClient and MainChromeClient by hand, as WebView would, and checks what they do
 * to MainActivity's views and fields. start saves an address so onCreate loads it instead of
 * starting a network lookup, then takes both clients from the WebView's Robolectric shadow. Links
 * sent out of the app are read back as started intents, messages as Robolectric toasts.
 */
package app.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.okav.webapp.MainActivity;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 7 through the clients that MainActivity set on its WebView. */
@RunWith(RobolectricTestRunner.class)
public final class WebClientsTest {
    MainActivity activity;
    WebView webView;
    WebViewClient client;
    WebChromeClient chrome;

    /**
     * The proxy answers getUrl with the parsed URL and every other method with mainFrame, so only
     * getUrl and boolean methods such as isForMainFrame give usable answers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Before
    public void start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit()
                .putString("SavedAddress", "https://site.example/").commit();
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        this.webView = this.activity.webView;
        this.client = shadowOf(this.webView).getWebViewClient();
        this.chrome = shadowOf(this.webView).getWebChromeClient();
    }

    /**
     * True means the client took the link itself and the WebView won't load it.
     */
    boolean click(String url, boolean mainFrame) {
        return this.client.shouldOverrideUrlLoading(this.webView, request(url, mainFrame));
    }

    String nextIntent() {
        // getNextStartedActivity removes the intent it returns and gives null when none is left,
        // so call this only after a click expected to start one.
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void pageLoadFeedback() {
        // The bar shows on start, hides at progress 100 and shows again below it; finishing hides
        // both the bar and the loading overlay.
        this.client.onPageStarted(this.webView, "https://site.example/", null);
        assertEquals(View.VISIBLE, this.activity.progressBar.getVisibility());
        this.chrome.onProgressChanged(this.webView, 100);
        assertEquals(View.GONE, this.activity.progressBar.getVisibility());
        this.chrome.onProgressChanged(this.webView, 40);
        assertEquals(View.VISIBLE, this.activity.progressBar.getVisibility());
        this.activity.loadingView.setVisibility(View.VISIBLE);
        this.client.onPageFinished(this.webView, "https://site.example/");
        assertEquals(View.GONE, this.activity.progressBar.getVisibility());
        assertEquals(View.GONE, this.activity.loadingView.getVisibility());
    }

    @Test
    public void linksInTheMainView() {
        // A same-site main-frame link loads in place and shows the loading overlay.
        assertFalse(click("https://site.example/a", true));
        assertEquals(View.VISIBLE, this.activity.loadingView.getVisibility());
        // The open- prefix is dropped and the rest, tel:123, is opened by another app.
        assertTrue(click("open-tel:123", true));
        assertEquals(Intent.ACTION_VIEW + " tel:123", nextIntent());
        assertTrue(click("openapp", true));
        // openapp and mailto are consumed without starting anything, as the null check below
        // proves once both expected intents are taken.
        assertTrue(click("mailto:a@site.example", true));
        // A sub-frame link to another host leaves the app as well.
        assertTrue(click("https://ads.example/", false));
        assertEquals(Intent.ACTION_VIEW + " https://ads.example/", nextIntent());
        assertNull(shadowOf(this.activity).getNextStartedActivity());
        // after a failed load the overlay is hidden again
        this.activity.loadFailed = true;
        assertFalse(click("https://site.example/b", true));
        assertEquals(View.GONE, this.activity.loadingView.getVisibility());
        // offline: blocked, currentUrl kept
        shadowOf((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(click("https://site.example/c", true));
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("https://site.example/b", this.activity.currentUrl);
    }

    @Test
    public void loadErrors() {
        // The same error serves both calls below, so only the request's frame changes the outcome.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "";
            }
        };
        this.activity.currentUrl = "https://site.example/";
        // A sub-resource failure sets loadFailed but shows no toast.
        this.client.onReceivedError(this.webView, request("https://site.example/logo.png", false), error);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(this.activity.loadFailed);
        this.client.onReceivedError(this.webView, request("https://site.example/", true), error);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        boolean[] cancelled = {false};
        // Even with a null SslError the handler is cancelled, so the client cancels without
        // reading the error.
        this.client.onReceivedSslError(this.webView, new SslErrorHandler() {
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void popUpWindowSendsLinksToAnotherApp() {
        Object[] sent = {null};
        WebView.WebViewTransport transport = this.webView.new WebViewTransport();
        // The handler records the message's object; it runs only once the main looper is idled
        // after onCreateWindow.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), msg -> (sent[0] = msg.obj) != null), 0, transport);
        // True tells WebView that a window was made and the transport filled.
        assertTrue(this.chrome.onCreateWindow(this.webView, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(transport, sent[0]);
        WebView popUp = transport.getWebView();
        // The pop-up loads nothing itself: its client hands the link to another app.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, request("https://other.example/", true)));
        assertEquals(Intent.ACTION_VIEW + " https://other.example/", nextIntent());
    }

    @Test
    public void fullscreenVideo() {
        int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
        View decor = this.activity.getWindow().getDecorView();
        this.activity.setRequestedOrientation(1);
        View video = new View(this.activity);
        // Show moves the view into fullscreenContainer, hides the WebView, sets the decor flags to
        // 2054 and the orientation to 0.
        this.chrome.onShowCustomView(video, callback);
        assertSame(this.activity.fullscreenContainer, video.getParent());
        assertEquals(View.VISIBLE, this.activity.fullscreenContainer.getVisibility());
        assertEquals(View.GONE, this.webView.getVisibility());
        assertEquals(2054, decor.getSystemUiVisibility());
        assertEquals(0, this.activity.getRequestedOrientation());
        // Hide detaches the view, restores the WebView, the flags 0 and the orientation 1 saved at
        // show, and calls the callback once.
        this.chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, this.webView.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility());
        assertEquals(1, this.activity.getRequestedOrientation());
        assertEquals(1, hidden[0]);
        // a second show while one is up closes it
        this.chrome.onShowCustomView(video, callback);
        // The second view isn't shown either: customView ends null after the callback's second
        // call.
        this.chrome.onShowCustomView(new View(this.activity), callback);
        assertNull(this.activity.customView);
        assertEquals(2, hidden[0]);
    }
}
