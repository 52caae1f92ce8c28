// Stand-in for Account Kit's AccountKitActivity: signs in the phone number given by the crush.accountkit.phone system property.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.util.UUID;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    /**
     * Only TOKEN exists in this stub, while Account Kit also has CODE.
     */
    public enum ResponseType {
        TOKEN
    }

    /**
     * No screen is shown here. The result is set and the activity finishes inside onCreate,
     * whereas Account Kit's activity runs its phone entry and SMS code flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        String phone = System.getProperty("crush.accountkit.phone");
        AccountKitLoginResult result;
        if (phone == null) {
            result = new AccountKitLoginResult(null, true);
        } else if (configuration == null || !phone.matches("\\+?[0-9]{5,15}")) {
            result = new AccountKitLoginResult(new AccountKitError(AccountKitError.Type.INVALID_PARAMETER,
                    configuration == null ? "No configuration" : "Invalid phone number"), false);
        } else {
            SharedPreferences sp = getSharedPreferences("accountkit_login", 0);
            String token = sp.getString(phone, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                sp.edit().putString(phone, token).apply();
            }
            String id = Long.toString(UUID.nameUUIDFromBytes(phone.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
            AccountKit.setCurrent(new Account(id, new PhoneNumber(phone)), new AccessToken(token));
            result = new AccountKitLoginResult(null, false);
        }
        setResult(result.wasCancelled() ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        finish();
    }
}
