/*
 * Launches the app's activity through the base class's helpers and checks what the start sets up.
 * That covers the start URL, notification channels, JavaScript bridges, requested permissions, the
 * loading splash and a delayed update check. Further tests feed WebViewClient callbacks to show
 * the offline notice and its timed reload, and route file links to an app chooser. The last two
 * follow push-token registration: the page is asked to post the token and reports back through the
 * KimFcmRegistration bridge with a generation number, and retries back off when it reports failure
 * or nothing.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.FirebaseMessaging;

/** The start, the offline retry, file links and push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsThePortalShell() throws Exception {
        start(launcher());
        assertEquals(ORIGIN + "/", web.getLastLoadedUrl());
        TreeSet<String> channels = new TreeSet<>();
        for (NotificationChannel c : act.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(c.getId());
        }
        // A TreeSet sorts the channel ids, so the comparison does not depend on creation order.
        assertEquals("[mention, panggilan_v3, pesan, ringkasan]", channels.toString());
        assertNotNull(web.getJavascriptInterface("KimNative"));
        assertNotNull(web.getJavascriptInterface("KimFcmRegistration"));
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions).containsAll(List.of(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));

        assertTrue(shows("Memuat percakapan…"));
        // A page finishing on another origin must leave the splash up.
        client().onPageFinished(webView, "https://elsewhere.example/");
        assertTrue(shows("Memuat percakapan…"));
        client().onPageFinished(webView, ORIGIN + "/chat");
        assertFalse(shows("Memuat percakapan…"));

        // The update check is a plain GET that shows up once 2.5 s of looper time has passed.
        idle(2500);
        assertEquals("GET", server.take("/download/update.json").method);
    }

    @Test
    public void splashGoesAfterTwentySecondsWithoutAPage() {
        start(launcher());
        // At 19 s the splash is still up; at 20 s it is gone, even though no page finished.
        idle(19_000);
        assertTrue(shows("Memuat percakapan…"));
        idle(1_000);
        assertFalse(shows("Memuat percakapan…"));
    }

    @Test
    public void networkErrorShowsOfflineAndRetriesUntilThePageLoads() {
        start(launcher());
        client().onReceivedError(webView, request(ORIGIN + "/chat?c=1", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        // The failed page finishing must not clear the offline notice.
        client().onPageFinished(webView, ORIGIN + "/chat?c=1");
        assertTrue(shows("Sedang offline"));
        idle(3_900);
        // At 3.9 s nothing has been reloaded; at 4.0 s the URL that failed is loaded again.
        assertEquals(ORIGIN + "/", web.getLastLoadedUrl());
        idle(100);
        assertEquals(ORIGIN + "/chat?c=1", web.getLastLoadedUrl());
        client().onPageFinished(webView, ORIGIN + "/chat?c=1");
        assertFalse(shows("Sedang offline"));
    }

    @Test
    public void otherErrorsGetTheDefaultHandling() {
        start(launcher());
        // A subresource error, a bad URL on the main frame and an unsupported scheme reported
        // through the older callback all leave the notice hidden.
        client().onReceivedError(webView, request(ORIGIN + "/x.png", false), error(WebViewClient.ERROR_CONNECT));
        client().onReceivedError(webView, request(ORIGIN + "/", true), error(WebViewClient.ERROR_BAD_URL));
        client().onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "no", "kim://x");
        assertFalse(shows("Sedang offline"));
        // A timeout for an origin URL through the older callback does show it.
        client().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "slow", ORIGIN + "/old");
        assertTrue(shows("Sedang offline"));
    }

    @Test
    public void fileLinkOpensWithAnAppInsteadOfTheWebView() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sid=s1");
        server.reply("/api/chat/file/7/report.pdf", "PDF");
        start(launcher());
        // Returning true keeps the WebView away from the URL; the file is fetched with the page's
        // session cookie instead.
        assertTrue(client().shouldOverrideUrlLoading(webView, request(ORIGIN + "/api/chat/file/7/report.pdf", true)));
        assertEquals("sid=s1", server.take("/api/chat/file/7/report.pdf").cookie);
        Intent chooser = started(Intent.ACTION_CHOOSER);
        assertEquals("Buka dengan", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The VIEW intent points at the app's FileProvider copy of the download, readable through
        // the content resolver.
        assertEquals("com.solmeno.chat.fileprovider", view.getData().getAuthority());
        assertEquals("PDF", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        // /chat/file/7 is not under /api/chat/file/, so the WebView loads it itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, request(ORIGIN + "/chat/file/7", true)));
    }

    private int generation() {
        // Reads the generation number that the last registration script passes back to
        // KimFcmRegistration.complete.
        Matcher m = Pattern.compile("KimFcmRegistration.complete\\((\\d+),").matcher(web.getLastEvaluatedJavascript());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private void complete(int generation, boolean ok) throws Exception {
        Object bridge = web.getJavascriptInterface("KimFcmRegistration");
        // The bridge's class may not be public, hence the reflection and setAccessible; idle(0)
        // then runs whatever complete posted.
        java.lang.reflect.Method m = bridge.getClass().getMethod("complete", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(bridge, generation, ok);
        idle(0);
    }

    @Test
    public void pushTokenIsRegisteredThroughThePageSession() throws Exception {
        start(launcher());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(web.getLastEvaluatedJavascript().contains("fetch('/api/chat/push/fcm-register'"));
        assertTrue(web.getLastEvaluatedJavascript().contains("token:\"" + token + "\""));
        complete(generation(), true);
        // After a successful report no further attempt is made, even 120 s later.
        idle(120_000);
        assertEquals(1, generation());
    }

    @Test
    public void failedOrSilentRegistrationRetriesAfter2_5_15_45s() throws Exception {
        start(launcher());
        // The first attempt reports failure, so the second one comes 2 s later.
        complete(1, false);
        idle(1_999);
        assertEquals(1, generation());
        idle(1);
        assertEquals(2, generation());
        int[] delays = {5_000, 15_000, 45_000, 45_000};
        for (int i = 0; i < delays.length; i++) {
            // Later attempts never report back, so each next one comes 15 s plus the backoff
            // later. For example, generation 2 becomes 3 after 15,000 + 5,000 = 20,000 ms, not at
            // 19,999. The backoff stays at 45 s after reaching it.
            idle(15_000 + delays[i] - 1);
            assertEquals(2 + i, generation());
            idle(1);
            assertEquals(3 + i, generation());
        }
    }
}
