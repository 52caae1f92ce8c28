/*
 * Acts as a second user of the stub server over plain HTTP. facebookUser posts a sign-up form with
 * no session and keeps the session_id and usr_id from the reply. post then sends further forms
 * with that session as a cookie. Both go through call, which builds a form from alternating keys
 * and values and parses the reply body as one JSON object.
 */
package com.ixvoro.dating.apps.crush;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Another person using the backend replacement through its API, as their own phone would. */
public final class Api {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final String base;
    public final String session;
    public final int id;

    private Api(String base, JSONObject login) {
        this.base = base;
        this.session = login.getString("session_id");
        this.id = login.getIntValue("usr_id");
    }

    /** Signs up (or in) through /fb_login; gender 1 is a man, 2 a woman; birthday yyyy-MM-dd. */
    public static Api facebookUser(String base, String email, String name, int gender, String birthday) throws IOException {
        // The access token comes from the email, so signing the same email in again sends the same
        // token.
        return new Api(base, call(base, "/fb_login", null, "username", name, "email", email, "gender", String.valueOf(gender),
                "birthday", birthday, "access_token", "token-" + email, "email_verified", "true", "activate_account", "0", "app_type", "1"));
    }

    /** Posts a form with this person's session. */
    public JSONObject post(String path, String... keysAndValues) throws IOException {
        return call(base, path, session, keysAndValues);
    }

    private static JSONObject call(String base, String path, String session, String... keysAndValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        // Keys sit at even indexes and their values at the following odd index, e.g.
        // ("a","1","b","2") adds a=1 and b=2.
        for (int i = 0; i < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        Request.Builder request = new Request.Builder().url(base + path).post(form.build());
        if (session != null) request.header("Cookie", "session_id=" + session);
        // Try-with-resources closes the response once its body has been read into a string.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }
}
