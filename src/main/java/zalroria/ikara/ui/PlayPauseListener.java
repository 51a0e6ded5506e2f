/*
 * Toggles the shared media player between playing and paused from the play/pause button, keeping
 * the button icon, seek bar and progress ticker in step with the player state.
 */
package zalroria.ikara.ui;

import static zalroria.ikara.ui.PlayerView.handler;
import static zalroria.ikara.ui.PlayerView.karaokeRenderer;
import static zalroria.ikara.ui.PlayerView.mediaPlayer;
import static zalroria.ikara.ui.PlayerView.progressTicker;
import static zalroria.ikara.ui.PlayerView.seekBar;

import android.view.View;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;

final class PlayPauseListener implements View.OnClickListener{

	final PlayerView owner;

	PlayPauseListener(PlayerView o) {
		owner = o;
	}

	public final void onClick(View v) {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					owner.playPauseButton.setImageResource(R.drawable.play36p);
					seekBar.setEnabled(false);
					if (handler != null && progressTicker != null) {
						handler.removeCallbacks(progressTicker);
					}
				} else {
					mediaPlayer.start();
					// Restarts the 100 ms ticker removed on pause; without it the lyrics and time
					// label would stay frozen.
					handler.postDelayed(progressTicker, 100);
					owner.playPauseButton.setImageResource(R.drawable.pause36p);
					seekBar.setEnabled(true);
					karaokeRenderer.reset();
				}
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from a player in the wrong state is only logged.
			AppUtils.logException(e);
		}
	}
}
