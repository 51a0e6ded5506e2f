/*
 * Shows one web page, whose address comes from the launching intent's "url" extra, in a WebView
 * with a progress bar, a reload button and an exit button. Reload loads the same url again, and
 * exit finishes the activity. For a url containing "recording.jsp", both exit and the back key
 * first call stopWebView to move the WebView off that page. JavaScript is enabled, and on API 17
 * and later a ContextHolder bridge is exposed to page script as "JavaInterface".
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.ContextHolder;

public class IkaraWebActivity extends Activity {
	private ImageButton exitButton;
	private ImageButton reloadButton;
	WebView webView = null;
	String url;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry an extras bundle holding a "url" string; the field is
		// read again later by the buttons and by onBackPressed.
		url = extras.getString("url");
		AppUtils.logDebug(url);
		setContentView(R.layout.activity_web);
		webView = (WebView) findViewById(R.id.webView1);
		exitButton = (ImageButton) findViewById(R.id.exitButton);
		reloadButton = (ImageButton) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.loadUrl(url);
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only recording pages are moved off before finishing; other pages are just
				// closed.
				if (url.contains("recording.jsp")) {
					stopWebView();
				}
				finish();
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The bar is shown from each page start until that page finishes, including loads started
		// by reload.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
		webView.loadUrl(url);
		// Before Android 4.2 a page's script could reach every public method of the bridge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new ContextHolder(this), "JavaInterface");
		webView.requestFocus(View.FOCUS_DOWN);
		// Returning false leaves the touch for the WebView to handle as usual; the listener only
		// makes the WebView take focus on a press or release.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed runs first, so for a recording page the WebView is moved off the
		// page after finishing has been requested.
		if (url.contains("recording.jsp")) {
			stopWebView();
		}

	}

	/**
	 * Replaces the current page by loading a local asset URL; only if that call throws does it
	 * invoke WebView.onPause through reflection, and a failure there is only printed.
	 */
	public final void stopWebView() {
		try {
			webView.loadUrl("file:///android_asset/nonexistent.html");

		} catch (Exception e) {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(webView, (Object[]) null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
}
