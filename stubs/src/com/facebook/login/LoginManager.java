// Stand-in for the Facebook SDK's LoginManager: signs in the local identity given by the crush.fb.* system properties.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** The result comes back as the fragment's activity result, for its CallbackManager. */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        // The permissions argument is ignored and no login screen appears, unlike the SDK. The
        // token is a random UUID kept per id in SharedPreferences, not one issued by Facebook.
        final Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        JSONObject me = identity();
        if (me != null) {
            SharedPreferences sp = fragment.requireContext().getSharedPreferences("facebook_login", 0);
            String id = me.optString("id");
            String token = sp.getString(id, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sp.edit().putString(id, token).apply();
            }
            data.putExtra("token", token).putExtra("me", me.toString());
            resultCode = Activity.RESULT_OK;
        }
        final int code = resultCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) fragment.onActivityResult(REQUEST_CODE, code, data);
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
                return;
            }
            try {
                AccessToken token = new AccessToken(data.getStringExtra("token"), new JSONObject(data.getStringExtra("me")));
                AccessToken.setCurrentAccessToken(token);
                // This LoginResult carries nothing, while the SDK's holds the access token and the
                // granted and denied permissions.
                callback.onSuccess(new LoginResult());
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregisterCallback(REQUEST_CODE);
    }

    private static JSONObject identity() {
        String email = System.getProperty("crush.fb.email");
        String name = System.getProperty("crush.fb.first_name");
        if (email == null && name == null) return null;
        String id = System.getProperty("crush.fb.id");
        if (id == null)
            id = Long.toString(UUID.nameUUIDFromBytes((email != null ? email : name).getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
        try {
            return new JSONObject().put("id", id).put("first_name", name).put("email", email)
                    .put("gender", System.getProperty("crush.fb.gender"))
                    .put("birthday", System.getProperty("crush.fb.birthday"))
                    .put("verified", Boolean.parseBoolean(System.getProperty("crush.fb.verified", "true")));
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
