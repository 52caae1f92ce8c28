// Stand-in for the Facebook SDK's GraphRequest: answers "me" with the fields asked for from the signed-in local identity.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        // The whole request runs on the main thread here, unlike the SDK, which works off it.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) callback.onCompleted(response);
        });
    }

    private GraphResponse execute() {
        AccessToken token = accessToken != null ? accessToken : AccessToken.getCurrentAccessToken();
        String given = parameters.getString("access_token");
        if (token == null || given != null && !given.equals(token.getToken()))
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token"));
        // Only "me" is answered; the real SDK sends any path to the Graph API.
        if (!"me".equals(graphPath))
            return new GraphResponse(null, new FacebookRequestError("Unknown path " + graphPath));
        String fields = parameters.getString("fields");
        JSONObject me = new JSONObject();
        try {
            for (Iterator<String> it = token.user.keys(); it.hasNext(); ) {
                String key = it.next();
                if (fields == null || ("," + fields + ",").contains("," + key + ","))
                    me.put(key, token.user.get(key));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
