/*
 * Runs every 100 ms on the shared handler while the track plays, pushing the playback position
 * into the karaoke display, the time label and the seek bar.
 */
package zalroria.ikara.ui;

import static zalroria.ikara.ui.PlayerView.durationText;
import static zalroria.ikara.ui.PlayerView.handler;
import static zalroria.ikara.ui.PlayerView.karaokeRenderer;
import static zalroria.ikara.ui.PlayerView.mediaPlayer;
import static zalroria.ikara.ui.PlayerView.offset;
import static zalroria.ikara.ui.PlayerView.positionText;
import static zalroria.ikara.ui.PlayerView.seekBar;
import static zalroria.ikara.ui.PlayerView.timeText;

import zalroria.ikara.common.AppUtils;

final class PlaybackTicker implements Runnable {

	public final void run() {
		try {
			if (mediaPlayer.isPlaying()) {
				// Reposts itself before doing the work, so it stops on its own once the player is
				// no longer playing.
				handler.postDelayed(this, 100);
				// For example, position 12000 ms with offset -3 gives (12000 - 300) / 1000 = 11.7
				// seconds for the display.
				int pos = mediaPlayer.getCurrentPosition();
				// the offset is counted in steps of 100 ms
				karaokeRenderer.updatePosition(((float) pos + offset * 100) / 1000);
				positionText = AppUtils.formatTimeMillis(pos);
				timeText.setText(new StringBuilder(String.valueOf(positionText)).append("/").append(durationText).toString());
				seekBar.setProgress(pos);
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}
}
