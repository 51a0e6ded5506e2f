/*
 * Shows a preview screen before sharing: the recording's thumbnail, song name and a "share to your
 * image" line, plus a message field with the soft keyboard opened at once. The Recording and an
 * optional list of image URLs come from the intent extras "recording" and "images". Both the OK
 * button and the action bar's up arrow hide the keyboard and then finish the activity.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

public class ShareFacebookWithMessageActivity extends AppCompatActivity {
    ArrayList<String> images;
    Recording recording;
    EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(getResources().getString(R.string.share_to_facebook));
        setContentView(R.layout.facebook_alert_with_text_only);


        // The "recording" extra must be present: recording and recording.song are used below
        // without null checks.
        this.recording = (Recording) this.getIntent().getSerializableExtra("recording");
        // This is an unchecked cast of a serializable extra. A missing "images" extra gives null,
        // which the thumbnail branch below checks for.
        this.images = (ArrayList<String>) this.getIntent().getSerializableExtra("images");

        Button btnOk = (Button) findViewById(R.id.btnSaveName);
        ImageView thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
        TextView songNameView = (TextView) findViewById(R.id.songNameView);
        TextView yourNameView = (TextView) findViewById(R.id.txtShareToYourImage);
        messageInput = (EditText) findViewById(R.id.txtShareMessage);
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard for the message field as soon as the screen is built, before the user
        // touches it.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // The thumbnail source is chosen in this order: the first entry of images, then
        // recording.thumbnailImageUrl, then song.thumbnailUrl, then the loading_music drawable
        // itself. For example, with images empty, thumbnailImageUrl null and song.thumbnailUrl
        // set, the song thumbnail is loaded.
        if (this.images != null && this.images.size() > 0) {
            Picasso.with(this)
                    .load(this.images.get(0))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.loading_music)
                    .into(thumbnailImageView);
        } else {
            if (this.recording.thumbnailImageUrl != null) {
                Picasso.with(this)
                        .load(this.recording.thumbnailImageUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.loading_music)
                        .into(thumbnailImageView);
            } else if (this.recording.song.thumbnailUrl != null) {
                Picasso.with(this)
                        .load(this.recording.song.thumbnailUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.loading_music)
                        .into(thumbnailImageView);
            } else {
                Picasso.with(this)
                        .load(R.drawable.loading_music)
                        .fit()
                        .centerCrop()
                        .into(thumbnailImageView);
            }
        }
        songNameView.setText(this.recording.song.songName);

        // The owner's name is used only when it has non-blank text; because of trim(), a name made
        // only of spaces counts as missing.
        if (this.recording.owner != null && this.recording.owner.name != null && !this.recording.owner.name.trim().equals("")) {
            yourNameView.setText(String.format(getResources().getString(R.string.share_to_your_image_text),
                    this.recording.owner.name));

        } else {
            // A null yourName is replaced on the Recording object itself with the default singer
            // name in angle brackets, so the change stays on this instance for later reads.
            if (this.recording.yourName == null) {
                this.recording.yourName = "<" + getResources().getString(R.string.default_singer_name) + ">";
            }
            yourNameView.setText(String.format(getResources().getString(R.string.share_to_your_image_text),
                    this.recording.yourName));
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared before the keyboard is toggled and the activity finishes.
                messageInput.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(
                        InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow does the same as the OK button: it toggles the keyboard off, finishes,
            // and reports the item as handled.
            case android.R.id.home:
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(
                        InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
