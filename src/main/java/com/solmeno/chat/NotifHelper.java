/*
 * Posts Android notifications on four channels and runs a native ringtone-and-vibration alert for
 * incoming calls. show posts ordinary banners, while showCall starts the native alert and then
 * posts an ongoing call notification. That notification's accept and open taps go to MainActivity
 * through openApp, and its decline action broadcasts to DeclineReceiver. Call state lives in
 * static fields guarded by the class lock and is mirrored in a private SharedPreferences file: the
 * active call id, plus one recently declined id with its timestamp. cancelCall, dismissCall and a
 * 50-second handler task each stop the alert and clear the stored id; the handler task leaves
 * removing the notification to the notification's own 50-second timeout.
 */
package com.solmeno.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

/**
 * Bikin notifikasi native. 4 channel:
 *  - "pesan"   : pesan DM/chat biasa
 *  - "mention" : seseorang menyebut @nama kamu di grup
 *  - "panggilan": panggilan masuk (alert nada dering + vibrate berulang)
 *  - "ringkasan": ringkasan pesan grup (prioritas rendah)
 * Tap notif → buka aplikasi di URL deep-link (extra open_url) via openApp().
 */
public final class NotifHelper {
    public static final String CH_MSG = "pesan";
    public static final String CH_MENTION = "mention";
    /**
     * On Android 8+ a channel's sound and vibration are fixed once the channel exists under an id,
     * and later createNotificationChannel calls with that id do not change them, so changing them
     * needs a new id.
     */
    public static final String CH_CALL = "panggilan_v3";
    public static final String CH_SUM = "ringkasan";

    private static final String CALL_PREFS = "kim_call_alert_state";
    private static final String PREF_ACTIVE_CALL_ID = "active_call_id";
    private static final String PREF_DISMISSED_CALL_ID = "dismissed_call_id";
    private static final String PREF_DISMISSED_CALL_AT = "dismissed_call_at";
    /**
     * Three minutes; within this window a declined call id makes showCall and startNativeCallAlert
     * return without ringing.
     */
    private static final long DISMISSED_CALL_TTL_MS = 180000L;
    /**
     * Bound to the main looper, so the auto-stop task runs on the main thread whichever thread
     * started the alert.
     */
    private static final Handler CALL_ALERT_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Only one alert is tracked at a time. An empty activeCallId means this process is not
     * ringing; these fields are lost when the process dies, which is why the id is also stored in
     * preferences.
     */
    private static Ringtone activeCallRingtone;
    private static Vibrator activeCallVibrator;
    private static Runnable activeCallStopTask;
    private static String activeCallId = "";

    private NotifHelper() {}

