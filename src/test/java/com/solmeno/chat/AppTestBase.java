/*
 * Base for Robolectric tests that launch MainActivity through its controller and then reach the
 * WebView, its shadow, the KimNative object the page calls and the WebViewClient. A test calls
 * start first, and every helper that reads act, webView or web depends on the fields it sets.
 * Other helpers build WebResourceRequest and WebResourceError objects to feed the client, search
 * the window's views for shown text, advance the main looper's clock, and poll the shadow
 * application for activities the app started.
 */
package com.solmeno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and reaches the parts that the page and the system call. */
public abstract class AppTestBase {
    /**
     * Portal origin that tests use for cookies and for the URLs they expect the page to load.
     */
    static final String ORIGIN = "https://portal.service.example";
    /**
     * A new TestServer is made for each test instance; tests register replies on it and take the
     * requests it received.
     */
    @Rule public TestServer server = new TestServer();
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity act;
    WebView webView;
    ShadowWebView web;

    /** FileProvider keeps its roots for the process; each test has a data folder of its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Clears FileProvider's static root cache by reflection before each test; otherwise a root
        // cached by an earlier test could still point at that test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The manifest's launcher intent, as the home screen sends it. */
    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    void start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the activity is
        // fully shown when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = controller.get();
        // Expects the WebView to be the first child of the content frame; with any other layout
        // this cast fails.
        webView = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(webView);
    }

    KimShare kimNative() {
        // Returns the object registered under the JavaScript name KimNative; the cast fails if
        // that object is not a KimShare.
        return (KimShare) web.getJavascriptInterface("KimNative");
    }

    WebViewClient client() {
        return web.getWebViewClient();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span;
        // idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether a view of the activity's window shows this text. */
    boolean shows(String text) {
        // Runs pending main-thread work first, so dialogs and views posted a moment earlier are
        // already in the tree.
        shadowOf(Looper.getMainLooper()).idle();
        return shows(act.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        // Depth-first search that matches only a TextView whose whole text equals text, not one
        // that merely contains it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Minimal request: a gesture-driven GET with no headers that is never a redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The description is fixed; only the error code varies between calls.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    /** The next activity start with this action, waiting while the app works. */
    Intent started(String action) throws InterruptedException {
        // The one-element array lets the lambda pass its result out.
        Intent[] found = new Intent[1];
        TestServer.until(() -> {
            // Drains the shadow application's queue of started activities until one with this
            // action turns up; intents with other actions are discarded and are gone for later
            // calls.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
