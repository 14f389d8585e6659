/*
 * Drives the app's Firebase messaging service the way a delivered push or a new token would, then
 * checks the notifications, vibration and server calls that result. deliver finds the service
 * through the manifest entry for the Firebase messaging action and starts it with an intent
 * carrying string extras. The service's onStartCommand turns the MESSAGING_EVENT action into
 * onMessageReceived and the NEW_TOKEN action into onNewToken. Notifications are read back from
 * Robolectric's shadow manager by tag and id, and server calls are awaited with take.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;
import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes to KimFirebaseService, the call alert and "Tolak". */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * Built when each test instance is created, from the app context that the base class provides.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers an intent to the service that the manifest registers for Firebase's messages. */
    @SuppressWarnings("unchecked")
    private void deliver(String action, String... extras) throws Exception {
        // Used only to resolve which service class is registered for Firebase's messaging action
        // in this package; get(0) takes the first match and fails if none is registered.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        Intent intent = new Intent(action);
        // Extras come as key, value pairs; an odd count runs past the array and throws.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // The unchecked cast is why the method suppresses warnings; create then startCommand with
        // startId 1 runs a single delivery on the test thread.
        Robolectric.buildService((Class<KimFirebaseService>) Class.forName(services.get(0).serviceInfo.name), intent)
                .create().startCommand(0, 1);
    }

    private void push(String... data) throws Exception {
        deliver("com.google.firebase.MESSAGING_EVENT", data);
    }

    /**
     * Reads the deep link that tapping the notification or action would deliver.
     */
    private static String openUrl(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getStringExtra("open_url");
    }

    @Test
    public void newTokenIsPostedWithTheSession() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sid=s2");
        // The new token must be posted to the server along with the session cookie set just
        // before.
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-1");
        TestServer.Request r = server.take("/api/chat/push/fcm-register");
        assertEquals("sid=s2", r.cookie);
        assertEquals("tok-1", new JSONObject(r.text()).getString("token"));
    }

    @Test
    public void messagesNotifyOnTheirChannelWithDeepLinkAndTag() throws Exception {
        push("type", "mention", "title", "Rapat", "body", "@ani cek", "url", "/?open=g1", "tag", "m1");
        push("type", "summary", "title", "Ringkasan", "url", "/?open=g2", "tag", "s1");
        push("title", "Budi", "body", "halo", "url", "/?open=d3", "tag", "d3");
        // Reuses tag m1 with the same id 1001, so it replaces the first mention; that is why only
        // 3 notifications remain and the text is "lagi".
        push("type", "mention", "title", "Rapat", "body", "lagi", "url", "/?open=g1", "tag", "m1");
        Notification mention = notifications.getNotification("m1", 1001);
        assertEquals("mention", mention.getChannelId());
        assertEquals("lagi", mention.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/?open=g1", openUrl(mention.contentIntent));
        // The summary push had no body but still gets a notification on the ringkasan channel.
        assertEquals("ringkasan", notifications.getNotification("s1", 1001).getChannelId());
        Notification message = notifications.getNotification("d3", 1001);
        // A push with no type lands on the pesan channel.
        assertEquals("pesan", message.getChannelId());
        assertEquals("/?open=d3", openUrl(message.contentIntent));
        assertEquals(3, notifications.size());
    }

    @Test
    public void callRingsSignalsRingingAndCancelDismisses() throws Exception {
        // A video call shows a single alert under tag kim-call, id 2000, with accept and reject
        // actions. It vibrates and posts a ringing signal for the call id.
        push("type", "call", "call_id", "call9f", "caller", "Ani", "kind", "video");
        Notification call = notifications.getNotification("kim-call", 2000);
        assertEquals("panggilan_v3", call.getChannelId());
        assertEquals("🎥 Panggilan video masuk", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ani menelepon kamu", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("✅ Angkat", call.actions[0].title);
        assertEquals("/?call_accept=call9f", openUrl(call.actions[0].actionIntent));
        assertEquals("❌ Tolak", call.actions[1].title);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        JSONObject ringing = new JSONObject(server.take("/api/chat/call/signal").text());
        assertEquals("call9f", ringing.getString("id"));
        assertEquals("ringing", ringing.getString("type"));

        // call_cancel with the same id removes the alert and stops the vibration.
        push("type", "call_cancel", "call_id", "call9f");
        assertNull(notifications.getNotification("kim-call", 2000));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void onlyCallIdsOfTheServerFormSignalRinging() throws Exception {
        // room-5 does not look like the ids used elsewhere (call9f, calla1), so the alert still
        // shows but no ringing signal may be sent.
        push("type", "call", "call_id", "room-5");
        assertNotNull(notifications.getNotification("kim-call", 2000));
        // none does not wait, so the sleep gives any background post time to arrive before the
        // check.
        Thread.sleep(300);
        assertTrue(server.none("/api/chat/call/signal"));
    }

    @Test
    public void tolakClosesTheCallAndReportsRejected() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sid=s3");
        push("type", "call", "call_id", "calla1", "caller", "Ani");
        // Consumes the ringing signal so the next take sees only the status report.
        server.take("/api/chat/call/signal");
        // Fires the Tolak action as a tap would.
        notifications.getNotification("kim-call", 2000).actions[1].actionIntent.send();
        TestServer.Request status = server.take("/api/chat/call/status");
        assertEquals("sid=s3", status.cookie);
        assertEquals("{\"id\":\"calla1\",\"status\":\"rejected\"}", status.text());
        assertNull(notifications.getNotification("kim-call", 2000));
    }
}
