/*
 * Toggles playback of a recording from its row's play button, then refreshes the list so the
 * button icon follows the recording's isPlaying flag.
 */
package zalroria.ikara.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

final class PlayClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;
    private final Recording recording;

    PlayClickListener(TopRecordingsAdapter owner, Recording recording) {
        this.owner = owner;

        this.recording = recording;
    }

    public final void onClick(View v) {
        // Requires owner.context to be a MainActivity, otherwise the cast fails.
        if(recording.isPlaying == false){
    		((MainActivity) owner.context).playRecordingWithAd(recording);
    	}else{
    		((MainActivity) owner.context).stopPlayback();
    	}
    	// Redrawing the rows lets getView choose the play or pause icon again.
    	owner.notifyDataSetChanged();
    }
}
