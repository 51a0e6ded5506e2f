/*
 * Gives fragments a static helper that shows NetwordDialog on the given context only for a
 * SocketTimeoutException.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.net.SocketTimeoutException;

public class BaseFragment extends Fragment {
    public static void showNetworkErrorIfTimeout(Throwable t, final Context c) {
        if (t instanceof SocketTimeoutException) {
            new NetwordDialog(c).show();
        }
    }
}
