// Stand-in for Account Kit's AccessToken: a token made on the device for a signed-in phone number.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
