/*
 * Shows details for one recording passed in the intent: a header bound through RecordingViewHolder
 * and, when the recording has an online URL, a comments-only web page in a JavaScript-enabled
 * WebView. Without an online URL, it fetches the recording from the server with a signed request
 * and binds the header from the result, leaving the WebView unloaded. The web client reloads the
 * page once after a login-success page finishes, and the WebView is pointed at a blank page when
 * the activity is destroyed.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.Recording;

public class RecordingInfoActivity extends AppCompatActivity {
    WebView webView;
    Recording recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_info);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras, recording stays null, and the code below reads it unconditionally, so
        // callers must always pass one under the "recording" key.
        if (bundle != null)
            recording = (Recording) bundle.getSerializable("recording");

        TextView textView = (TextView) findViewById(R.id.action_bar_title);
        textView.setText(this.getResources().getString(R.string.recording_info));

        ((RelativeLayout) findViewById(R.id.action_bar_back_group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingInfoActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.action_bar_button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingInfoActivity.this.finish();
            }
        });

        webView = (WebView) this.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);

        // Installing a WebChromeClient lets the page's JavaScript alerts be shown; the override
        // keeps the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // A per-client flag, so the reload below happens at most once for this WebView.
            private boolean loginReloaded = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished URL containing login_success.php is loaded a second time; without the
                // flag, each reload would finish on the same URL and reload again.
                if (!loginReloaded && url.contains("login_success.php")) {
                    loginReloaded = true;
                    webView.loadUrl(url);
                }
            }
        });

        if (recording.onlineRecordingUrl != null) {
            RecordingViewHolder holder = new RecordingViewHolder(this, this.findViewById(R.id.recording_view_holder));
            holder.bind(recording);

            // Query flags request the comments-only view without avatars; for a linked Facebook
            // account, its id and password are URL-encoded and appended.
            String linkUrl = recording.onlineRecordingUrl + "?onlycomment=true&noavatar=true"
                    + (MainActivity.currentUser.facebookId != null ?
                    ("&facebookId=" + URLEncoder.encode(MainActivity.currentUser.facebookId) + "&password="
                            + URLEncoder.encode(MainActivity.currentUser.password)) : "");
            webView.loadUrl(linkUrl);
        } else {
            GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
            getRecordingRequest.userId = Utils.getCachedDeviceId(this);
            getRecordingRequest.recordingId = recording.recordingId;
            getRecordingRequest.language = AppConstants.language;
            // The request is serialized to JSON and signed with DigitalSignature2, and the signed
            // string is the only argument sent.
            String signed = DigitalSignature2.sign(Utils.toJson(getRecordingRequest));
            Server.api.getRecording(signed).enqueue(new Callback<GetRecordingResponse>() {

                @Override
                public final void onResponse(Response<GetRecordingResponse> response) {
                    GetRecordingResponse body = response.body();
                    Recording r = body != null ? body.recording : null;
                    // A null body, or a body without a recording, leaves the header unbound; a
                    // network failure is ignored as well.
                    if (r != null) {
                        RecordingViewHolder holder = new RecordingViewHolder(RecordingInfoActivity.this, RecordingInfoActivity.this.findViewById(R.id.recording_view_holder));
                        holder.bind(r);
                    }
                }

                @Override
                public final void onFailure(Throwable t) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading about:blank after destruction replaces the page so that its content and scripts
        // stop.
        webView.loadUrl("about:blank");
    }

}