    /**
     * Safe to call repeatedly, and show and showCall call it every time. Below Android 8 there are
     * no channels, and the priority, sound and vibration set on each notification apply instead.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel msg = new NotificationChannel(CH_MSG, "Pesan", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Pesan chat & DM");
        msg.enableVibration(true);
        nm.createNotificationChannel(msg);

        NotificationChannel mention = new NotificationChannel(CH_MENTION, "Mention (@nama)", NotificationManager.IMPORTANCE_HIGH);
        mention.setDescription("Saat kamu disebut di grup");
        mention.enableVibration(true);
        // Off 0 ms, buzz 250, pause 120, buzz 250: a short double buzz.
        mention.setVibrationPattern(new long[]{0, 250, 120, 250});
        nm.createNotificationChannel(mention);

        NotificationChannel call = new NotificationChannel(CH_CALL, "Panggilan", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Panggilan suara/video masuk — berdering");
        AudioAttributes ringAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringAttrs);
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 800, 500, 800, 500, 800});
        nm.createNotificationChannel(call);

        NotificationChannel sum = new NotificationChannel(CH_SUM, "Ringkasan grup", NotificationManager.IMPORTANCE_LOW);
        sum.setDescription("Ringkasan pesan grup WA/Slack");
        nm.createNotificationChannel(sum);
    }

    /**
     * Extras are not part of PendingIntent identity, so two notifications built with the same
     * requestCode share one PendingIntent and FLAG_UPDATE_CURRENT makes both open the newest URL.
     * A null URL opens "/".
     */
    static PendingIntent openApp(Context ctx, String webUrl, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("open_url", webUrl == null ? "/" : webUrl);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, requestCode, i, flags);
    }

    private static SharedPreferences callPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(CALL_PREFS, Context.MODE_PRIVATE);
    }

    private static String cleanCallId(String callId) {
        return callId == null ? "" : callId.trim();
    }

    /**
     * XORs the id hash with a per-action salt and masks it to 30 bits, so the code is never
     * negative. Example: hash 0x12345678 gives 0x03345678, 0x30345678 and 0x21345678 for salts
     * 0x11000000, 0x22000000 and 0x33000000. The salts differ only in bits the mask keeps, so the
     * three codes for one id always differ.
     */
    private static int callRequestCode(String callId, int salt) {
        return (cleanCallId(callId).hashCode() ^ salt) & 0x3fffffff;
    }

    /**
     * Falls back to the stored id so a cancel arriving in a fresh process can still match the call
     * that started ringing earlier.
     */
    private static synchronized String currentActiveCallId(Context ctx) {
        if (!activeCallId.isEmpty()) return activeCallId;
        return callPrefs(ctx).getString(PREF_ACTIVE_CALL_ID, "");
    }

    /**
     * An empty id never counts as declined. With nothing stored, dismissedAt is 0, so the age
     * exceeds the TTL and the result is false. Example: declined at T and checked at T+200000
     * gives age 200000 > 180000, so the entry is removed and the call may ring.
     */
    private static synchronized boolean wasCallDismissed(Context ctx, String callId) {
        String cleanId = cleanCallId(callId);
        if (cleanId.isEmpty()) return false;
        SharedPreferences prefs = callPrefs(ctx);
        String dismissedId = prefs.getString(PREF_DISMISSED_CALL_ID, "");
        long dismissedAt = prefs.getLong(PREF_DISMISSED_CALL_AT, 0L);
        long age = System.currentTimeMillis() - dismissedAt;
        if (age > DISMISSED_CALL_TTL_MS) {
            prefs.edit().remove(PREF_DISMISSED_CALL_ID).remove(PREF_DISMISSED_CALL_AT).apply();
            return false;
        }
        return cleanId.equals(dismissedId);
    }

    private static synchronized void rememberDismissedCall(Context ctx, String callId) {
        String cleanId = cleanCallId(callId);
        if (cleanId.isEmpty()) return;
        callPrefs(ctx).edit()
                .putString(PREF_DISMISSED_CALL_ID, cleanId)
                .putLong(PREF_DISMISSED_CALL_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * An empty callId acts as a wildcard. The stored id is also removed when nothing is stored or
     * it matches; a different stored id is kept. The in-memory id is not touched here.
     */
    private static synchronized void clearActiveCall(Context ctx, String callId) {
        SharedPreferences prefs = callPrefs(ctx);
        String active = prefs.getString(PREF_ACTIVE_CALL_ID, "");
        String cleanId = cleanCallId(callId);
        if (cleanId.isEmpty() || active.isEmpty() || cleanId.equals(active)) {
            prefs.edit().remove(PREF_ACTIVE_CALL_ID).apply();
        }
    }

    private static synchronized void startNativeCallAlert(Context ctx, String callId) {
        String cleanId = cleanCallId(callId);
        // Lets a repeated push for a call that is already ringing return without restarting the
        // ringtone from the start.
        if (wasCallDismissed(ctx, cleanId)) return;

        try {
            if (cleanId.equals(activeCallId) && activeCallRingtone != null && activeCallRingtone.isPlaying()) return;
        } catch (Exception ignored) {}

        // Stops any earlier call's sound, vibration and pending stop task before this call takes
        // over.
        stopNativeCallAlert();
        activeCallId = cleanId;
        callPrefs(ctx).edit().putString(PREF_ACTIVE_CALL_ID, cleanId).apply();

        Context appCtx = ctx.getApplicationContext();
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone ringtone = RingtoneManager.getRingtone(appCtx, ringtoneUri);
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Before Android 9 the ringtone plays only once, while the vibration below keeps
                // repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
                activeCallRingtone = ringtone;
            }
        } catch (Exception ignored) {
            activeCallRingtone = null;
        }

        try {
            Vibrator vibrator = (Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
            activeCallVibrator = vibrator;
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern = new long[]{0, 800, 500, 800, 500, 800};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole pattern until cancel() is called.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {
            activeCallVibrator = null;
        }

        // Runs outside the synchronized methods, so it takes the class lock itself. It also acts
        // only if this call is still the active one.
        activeCallStopTask = () -> {
            synchronized (NotifHelper.class) {
                if (cleanId.equals(activeCallId)) {
                    stopNativeCallAlert();
                    clearActiveCall(ctx, cleanId);
                }
            }
        };
        // 50 seconds, the same as setTimeoutAfter on the call notification, so the sound and the
        // notification end together.
        CALL_ALERT_HANDLER.postDelayed(activeCallStopTask, 50000L);
    }

    /**
     * Resets only the in-memory state; the stored id and the notification are left to the callers.
     * Each step has its own try so one failure does not skip the rest.
     */
    private static synchronized void stopNativeCallAlert() {
        try {
            if (activeCallStopTask != null) CALL_ALERT_HANDLER.removeCallbacks(activeCallStopTask);
        } catch (Exception ignored) {}
        try {
            if (activeCallRingtone != null) activeCallRingtone.stop();
        } catch (Exception ignored) {}
        try {
            if (activeCallVibrator != null) activeCallVibrator.cancel();
        } catch (Exception ignored) {}
        activeCallRingtone = null;
        activeCallVibrator = null;
        activeCallStopTask = null;
        activeCallId = "";
    }

    /** Tampilkan banner biasa (auto-cancel saat ditap). */
    public static void show(Context ctx, String channelId, String title, String body, String webUrl, String dedupKey) {
        // The notification tag is dedupKey, or "kim" when it is null, with a fixed id of 1001.
        // Posting again with the same key replaces that banner, while different keys stack. The
        // PendingIntent requestCode is also derived from the key.
        ensureChannels(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_stat_kim)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setNumber(1)
                .setContentIntent(openApp(ctx, webUrl, dedupKey == null ? 0 : dedupKey.hashCode()));
        // Only affects Android versions before 8; from 8 on, the channel's importance decides.
        if (CH_SUM.equals(channelId)) {
            b.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            b.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try { nm.notify(dedupKey == null ? "kim" : dedupKey, 1001, b.build()); } catch (Exception ignored) {}
    }

    /** Panggilan masuk: aksi Angkat/Tolak + ongoing + nada dering dan vibrate berulang. */
    public static void showCall(Context ctx, String callId, String caller, boolean isVideo) {
        String cleanId = cleanCallId(callId);
        // The declined check comes first so a declined call returns before any channel setup,
        // sound or notification.
        if (wasCallDismissed(ctx, cleanId)) return;
        ensureChannels(ctx);
        startNativeCallAlert(ctx, cleanId);
        String title = (isVideo ? "🎥 Panggilan video" : "📞 Panggilan") + " masuk";
        // Opens the app at "/?call_accept=" plus the id, e.g. "/?call_accept=abc" for id "abc".
        // Open, accept and decline each use a different salt so their PendingIntents never
        // overwrite one another.
        PendingIntent acceptPi = openApp(ctx, "/?call_accept=" + cleanId, callRequestCode(cleanId, 0x11000000));

        PendingIntent openPi = openApp(ctx, "/", callRequestCode(cleanId, 0x33000000));

        Intent dismissI = new Intent(ctx, DeclineReceiver.class);
        dismissI.putExtra("call_id", cleanId);
        int iFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent dismissPi = PendingIntent.getBroadcast(ctx, callRequestCode(cleanId, 0x22000000), dismissI, iFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat_kim)
                .setContentTitle(title)
                .setContentText(caller + " menelepon kamu")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{0, 800, 500, 800, 500, 800})
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(50000)
                .setContentIntent(openPi)
                .addAction(0, "✅ Angkat", acceptPi)
                .addAction(0, "❌ Tolak", dismissPi);
        Notification n = b.build();
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled
        // or the notification shade is opened.
        n.flags |= Notification.FLAG_INSISTENT; // ulang sampai dijawab/berhenti
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag and id allow only one call notification, so a new call replaces the
        // previous one.
        try { nm.notify("kim-call", 2000, n); } catch (Exception ignored) {}
    }

    /** Batalkan notif panggilan dan hentikan dering. */
    public static synchronized void cancelCall(Context ctx, String callId) {
        String cleanId = cleanCallId(callId);
        String active = currentActiveCallId(ctx);
        // An empty id cancels whatever is ringing. A non-empty id that differs from a non-empty
        // active id returns without doing anything, so a late cancel for call A cannot silence
        // call B.
        if (!cleanId.isEmpty() && !active.isEmpty() && !cleanId.equals(active)) return;

        stopNativeCallAlert();
        clearActiveCall(ctx, cleanId);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try { nm.cancel("kim-call", 2000); } catch (Exception ignored) {}
    }

    public static void cancelCall(Context ctx) {
        cancelCall(ctx, "");
    }

    /** User menolak panggilan, jadi panggilan ini tidak boleh
     *  berdering kembali selama beberapa saat. */
    public static synchronized void dismissCall(Context ctx, String callId) {
        String cleanId = cleanCallId(callId);
        // Only one declined id is remembered, and it is written before cancelling so that a
        // showCall for the same id arriving within three minutes is ignored.
        rememberDismissedCall(ctx, cleanId);
        cancelCall(ctx, cleanId);
    }
}
