/*
 * Checks MainActivity's start paths under Robolectric: a saved address, an address from
 * LookupServer, no lookup answering at all, and clearing the cache from the menu.
 * lookupSkipsEveryUnusableReply calls AddressFetchTask.doInBackground on the test thread, with no
 * activity, against a server it builds itself. Tests that start without a saved address run a real
 * AsyncTask and must wait for it with startAndAwaitLookup before checking views.
 */
package com.okav.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import app.web.AddressFetchTask;
import app.web.MainChromeClient;
import app.web.MainWebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);
    }

    // The lookup runs on a real thread: wait behind it on the serial executor, then deliver its
    // result on the main looper.
    static MainActivity startAndAwaitLookup() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch latch = new CountDownLatch(1);
        // AsyncTask.execute queues on SERIAL_EXECUTOR, which runs one task at a time in order, so
        // this count-down runs only after the lookup's doInBackground returns.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsOnTheSavedAddress() {
        prefs().edit().putString("SavedAddress", "https://saved.example/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://saved.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof MainChromeClient);
    }

    // The app's start with the lookup stand-in as its peer: -Dsite=<address> picks what it serves
    @Test
    public void startsOnTheAddressTheLookupGives() throws Exception {
        String site = System.getProperty("site", "https://site.example/");
        // LookupServer binds its fixed PORT, so this test needs that port free.
        HttpServer server = LookupServer.start(site);
        try {
            MainActivity activity = startAndAwaitLookup();
            assertEquals(site, shadowOf(activity.webView).getLastLoadedUrl());
            // The found address is saved, so a later start takes the saved-address path.
            assertEquals(site, prefs().getString("SavedAddress", null));
            assertEquals(View.VISIBLE, activity.webView.getVisibility());
            assertEquals(View.GONE, activity.errorTextView.getVisibility());
        } finally {
            // Stopped in finally so the fixed port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorTextWhenNoLookupAnswers() throws Exception {
        // Holds only while nothing serves the address_urls; every lookup fails, so the error text
        // replaces the WebView.
        MainActivity activity = startAndAwaitLookup();
        assertEquals(View.VISIBLE, activity.errorTextView.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
    }

    /**
     * encrypted goes in unescaped; Base64 output has no quotes, so the JSON stays well formed.
     */
    static String reply(String status, String encrypted) {
        return "{\"status\":\"" + status + "\",\"data\":{\"encrypted_url\":\"" + encrypted + "\"}}";
    }

    @Test
    public void lookupSkipsEveryUnusableReply() throws Exception {
        // each reply but the last is unusable; the HTTP error and the other status name other addresses
        String[] replies = {reply("success", LookupServer.encrypt("https://error.example/")), "",
                reply("fail", LookupServer.encrypt("https://fail.example/")), "<html>",
                reply("success", "bm90IGNpcGhlcg=="), reply("success", LookupServer.encrypt("")),
                reply("success", LookupServer.encrypt("https://site.example/"))};
        // Port 0 takes any free port, so the URLs are built from getAddress after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String[] urls = new String[replies.length];
        for (int i = 0; i < replies.length; i++) {
            byte[] body = replies[i].getBytes("UTF-8");
            // Only the first reply gets 500, so its well-formed success body shows that the HTTP
            // status is checked.
            int status = i == 0 ? 500 : 200;
            server.createContext("/" + i, exchange -> {
                // -1 tells HttpServer there is no body; 0 would mean a chunked body of any length.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            urls[i] = "http://localhost:" + server.getAddress().getPort() + "/" + i;
        }
        server.start();
        try {
            // Every reply before the last is skipped: the 500, the empty body, status fail,
            // non-JSON, a fixed string not made by encrypt, and an address that decrypts to empty;
            // the last gives the site.
            assertEquals("https://site.example/", new AddressFetchTask(null).doInBackground(urls));
            // With the last URL swapped for the 500 one no reply is usable, so the result is null.
            urls[urls.length - 1] = urls[0];
            assertNull(new AddressFetchTask(null).doInBackground(urls));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clearCacheFromTheMenuForgetsTheAddress() {
        prefs().edit().putString("SavedAddress", "https://saved.example/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item id 1 is the one onCreateOptionsMenu adds.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever is queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
        // Clearing wipes the WebView cache and every AppPrefs entry, so the next start looks the
        // address up again.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(prefs().getAll().isEmpty());
    }
}
