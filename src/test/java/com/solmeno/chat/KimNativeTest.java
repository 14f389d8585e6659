/*
 * Tests the methods the page calls on the KimShare object registered as KimNative, and the results
 * the app returns to the page. Tests call the object directly. Results that the app returns by
 * evaluating JavaScript are read back by callback, which waits for a window.<name>( call and
 * extracts its argument. Fixtures come from MediaProvider for gallery images, from TestServer for
 * file bytes, and from shadow system services for notifications, vibration, audio focus and
 * settings. NATIVE graphics mode makes Bitmap encoding and decoding real, so the image sizes in
 * the results can be measured.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** What the page asks of the KimNative interface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KimNativeTest extends AppTestBase {

    /**
     * Launches from the launcher intent and returns the object the page calls.
     */
    private KimShare startNative() {
        start(launcher());
        return kimNative();
    }

    /** The argument of the page callback that the app evaluated last. */
    private String callback(String name) throws Exception {
        TestServer.until(() -> web.getLastEvaluatedJavascript().contains("window." + name + "("));
        String js = web.getLastEvaluatedJavascript();
        // Expects the evaluated script to end with ');})()': for window.kimRecentGallery([]);})()
        // it returns [].
        return js.substring(js.indexOf(name + "(") + name.length() + 1, js.lastIndexOf(");})()"));
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, compressed as JPEG at quality 90, gives decodable
        // bytes with known dimensions.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void deniedGalleryGivesAnEmptyList() throws Exception {
        startNative().requestRecentGallery();
        // Asking for the gallery without the permission requests it under code 7012.
        assertEquals(7012, shadowOf(act).getLastRequestedPermission().requestCode);
        // A denial is answered with an empty JSON array, not with an error.
        act.onRequestPermissionsResult(7012, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[]", callback("kimRecentGallery"));
    }

    @Test
    public void galleryGivesAtMostSixtyThumbnails() throws Exception {
        MediaProvider.register();
        byte[] image = jpeg(300, 200);
        // Sixty-one images, one more than the cap, so the 60-item limit shows.
        for (int i = 1; i <= 61; i++) MediaProvider.add("img" + i + ".jpg", "image/jpeg", image, 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        startNative().requestRecentGallery();
        JSONArray items = new JSONArray(callback("kimRecentGallery"));
        assertEquals(60, items.length());
        // The first item has id 1, which MediaProvider.add gives to the first image added.
        assertEquals("content://media/external/images/media/1", items.getJSONObject(0).getString("uri"));
        assertEquals("img1.jpg", items.getJSONObject(0).getString("name"));
        assertTrue(items.getJSONObject(0).getString("thumb").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void pickedPhotoIsRotatedAndScaledToAtMost1600px() throws Exception {
        MediaProvider.register();
        // A 2000 x 1000 image with an orientation of 90 degrees and a .png name.
        Uri photo = MediaProvider.add("IMG_7.png", "image/jpeg", jpeg(2000, 1000), 90);
        KimShare page = startNative();
        page.pickRecentGallery(photo.toString());
        JSONObject picked = new JSONObject(callback("kimRecentPicked"));
        // The name keeps its stem but gets .jpg, matching the re-encoded JPEG data.
        assertEquals("IMG_7.jpg", picked.getString("name"));
        byte[] data = Base64.decode(picked.getString("data").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Rotating by 90 degrees turns 2000 x 1000 into 1000 x 2000, and scaling the long side to
        // 1600 gives 800 x 1600.
        assertEquals(800, result.getWidth());
        assertEquals(1600, result.getHeight());

        // A content URI from another authority is refused with a toast that points to the gallery.
        page.pickRecentGallery("content://com.example.files/x.jpg");
        TestServer.until(() -> "Foto tidak dapat dibuka — pilih lewat Galeri".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callAlertRingsFiftySecondsAndADismissedCallStaysQuietThreeMinutes() {
        KimShare page = startNative();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        // A null caller name gives the generic text checked below; the notification is posted with
        // tag kim-call and id 2000.
        page.startCallAlert("room1", null, false);
        assertEquals("Seseorang menelepon kamu", shadowOf(notifications).getNotification("kim-call", 2000)
                .extras.getString(android.app.Notification.EXTRA_TEXT));
        assertTrue(vibrator.isVibrating());
        // Vibration stops by itself after 50 seconds of looper time.
        idle(50_000);
        assertFalse(vibrator.isVibrating());

        // Dismissing removes the notification and records the time in kim_call_alert_state.
        page.dismissCall("room1");
        assertEquals(0, shadowOf(notifications).size());
        // The same room within three minutes of its dismissal posts no notification.
        page.startCallAlert("room1", "Ani", false);
        assertEquals(0, shadowOf(notifications).size());
        // Three minutes pass on the clock that the dismissal is stamped with.
        SharedPreferences state = app.getSharedPreferences("kim_call_alert_state", 0);
        // 180,001 ms is one millisecond past three minutes, so the next alert for room1 posts
        // again.
        state.edit().putLong("dismissed_call_at", state.getLong("dismissed_call_at", 0) - 180_001).commit();
        page.startCallAlert("room1", "Ani", false);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void endingAnOlderCallLeavesTheNewerOneRinging() {
        KimShare page = startNative();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        page.startCallAlert("old", "Ani", false);
        // The newer call must keep ringing after the older room is dismissed.
        page.startCallAlert("new", "Budi", true);
        page.dismissCall("old");
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(vibrator.isVibrating());
        // stopCallAlert ends whatever is still ringing.
        page.stopCallAlert();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void callAudioFocusHoldsCommunicationModeAndRestoresTheEarlierOne() {
        KimShare page = startNative();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The mode before focus is taken, which releasing focus must restore.
        audio.setMode(AudioManager.MODE_RINGTONE);
        page.setCallAudioFocus(true);
        // A second true call must not replace the saved mode with communication mode, or the
        // release below would restore the wrong mode.
        page.setCallAudioFocus(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        page.setCallAudioFocus(false);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void refusedAudioFocusLeavesTheModeAlone() {
        KimShare page = startNative();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The next focus request fails, so the mode must stay normal.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        page.setCallAudioFocus(true);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The mode changes while focus was never held, and releasing must not reset it.
        audio.setMode(AudioManager.MODE_IN_CALL);
        page.setCallAudioFocus(false);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void vibrationPlaysOneShotsAndClampedWaveforms() {
        KimShare page = startNative();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        // A one-element array plays as a single vibration of that many milliseconds.
        page.vibrate("[300]");
        idle(0);
        assertEquals(300, vibrator.getMilliseconds());
        // 9000 is clamped to 5000, and both -5 and the non-number become 0.
        JSONArray pattern = new JSONArray().put(9000).put(-5).put("x");
        for (int i = 0; i < 40; i++) pattern.put(100);
        page.vibrate(pattern.toString());
        idle(0);
        // The 43 inputs become a pattern of 33: a leading 0 delay, then the first 32 clamped
        // values (5000, 0, 0 and 29 values of 100).
        long[] expected = new long[33];
        Arrays.fill(expected, 100);
        expected[0] = 0; expected[1] = 5000; expected[2] = 0; expected[3] = 0;
        assertArrayEquals(expected, vibrator.getPattern());
        page.cancelVibration();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void shareTextAndShareFileOpenTheShareSheet() throws Exception {
        server.reply("/api/chat/file/1/a.pdf", "A");
        KimShare page = startNative();
        page.shareText("halo");
        // Each share goes through a chooser whose EXTRA_INTENT holds the actual SEND intent.
        Intent text = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("halo", text.getStringExtra(Intent.EXTRA_TEXT));
        page.shareFile("/api/chat/file/1/a.pdf", "a.pdf", "application/pdf", "cek");
        Intent file = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", file.getType());
        assertEquals("cek", file.getStringExtra(Intent.EXTRA_TEXT));
        // The receiving app is granted read access to the content URI.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI resolves through this app's content resolver to the bytes fetched from
        // TestServer.
        assertEquals("A", new String(app.getContentResolver().openInputStream(stream).readAllBytes()));
    }

    @Test
    public void shareFilesSkipsFailedDownloadsAndToastsWhenAllFail() throws Exception {
        server.reply("/api/chat/file/1/a.jpg", "A");
        KimShare page = startNative();
        // b.jpg has no reply on TestServer, so its download fails and only a.jpg is shared.
        page.shareFiles("[\"/api/chat/file/1/a.jpg\",\"/api/chat/file/2/b.jpg\"]", "[\"a.jpg\",\"b.jpg\"]",
                "[\"image/jpeg\",\"image/jpeg\"]", null);
        Intent files = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", files.getType());
        ArrayList<Uri> streams = files.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // When every download fails, a toast appears instead of the share sheet; an empty type
        // list is still accepted here.
        page.shareFiles("[\"/api/chat/file/2/b.jpg\"]", "[\"b.jpg\"]", "[]", null);
        TestServer.until(() -> "Gagal menyiapkan file untuk dibagikan".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openFileResolvesRelativePathsAgainstThePortal() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sid=o1");
        server.reply("/api/chat/wfile/3/x.txt", "X");
        startNative().openFile("/api/chat/wfile/3/x.txt");
        // The relative path is fetched from the portal with the portal's cookie.
        assertEquals("sid=o1", server.take("/api/chat/wfile/3/x.txt").cookie);
        // The fetched file opens through a chooser titled Buka dengan.
        assertEquals("Buka dengan", started(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void notificationStateSettingsAndVersionAreTheRealOnes() throws Exception {
        KimShare page = startNative();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Each call reads the notification manager's current state, so the toggles are seen at
        // once.
        assertFalse(page.notificationsEnabled());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertTrue(page.notificationsEnabled());
        page.openNotificationSettings();
        assertEquals("com.solmeno.chat", started(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Both values come from the installed package's version info.
        assertEquals("1.0", page.appVersionName());
        assertEquals(1, page.appVersionCode());
    }
}
