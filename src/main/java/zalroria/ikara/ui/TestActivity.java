/*
 * Shows the activity_test layout as the activity's whole content, with no further setup.
 */
package zalroria.ikara.ui;

import android.app.Activity;
import android.os.Bundle;

import zalroria.ikara.R;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
