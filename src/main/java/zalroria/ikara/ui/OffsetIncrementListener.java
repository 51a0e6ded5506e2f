/*
 * Raises the shared lyric timing offset by one 100 ms step and shows the new value in the offset
 * label.
 */
package zalroria.ikara.ui;

import android.view.View;

final class OffsetIncrementListener implements View.OnClickListener {

	final PlayerView owner;

	OffsetIncrementListener(PlayerView o) {
		owner = o;
	}

	public final void onClick(View view) {
		PlayerView.offset++;
		owner.offsetText.setText(String.valueOf(PlayerView.offset));
	}
}
