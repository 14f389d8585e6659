/*
 * Stand-in for Capacitor's BridgeActivity: @capacitor/android cannot be built or run here (see
 * README). It creates the app's WebView, makes it the content view and loads the start URL that
 * the app's Capacitor settings (assets/capacitor.config.json, server.url) name.
 */
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        webView.loadUrl(startUrl());
    }

    private String startUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String url = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("server").getString("url");
            // A bare origin is loaded as its root document.
            return TextUtils.isEmpty(Uri.parse(url).getPath()) ? url + "/" : url;
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json: " + e, e);
        }
    }
}
