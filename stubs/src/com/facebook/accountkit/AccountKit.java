// Stand-in for Account Kit's AccountKit: the account AccountKitActivity signed in, for this process.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    private static Account account;
    private static AccessToken accessToken;

    public static synchronized void setCurrent(Account currentAccount, AccessToken currentAccessToken) {
        account = currentAccount;
        accessToken = currentAccessToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return accessToken;
    }

    /** Answers on the main thread. */
    public static synchronized void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final Account current = account;
        // Answers from memory, while Account Kit fetches the account from its servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) callback.onSuccess(current);
            else callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "No account is signed in"));
        });
    }
}
