/*
 * Builds a NotificationChannel or an AudioFocusRequest.Builder, both framework classes added in
 * API 26, behind static factory methods.
 */
package com.solmeno.chat;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * Pembuat objek framework yang hanya tersedia di API 26+.
 */
final class ApiHelper {

    private ApiHelper() {}

    static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * In KimShare this is reached only behind an SDK_INT >= O check.
     */
    static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
