// Stand-in for Firebase's FirebaseInstanceId: a push token made once per install and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The Task is already finished when returned, and the token is a local random UUID that is
     * never registered with Firebase.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences sp = app.getSharedPreferences("firebase_instance_id", 0);
            String token = sp.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sp.edit().putString("token", token).apply();
            }
            return new Task<>(new InstanceIdResult(token), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
