/*
 * Tests how MainActivity handles the intents that reach it and the intents it sends. It covers
 * page downloads going to DownloadManager or to an Open-with chooser, deep links given as an extra
 * or as a VIEW URI, shares posted to the portal's /share endpoint, Back handed to the page first,
 * and the location permission gate. Each test starts the activity with an intent and feeds later
 * ones through controller.newIntent. It then checks the WebView shadow, the requests TestServer
 * received, the shadow DownloadManager, toasts and dialogs. MediaProvider serves the content URIs
 * that shares carry.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Page downloads, deep links, shares into the app, Back and the location gate. */
@RunWith(RobolectricTestRunner.class)
public class IntentTest extends AppTestBase {

    @Test
    public void downloadsGoToDownloadManagerWithTheCookieOnlyForThePortal() {
        // The cookie is set for the portal before start, so the download listener can read it.
        CookieManager.getInstance().setCookie(ORIGIN, "sid=d1");
        start(launcher());
        DownloadListener downloads = web.getDownloadListener();
        // The filename comes from Content-Disposition and is used both as the title and as the
        // name in the Download destination.
        downloads.onDownloadStart(ORIGIN + "/api/chat/file/9/laporan.pdf", "KimUA", "attachment; filename=\"laporan.pdf\"", "application/pdf", 3);
        // A host outside the portal, so its request must carry no Cookie header.
        downloads.onDownloadStart("https://cdn.example/x.zip", "KimUA", null, "application/zip", 3);
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        // Requests are indexed in the order onDownloadStart enqueued them.
        ShadowDownloadManager.ShadowRequest kim = shadowOf(manager.getRequest(0));
        assertEquals("laporan.pdf", kim.getTitle());
        assertEquals("application/pdf", kim.getMimeType());
        assertTrue(kim.getDestination().getPath().endsWith("/Download/laporan.pdf"));
        assertTrue(kim.getRequestHeaders().contains(Pair.create("Cookie", "sid=d1")));
        assertTrue(kim.getRequestHeaders().contains(Pair.create("User-Agent", "KimUA")));
        for (Pair<String, String> h : shadowOf(manager.getRequest(1)).getRequestHeaders()) assertNotEquals("Cookie", h.first);
    }

