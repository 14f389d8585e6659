/*
 * Exposes native actions to the WebView's JavaScript, mostly by forwarding to MainActivity or
 * NotifHelper or by calling Android system services directly. Bridge methods are called on a
 * WebView background thread, so many of them post their work to the activity's UI thread with
 * runOnUiThread. The share methods work differently: they download on a new worker thread through
 * Net.getToFile into a per-call cache folder, expose the files through FileProvider with read
 * grants, and post the chooser back to the UI thread. The call audio-focus state lives in three
 * fields that are touched only on the UI thread, and an on-request must be paired with a release
 * so the saved audio mode is restored.
 */
package com.solmeno.chat;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Bridge JS -> native.
 * - setCallAudioFocus: request/release Android audio focus saat panggilan mulai/selesai.
 * - shareText, shareFile, shareFiles: membuka dialog berbagi bawaan Android.
 * - openFile: membuka lampiran lewat aplikasi yang tersedia.
 *
 * Method @JavascriptInterface dipanggil dari JS; signature-nya tidak boleh berubah.
 */
public class KimShare {
    private static final String TAG = "KimShare";
    /**
     * Every bridge call is served through this activity: its UI thread, system services, cache
     * directory and package name.
     */
    private final MainActivity act;
    public KimShare(MainActivity a) { act = a; }

    // ====== CEK PEMBARUAN ======
    @JavascriptInterface public void checkForUpdates() {
        // Posting returns control to JS at once; the update check runs later on the main thread.
        act.runOnUiThread(act::checkForUpdates);
    }

    // ====== VERSI APLIKASI ======
    @JavascriptInterface public String appVersionName() { return act.nativeVersionName(); }
    /**
     * Both version values are read synchronously on the bridge thread and returned straight to JS.
     */
    @JavascriptInterface public int appVersionCode() { return act.nativeVersionCode(); }

    // ====== FCM (pendaftaran token push) ======
    @JavascriptInterface public void registerPush() {
        act.runOnUiThread(act::registerFcmToken);
    }

    // ====== STATUS NOTIFIKASI (bridge) ======
    @JavascriptInterface public boolean notificationsEnabled() {
        // Reports the app-wide notification switch synchronously, without a hop to the UI thread.
        return NotificationManagerCompat.from(act).areNotificationsEnabled();
    }

    // ====== GALERI BARU (bridge) ======
    /** Minta MainActivity mencari item galeri terbaru. */
    @JavascriptInterface public void requestRecentGallery() {
        act.runOnUiThread(act::requestRecentGallery);
    }

    /** Teruskan URI item galeri yang dipilih ke MainActivity. */
    @JavascriptInterface public void pickRecentGallery(String uri) {
        // Unlike requestRecentGallery, this runs on the bridge thread; a null URI is passed on as
        // an empty string.
        act.pickRecentGallery(uri == null ? "" : uri);
    }

    // ====== PENGATURAN NOTIFIKASI (bridge) ======
    /** Buka halaman pengaturan notifikasi aplikasi ini di pengaturan sistem Android. */
    @JavascriptInterface public void openNotificationSettings() {
        act.runOnUiThread(() -> {
            try {
                // This settings action together with the package extra opens the per-app
                // notification page; any failure, such as no activity resolving it, is logged
                // instead of reaching JS.
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
                act.startActivity(i);
            } catch (Throwable t) { Log.w(TAG, "notification settings: " + t); }
        });
    }

    // ====== NOTIFIKASI PANGGILAN MASUK (alert sistem) ======
    /** Tampilkan alert sistem untuk panggilan masuk di room tersebut. */
    @JavascriptInterface public void startCallAlert(String room, String from, boolean video) {
        // Null arguments get defaults: an empty room and the generic caller name "Seseorang".
        act.runOnUiThread(() -> NotifHelper.showCall(act,
            room == null ? "" : room, from == null ? "Seseorang" : from, video));
    }

    /** Hentikan alert (panggilan dijawab, ditolak, atau selesai). */
    @JavascriptInterface public void stopCallAlert() {
        act.runOnUiThread(() -> NotifHelper.cancelCall(act));
    }

