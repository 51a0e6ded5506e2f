/*
 * Calls the API's lyric-rating request for the song on its own thread, so the tap that started it
 * does not wait.
 */
package zalroria.ikara.ui;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.serializable.Song;

final class RatingSyncThread extends Thread {

	final RateSubmitListener owner;
	private final MainActivity activity;
	private final Song song;

	RatingSyncThread(RateSubmitListener r, MainActivity a, Song s) {
		owner = r;
		activity = a;
		song = s;
	}

	public final void run() {
		IkaraApi.rateLyrics(activity, song);
	}
}
