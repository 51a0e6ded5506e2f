/*
 * Builds a title-less dialog with a star bar and save and cancel buttons for rating a song's
 * selected lyrics. The listeners do the work: changing the stars enables save, save records and
 * sends the rating, and cancel just closes the dialog.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Song;

public final class RateLyricsDialog extends Dialog {

	public RateLyricsDialog(MainActivity a, final Song song) {
		super(a);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.rate_lyrics_dialog, null);
		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.reviewStars);
		final Button saveButton = (Button) layout.findViewById(R.id.reviewWriteAccept);
		Button cancelButton = (Button) layout.findViewById(R.id.reviewWriteCancel);
		setContentView(layout);
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this, saveButton));
		// Save receives the rating bar itself, so the stars are read only when it is tapped.
		saveButton.setOnClickListener(new RateSubmitListener(this, song, ratingBar, a));
		cancelButton.setOnClickListener(new CancelRatingListener(this));
	}
}
