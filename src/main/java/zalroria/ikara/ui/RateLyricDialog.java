/*
 * Shows a title-less dialog in which the user rates the song's selected lyric; accepting sends the
 * rating to the server, adds it into the lyric's locally held totals and closes the dialog, while
 * cancel just closes it.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.Song;

public class RateLyricDialog extends Dialog {

	public RateLyricDialog(final Context context, final Song song) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout view = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rate_lyric_dialog, null);

		final RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.ratingBar);
		final Button acceptButton = (Button) view
				.findViewById(R.id.acceptButton);
		final Button cancelButton = (Button) view
				.findViewById(R.id.cancelButton);

		setContentView(view);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Any rating change enables the accept button.
				acceptButton.setEnabled(true);
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rating is rounded to the nearest whole number, so 3.5 stars gives 4.
				song.selectedLyric.yourRating = Math.round(ratingBar
						.getRating());
				Server.sendLyricRating(context, song);
				// Null totals count as zero before the new rating is added: with both null and a
				// rating of 4, totalRating becomes 4 and ratingCount 1.
				if (song.selectedLyric.totalRating == null)
					song.selectedLyric.totalRating = 0l;
				if (song.selectedLyric.ratingCount == null)
					song.selectedLyric.ratingCount = 0l;
				song.selectedLyric.totalRating = song.selectedLyric.totalRating
						+ song.selectedLyric.yourRating;
				song.selectedLyric.ratingCount = song.selectedLyric.ratingCount + 1;
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
