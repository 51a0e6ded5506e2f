package zalroria.ikara.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import zalroria.ikara.AppInfo;
import zalroria.ikara.R;

/** Shares the AppInfo given as "request" (title and link) through the apps that take text. */
public class HelloFacebookSampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInfo item = (AppInfo) getIntent().getSerializableExtra("request");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, item.title);
		send.putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.storeUrl);
		startActivity(Intent.createChooser(send, getString(R.string.shareFacebook)));
		finish();
	}
}
