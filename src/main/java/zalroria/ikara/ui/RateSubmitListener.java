/*
 * Saves the chosen star rating on the song's selected lyric, sends it on a separate thread,
 * updates the local totals and closes the dialog.
 */
package zalroria.ikara.ui;

import android.view.View;
import android.widget.RatingBar;

import zalroria.ikara.serializable.Song;

final class RateSubmitListener implements View.OnClickListener {

	final RateLyricsDialog owner;
	private final Song song;
	private final RatingBar ratingBar;
	private final MainActivity activity;

	RateSubmitListener(RateLyricsDialog r, Song s, RatingBar r2, MainActivity a) {
		owner = r;
		song = s;
		ratingBar = r2;
		activity = a;
	}

	public final void onClick(View view) {
		// Stars are rounded to a whole number, e.g. 3.5 becomes 4.
		song.selectedLyric.yourRating = Math.round(ratingBar.getRating());
		RatingSyncThread t = new RatingSyncThread(this, activity, song);
		t.start();
		// Missing totals start at zero so the additions below do not unbox null.
		if (song.selectedLyric.totalRating == null) {
			song.selectedLyric.totalRating = 0L;
		}
		if (song.selectedLyric.ratingCount == null) {
			song.selectedLyric.ratingCount = 0L;
		}
		song.selectedLyric.totalRating += song.selectedLyric.yourRating;
		song.selectedLyric.ratingCount++;
		owner.dismiss();
	}
}
