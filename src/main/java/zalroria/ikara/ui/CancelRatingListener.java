/*
 * Closes the rating dialog when its cancel button is tapped, without saving or sending any rating.
 */
package zalroria.ikara.ui;

import android.view.View;

final class CancelRatingListener implements View.OnClickListener {

	final RateLyricsDialog owner;

	CancelRatingListener(RateLyricsDialog o) {
		owner = o;
	}

	public final void onClick(View view) {
		owner.dismiss();
	}
}
