/*
 * Hosts a web-based chat room inside a WebView, with a native message field, emoji popup and send
 * button. onCreate reads the room name and title from the intent extras, wires up the controls,
 * and loads the chat page with the user's URL-encoded account fields as query parameters. Typed
 * text, image emojis and picked recordings all go through sendMessage, which hands Base64 text to
 * a script function on the page. The emoji popup's backspace key opens RecordingsActivity; its
 * result, under request code 90, becomes an audio message. onDestroy stops the page's music before
 * tearing the WebView down.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import zalroria.ikara.R;
import zalroria.ikara.common.ContextHolder;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;

/**
 * The lint warning is suppressed because the chat page needs JavaScript enabled further down.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ChatRoomActivity extends AppCompatActivity {

    WebView webView;
    private EmojiconsPopup emojiPopup = null;
    RelativeLayout rootLayout;
    ProgressBar loadingBar;
    ImageView emojiButton;
    ImageView sendButton;
    EmojiconEditText messageInput;

    /**
     * Taken from the "roomName" and "naturalName" extras; both stay null when the intent has no
     * extras.
     */
    public String roomName;
    public String displayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_room);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            roomName = bundle.getString("roomName");
            displayName = bundle.getString("naturalName");
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(displayName);

        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button buttonExit = (Button) findViewById(R.id.buttonExitRoom);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageInput = (EmojiconEditText) findViewById(R.id.messageInput);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        webView = (WebView) findViewById(R.id.mWebView);
        emojiButton = (ImageView) findViewById(R.id.emojiButton);
        sendButton = (ImageView) findViewById(R.id.sendButton);

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEmojiPopup();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTypedMessage();
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the chat hides the keyboard. Returning false still lets the WebView
                // handle the touch for scrolling and links.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(ChatRoomActivity.this.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content)
                        .getWindowToken(), 0);

                return false;
            }
        });

        // The popup is anchored to the root layout and sized to match the soft keyboard's height,
        // so it can sit where the keyboard was.
        emojiPopup = new EmojiconsPopup(rootLayout, this);

        emojiPopup.setSizeForSoftKeyboard();

        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing the popup restores the smiley icon that toggleEmojiPopup swapped for
                // a keyboard icon.
                emojiButton.setImageResource(R.drawable.ic_sentiment_satisfied_white_24dp);
            }
        });

        emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardClose() {
                // The popup takes the keyboard's place, so it is closed when the keyboard goes
                // away.
                if (emojiPopup.isShowing())
                    emojiPopup.dismiss();
            }
        });

        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // Emojis whose text starts with "http" are image stickers and are sent at once as
                // "#img#" plus the address. Others are typed into the field.
                if(!emojicon.getEmoji().startsWith("http")) {
                    try {
                        if (messageInput == null || emojicon == null) {
                            return;
                        }

                        int start = messageInput.getSelectionStart();
                        int end = messageInput.getSelectionEnd();
                        // A negative start means the field has no cursor, so the emoji is
                        // appended. Otherwise it replaces the selection; min/max handle a
                        // backwards selection, so a selection from 5 back to 2 replaces characters
                        // 2 to 5.
                        if (start < 0) {
                            messageInput.append(emojicon.getEmoji());
                        } else {
                            messageInput.getText().replace(Math.min(start, end),
                                    Math.max(start, end),
                                    emojicon.getEmoji(), 0,
                                    emojicon.getEmoji().length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String emojiUrl = emojicon.getEmoji();
                    sendMessage("#img#" + emojiUrl);
                }
            }
        });

        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked() {
                // The backspace key is reused to pick a recording: the keyboard is hidden and
                // RecordingsActivity is started under request code 90, which onActivityResult
                // checks.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(ChatRoomActivity.this.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content)
                        .getWindowToken(), 0);

                //Open RecordingsActivity
                Intent intent = new Intent(ChatRoomActivity.this, RecordingsActivity.class);
                startActivityForResult(intent, 90);
            }
        });

        // The cache is cleared, so each visit fetches the chat page fresh.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner covers the time between a page starting and finishing to load.
                loadingBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        });

        // The chat page is loaded only for a Facebook-linked user; otherwise the WebView stays
        // blank.
        if (MainActivity.currentUser != null && MainActivity.currentUser.facebookId != null) {
            // name must be non-null before the encode call below, which has no null check.
            if (MainActivity.currentUser.name == null)
                MainActivity.currentUser.name = "Facebook User";

            // Empty defaults make any missing field an empty query parameter rather than the text
            // "null".
            String jid = "";
            String password = "";
            String nickname = "";
            String fid = "";
            String roomName = "";

            // Encoding keeps characters such as &, = or spaces in these values from breaking the
            // query string.
            if (MainActivity.currentUser.jid != null)
                jid = URLEncoder.encode(MainActivity.currentUser.jid);
            if (MainActivity.currentUser.password != null)
                password = URLEncoder.encode(MainActivity.currentUser.password);

            nickname = URLEncoder.encode(MainActivity.currentUser.name);

            if (MainActivity.currentUser.facebookId != null)
                fid = URLEncoder.encode(MainActivity.currentUser.facebookId);

            if (this.roomName != null)
                roomName = this.roomName;

            String url = "http://chat.example:8080/candy/mobile/index.jsp?jid=" + jid + "&password=" + password + "&nickname=" + nickname + "&fid=" + fid + "&roomName=" + roomName;
            webView.loadUrl(url);
        }

        // Before Android 4.2 a page's script could reach every public method of the bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.addJavascriptInterface(new ContextHolder(this), "JavaInterface");
    }

    /**
     * Toggles between the emoji popup and the keyboard, and switches the button icon to match.
     */
    public final void toggleEmojiPopup() {
        if (!emojiPopup.isShowing()) {

            if (emojiPopup.isKeyBoardOpen()) {
                //If keyboard is visible, simply show the emoji popup
                emojiPopup.showAtBottom();
                emojiButton.setImageResource(R.drawable.ic_keyboard_white_24dp);
            } else {

                //Open emoji popup first, wait for keyboard to popup,
                //then adjust popup size as per keyboard size
                messageInput.setFocusableInTouchMode(true);
                messageInput.requestFocus();
                // With the keyboard closed, the popup waits for the keyboard that showSoftInput is
                // about to open, and then takes its size.
                emojiPopup.showAtBottomPending();

                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                emojiButton.setImageResource(R.drawable.ic_keyboard_white_24dp);
            }
        } else {
            emojiPopup.dismiss();
        }
    }

    /**
     * The field is cleared before sending; empty text is still sent.
     */
    public final void sendTypedMessage() {
        String message = this.messageInput.getText().toString();
        this.messageInput.getText().clear();
        sendMessage(message);
    }

    /**
     * Base64 keeps quotes, newlines and non-ASCII text from breaking out of the quoted javascript:
     * argument; the page's sendBase64Message receives only the encoded form.
     */
    private void sendMessage(String message)  {
        try {
            final String b64 = zalroria.ikara.common.Base64.encode(message.getBytes("UTF-8"));
            webView.loadUrl("javascript:sendBase64Message('" + b64 + "')");
        } catch (UnsupportedEncodingException exception) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            exception.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Only a successful result from the recordings picker is handled; cancelling sends
        // nothing.
        if (requestCode == 90) {
            if (resultCode == RESULT_OK) {
                // The picked recording arrives as JSON under the "selected_recording" extra.
                Recording mSelectedRecording = Utils.fromJson(Recording.class, data.getExtras().getString("selected_recording"));

                // An audio message needs a playable online mp3. It is sent as "#raudio#" + id +
                // "#" + song name + "#" + mp3 address, preferring the online id when it is set and
                // non-zero, and the local _id otherwise.
                if(mSelectedRecording.onlineMp3Recording != null) {
                    if(mSelectedRecording.onlineId != null && mSelectedRecording.onlineId != 0){
                        this.sendMessage("#raudio#" + mSelectedRecording.onlineId + "#" + mSelectedRecording.song.songName + "#" + mSelectedRecording.onlineMp3Recording);
                    }
                    else {
                        this.sendMessage("#raudio#" + mSelectedRecording._id + "#" + mSelectedRecording.song.songName + "#" + mSelectedRecording.onlineMp3Recording);
                    }
                } else {
                    Utils.showToast(this, this.getResources().getString(R.string.bai_duyet_khong_mp3));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The page's music is stopped first, while the page is still loaded; then the page is
        // blanked, the bridge removed and the WebView destroyed.
        webView.loadUrl("javascript:stopMusic()");
        webView.loadUrl("about:blank");
        webView.removeJavascriptInterface("JavaInterface");
        webView.destroy();
    }
}
