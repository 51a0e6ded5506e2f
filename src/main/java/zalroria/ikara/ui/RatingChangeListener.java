/*
 * Enables the rating dialog's save button as soon as the star rating changes, whether by touch or
 * from code.
 */
package zalroria.ikara.ui;

import android.widget.Button;
import android.widget.RatingBar;

final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

	final RateLyricsDialog owner;
	private final Button saveButton;

	RatingChangeListener(RateLyricsDialog o, Button s) {
		owner = o;
		saveButton = s;
	}

	public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
		saveButton.setEnabled(true);
	}
}