    /** Hentikan alert untuk room tertentu. */
    @JavascriptInterface public void dismissCall(String room) {
        // A null room becomes an empty string, the same default startCallAlert uses.
        act.runOnUiThread(() -> NotifHelper.dismissCall(act, room == null ? "" : room));
    }

    /**
     * One shared listener instance is needed because the pre-API-26 abandonAudioFocus identifies
     * the request to drop by this same listener object.
     */
    private final AudioManager.OnAudioFocusChangeListener callFocusListener = focusChange -> {
        // Perubahan focus diabaikan.
    };
    /** Status focus dan mode audio sebelumnya, dipulihkan saat focus dilepas. */
    private AudioFocusRequest callFocusRequest;
    /**
     * Set only after a granted request; it blocks repeat requests and decides whether release
     * restores the mode.
     */
    private boolean callAudioFocusHeld;
    /**
     * Captured just before focus is requested and written back on release only when focus had been
     * granted.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Request and release both run on the UI thread, so the three focus fields are only ever read
     * and written on that one thread.
     */
    @JavascriptInterface public void setCallAudioFocus(boolean on) {
        act.runOnUiThread(() -> {
            if (on) requestCallAudioFocus();
            else releaseCallAudioFocus();
        });
    }

    @SuppressWarnings("deprecation")
    private void requestCallAudioFocus() {
        // Repeat on-requests while focus is held are ignored; without this, a second call would
        // save MODE_IN_COMMUNICATION as the previous mode and release would never return to the
        // real one.
        if (callAudioFocusHeld) return;
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        previousAudioMode = am.getMode();
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Transient gain asks other audio to pause for the call; the built request is kept
            // because abandonAudioFocusRequest is given that same object on release.
            callFocusRequest = ApiHelper.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(callFocusListener)
                    .build();
            result = am.requestAudioFocus(callFocusRequest);
        } else {
            // Before API 26, focus is requested for the voice-call stream with the listener-based
            // call.
            result = am.requestAudioFocus(callFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // Communication mode is entered only on a grant; any other result leaves the mode
        // untouched and drops the unused request.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            callAudioFocusHeld = true;
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            callFocusRequest = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void releaseCallAudioFocus() {
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the state is still reset so a later on-request can try again;
        // the saved mode cannot be written back here.
        if (am == null) {
            callAudioFocusHeld = false;
            callFocusRequest = null;
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a null request means no grant was recorded, so the listener-based
                // abandon is used instead.
                if (callFocusRequest != null) am.abandonAudioFocusRequest(callFocusRequest);
                else am.abandonAudioFocus(callFocusListener);
            } else {
                am.abandonAudioFocus(callFocusListener);
            }
        } catch (Throwable t) {
            // A failed abandon is only logged; the mode restore and state reset below still run.
            Log.w(TAG, "release audio focus: " + t.getClass().getSimpleName());
        }
        // Example: NORMAL is saved, the request is granted and the mode becomes IN_COMMUNICATION,
        // then release writes NORMAL back; without a grant the mode was never changed and is left
        // as it is.
        if (callAudioFocusHeld) am.setMode(previousAudioMode);
        callAudioFocusHeld = false;
        callFocusRequest = null;
    }

    // ====== GETARAN (Vibrator API langsung) ======
    @JavascriptInterface public void vibrate(String patternJson) {
        try {
            // A null pattern parses as an empty array and returns early; malformed JSON throws and
            // is logged by the outer catch.
            JSONArray arr = new JSONArray(patternJson == null ? "[]" : patternJson);
            // Entries past the first 32 are dropped.
            final int len = Math.min(arr.length(), 32);
            if (len == 0) return;
            final long[] pat = new long[len];
            // Each value is clamped to 0..5000 ms, and entries that cannot be read as numbers
            // become 0. Example: [300, -5, 9000] becomes [300, 0, 5000].
            for (int i = 0; i < len; i++) pat[i] = Math.max(0L, Math.min(5000L, arr.optLong(i, 0L)));
            act.runOnUiThread(() -> {
                try {
                    Vibrator vb = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vb == null || !vb.hasVibrator()) return;
                    // A single entry is one pulse of that many milliseconds at default amplitude.
                    if (pat.length == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vb.vibrate(VibrationEffect.createOneShot(pat[0], VibrationEffect.DEFAULT_AMPLITUDE));
                        else vb.vibrate(pat[0]);
                        return;
                    }
                    // Pola dimulai dengan jeda 0 lalu durasi dari JS; repeat=-1 = mainkan sekali.
                    long[] wave = new long[pat.length + 1];
                    // Android waveforms alternate off and on durations starting with off, so the
                    // leading 0 makes the first JS value a vibration. Example: [200, 100, 200]
                    // becomes [0, 200, 100, 200]: buzz 200 ms, pause 100 ms, buzz 200 ms.
                    wave[0] = 0; System.arraycopy(pat, 0, wave, 1, pat.length);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vb.vibrate(VibrationEffect.createWaveform(wave, -1));
                    else vb.vibrate(wave, -1);
                } catch (Throwable t) { Log.w(TAG, "vibrate: " + t); }
            });
        } catch (Throwable t) { Log.w(TAG, "vibrate parse: " + t); }
    }

