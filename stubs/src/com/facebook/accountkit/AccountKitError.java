// Stand-in for Account Kit's AccountKitError.
package com.facebook.accountkit;

public class AccountKitError {
    /**
     * Only two types exist in this stub, fewer than in Account Kit's Type enum.
     */
    public enum Type {
        INVALID_PARAMETER("Invalid parameter"),
        LOGIN_INVALIDATED("Login invalidated");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;
    private final String userFacingMessage;

    public AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }
}
