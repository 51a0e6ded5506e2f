/*
 * When the loaded track plays to its end, returns the player to its paused look: play icon,
 * disabled seek bar and no further progress ticks.
 */
package zalroria.ikara.ui;

import static zalroria.ikara.ui.PlayerView.handler;
import static zalroria.ikara.ui.PlayerView.progressTicker;
import static zalroria.ikara.ui.PlayerView.seekBar;

import android.media.MediaPlayer;

import zalroria.ikara.R;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	final PlayerLoadTask owner;

	PlaybackCompletionListener(PlayerLoadTask o) {
		owner = o;
	}

	public final void onCompletion(MediaPlayer mp) {
		// Reaches the player view through the load task that registered this listener.
		owner.owner.playPauseButton.setImageResource(R.drawable.play36p);
		seekBar.setEnabled(false);
		if (handler != null && progressTicker != null) {
			handler.removeCallbacks(progressTicker);
		}
	}
}