    @JavascriptInterface public void cancelVibration() {
        // Stops whatever one-shot or waveform vibration is playing; errors are only logged.
        act.runOnUiThread(() -> { try { Vibrator vb = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE); if (vb != null) vb.cancel(); } catch (Throwable t) { Log.w(TAG, "cancelVibration: " + t); } });
    }

    /** Buka berkas lampiran lewat aplikasi pembuka yang tersedia. */
    @JavascriptInterface public void openFile(String src) {
        // Null or empty sources are ignored.
        if (src == null || src.isEmpty()) return;
        // Any source not starting with "http" (a test that also matches https) is treated as a
        // path relative to Net.BASE. Example: "/files/a.pdf" becomes Net.BASE + "/files/a.pdf".
        if (!src.startsWith("http")) src = Net.BASE + src;
        // The name is guessed from the URL alone, since no Content-Disposition or MIME type is
        // supplied.
        String name = URLUtil.guessFileName(src, null, null);
        act.openWithApp(src, name, null);
    }

    /** Bagikan teks polos lewat dialog berbagi Android. */
    @JavascriptInterface public void shareText(String text) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // A null text is shared as an empty string; any error while starting the chooser is
            // only logged.
            i.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            Intent chooser = Intent.createChooser(i, "Bagikan ke…");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(chooser);
        } catch (Throwable t) { Log.w(TAG, "shareText: " + t); }
    }

    /**
     * Bagikan satu file lampiran lewat dialog Android (unduh dulu ke cache lalu FileProvider).
     * Teks pesan dikirim sebagai extra.
     */
    @JavascriptInterface public void shareFile(String url, String name, String mime, String text) {
        act.runOnUiThread(() -> Toast.makeText(act, "Menyiapkan " + name + "…", Toast.LENGTH_SHORT).show());
        // The download runs on its own thread because Net.getToFile blocks on network I/O; the
        // preparing toast above is shown first.
        new Thread(() -> {
            try {
                // A new millisecond-timestamp folder under cache/openwith keeps this share's file
                // apart from earlier downloads with the same name.
                File dir = new File(act.getCacheDir(), "openwith/" + System.currentTimeMillis());
                // FileOutputStream tidak membuat direktori orangtua.
                dir.mkdirs();
                String fn = (name == null || name.isEmpty()) ? "berkas" : name;
                // Characters other than letters, digits, dot, underscore, space and hyphen become
                // underscores, slashes included. Example: "laporan (1)/x.pdf" becomes "laporan
                // _1__x.pdf".
                File dst = new File(dir, fn.replaceAll("[^A-Za-z0-9._ -]", "_"));
                String full = url != null && url.startsWith("http") ? url : Net.BASE + url;
                // A false result (final status other than 200, a redirect to a non-HTTP scheme,
                // too many redirects or the size cap) is turned into an exception so the failure
                // toast is shown.
                if (!Net.getToFile(full, dst)) throw new Exception("unduh gagal");
                // getUriForFile throws if no FileProvider is registered for this authority or the
                // cache path is not among its shared paths; that also ends in the failure toast.
                Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", dst);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType((mime == null || mime.isEmpty()) ? "*/*" : mime);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
                // The URI also goes into ClipData because FLAG_GRANT_READ_URI_PERMISSION covers an
                // intent's data and clip data, not its extras; without it the receiving app may be
                // unable to read the file.
                i.setClipData(ClipData.newRawUri("", uri));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(i, "Bagikan ke…");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity is posted from the worker back to the UI thread.
                act.runOnUiThread(() -> act.startActivity(chooser));
            } catch (Throwable t) {
                Log.w(TAG, "shareFile: " + t);
                act.runOnUiThread(() -> Toast.makeText(act, "Gagal menyiapkan file untuk dibagikan", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Bagikan banyak file sekaligus lewat SEND_MULTIPLE. urlsJson/namesJson/mimesJson = JSON array.
     * Semua diunduh dulu ke cache lalu dibagikan. URL kosong dilewati.
     */
    @JavascriptInterface public void shareFiles(String urlsJson, String namesJson, String mimesJson, String text) {
        act.runOnUiThread(() -> Toast.makeText(act, "Menyiapkan file…", Toast.LENGTH_SHORT).show());
        new Thread(() -> {
            try {
                // Null arrays parse as empty; malformed JSON throws and shows the failure toast.
                JSONArray urls = new JSONArray(urlsJson == null ? "[]" : urlsJson);
                JSONArray names = new JSONArray(namesJson == null ? "[]" : namesJson);
                JSONArray mimes = new JSONArray(mimesJson == null ? "[]" : mimesJson);
                // The URL array sets the count; names and mimes are read at the same index and
                // fall back to defaults when they have no entry there.
                int n = urls.length();
                // With no URLs the worker ends after the preparing toast, with neither a chooser
                // nor a failure toast.
                if (n == 0) return;
                File dir = new File(act.getCacheDir(), "openwith/" + System.currentTimeMillis());
                // FileOutputStream tidak membuat direktori orangtua.
                dir.mkdirs();
                ArrayList<Uri> uris = new ArrayList<>();
                boolean allMedia = true;
                for (int i = 0; i < n; i++) {
                    String url = urls.optString(i, ""); if (url.isEmpty()) continue;
                    String fn = names.optString(i, "berkas");
                    String mm = mimes.optString(i, "");
                    if (!mm.startsWith("image/")) allMedia = false;
                    // The index prefix keeps two entries with the same name from overwriting each
                    // other; the whole name is then sanitized as in shareFile.
                    File dst = new File(dir, (i + "_" + fn).replaceAll("[^A-Za-z0-9._ -]", "_"));
                    String full = url.startsWith("http") ? url : Net.BASE + url;
                    // A false result drops only that entry, but an exception thrown by getToFile
                    // aborts the whole share and leads to the failure toast.
                    if (Net.getToFile(full, dst)) uris.add(FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", dst));
                }
                // This is reached when every download returned false or every URL was empty.
                if (uris.isEmpty()) throw new Exception("semua unduhan gagal");
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType(allMedia ? "image/*" : "*/*");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
                // Every URI is placed in one ClipData, the first through newRawUri and the rest
                // added after it, so the read grant covers each file.
                ClipData clip = ClipData.newRawUri("", uris.get(0));
                for (int k = 1; k < uris.size(); k++) clip.addItem(new ClipData.Item(uris.get(k)));
                i.setClipData(clip);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(i, "Bagikan ke…");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.runOnUiThread(() -> act.startActivity(chooser));
            } catch (Throwable t) {
                Log.w(TAG, "shareFiles: " + t);
                act.runOnUiThread(() -> Toast.makeText(act, "Gagal menyiapkan file untuk dibagikan", Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
