/*
 * Seeks the shared player, in milliseconds, to where the user releases the seek bar and resets the
 * karaoke display.
 */
package zalroria.ikara.ui;

import static zalroria.ikara.ui.PlayerView.karaokeRenderer;
import static zalroria.ikara.ui.PlayerView.mediaPlayer;

import android.widget.SeekBar;

import zalroria.ikara.common.AppUtils;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final PlayerView owner;

	SeekBarListener(PlayerView o) {
		owner = o;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	public final void onStopTrackingTouch(SeekBar sb) {
		try {
			// Seeking is ignored while paused; the seek bar is disabled then as well.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				int position = sb.getProgress();
				mediaPlayer.seekTo(position);
				karaokeRenderer.reset();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}
}
