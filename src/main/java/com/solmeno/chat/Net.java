/*
 * Performs blocking HTTP calls against the fixed BASE server with HttpURLConnection, attaching the
 * WebView's session cookie so native requests share the logged-in session. JSON posts return the
 * response body, multipart posts return only a redirect Location, and downloads stream to a file
 * while following redirects by hand. Only postJsonAsync starts its own thread; the other calls
 * block and belong off the main thread.
 */
package com.solmeno.chat;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helper HTTP. Setiap request membawa cookie sesi dari CookieManager WebView.
 * Semua I/O sinkron harus dipanggil dari background thread.
 */
public final class Net {
    private static final String TAG = "KimNet";
    /**
     * Relative paths are appended directly to this origin, and getToFile sends the cookie only to
     * URLs with the same origin.
     */
    public static final String BASE = "https://portal.service.example";

    private Net() {}

    /** Cookie untuk host BASE dari CookieManager WebView. */
    public static String cookie() {
        try {
            // A null cookie or any CookieManager exception yields an empty string, which callers
            // read as "send no Cookie header".
            String c = CookieManager.getInstance().getCookie(BASE);
            return c == null ? "" : c;
        } catch (Exception e) { return ""; }
    }

    /** POST JSON fire-and-forget; hasil diabaikan, kesalahan hanya dicatat. */
    public static void postJsonAsync(final String path, final String json) {
        // Starts a new thread for each call, with no queue or limit on concurrent posts.
        new Thread(new Runnable() { @Override public void run() {
            try { postJson(path, json); } catch (Exception e) { Log.w(TAG, "postJson " + path + ": " + e); }
        }}).start();
    }

    /** POST JSON sinkron; otorisasi lewat cookie sesi WebView. Mengembalikan badan respons. */
    public static String postJson(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Content-Type", "application/json");
        String ck = cookie();
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        try {
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int rc = c.getResponseCode();
            // Status 400 and above reads the error stream, so error bodies are returned as well;
            // the caller never sees the status code.
            InputStream is = rc < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // getErrorStream can return null, in which case the loop is skipped and an empty
            // string is returned.
            while (is != null) { int n = is.read(buf); if (n <= 0) break; bo.write(buf, 0, n); }
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Unduh URL ke file lokal, true pada sukses. Membawa cookie sesi hanya untuk host BASE. */
    public static boolean getToFile(String fullUrl, File dst) throws Exception {
        URL url = new URL(fullUrl);
        HttpURLConnection c;
        // Redirects are followed by hand so each hop decides again whether to send the cookie.
        for (int hop = 0; ; hop++) {
            c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(120000);
            // Only hops whose protocol, host and port match BASE get the session cookie, so a
            // redirect to another host does not receive it.
            if (isBaseOrigin(url)) {
                String ck = cookie();
                if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
            }
            int rc = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            // A 3xx with a Location is followed while hop < 20; at hop 20 it falls through to the
            // non-200 check and returns false, so at most 20 redirects are taken.
            if (rc >= 300 && rc < 400 && loc != null && hop < 20) {
                c.disconnect();
                // A relative Location resolves against the current URL; schemes other than http
                // and https end the download with false.
                URL next = new URL(url, loc);
                String p = next.getProtocol();
                if (!"http".equalsIgnoreCase(p) && !"https".equalsIgnoreCase(p)) return false;
                url = next;
                continue;
            }
            // Only 200 counts as success; 204, 206 and 304 all return false.
            if (rc != HttpURLConnection.HTTP_OK) { c.disconnect(); return false; }
            break;
        }
        try (InputStream is = c.getInputStream(); FileOutputStream fo = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192]; long total = 0; int n;
            while ((n = is.read(buf)) > 0) {
                total += n;
                // The cap is 120 × 1024 × 1024 = 125,829,120 bytes; crossing it returns false, and
                // the finally block still disconnects.
                if (total > 120L * 1024 * 1024) return false; // batas ukuran 120 MB
                fo.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
        return true;
    }

    private static boolean isBaseOrigin(URL u) {
        try {
            URL b = new URL(BASE);
            int up = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
            int bp = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
            return b.getProtocol().equalsIgnoreCase(u.getProtocol())
                    && b.getHost().equalsIgnoreCase(u.getHost())
                    && up == bp;
        } catch (Exception e) { return false; }
    }

    /**
     * POST multipart/form-data ke path relatif terhadap BASE, tanpa mengikuti redirect.
     * Mengembalikan header Location bila respons 3xx membawanya, selain itu null.
     */
    public static String postMultipart(String path, String boundary, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so the 3xx status and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String ck = cookie();
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        int rc;
        String loc;
        try {
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            rc = c.getResponseCode();
            loc = c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
        // A non-3xx status, or a 3xx without a Location, returns null; the response body is never
        // read.
        if (rc >= 300 && rc < 400 && loc != null) return loc;
        return null;
    }

}
