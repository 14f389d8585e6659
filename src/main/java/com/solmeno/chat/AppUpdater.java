package com.solmeno.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native in-app updater.  Periodically checks the release manifest, downloads
 * the APK on request, verifies checksum, version and signer, and then hands the
 * file to the system package installer.
 */
final class AppUpdater {
    private static final String TAG = "KimUpdater";

    private static final String MANIFEST_URL =
        "https://app-host.example/download/update.json";
    private static final String UPDATE_HOST = "app-host.example";
    private static final String UPDATE_PATH_PREFIX = "/download/releases/";
    private static final String UPDATE_CHANNEL = "production";
    private static final String UPDATE_PACKAGE = "com.solmeno.chat";
    private static final String PRODUCTION_SIGNER_SHA256 =
        "e8e51e15a086dbb014d492b0e46f3765c8e673efefd105782f8e8e67bd4a0e4b";
    private static final boolean STAGING_BUILD = false;

    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    private static final long MAX_APK_BYTES = 120L * 1024L * 1024L;
    private static final long AUTO_CHECK_INTERVAL_MS = 15L * 60L * 1000L;
    private static final long OPTIONAL_DEFER_MS = 24L * 60L * 60L * 1000L;

    private final MainActivity act;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            check(false);
            // Reschedules itself every 15 minutes. check(false) still skips the network unless 15
            // minutes have passed since the last successful check.
            handler.postDelayed(this, AUTO_CHECK_INTERVAL_MS);
        }
    };

    private boolean checking;
    private boolean downloading;
    private boolean waitingUnknownSources;
    private boolean installerOpened;
    private File pendingApk;
    private Release pendingRelease;
    private AlertDialog updateDialog;

    AppUpdater(MainActivity activity) {
        act = activity;
        prefs = act.getSharedPreferences("kim_native_updater", Context.MODE_PRIVATE);
    }

    void start() {
        // First check runs shortly after launch.
        handler.postDelayed(periodicCheck, 2500L);
    }

    void stop() {
        handler.removeCallbacks(periodicCheck);
    }

    void check(final boolean manual) {
        // Only one check or download runs at a time. These flags are read and written only on the
        // main thread.
        if (checking || downloading) {
            if (manual) Toast.makeText(act, downloading
                ? "Update sedang diunduh..." : "Sedang memeriksa update...", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong("last_check_at", 0L);
        // A manual check bypasses the interval. Automatic calls are dropped within 15 minutes of
        // the last stored check.
        if (!manual && now - lastCheck < AUTO_CHECK_INTERVAL_MS) return;
        checking = true;
        if (manual) Toast.makeText(act, "Memeriksa update...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                String manifestText = fetchManifest();
                final Release release = parseManifest(manifestText);
                // The check time is stored only after the manifest parses, so a failed fetch is
                // retried on the next periodic tick instead of waiting 15 minutes.
                prefs.edit().putLong("last_check_at", now).apply();
                final int current = currentVersionCode();
                act.runOnUiThread(() -> {
                    checking = false;
                    if (release.latestCode <= current) {
                        if (manual) Toast.makeText(act,
                            "KIM Online sudah versi terbaru (" + currentVersionName() + ")",
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean required = release.mandatoryFor(current);
                    long deferUntil = prefs.getLong("defer_until", 0L);
                    int deferredVersion = prefs.getInt("defer_version", 0);
                    // A "Nanti" deferral silences only automatic checks of the same optional
                    // version for 24 hours. A newer latestCode, a mandatory release or a manual
                    // check shows the dialog at once.
                    if (!manual && !required && deferredVersion == release.latestCode
                            && System.currentTimeMillis() < deferUntil) return;
                    showRelease(release, required);
                });
            } catch (Throwable error) {
                Log.w(TAG, "check: " + error);
                act.runOnUiThread(() -> {
                    checking = false;
                    if (manual) Toast.makeText(act,
                        "Belum bisa memeriksa update. Coba lagi.", Toast.LENGTH_LONG).show();
                });
            }
        }, "kim-update-check").start();
    }

    private String fetchManifest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL)
            .openConnection();
        connection.setUseCaches(false);
        // Redirects are not followed, so any 3xx response fails the status check. This keeps the
        // fetch on the pinned host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("manifest HTTP " + status);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[4096];
        int read, total = 0;
        try (InputStream in = connection.getInputStream()) {
            while ((read = in.read(temp)) > 0) {
                total += read;
                // The size is checked before buffering. A manifest of exactly 262144 bytes is still
                // accepted.
                if (total > MAX_MANIFEST_BYTES) throw new Exception("manifest terlalu besar");
                buffer.write(temp, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        return buffer.toString("UTF-8");
    }

    private Release parseManifest(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        if (json.optInt("schema", 0) != 1) throw new Exception("schema update tidak didukung");
        Release release = new Release();
        release.latestCode = json.getInt("latest_version_code");
        release.minSupportedCode = json.optInt("minimum_supported_version_code", 1);
        release.latestName = json.getString("latest_version_name");
        release.channel = json.getString("channel");
        release.packageName = json.getString("package_name");
        release.apkUrl = json.getString("apk_url");
        // Lowercased for comparison with hex(), which emits lowercase digits.
        release.sha256 = json.getString("sha256").toLowerCase(Locale.US);
        release.sizeBytes = json.getLong("size_bytes");
        release.title = json.optString("title", "Update KIM Online");
        release.critical = json.optBoolean("critical", false);
        Object notesValue = json.opt("notes");
        if (notesValue instanceof JSONArray) {
            JSONArray notes = (JSONArray) notesValue;
            StringBuilder builder = new StringBuilder();
            // At most 20 notes are used, blank entries are skipped, and each entry becomes a
            // bullet line.
            for (int index = 0, limit = Math.min(notes.length(), 20); index < limit; index++) {
                String line = notes.optString(index, "").trim();
                if (!line.isEmpty()) builder.append("• ").append(line).append('\n');
            }
            release.notes = builder.toString().trim();
        } else {
            release.notes = json.optString("notes", "").trim();
        }

        if (!UPDATE_CHANNEL.equals(release.channel)) throw new Exception("channel manifest bukan production");
        // The package must equal both the fixed name and the running app's name.
        if (!UPDATE_PACKAGE.equals(release.packageName)
                || !act.getPackageName().equals(release.packageName))
            throw new Exception("package manifest tidak cocok");
        // Both codes must be positive, and the minimum supported code may not exceed the latest
        // code.
        if (release.latestCode <= 0 || release.minSupportedCode <= 0
                || release.minSupportedCode > release.latestCode)
            throw new Exception("versionCode tidak valid");
        if (release.latestName.trim().isEmpty()
                || release.latestName.toLowerCase(Locale.US).contains("trial"))
            throw new Exception("versionName production tidak valid");
        if (!release.sha256.matches("[0-9a-f]{64}")) throw new Exception("SHA-256 tidak valid");
        if (release.sizeBytes <= 0 || release.sizeBytes > MAX_APK_BYTES)
            throw new Exception("ukuran APK tidak valid");
        validateDownloadUrl(release.apkUrl);
        return release;
    }

    /**
     * Accepts only https on exactly UPDATE_HOST, with no explicit port (even :443 fails), a path
     * under UPDATE_PATH_PREFIX, and no user info, query or fragment.
     */
    private void validateDownloadUrl(String url) throws Exception {
        URI uri = new URI(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !UPDATE_HOST.equalsIgnoreCase(uri.getHost())
                || uri.getPort() != -1
                || uri.getPath() == null
                || !uri.getPath().startsWith(UPDATE_PATH_PREFIX)
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null)
            throw new Exception("URL APK tidak diizinkan");
    }

    private void showRelease(final Release release, final boolean required) {
        if (act.isFinishing()) return;
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
        // Example: 52428800 bytes is shown as "50.00 MB".
        String size = String.format(Locale.US, "%.2f MB", release.sizeBytes / 1048576.0);
        StringBuilder body = new StringBuilder();
        body.append("Versi ").append(release.latestName).append(" • ").append(size).append("\n\n");
        if (!release.notes.isEmpty()) body.append(release.notes).append("\n\n");
        body.append(required
            ? "Update ini wajib sebelum KIM Online digunakan kembali."
            : "Update ini belum kritis. Anda dapat memasangnya sekarang atau nanti.");
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
            .setTitle(required ? "Update penting diperlukan" : release.title)
            .setMessage(body.toString())
            .setPositiveButton("Update sekarang", (dialog, which) -> download(release, required));
        if (!required) {
            builder.setNegativeButton("Nanti", (dialog, which) -> prefs.edit()
                .putInt("defer_version", release.latestCode)
                .putLong("defer_until", System.currentTimeMillis() + OPTIONAL_DEFER_MS)
                .apply());
        }
        updateDialog = builder.create();
        // A required dialog cannot be closed with Back. Touching outside never closes it.
        updateDialog.setCancelable(!required);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        fitUpdateDialog();
    }

    private void fitUpdateDialog() {
        if (updateDialog == null) return;
        TextView message = updateDialog.findViewById(android.R.id.message);
        if (message != null) {
            int screenHeight = act.getResources().getDisplayMetrics().heightPixels;
            int minimumHeight = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 180, act.getResources().getDisplayMetrics()));
            message.setSingleLine(false);
            message.setHorizontallyScrolling(false);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            // The message may grow to 42% of screen height but never below 180dp. Example: a
            // 2000px screen gives 840px, and longer notes scroll.
            message.setMaxHeight(Math.max(minimumHeight, screenHeight * 42 / 100));
            message.setVerticalScrollBarEnabled(true);
        }
        Window window = updateDialog.getWindow();
        if (window != null) {
            int width = act.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080px-wide screen gives a 993px dialog.
            window.setLayout(width * 92 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void download(final Release release, final boolean required) {
        // Ignores repeated taps while a download is running.
        if (downloading) return;
        downloading = true;
        final ProgressDialog progress = new ProgressDialog(act);
        progress.setTitle("Mengunduh " + release.latestName);
        progress.setMessage("Menyiapkan update aman...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            File updatesDir = new File(act.getCacheDir(), "updates");
            File partial = new File(updatesDir, "kim-update.apk.part");
            File verified = new File(updatesDir, "kim-update-" + release.latestCode + ".apk");
            try {
                // Leftovers from earlier attempts are removed first, so the file is always
                // downloaded fresh and the old verified copy never survives.
                if (!updatesDir.exists() && !updatesDir.mkdirs()) throw new Exception("folder update gagal");
                if (partial.exists() && !partial.delete()) throw new Exception("file sementara terkunci");
                if (verified.exists() && !verified.delete()) throw new Exception("file update terkunci");
                downloadApk(release, partial, progress);
                verifyApk(release, partial);
                // The final name exists only after checksum, package, version and signer checks
                // pass, so installPending never sees an unverified file.
                if (!partial.renameTo(verified)) throw new Exception("finalisasi file gagal");
                act.runOnUiThread(() -> {
                    downloading = false;
                    try { progress.dismiss(); } catch (Throwable ignored) {}
                    pendingApk = verified;
                    pendingRelease = release;
                    installPending();
                });
            } catch (Throwable error) {
                Log.w(TAG, "download/verify: " + error);
                // On any failure both files are removed, so no half-checked APK stays in the
                // cache.
                partial.delete();
                verified.delete();
                act.runOnUiThread(() -> {
                    downloading = false;
                    try { progress.dismiss(); } catch (Throwable ignored) {}
                    AlertDialog.Builder failure = new AlertDialog.Builder(act)
                        .setTitle("Update belum berhasil")
                        .setMessage("APK tidak dipasang: " + safeError(error));
                    // A mandatory update leaves a non-cancelable dialog that can only retry the
                    // download.
                    if (required) {
                        failure.setCancelable(false)
                            .setPositiveButton("Coba lagi",
                                (dialog, which) -> download(release, true));
                    } else {
                        failure.setPositiveButton("OK", null);
                    }
                    failure.show();
                });
            }
        }, "kim-update-download").start();
    }

    private void downloadApk(Release release, File target, ProgressDialog progress) throws Exception {
        // The URL is checked again right before connecting, not only when the manifest is parsed.
        validateDownloadUrl(release.apkUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(release.apkUrl).openConnection();
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(120_000);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("download HTTP " + status);
        }
        // Content length is -1 when the server omits it. Then only the byte count during and after
        // the loop enforces the size.
        long declaredLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? connection.getContentLengthLong()
            : connection.getContentLength();
        if (declaredLength > 0 && declaredLength != release.sizeBytes) {
            connection.disconnect();
            throw new Exception("ukuran server berubah");
        }
        InputStream input = connection.getInputStream();
        FileOutputStream output = null;
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read, lastPercent = -1;
        try {
            output = new FileOutputStream(target);
            while ((read = input.read(buffer)) > 0) {
                total += read;
                // Stops as soon as the stream passes the manifest size, without writing the extra
                // bytes.
                if (total > MAX_APK_BYTES || total > release.sizeBytes)
                    throw new Exception("APK melebihi ukuran manifest");
                output.write(buffer, 0, read);
                // Percent is capped at 100 and posted only when it changes. Example: 31457280 of
                // 62914560 bytes gives 50, so at most 101 UI posts are made.
                int percent = (int) Math.min(100, total * 100 / release.sizeBytes);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    act.runOnUiThread(() -> progress.setProgress(percent));
                }
            }
            // Flushes to disk before the file is hashed and renamed.
            output.getFD().sync();
        } finally {
            try { output.close(); } catch (Throwable ignored) {}
            try { input.close(); } catch (Throwable ignored) {}
            connection.disconnect();
        }
        // A body that ends early fails here, even if no exception occurred during the read.
        if (total != release.sizeBytes) throw new Exception("download tidak lengkap");
    }

    private void verifyApk(Release release, File apk) throws Exception {
        // The checksum is compared before the archive is parsed. The manifest value was lowercased
        // so it matches hex() output.
        if (!sha256(apk).equals(release.sha256)) throw new Exception("checksum APK tidak cocok");
        PackageManager packageManager = act.getPackageManager();
        @SuppressWarnings("deprecation")
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) throw new Exception("APK tidak dapat dibaca");
        if (!act.getPackageName().equals(archive.packageName)
                || !release.packageName.equals(archive.packageName))
            throw new Exception("package APK berbeda");
        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode() : archive.versionCode;
        // The archive version must equal the manifest's and be newer than the installed one, so a
        // matching but older or equal APK is refused.
        if (archiveCode != release.latestCode || archiveCode <= currentVersionCode())
            throw new Exception("versionCode APK tidak benar");
        if (archive.versionName == null || !release.latestName.equals(archive.versionName))
            throw new Exception("versionName APK tidak benar");
        PackageInfo currentPackage = packageManager.getPackageInfo(act.getPackageName(), flags);
        Set<String> currentSigners = signerDigests(currentPackage);
        Set<String> archiveSigners = signerDigests(archive);
        // The installed app must have exactly one signer, the downloaded APK must have the same
        // signer set, and that signer must match the pinned production digest. A multi-signer
        // build or a rotated key is therefore rejected.
        if (currentSigners.size() != 1 || !currentSigners.equals(archiveSigners)
                || !currentSigners.contains(PRODUCTION_SIGNER_SHA256))
            throw new Exception("tanda tangan APK tidak cocok");
    }

    private Set<String> signerDigests(PackageInfo info) throws Exception {
        @SuppressWarnings("deprecation")
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null
            ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> digests = new HashSet<>();
        // A null signer list yields an empty set, which then fails the single-signer check.
        if (signatures == null) return digests;
        for (Signature signature : signatures) {
            digests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return digests;
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        byte[] buffer = new byte[32 * 1024];
        int read;
        try {
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        } finally {
            input.close();
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension, so each byte yields exactly two lowercase hex
        // digits.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    private void installPending() {
        if (pendingApk == null || !pendingApk.isFile()) return;
        // Android O and later needs the per-app unknown-sources permission. The flag lets onResume
        // retry the install once the user returns from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !act.getPackageManager().canRequestPackageInstalls()) {
            waitingUnknownSources = true;
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + act.getPackageName()));
            act.startActivity(settings);
            Toast.makeText(act,
                "Aktifkan 'Izinkan dari sumber ini', lalu kembali ke KIM Online.",
                Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Uri apkUri = FileProvider.getUriForFile(act,
                act.getPackageName() + ".fileprovider", pendingApk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Puts the URI in ClipData as well, so the read grant carries over to the installer.
            install.setClipData(ClipData.newRawUri("", apkUri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before launching, so the next onResume can prompt again if a mandatory update
            // was not installed.
            installerOpened = true;
            act.startActivity(install);
        } catch (Throwable error) {
            Log.w(TAG, "installer: " + error);
            Toast.makeText(act, "Installer Android tidak dapat dibuka.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Call this from the activity's onResume. It resumes the install after the settings screen, or
     * re-prompts after the installer.
     */
    void onResume() {
        if (waitingUnknownSources) {
            waitingUnknownSources = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !act.getPackageManager().canRequestPackageInstalls()) {
                if (pendingRelease != null && pendingRelease.mandatoryFor(currentVersionCode()))
                    showRelease(pendingRelease, true);
                else
                    Toast.makeText(act, "Izin instalasi belum diberikan.", Toast.LENGTH_LONG).show();
            } else {
                installPending();
            }
            return;
        }
        if (installerOpened) {
            installerOpened = false;
            // Only a mandatory release still newer than the installed version is shown again.
            // Optional ones are left alone.
            if (pendingRelease != null && currentVersionCode() < pendingRelease.latestCode
                    && pendingRelease.mandatoryFor(currentVersionCode()))
                showRelease(pendingRelease, true);
        }
    }

    int currentVersionCode() {
        try {
            @SuppressWarnings("deprecation")
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // The long version code is cast to int. Any lookup failure returns 0, so every valid
            // manifest version counts as newer.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    String currentVersionName() {
        try {
            @SuppressWarnings("deprecation")
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "?";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static String safeError(Throwable error) {
        String message = error != null && error.getMessage() != null
            ? error.getMessage() : "kesalahan tidak diketahui";
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        // Newlines are flattened and the text is cut to 120 characters, so the error fits on one
        // dialog line.
        return message.length() > 120 ? message.substring(0, 120) : message;
    }

    static final class Release {
        int latestCode;
        int minSupportedCode;
        String latestName;
        String channel;
        String packageName;
        String title;
        String notes;
        String apkUrl;
        String sha256;
        long sizeBytes;
        boolean critical;

        /**
         * A critical release is mandatory for every installed version. Otherwise it is mandatory
         * only below the minimum supported code.
         */
        boolean mandatoryFor(int installedCode) {
            return critical || installedCode < minSupportedCode;
        }
    }
}
