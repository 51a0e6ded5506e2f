// Stands in for Facebook AccountKit's AccountKitActivity. It shows nothing: it finishes at once with an
// AccountKitLoginResult under AccountKitLoginResult.RESULT_KEY for the phone number in the system
// property accountkit.phone (RESULT_OK; access token "token-<phone>" for ResponseType.TOKEN,
// authorization code "code-<phone>" for ResponseType.CODE), or a cancelled one (RESULT_CANCELED) when
// the property is unset.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = System.getProperty("accountkit.phone");
        AccountKitLoginResult result;
        if (phone == null || phone.trim().isEmpty()) {
            result = new AccountKitLoginResult(null, null, true);
            setResult(RESULT_CANCELED, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        } else {
            phone = phone.trim();
            Object extra = getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
            boolean code = extra instanceof AccountKitConfiguration
                    && ((AccountKitConfiguration) extra).getResponseType() == ResponseType.CODE;
            result = code ? new AccountKitLoginResult(null, "code-" + phone, false)
                    : new AccountKitLoginResult(new AccessToken("token-" + phone, phone), null, false);
            setResult(RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        }
        finish();
    }
}
