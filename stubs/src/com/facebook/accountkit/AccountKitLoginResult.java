// Stand-in for Account Kit's AccountKitLoginResult: the outcome AccountKitActivity returns.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This result carries only an error and a cancel flag, while Account Kit's result also gives the
 * access token and authorization code.
 */
public class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(AccountKitError error, boolean cancelled) {
        this.error = error;
        this.cancelled = cancelled;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error == null ? -1 : error.getErrorType().ordinal());
        dest.writeString(error == null ? null : error.getUserFacingMessage());
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            int type = in.readInt();
            String message = in.readString();
            return new AccountKitLoginResult(type < 0 ? null : new AccountKitError(AccountKitError.Type.values()[type], message), in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
