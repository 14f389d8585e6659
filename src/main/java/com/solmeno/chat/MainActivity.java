/*
 * Runs the chat web app inside the Capacitor bridge WebView and adds native features around it. At
 * startup it covers the screen with a splash and installs a WebViewClient that hides the splash
 * once the app origin finishes loading, shows an offline overlay with a timed reload on network
 * errors, and hands file-endpoint URLs to external apps. Launch and new intents are routed into
 * the page as a path load, as an `openChan` call, or, for shares, as a background multipart POST.
 * A Firebase token is sent through a fetch run inside the page, tracked by a generation counter, a
 * 15-second timeout and a backoff retry. Runtime permissions are requested up front, and a
 * blocking dialog is shown until precise location is granted. Gallery thumbnails, picked photos
 * and downloads are produced on worker threads and returned to the page through
 * `evaluateJavascript` callbacks or system intents.
 */
package com.solmeno.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shell WebView KIM Online + orkestrasi notif/share/offline/updater. */
public class MainActivity extends BridgeActivity {

    /**
     * Share intent waiting for `processShare`; `handleIntent` stores it and `processShare` takes
     * it and clears it, so a second delayed run finds null and does nothing.
     */
    private Intent pendingShare = null;
    /**
     * Splash overlay while visible; set to null as soon as hiding starts, so later calls cannot
     * touch a view that is being removed.
     */
    private FrameLayout bootView = null;
    /**
     * One-way flag that makes `hideBootSplash` act once, although both the page-finished path and
     * the 20-second failsafe call it.
     */
    private boolean bootHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below reads `bridge` and its WebView, so it runs after the superclass setup;
        // the null checks cover the case where no bridge or WebView exists.
        super.onCreate(savedInstanceState);
        NotifHelper.ensureChannels(this);
        // Besides the splash, this installs the custom WebViewClient, so splash hiding, the
        // offline overlay and file-endpoint routing all depend on this call.
        showBootSplash();                         // tutupi layar kosong saat cold-boot
        setupDownloadListener();
        try {
            // Failures while attaching the JavaScript interfaces are only logged, so the app still
            // starts without the native bridges.
            WebView w = bridge != null ? bridge.getWebView() : null;
            if (w != null) {
                enableWebAuthentication(w);
                // antarmuka native untuk halaman web
                w.addJavascriptInterface(new KimShare(this), "KimNative");
                // Handshake terkonfirmasi untuk registrasi token FCM ke session web.
                w.addJavascriptInterface(new FcmRegistrationBridge(), "KimFcmRegistration");
            }
        } catch (Exception e) { Log.w(TAG, "KimNative: " + e); }
        // Permission requests come first, then a token registration attempt, then the launch
        // intent; a registration started before the app page loads fails its URL check and falls
        // into the retry backoff.
        requestNeededPermissions();
        registerFcmToken();
        handleIntent(getIntent());
        (appUpdater = new AppUpdater(this)).start();
    }

    /** Aktifkan dukungan WebAuthn (passkey) di WebView bila didukung. */
    private void enableWebAuthentication(WebView webView) {
        // Any failure is logged and the WebView keeps working without passkey support.
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                Log.w(TAG, "WebAuthn is not supported by this Android System WebView");
                return;
            }
            // The FOR_APP mode enables WebAuthn for the app's WebView; the value read back is
            // logged to confirm what took effect.
            WebSettingsCompat.setWebAuthenticationSupport(
                    webView.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            Log.i(TAG, "WebAuthn support enabled=" + WebSettingsCompat.getWebAuthenticationSupport(webView.getSettings()));
        } catch (Throwable t) {
            Log.e(TAG, "Unable to enable WebAuthn", t);
        }
    }

    /* ===== Auto-update ===== */
    private AppUpdater appUpdater = null;

    /** Cek update secara manual. */
    void checkForUpdates() {
        // Does nothing if called before `onCreate` has created the updater.
        if (appUpdater != null) appUpdater.check(true);
    }
    /**
     * Fallback values "?" and 0 are returned while no updater exists.
     */
    String nativeVersionName() { return appUpdater != null ? appUpdater.currentVersionName() : "?"; }
    int nativeVersionCode() { return appUpdater != null ? appUpdater.currentVersionCode() : 0; }

    /** Splash native saat startup + WebViewClient Capacitor yang diperluas.
     *  Retry otomatis: saat error jaringan, tampilkan overlay "Offline" lalu auto-reload
     *  begitu koneksi pulih. Error lain dibiarkan ke default Capacitor. */
    private void showBootSplash() {
        try {
            // Screen density turns the dp sizes below into pixels, e.g. 84 dp at density 2.75 is
            // (int) 231.0 = 231 px.
            float d = getResources().getDisplayMetrics().density;

            // Ikon aplikasi resmi — identitas KIM selama proses startup Android.
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.mipmap.ic_launcher);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (84 * d), (int) (84 * d));
            lp.bottomMargin = (int) (14 * d);

            // Vertical column with logo, title, spinner and caption, centered inside the
            // full-screen frame.
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            col.addView(logo, lp);
            TextView t1 = new TextView(this);
            t1.setText("KIM Online");
            t1.setTextSize(19f); t1.setTypeface(null, Typeface.BOLD);
            t1.setTextColor(0xFF182A5E);
            LinearLayout.LayoutParams pt1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pt1.bottomMargin = (int) (16 * d);
            col.addView(t1, pt1);

            ProgressBar spin = new ProgressBar(this);
            // Tints the indeterminate spinner without needing a theme resource.
            spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFF2F80ED));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams((int) (30 * d), (int) (30 * d));
            sp.bottomMargin = (int) (10 * d);
            col.addView(spin, sp);

            TextView t2 = new TextView(this);
            t2.setText("Memuat percakapan…");
            t2.setTextSize(12.5f);
            t2.setTextColor(0xFF7A869E);
            col.addView(t2);

            bootView = new FrameLayout(this);
            bootView.setBackgroundColor(0xFFF4F9FF);
            // A clickable frame consumes touches, so taps cannot reach the WebView underneath
            // while the splash is up.
            bootView.setClickable(true);
            FrameLayout.LayoutParams co = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            bootView.addView(col, co);
            // `addContentView` adds the frame on top of the existing content, so it covers the
            // WebView at full size.
            addContentView(bootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (bridge != null) {
                // Subclassing `BridgeWebViewClient` and calling `super` in each override keeps
                // Capacitor's handling for every case not taken here.
                bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                    @Override public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // A null URL neither hides the splash nor resets the failure flag.
                        if (url == null) return;
                        // Hide only on the real app origin (https, default port).
                        boolean kimDoc;
                        try {
                            Uri parsed = Uri.parse(url);
                            kimDoc = "https".equalsIgnoreCase(parsed.getScheme()) &&
                                "portal.service.example".equalsIgnoreCase(parsed.getHost()) &&
                                parsed.getPort() == -1;
                        } catch (Exception ignored) {
                            kimDoc = false;
                        }
                        // A failed load still finishes; the offline overlay and its retry stay.
                        boolean failed = mainFrameFailed;
                        mainFrameFailed = false;
                        // Hiding and re-registering run on the UI thread because they touch views
                        // and the WebView.
                        if (kimDoc && !failed) runOnUiThread(() -> {
                            hideBootSplash();
                            hideOfflineOverlay();
                            // Register again once the trusted KIM document has committed.
                            registerFcmToken();
                        });
                    }
                    @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                        // Only main-frame network failures in `NET_ERROR_CODES` show the overlay;
                        // sub-resource failures and other error codes go to Capacitor's default
                        // handling.
                        if (req.isForMainFrame() && NET_ERROR_CODES.contains(err.getErrorCode())) {
                            lastFailedUrl = req.getUrl().toString();
                            mainFrameFailed = true;
                            runOnUiThread(MainActivity.this::showOfflineOverlay);
                            return;
                        }
                        super.onReceivedError(view, req, err);
                    }
                    // Legacy callback with no request object, so any matching network error code
                    // is treated like a main-frame failure and its failing URL is kept for the
                    // retry.
                    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        if (NET_ERROR_CODES.contains(errorCode)) {
                            lastFailedUrl = failingUrl;
                            mainFrameFailed = true;
                            runOnUiThread(MainActivity.this::showOfflineOverlay);
                            return;
                        }
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                    // Jangan teruskan error HTTP dari file-endpoint ini sebagai halaman error.
                    @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                        // For main-frame responses under the four chat file paths, the HTTP error
                        // is dropped before `super`; any other path or a sub-resource error still
                        // reaches Capacitor.
                        if (req.isForMainFrame()) {
                            String p = req.getUrl().getPath();
                            if (p != null && (p.startsWith("/api/chat/file/") || p.startsWith("/api/chat/wfile/")
                                    || p.startsWith("/api/chat/gfile/") || p.startsWith("/api/chat/filethumb/"))) return;
                        }
                        super.onReceivedHttpError(view, req, resp);
                    }
                    // Navigasi ke file-endpoint dibuka dengan aplikasi eksternal,
                    // bukan dimuat di WebView.
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                        try {
                            Uri u = req.getUrl();
                            String host = u.getHost();
                            String path = u.getPath() == null ? "" : u.getPath();
                            // Only a main-frame navigation to the app host on one of the four file
                            // paths is diverted; anything else, or any exception here, falls
                            // through to Capacitor's decision.
                            if (req.isForMainFrame() && "portal.service.example".equals(host) &&
                                    (path.startsWith("/api/chat/file/") || path.startsWith("/api/chat/wfile/") ||
                                    path.startsWith("/api/chat/gfile/") || path.startsWith("/api/chat/filethumb/"))) {
                                // With null disposition and MIME, `guessFileName` derives the name
                                // from the URL alone; returning true stops the WebView from
                                // loading the file itself.
                                openWithApp(u.toString(), URLUtil.guessFileName(u.toString(), null, null), null);
                                return true;
                            }
                        } catch (Exception ignored) {}
                        return super.shouldOverrideUrlLoading(view, req);
                    }
                });
            }
            // FAILSAFE: jangan pernah biarkan splash menutupi app lebih dari 20 dtk.
            new Handler(getMainLooper()).postDelayed(this::hideBootSplash, 20000);
        } catch (Exception e) { Log.w(TAG, "boot splash: " + e); }
    }

    private void hideBootSplash() {
        // Repeated calls return here, so the fade starts only once.
        if (bootHidden || bootView == null) return;
        bootHidden = true;
        final FrameLayout v = bootView; bootView = null;
        // The view is removed only after the 250 ms fade ends and only if it still has a parent.
        v.animate().alpha(0f).setDuration(250).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        });
    }

    /* ===== Offline / retry ===== */
    private static final java.util.Set<Integer> NET_ERROR_CODES = new java.util.HashSet<>(java.util.Arrays.asList(
            WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_IO, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
    /**
     * Fixed delay between reload attempts while offline; there is no backoff or cap, so retries
     * continue until the overlay is hidden.
     */
    private static final int RETRY_MS = 4000;
    /**
     * Main-looper handler shared by the offline retry and the delayed location re-check in
     * `onResume`.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private FrameLayout offlineView = null;
    /**
     * URL of the last failed main-frame load, reused by `retryLoad`; when null, the base page is
     * loaded instead.
     */
    private String lastFailedUrl = null;
    /**
     * Set by the error callbacks and cleared in `onPageFinished`, tying each error to the finish
     * event of the same load.
     */
    private boolean mainFrameFailed = false;

    private void showOfflineOverlay() {
        try {
            // A second error while the overlay is up only restarts the retry timer and builds no
            // second overlay.
            if (offlineView != null) { scheduleRetry(); return; } // sudah tampil, cukup jadwal ulang
            float d = getResources().getDisplayMetrics().density;
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            TextView t1 = new TextView(this); t1.setText("📴"); t1.setTextSize(40f);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.bottomMargin = (int)(10*d); col.addView(t1, p1);
            TextView t2 = new TextView(this); t2.setText("Sedang offline"); t2.setTextSize(17f); t2.setTypeface(null, Typeface.BOLD); t2.setTextColor(0xFF182A5E);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p2.bottomMargin = (int)(6*d); col.addView(t2, p2);
            TextView t3 = new TextView(this); t3.setText("Mencoba tersambung lagi otomatis…"); t3.setTextSize(12.5f); t3.setTextColor(0xFF7A869E);
            col.addView(t3);
            offlineView = new FrameLayout(this);
            offlineView.setBackgroundColor(0xFFF4F9FF); offlineView.setClickable(true);
            offlineView.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The overlay is added above the content like the splash and is clickable for the same
            // reason, so the page behind it cannot be used.
            addContentView(offlineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The first retry fires `RETRY_MS` after the overlay appears.
            scheduleRetry();
        } catch (Exception e) { Log.w(TAG, "offline overlay: " + e); }
    }

    private void hideOfflineOverlay() {
        // The pending retry is cancelled even when no overlay exists, so a finished page always
        // stops the loop.
        retryHandler.removeCallbacks(retryRunnable);
        if (offlineView == null) return;
        final FrameLayout v = offlineView; offlineView = null;
        v.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        });
    }

    /**
     * Removing before posting keeps at most one retry queued, however often this is called.
     */
    private void scheduleRetry() { retryHandler.removeCallbacks(retryRunnable); retryHandler.postDelayed(retryRunnable, RETRY_MS); }
    private final Runnable retryRunnable = this::retryLoad;
    /**
     * Each run reloads and then queues the next run; the loop ends only when `hideOfflineOverlay`
     * clears `offlineView` and removes the callback.
     */
    private void retryLoad() {
        // berhenti bila overlay sudah ditutup (mis. onPageFinished sudah handle)
        if (offlineView == null) return;
        try {
            WebView w = bridge != null ? bridge.getWebView() : null;
            // Falls back to the base path when no failing URL is known, e.g. after a failure with
            // a null URL.
            String url = lastFailedUrl != null ? lastFailedUrl : Net.BASE + "/";
            if (w != null) w.loadUrl(url);
        } catch (Exception e) { Log.w(TAG, "retryLoad: " + e); }
        finally {
            // jadwalkan ulang; bila sukses, onPageFinished menyembunyikan overlay & menghentikan ini
            scheduleRetry();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is forwarded to the updater, and registration is tried again, e.g. after the app
        // returns from the background.
        if (appUpdater != null) appUpdater.onResume();
        registerFcmToken();
        // After a return from the app settings screen, the check waits 350 ms before reading the
        // permission again, then either closes the gate or shows it again.
        if (locationSettingsOpened) {
            locationSettingsOpened = false;
            retryHandler.postDelayed(() -> {
                if (hasPreciseLocationPermission()) hideLocationPermissionGate();
                else showLocationPermissionGate();
            }, 350L);
        } else if (hasPreciseLocationPermission()) {
            hideLocationPermissionGate();
        }
    }

    @Override
    public void onDestroy() {
        // Pending token retries, the registration timeout and the offline reload are cancelled so
        // none of them run against a destroyed activity.
        fcmHandler.removeCallbacks(fcmRetryRunnable);
        if (fcmRegistrationTimeout != null) fcmHandler.removeCallbacks(fcmRegistrationTimeout);
        retryHandler.removeCallbacks(retryRunnable);
        if (appUpdater != null) appUpdater.stop();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Stores the new intent so later `getIntent` calls return it rather than the launch
        // intent.
        setIntent(i);
        // Jika web view sudah aktif, langsung navigasi ke percakapan via JS
        // (hindari reload halaman penuh)
        String deepUrl = i.getStringExtra("open_url");
        // A notification path that carries an `open` parameter is opened inside the running page
        // without a reload, e.g. "/?open=abc" calls `openChan('abc')`; otherwise the intent goes
        // through `handleIntent`, which loads the path.
        if (deepUrl != null && !deepUrl.isEmpty()) {
            String cid = extractCid(deepUrl);
            if (!cid.isEmpty()) { openChanInWebView(cid); return; }
        }
        handleIntent(i);
    }

    private String extractCid(String path) {
        try {
            // The path is joined to `Net.BASE` only to get a URI that parses; an absent parameter
            // or a parse error gives "", which sends the caller to `handleIntent`.
            Uri u = Uri.parse(Net.BASE + path);
            String v = u.getQueryParameter("open");
            return v != null ? v : "";
        } catch (Exception e) { return ""; }
    }

    private void openChanInWebView(String cid) {
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) return;
        // sanitasi cid: izinkan hanya karakter alfanumerik, _, -, :, @, .
        String safe = cid.replaceAll("[^a-zA-Z0-9_\\-:@.]", "");
        if (safe.isEmpty()) return;
        // Posted to the WebView's thread, and the script does nothing if the page has no
        // `openChan` function or it throws.
        wv.post(() -> wv.evaluateJavascript(
                "(function(){try{if(typeof openChan==='function')openChan('" + safe + "');}catch(e){}})()", null));
    }
    @Override
    public void onBackPressed() {
        // Biarkan halaman web yang putuskan: bila _closeTopLayer() menutup
        // lapisan teratas (mengembalikan '1'), jangan keluar; selain itu
        // pindahkan app ke latar belakang.
        WebView wv = bridge != null ? bridge.getWebView() : null;
        // With no WebView, Back sends the task to the background instead of finishing the
        // activity.
        if (wv == null) { moveTaskToBack(true); return; }
        // `evaluateJavascript` returns the result JSON-encoded, so a string '1' arrives as
        // "\"1\""; any other value, including a null result, moves the task to the background.
        wv.evaluateJavascript(
            "(function(){try{return (typeof _closeTopLayer==='function'&&_closeTopLayer())?'1':'0'}catch(e){return '0'}})()",
            v -> { if (!"\"1\"".equals(v)) moveTaskToBack(true); });
    }

    /* ===== Izin runtime: lokasi WAJIB, selain fitur bisa ditolak user ===== */
    private static final int INITIAL_PERMISSION_REQUEST = 7001;
    /**
     * Request code for the gallery permission, kept apart from the startup code so the result
     * handler can tell the two flows apart.
     */
    private static final int RECENT_GALLERY_PERMISSION = 7012;
    /**
     * Highest number of thumbnails sent to the page in one list.
     */
    private static final int RECENT_GALLERY_MAX = 60;
    /**
     * The location gate dialog while shown; it is checked before building a new one so at most one
     * stays open.
     */
    private AlertDialog locationGateDialog = null;
    /**
     * True while a system permission dialog for location is up, so the gate dialog does not open
     * over it.
     */
    private boolean locationPermissionRequestInFlight = false;
    /**
     * Set when the gate sends the user to the app settings screen and read once by `onResume`.
     */
    private boolean locationSettingsOpened = false;

    private void requestNeededPermissions() {
        List<String> need = new ArrayList<>();
        // Location counts as missing unless fine location is granted, so a coarse-only grant still
        // triggers a request.
        boolean locationNeeded = !hasPreciseLocationPermission();
        if (locationNeeded) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Fine location is explicitly requested even if coarse was already granted.
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Notification permission is requested only on Android 13 and newer, where it exists as a
        // runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        // Storage write permission is requested only on Android 9 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE); // unduh legacy <=P
        if (!need.isEmpty()) {
            // The in-flight flag is set only when location is part of this request; all
            // permissions go in one system prompt, answered in `onRequestPermissionsResult`.
            locationPermissionRequestInFlight = locationNeeded;
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), INITIAL_PERMISSION_REQUEST);
        }
    }

    private boolean hasPreciseLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissionOnly() {
        // Nothing to request when fine location is granted; any gate still shown is closed.
        if (hasPreciseLocationPermission()) { hideLocationPermissionGate(); return; }
        ArrayList<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine location is always requested here; coarse is added only when it is missing.
        need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        locationPermissionRequestInFlight = true;
        ActivityCompat.requestPermissions(this, need.toArray(new String[0]), INITIAL_PERMISSION_REQUEST);
    }

    private void showLocationPermissionGate() {
        // No gate when permission is held, while a system prompt is in flight, or while the
        // activity is finishing or destroyed.
        if (hasPreciseLocationPermission() || locationPermissionRequestInFlight || isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> {
            // Permission is checked again on the UI thread because it can change between the call
            // and this run.
            if (hasPreciseLocationPermission()) { hideLocationPermissionGate(); return; }
            if (locationGateDialog != null && locationGateDialog.isShowing()) return;
            // When this returns false, the button opens the app's settings page instead of asking
            // again.
            boolean canAsk = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION);
            // The dialog has only a positive button and cannot be cancelled or dismissed by an
            // outside tap, so it stays until permission is granted or the code hides it.
            locationGateDialog = new AlertDialog.Builder(this)
                    .setTitle("Izin lokasi diperlukan")
                    .setMessage("KIM Online memerlukan lokasi presisi untuk share location, geotag foto, dan ping perangkat perusahaan. Aplikasi belum dapat digunakan sampai izin diberikan.")
                    .setCancelable(false)
                    .setPositiveButton(canAsk ? "Izinkan lokasi" : "Buka pengaturan", (dialog, which) -> {
                        // The field is cleared before acting, so a later check never sees a dialog
                        // that has already been handled.
                        locationGateDialog = null;
                        if (canAsk) requestLocationPermissionOnly();
                        else {
                            // Marks the settings visit so the next resume re-checks permission
                            // after a short delay.
                            locationSettingsOpened = true;
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        }
                    })
                    .create();
            locationGateDialog.setCanceledOnTouchOutside(false);
            locationGateDialog.show();
        });
    }

    private void hideLocationPermissionGate() {
        // Runs on the UI thread and is safe to call when no dialog exists.
        runOnUiThread(() -> {
            if (locationGateDialog != null) {
                if (locationGateDialog.isShowing()) locationGateDialog.dismiss();
                locationGateDialog = null;
            }
        });
    }

    private boolean hasRecentGalleryPermission() {
        // On Android 14 and newer, full image access or access limited to user-selected photos
        // both count as enough for the gallery strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Android 13 uses the image permission alone; older versions use external storage read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With permission the list loads at once; otherwise the matching permission set for the
     * running version is requested and the result handler continues the flow.
     */
    void requestRecentGallery() {
        if (hasRecentGalleryPermission()) { loadRecentGallery(); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            }, RECENT_GALLERY_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES
            }, RECENT_GALLERY_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, RECENT_GALLERY_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The startup request clears the in-flight flag first, then either closes the gate or
        // shows it.
        super.onRequestPermissionsResult(code, perms, res);
        if (code == INITIAL_PERMISSION_REQUEST) {
            locationPermissionRequestInFlight = false;
            if (hasPreciseLocationPermission()) hideLocationPermissionGate();
            else showLocationPermissionGate();
        } else if (code == RECENT_GALLERY_PERMISSION) {
            // Bila ditolak, kirim daftar kosong agar web UI berhenti menunggu.
            if (hasRecentGalleryPermission()) loadRecentGallery();
            else sendRecentGallery(new JSONArray());
        }
    }

    /**
     * `JSONArray.toString` gives a valid JavaScript array literal, so the list is passed straight
     * into the call; the call does nothing if the page has not defined `kimRecentGallery`.
     */
    private void sendRecentGallery(final JSONArray items) {
        runOnUiThread(() -> {
            try {
                WebView w = bridge != null ? bridge.getWebView() : null;
                if (w != null) w.evaluateJavascript(
                        "(function(){if(window.kimRecentGallery)window.kimRecentGallery("
                                + items.toString() + ");})()", null);
            }
            catch (Throwable t) { Log.w(TAG, "recent gallery callback: " + t); }
        });
    }

    /**
     * Queries run on a worker thread; only the final callback goes to the UI thread.
     */
    private void loadRecentGallery() {
        new Thread(() -> {
            JSONArray items = new JSONArray();
            Cursor c = null;
            try {
                String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME };
                // Sorted by date added, newest first, so the list holds the most recent images.
                c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                        null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                // A null cursor gives index -1, and the loop below then never runs.
                int idCol = c != null ? c.getColumnIndexOrThrow(MediaStore.Images.Media._ID) : -1;
                int nameCol = c != null ? c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME) : -1;
                // Stops at the 60-item cap or the end of the cursor.
                while (c != null && c.moveToNext() && items.length() < RECENT_GALLERY_MAX) {
                    long id = c.getLong(idCol);
                    Uri u = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // Android 10 and newer ask for a thumbnail of about 180×180; older versions
                    // use the MINI_KIND thumbnail from the media store.
                    Bitmap thumb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? getContentResolver().loadThumbnail(u, new Size(180, 180), null)
                            : MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    // Images without a thumbnail are skipped and do not count toward the cap.
                    if (thumb == null) continue;
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Thumbnails are sent as inline JPEG data URLs at quality 68, and each bitmap
                    // is recycled once encoded.
                    thumb.compress(Bitmap.CompressFormat.JPEG, 68, os);
                    JSONObject o = new JSONObject();
                    o.put("uri", u.toString());
                    o.put("name", c.getString(nameCol));
                    o.put("thumb", "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                    items.put(o);
                    thumb.recycle();
                }
            } catch (Throwable t) {
                Log.w(TAG, "recent gallery: " + t);
            } finally {
                if (c != null) c.close();
            }
            // Always called, so the page gets a reply even when the query failed or found nothing.
            sendRecentGallery(items);
        }, "kim-recent-gallery").start();
    }

    /**
     * Reads the media-store orientation in degrees; 0 is returned when the column is missing, the
     * row is empty or the query throws.
     */
    private int imageOrientation(Uri uri) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri,
                    new String[]{ MediaStore.Images.Media.ORIENTATION }, null, null, null);
            if (c != null && c.moveToFirst()) return c.getInt(0);
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    /**
     * Builds a `.jpg` name for the re-encoded photo from its display name.
     */
    private String imageName(Uri uri) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri,
                    new String[]{ MediaStore.Images.Media.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                // Only the last extension is replaced, e.g. "IMG_1.HEIC" gives "IMG_1.jpg",
                // "a.b.png" gives "a.b.jpg" and "photo" gives "photo.jpg".
                if (n != null && !n.isEmpty()) return n.replaceFirst("(?i)\\.[^.]+$", "") + ".jpg";
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
        // With no usable display name, the current time in milliseconds gives a name.
        return "foto-" + System.currentTimeMillis() + ".jpg";
    }

    /** Decode, putar dan perkecil foto galeri, lalu kirim ke web UI sebagai data URL JPEG. */
    void pickRecentGallery(final String raw) {
        new Thread(() -> {
            try {
                Uri u = Uri.parse(raw);
                // Only content URIs whose authority contains "media" are opened; anything else
                // throws, ending at the error toast.
                if (!"content".equals(u.getScheme()) || u.getAuthority() == null
                        || !u.getAuthority().toLowerCase().contains("media")) {
                    throw new SecurityException("URI galeri tidak valid");
                }
                // The first decode reads only the image size, so no pixels are loaded.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream s = getContentResolver().openInputStream(u)) {
                    BitmapFactory.decodeStream(s, null, bounds);
                }
                // The power-of-two sample grows until the longest side fits 2400 px, e.g. 6000 px:
                // 6000/1 and 6000/2 are over 2400, 6000/4 = 1500 is not, so sample is 4.
                int sample = 1;
                int longest = Math.max(bounds.outWidth, bounds.outHeight);
                while (longest / sample > 2400) sample *= 2;
                BitmapFactory.Options dec = new BitmapFactory.Options();
                dec.inSampleSize = sample;
                Bitmap bmp;
                // The stream is opened a second time because the bounds pass consumed the first
                // one.
                try (InputStream s = getContentResolver().openInputStream(u)) {
                    bmp = BitmapFactory.decodeStream(s, null, dec);
                }
                if (bmp == null) throw new Exception("foto tidak dapat dibaca");
                int orientation = imageOrientation(u);
                // Only the three right-angle values rotate; any other value leaves the bitmap as
                // decoded.
                if (orientation == 90 || orientation == 180 || orientation == 270) {
                    Matrix m = new Matrix(); m.postRotate(orientation);
                    Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                    // The old bitmap is recycled only when a new object came back, since
                    // `createBitmap` can return its input.
                    if (r != bmp) bmp.recycle();
                    bmp = r;
                }
                // Scale shrinks only, e.g. 2000×1500 gives 1600/2000 = 0.8 and a 1600×1200 result,
                // while 1500×1000 keeps scale 1 and is not resized.
                int maxSide = 1600, w = bmp.getWidth(), h = bmp.getHeight();
                float scale = Math.min(1f, maxSide / (float) Math.max(w, h));
                if (scale < 1f) {
                    Bitmap r = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * scale)),
                            Math.max(1, Math.round(h * scale)), true);
                    if (r != bmp) bmp.recycle();
                    bmp = r;
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The final image is JPEG quality 82, and its bitmap is recycled right after
                // encoding.
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, os);
                bmp.recycle();
                final JSONObject out = new JSONObject();
                out.put("name", imageName(u));
                out.put("mime", "image/jpeg");
                out.put("data", "data:image/jpeg;base64,"
                        + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                // The result goes back on the UI thread, and nothing is called if the page has no
                // `kimRecentPicked` function.
                runOnUiThread(() -> {
                    try {
                        WebView wv = bridge != null ? bridge.getWebView() : null;
                        if (wv != null) wv.evaluateJavascript(
                                "(function(){if(window.kimRecentPicked)window.kimRecentPicked("
                                        + out.toString() + ");})()", null);
                    } catch (Throwable t) { Log.w(TAG, "recent pick callback: " + t); }
                });
            } catch (Throwable t) {
                Log.w(TAG, "recent pick: " + t);
                // Any failure in the chain shows a toast and sends no callback to the page.
                runOnUiThread(() -> Toast.makeText(this,
                        "Foto tidak dapat dibuka — pilih lewat Galeri", Toast.LENGTH_LONG).show());
            }
        }, "kim-recent-pick").start();
    }

    /* ===== FCM push: ambil token & daftarkan ke akun aktif (session) ===== */
    private final Handler fcmHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of an attempt until `finishFcmRegistration` accepts its outcome; while
     * set, new calls to `registerFcmToken` return at once.
     */
    private boolean fcmRegisterInFlight = false;
    /**
     * Number of failures in a row, used to pick the backoff delay; reset to 0 on success.
     */
    private int fcmRetryAttempt = 0;
    /**
     * Counts attempts, so a late result from an older attempt can be told apart and ignored.
     */
    private int fcmRegistrationGeneration = 0;
    /**
     * The pending 15-second timeout for the current attempt, if any.
     */
    private Runnable fcmRegistrationTimeout = null;
    /**
     * Backoff steps; failures after the fourth keep the last delay.
     */
    private static final long[] FCM_RETRY_DELAYS_MS = { 2_000L, 5_000L, 15_000L, 45_000L };
    private final Runnable fcmRetryRunnable = this::registerFcmToken;

    /**
     * Synchronized with `finishFcmRegistration`, so the in-flight check and the generation bump
     * happen together and each attempt gets a unique number.
     */
    synchronized void registerFcmToken() {
        if (fcmRegisterInFlight) return;
        fcmRegisterInFlight = true;
        int generation = ++fcmRegistrationGeneration;
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed task or null token counts as a failed attempt and schedules a
                        // retry.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            finishFcmRegistration(generation, false);
                            return;
                        }
                        String token = task.getResult();
                        // The token is handed to the UI thread because the next step reads and
                        // scripts the WebView.
                        runOnUiThread(() -> registerFcmTokenForWebSession(token, generation));
                    });
        } catch (Exception e) {
            // Firebase belum aktif; registrasi dijadwalkan ulang.
            Log.w(TAG, "FCM belum aktif: " + e);
            finishFcmRegistration(generation, false);
        }
    }

    /**
     * Register from inside the page so the fetch uses the WebView's current cookie
     * session. Only runs while the WebView shows the KIM origin.
     */
    private void registerFcmTokenForWebSession(String token, int generation) {
        WebView w = bridge != null ? bridge.getWebView() : null;
        String url = w != null ? w.getUrl() : null;
        // Registration is done only while the WebView URL starts with `Net.BASE` plus "/"; any
        // other page counts as a failure and backs off.
        if (w == null || url == null || !url.startsWith(Net.BASE + "/")) {
            finishFcmRegistration(generation, false);
            return;
        }
        // A new timeout replaces any old one; if no reply comes within 15 seconds the attempt is
        // ended as failed.
        if (fcmRegistrationTimeout != null) fcmHandler.removeCallbacks(fcmRegistrationTimeout);
        fcmRegistrationTimeout = () -> finishFcmRegistration(generation, false);
        fcmHandler.postDelayed(fcmRegistrationTimeout, 15_000L);
        // The fetch runs in the page with same-origin credentials; `JSONObject.quote` turns the
        // token into a quoted string literal; every path reports back through
        // `KimFcmRegistration.complete` with this attempt's generation.
        String script = "(function(){try{fetch('/api/chat/push/fcm-register',{method:'POST',"
                + "credentials:'same-origin',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({token:" + JSONObject.quote(token)
                + ",device:'android-v3-web-session'})}).then(function(r){return r.json();})"
                + ".then(function(d){KimFcmRegistration.complete(" + generation
                + ",!!(d&&d.ok));}).catch(function(){KimFcmRegistration.complete("
                + generation + ",false);});return true;}catch(e){KimFcmRegistration.complete("
                + generation + ",false);return false;}})();";
        try {
            w.evaluateJavascript(script, null);
        } catch (Throwable t) {
            Log.w(TAG, "FCM WebView register gagal: " + t.getClass().getSimpleName());
            finishFcmRegistration(generation, false);
        }
    }

    /**
     * Page-side endpoint for the registration result.
     */
    private final class FcmRegistrationBridge {
        @JavascriptInterface
        public void complete(int generation, boolean success) {
            // `@JavascriptInterface` methods are called on a WebView background thread, so the
            // result is posted to the main-looper handler.
            fcmHandler.post(() -> finishFcmRegistration(generation, success));
        }
    }

    private synchronized void finishFcmRegistration(int generation, boolean success) {
        // Results from older generations, or arriving after the attempt has already ended, are
        // ignored; e.g. a timeout ends attempt 3, attempt 4 starts, and a late reply for 3 changes
        // nothing.
        if (generation != fcmRegistrationGeneration || !fcmRegisterInFlight) return;
        fcmRegisterInFlight = false;
        if (fcmRegistrationTimeout != null) {
            fcmHandler.removeCallbacks(fcmRegistrationTimeout);
            fcmRegistrationTimeout = null;
        }
        // A queued retry is dropped, so success or a new failure decides the next step alone.
        fcmHandler.removeCallbacks(fcmRetryRunnable);
        if (success) {
            fcmRetryAttempt = 0;
            Log.i(TAG, "FCM register diterima server");
            return;
        }
        // The delay index is capped at the last slot: failures 1 to 4 wait 2, 5, 15 and 45
        // seconds, and every later one waits 45 seconds.
        int delayIndex = Math.min(fcmRetryAttempt, FCM_RETRY_DELAYS_MS.length - 1);
        fcmRetryAttempt++;
        fcmHandler.postDelayed(fcmRetryRunnable, FCM_RETRY_DELAYS_MS[delayIndex]);
        Log.w(TAG, "FCM register belum diterima; retry terjadwal");
    }

    /* ===== Routing intent (notif / deep link / share) ===== */
    private void handleIntent(Intent i) {
        // A null intent is ignored.
        if (i == null) return;
        String action = i.getAction();
        String openUrl = i.getStringExtra("open_url");
        if (openUrl != null && !openUrl.isEmpty()) {
            // Only values starting with "/" are loaded; any other non-empty value is dropped, and
            // the method still returns without checking other actions.
            if (openUrl.startsWith("/")) loadPath(openUrl); // only a path on the app origin
            return;
        }

        if (Intent.ACTION_VIEW.equals(action) && i.getData() != null) {
            Uri d = i.getData();
            // Only links on the app host are loaded, as path plus query, e.g. "/chat?open=x"; a
            // null path becomes "/", and links to other hosts are ignored.
            if ("portal.service.example".equals(d.getHost())) {
                String path = (d.getPath() == null ? "/" : d.getPath()) + (d.getQuery() == null ? "" : "?" + d.getQuery());
                loadPath(path);
            }
            return;
        }
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Only the latest share is kept; it is handled after a 1200 ms delay.
            pendingShare = i;
            // proses share setelah jeda singkat
            new Handler(getMainLooper()).postDelayed(this::processShare, 1200);
        }
    }

    private void loadPath(String path) {
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) return;
        // The path is joined to `Net.BASE` and loaded on the WebView's thread; it must start with
        // "/" to join cleanly.
        wv.post(() -> wv.loadUrl(Net.BASE + path));
    }

    /* ===== Terima share & POST ke server (background) ===== */
    private void processShare() {
        // Taken and cleared in one step, so each stored share is sent once.
        final Intent s = pendingShare;
        pendingShare = null;
        if (s == null) return;
        // Reading attachments and the network POST run on a worker thread.
        new Thread(() -> {
            try {
                // The time-based boundary separates the parts of the multipart body built below.
                String boundary = "kim" + System.currentTimeMillis();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // teks (EXTRA_TEXT)
                String text = s.getStringExtra(Intent.EXTRA_TEXT);
                // The shared text becomes a form field named "text" when present and non-empty.
                if (text != null && !text.isEmpty()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n"
                            + text + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                // lampiran (satu atau banyak), batasi jumlah & ukuran
                List<Uri> uris = new ArrayList<>();
                // A single share reads one stream URI; a multiple share reads the URI list;
                // missing extras add nothing.
                if (Intent.ACTION_SEND.equals(s.getAction())) {
                    Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (u != null) uris.add(u);
                } else {
                    ArrayList<Uri> list = s.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null) uris.addAll(list);
                }
                int n = 0;
                // At most 10 attachments are sent; unreadable, empty or over-25-MiB items are
                // skipped and do not count toward the 10.
                for (Uri u : uris) {
                    if (n >= 10) break;
                    byte[] data = readUri(u);
                    if (data == null || data.length == 0 || data.length > 25 * 1024 * 1024) continue;
                    String fname = queryName(u);
                    String mime = getContentResolver().getType(u);
                    // A missing content type falls back to a generic binary type.
                    if (mime == null) mime = "application/octet-stream";
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + fname
                            + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(data);
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    n++;
                }
                // The closing boundary ends the body; it is written even if the share turns out to
                // be empty.
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                // A share with no usable attachment and no text is dropped without a request.
                if (n == 0 && (text == null || text.isEmpty())) return;

                // A returned redirect is opened in the WebView; absolute URLs have the `Net.BASE`
                // prefix removed, e.g. `Net.BASE` + "/c/5" becomes "/c/5", while a relative "/c/5"
                // is used as is.
                String redirect = Net.postMultipart("/share", boundary, body.toByteArray());
                if (redirect != null) {
                    String path = redirect.startsWith("http")
                            ? redirect.replace(Net.BASE, "") : redirect;
                    runOnUiThread(() -> loadPath(path)); // buka halaman tujuan
                }
            } catch (Exception e) {
                Log.w(TAG, "share gagal: " + e);
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks; null means no stream, an error, or more
     * than 25 MiB read, and `processShare` skips such items.
     */
    private byte[] readUri(Uri u) {
        try (InputStream in = getContentResolver().openInputStream(u)) {
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) > 0) {
                bo.write(buf, 0, r);
                if (bo.size() > 25 * 1024 * 1024) return null; // over the share limit: stop reading
            }
            return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Falls back to "berbagi" when no display name can be read.
     */
    private String queryName(Uri u) {
        String name = "berbagi";
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && c.getString(idx) != null) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        // Characters outside letters, digits, dot, underscore and hyphen become "_", e.g. "my file
        // (1).pdf" becomes "my_file__1_.pdf".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /* ===== Download manager: unduh di atas sesi login ===== */
    private void setupDownloadListener() {
        // Without a WebView no listener is set, and page downloads get no native handling.
        WebView w = bridge != null ? bridge.getWebView() : null;
        if (w == null) return;
        w.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The file name comes from the URL, the Content-Disposition header and the MIME type.
            String fname = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // ?ow=1: halaman meminta berkas dibuka dengan aplikasi eksternal;
            // selain itu unduh biasa dengan notifikasi.
            String ow = null;
            // A URL that fails to parse counts as a normal download.
            try { ow = Uri.parse(url).getQueryParameter("ow"); } catch (Exception ignored) {}
            if ("1".equals(ow)) {
                openWithApp(url, fname, mimetype);
            } else {
                queueDownload(url, fname, mimetype, userAgent);
            }
        });
    }

    /** Unduh → cache → FileProvider → chooser "Buka dengan". Berkas cache
     *  yang lebih tua dari satu hari dibersihkan lebih dulu. */
    void openWithApp(String url, String fname, String mime) {
        // A toast is shown at once, because the download before the chooser can take time.
        runOnUiThread(() -> Toast.makeText(this, "Menyiapkan " + fname + "…", Toast.LENGTH_SHORT).show());
        new Thread(() -> {
            try {
                // bersihkan cache berkas sisa > 1 hari
                File cacheRoot = new File(getCacheDir(), "openwith");
                // Every timestamped folder not modified in the last 24 hours is emptied one level
                // deep and deleted before a new one is made.
                File[] dirs = cacheRoot.listFiles(); long expiry = System.currentTimeMillis() - 86_400_000L;
                if (dirs != null) for (File f : dirs) if (f.lastModified() < expiry) {
                    File[] ff = f.listFiles(); if (ff != null) for (File x : ff) x.delete(); f.delete();
                }
                // Each call gets its own timestamped folder, so two files with the same name do
                // not overwrite each other.
                File dir = new File(cacheRoot, "" + System.currentTimeMillis()); dir.mkdirs();
                // Unlike `queryName`, this sanitizer also keeps spaces.
                File out = new File(dir, fname.replaceAll("[^A-Za-z0-9._ -]", "_"));
                // A failed download throws and ends at the fallback toast.
                if (!Net.getToFile(url, out)) throw new Exception("unduh gagal");
                // `getUriForFile` needs a FileProvider registered with this authority that exposes
                // the cache path; if not, it throws and the fallback toast is shown.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", out);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, guessMime(fname, mime));
                // ClipData carries the read grant through the chooser to the app picked.
                view.setClipData(ClipData.newRawUri("", uri));
                // The read grant lets the chosen app open the content URI; NEW_TASK is added to
                // the intent for the chooser.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                runOnUiThread(() -> startActivity(Intent.createChooser(view, "Buka dengan")));
            } catch (Throwable t) {
                Log.w(TAG, "openWith: " + t);
                runOnUiThread(() -> Toast.makeText(this,
                        "Tidak bisa membuka file — coba Unduh lalu buka dari folder Download",
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private String guessMime(String name, String mime) {
        // The extension is the text after the last dot, in lower case, or empty when there is no
        // dot.
        String ext = name != null && name.lastIndexOf('.') >= 0
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        // A few extensions always get a fixed type, whatever the server sent, e.g. "plan.DWG"
        // gives "image/vnd.dwg".
        switch (ext) {
            case "dwg": return "image/vnd.dwg";
            case "dxf": return "image/vnd.dxf";
            case "7z": return "application/x-7z-compressed";
            case "rar": return "application/vnd.rar";
            case "apk": return "application/vnd.android.package-archive";
        }
        // A specific server type wins next; an empty or generic binary type is ignored, e.g.
        // "a.pdf" sent as octet-stream gets its type from the extension map.
        if (mime != null && !mime.isEmpty() && !mime.equals("application/octet-stream")) return mime;
        String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "*/*";
    }

    private void queueDownload(String url, String fname, String mime, String ua) {
        try {
            Uri target = Uri.parse(url);
            DownloadManager.Request req = new DownloadManager.Request(target);
            // sesi berbasis-cookie: salin cookie sesi WebView ke pengunduh native,
            // hanya untuk unduhan dari origin KIM (https, port default).
            boolean kimOrigin = "https".equalsIgnoreCase(target.getScheme()) &&
                    "portal.service.example".equalsIgnoreCase(target.getHost()) &&
                    target.getPort() == -1;
            if (kimOrigin) {
                // The Cookie header is added only for the app origin and only when a non-empty
                // value exists.
                String cookie = Net.cookie();
                if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
            }
            if (ua != null && !ua.isEmpty()) req.addRequestHeader("User-Agent", ua);
            req.setTitle(fname);
            req.setMimeType(guessMime(fname, mime));
            // The system notification stays after completion, so the user can open the file from
            // it.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves under the public Downloads folder using the guessed name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Mengunduh " + fname + "…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w(TAG, "download: " + e);
            openWithApp(url, fname, mime);
        }
    }

    /**
     * Log tag used by every log call in this activity.
     */
    private static final String TAG = "KimMain";
}
