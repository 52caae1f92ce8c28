// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed.
package com.facebook;

public class FacebookRequestError {
    private final FacebookException exception;

    public FacebookRequestError(String message) {
        exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
