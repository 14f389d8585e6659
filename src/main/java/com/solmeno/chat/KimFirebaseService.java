package com.solmeno.chat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Menangani pesan (notifikasi KIM) dan pembaruan token perangkat dari FCM. */
public class KimFirebaseService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        Net.postJsonAsync("/api/chat/push/fcm-register", "{\"token\":\"" + token + "\",\"device\":\"android-v2\"}");
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        // Missing keys fall back to defaults. A message without a type is shown as a chat message.
        String type = d.containsKey("type") ? d.get("type") : "message";
        String title = d.containsKey("title") ? d.get("title") : "KIM Online";
        String body = d.containsKey("body") ? d.get("body") : "";
        String url = d.containsKey("url") ? d.get("url") : "/";
        String tag = d.containsKey("tag") ? d.get("tag") : "kim";
        if ("call".equals(type)) {
            String id = d.containsKey("call_id") ? d.get("call_id") : "";
            NotifHelper.showCall(this, id, d.containsKey("caller") ? d.get("caller") : title,
                "video".equals(d.get("kind")));
            // Beri tahu server bahwa panggilan sedang berdering di perangkat ini.
            if (id != null && id.matches("call[0-9a-f]+")) {
                Net.postJsonAsync("/api/chat/call/signal",
                    "{\"id\":\"" + id + "\",\"type\":\"ringing\",\"payload\":{}}");
            }
        } else if ("call_cancel".equals(type)) {
            // A missing call_id is passed as an empty string.
            NotifHelper.dismissCall(this, d.containsKey("call_id") ? d.get("call_id") : "");
        } else {
            // Maps the type to the notification kind: "mention" stays "mention", "summary" becomes
            // "ringkasan", and anything else becomes "pesan".
            NotifHelper.show(this, "mention".equals(type) ? "mention"
                : ("summary".equals(type) ? "ringkasan" : "pesan"), title, body, url, tag);
        }
    }
}
