/*
 * Gives activities a timeout dialog helper and handles the Account Kit login result for request
 * code 94, passing a successful token on to InformationAccounkitActivity.
 */
package zalroria.ikara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitLoginResult;

import java.net.SocketTimeoutException;

import zalroria.ikara.common.Utils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Only a SocketTimeoutException shows NetwordDialog; any other throwable, and null, are
     * ignored.
     */
    public final void showNetworkErrorIfTimeout(Throwable t) {
        if (t instanceof SocketTimeoutException) {
            new NetwordDialog(this).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request 94, data must carry the result extra, since it is read without a null
            // check.
            case 94:
                AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
                String toastMessage;
                // Error and cancel both clear MainActivity.loggingIn, but only an error shows a
                // toast. On success the flag is left unchanged, and only the token string is
                // passed on, under "accessToken".
                if (loginResult.getError() != null) {
                    MainActivity.loggingIn = false;
                    toastMessage = loginResult.getError().getErrorType().getMessage();
                    Utils.showToast(this, toastMessage);
                } else if (loginResult.wasCancelled()) {
                    MainActivity.loggingIn = false;
                } else {
                    final Intent dn = new Intent(BaseActivity.this,
                            InformationAccounkitActivity.class);
                    Bundle bd = new Bundle();
                    AccessToken token = loginResult.getAccessToken();
                    bd.putSerializable("accessToken",token.getToken());

                    dn.putExtras(bd);
                    startActivity(dn);
                }
        }
    }
}
