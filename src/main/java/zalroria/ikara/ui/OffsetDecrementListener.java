/*
 * Lowers the shared lyric timing offset by one 100 ms step and shows the new value in the offset
 * label.
 */
package zalroria.ikara.ui;

import android.view.View;

final class OffsetDecrementListener implements View.OnClickListener {

	final PlayerView owner;

	OffsetDecrementListener(PlayerView o) {
		owner = o;
	}

	public final void onClick(View view) {
		PlayerView.offset--;
		owner.offsetText.setText(String.valueOf(PlayerView.offset));
	}
}
