package com.solmeno.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Tolak panggilan masuk: tutup notifikasinya dan laporkan status ke server. */
public class DeclineReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("call_id");
        // The notification is closed before the id check, so it closes even when no id arrived.
        NotifHelper.dismissCall(context, id);
        if (id == null || id.isEmpty()) return;
        // goAsync keeps the receiver alive until the status post finishes on the worker thread.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                Net.postJson("/api/chat/call/status", "{\"id\":" + JSONObject.quote(id) + ",\"status\":\"rejected\"}");
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }).start();
    }
}
