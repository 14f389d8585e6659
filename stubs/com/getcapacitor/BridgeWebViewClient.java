/*
 * Stand-in for Capacitor's BridgeWebViewClient (see README): the WebView's default client
 * behaviour, made for a Bridge.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * Ignores bridge. Capacitor's keeps it for requests.
     */
    public BridgeWebViewClient(Bridge bridge) {}
}
