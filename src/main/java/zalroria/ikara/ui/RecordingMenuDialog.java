/*
 * Shows a title-less list dialog of actions for one recording, built by RecordingMenuAdapter from
 * the player state, song and recording; taps go to RecordingMenuClickListener with the same song
 * and recording. Whenever the dialog stops, including after a tap dismisses it, the activity's
 * player flag is cleared.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingMenuAdapter;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public final class RecordingMenuDialog extends Dialog {

	private MainActivity activity;

	public RecordingMenuDialog(MainActivity a, int playerState, Song s, Recording r) {
		super(a);
		activity = a;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.context_dialog, null);
		ListView listView = (ListView) layout.findViewById(R.id.listView1);
		ListAdapter adapter = new RecordingMenuAdapter(a, playerState, s, r);
		listView.setAdapter(adapter);
		setContentView(layout);
		// The listener holds this dialog so it can dismiss it after each tap.
		listView.setOnItemClickListener(new RecordingMenuClickListener(this, a, s, r));
	}

	@Override
	protected final void onStop() {
		super.onStop();
		activity.clearPlayerFlag();
	}
}
