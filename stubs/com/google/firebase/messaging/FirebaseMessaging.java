/*
 * Stand-in for Firebase Messaging's FirebaseMessaging: firebase-messaging does not resolve here and
 * FCM is not reachable (see README). getToken() gives this install's push token, made once at
 * random and kept for the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Already complete, unlike Firebase's asynchronous token task.
        return Tasks.forResult(token);
    }
}