    @Test
    public void openWithDownloadsAndFailedRequestsOpenWithAnApp() throws Exception {
        server.reply("/api/chat/file/5/a.txt", "A");
        start(launcher());
        // The ow=1 query marks an Open-with download: the file is fetched from TestServer and
        // offered through a chooser instead of DownloadManager.
        web.getDownloadListener().onDownloadStart(ORIGIN + "/api/chat/file/5/a.txt?ow=1", "KimUA", null, "text/plain", 1);
        assertEquals("text/plain", ((Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // An ftp URL still shows the preparing toast first and then ends in an error toast.
        web.getDownloadListener().onDownloadStart("ftp://portal.service.example/b.txt", "KimUA", null, "text/plain", 1);
        assertEquals("Menyiapkan b.txt…", ShadowToast.getTextOfLatestToast());
        TestServer.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Tidak bisa membuka file"));
        // Neither download put a request in DownloadManager.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void deepLinksLoadTheirPathAndNewIntentsOpenTheChannel() {
        // open_url is a path taken relative to ORIGIN.
        start(new Intent(app, MainActivity.class).putExtra("open_url", "/?open=g7"));
        idle(0);
        assertEquals(ORIGIN + "/?open=g7", web.getLastLoadedUrl());
        // A VIEW intent with a full portal URL loads that URL as it is.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/chat/g8?x=1")));
        idle(0);
        assertEquals(ORIGIN + "/chat/g8?x=1", web.getLastLoadedUrl());
        // While the page is loaded, an open= value goes to openChan through evaluated JavaScript
        // with the quote, parentheses, semicolon and slashes removed, so d9');alert(1)// becomes
        // d9alert1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("open_url", "/?open=d9');alert(1)//"));
        idle(0);
        assertTrue(web.getLastEvaluatedJavascript().contains("openChan('d9alert1')"));
        // A path without a leading slash is ignored, so the last loaded URL stays the g8 one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("open_url", "chat/g9"));
        idle(0);
        assertEquals(ORIGIN + "/chat/g8?x=1", web.getLastLoadedUrl());
    }

    @Test
    public void sharedTextAndFileArePostedAndTheTargetOpens() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sid=s5");
        MediaProvider.register();
        Uri photo = MediaProvider.add("foto 1.jpg", "image/jpeg", "JPEGDATA".getBytes(), 0);
        // The share endpoint answers 303 with the chat that the page should open next.
        server.reply("/share", 303, ORIGIN + "/chat?c=5", new byte[0]);
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_TEXT, "lihat").putExtra(Intent.EXTRA_STREAM, photo));
        // Looper time for the shared stream to be read and posted.
        idle(1200);
        TestServer.Request r = server.take("/share");
        assertEquals("sid=s5", r.cookie);
        assertTrue(r.text().contains("name=\"text\"\r\n\r\nlihat\r\n"));
        // The space in the file name becomes an underscore in the multipart filename, so foto
        // 1.jpg is sent as foto_1.jpg.
        assertTrue(r.text().contains("name=\"media\"; filename=\"foto_1.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
        TestServer.until(() -> (ORIGIN + "/chat?c=5").equals(web.getLastLoadedUrl()));
    }

    @Test
    public void shareSendsTenAttachmentsOfAtMost25MBAndNothingWhenEmpty() throws Exception {
        MediaProvider.register();
        ArrayList<Uri> files = new ArrayList<>();
        // One byte over 25 MiB, so this file must be skipped.
        files.add(MediaProvider.add("big.bin", "application/zip", new byte[25 * 1024 * 1024 + 1], 0));
        // Eleven small files follow; with big.bin dropped, only f1 to f10 fit the limit of ten
        // attachments.
        for (int i = 1; i <= 11; i++) files.add(MediaProvider.add("f" + i + ".txt", "text/plain", "x".getBytes(), 0));
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        idle(1200);
        String body = server.take("/share").text();
        // Splitting on the part header gives one more piece than there are media parts.
        assertEquals(10, body.split("name=\"media\"").length - 1);
        assertFalse(body.contains("big.bin"));
        assertTrue(body.contains("f10.txt"));
        assertFalse(body.contains("f11.txt"));

        // Empty text and no stream, so nothing should be posted.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, ""));
        idle(1200);
        // A real-time wait, so a late post would already have arrived before none is checked.
        Thread.sleep(300);
        assertTrue(server.none("/share"));

        File video = new File(app.getCacheDir(), "video.mp4");
        // setLength makes a sparse 3 GiB file without writing data; 3L << 30 is 3,221,225,472
        // bytes.
        try (RandomAccessFile sparse = new RandomAccessFile(video, "rw")) { sparse.setLength(3L << 30); }
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "video")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)));
        idle(1200);
        body = server.take("/share").text();
        // The oversized file is dropped, but the text is still sent.
        assertTrue(body.contains("\r\n\r\nvideo\r\n") && !body.contains("name=\"media\""));
    }

    @Test
    public void backLetsThePageCloseItsTopLayerFirst() {
        start(launcher());
        act.onBackPressed();
        // Back first asks the page to close its top layer.
        assertTrue(web.getLastEvaluatedJavascript().contains("_closeTopLayer()"));
        // A quoted "1" result means the page closed something, so the task stays in front; the "0"
        // below lets Back move the task to the background.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(act).isTaskMovedToBack());
        act.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(shadowOf(act).isTaskMovedToBack());
    }

    /**
     * canAsk sets what shouldShowRequestPermissionRationale returns for fine location, and that
     * choice decides the gate's button.
     */
    private AlertDialog deniedLocation(boolean canAsk) {
        start(launcher());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, canAsk);
        // This is the same request code that deniedLocationIsAskedForAgain expects the re-request
        // to use.
        act.onRequestPermissionsResult(7001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle(0);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        // The gate cannot be dismissed without choosing one of its actions.
        assertFalse(shadowOf(gate).isCancelable());
        return gate;
    }

    @Test
    public void deniedLocationIsAskedForAgain() {
        AlertDialog gate = deniedLocation(true);
        assertEquals("Izinkan lokasi", gate.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(7001, shadowOf(act).getLastRequestedPermission().requestCode);
        // The re-request asks for coarse location before fine.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void locationDeniedForGoodOpensSettingsAndIsCheckedOnReturn() throws Exception {
        AlertDialog gate = deniedLocation(false);
        assertEquals("Buka pengaturan", gate.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settings opens on this app's own details page.
        assertEquals("package:com.solmeno.chat", started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
        // Returning from Settings without a grant brings the gate back as a new dialog.
        controller.pause().resume();
        // 350 ms of looper time for the check that runs after resume.
        idle(350);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(gate, again);
        assertTrue(again.isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, the next resume closes the gate.
        controller.pause().resume();
        idle(0);
        assertFalse(again.isShowing());
    }
}
