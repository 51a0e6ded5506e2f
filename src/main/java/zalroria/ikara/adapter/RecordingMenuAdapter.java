/*
 * Builds the list of actions offered in a recording context dialog and draws each one as an
 * icon-and-title row. The constructor picks the items from playerState. The idle state offers
 * lyric actions, the singing state offers actions keyed on recording.status, and the playback
 * state offers actions keyed on whether recording._id is set. The list is fixed once built.
 * getItemId returns each item's action id, so a click handler can identify the action wherever it
 * appears in the list.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.ContextMenuItem;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.PlayerFragment;

public final class RecordingMenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ContextMenuItem> items;

    /**
     * song is dereferenced only inside the STATE_IDLE branch and recording only inside the other
     * two, so each needs to be non-null only for the states that read it.
     */
    public RecordingMenuAdapter(Context context, int playerState, Song song, Recording recording) {
        items = new ArrayList<ContextMenuItem>();
        // All eleven candidate items are created up front and only those added below appear; a
        // playerState matching none of the three states leaves the menu empty.
        ContextMenuItem cmiPlayRecording = new ContextMenuItem(ContextMenuItem.PLAY_RECORDING, context.getResources().getString(R.string.playRecording), R.drawable.playicon);
        ContextMenuItem cmiSelectLyric = new ContextMenuItem(ContextMenuItem.SELECT_LYRIC, context.getResources().getString(R.string.selectAnotherLyric), R.drawable.lyric_selection);
        ContextMenuItem cmiEditLyrics = new ContextMenuItem(ContextMenuItem.EDIT_LYRICS, context.getResources().getString(R.string.editLyrics), R.drawable.lyrics_edit);
        ContextMenuItem cmiRating = new ContextMenuItem(ContextMenuItem.RATE_LYRICS, context.getResources().getString(R.string.ratingLyrics), R.drawable.rating);
        ContextMenuItem cmiEditRecording = new ContextMenuItem(ContextMenuItem.EDIT_RECORDING, context.getResources().getString(R.string.editrecording), R.drawable.editrecording);
        ContextMenuItem cmiDownloadToSdcard = new ContextMenuItem(ContextMenuItem.DOWNLOAD_TO_SDCARD, context.getResources().getString(R.string.downloadToSDCard), R.drawable.downloadtolocal);
        ContextMenuItem cmiRemoveFromSdcard = new ContextMenuItem(ContextMenuItem.DELETE, context.getResources().getString(R.string.removeFromSDCard), R.drawable.removefromlocal);
        ContextMenuItem cmiShareRecording = new ContextMenuItem(ContextMenuItem.SHARE_RECORDING, context.getResources().getString(R.string.shareRecording), R.drawable.share);
        ContextMenuItem cmiConvertToMp3 = new ContextMenuItem(ContextMenuItem.CONVERT_TO_MP3, context.getResources().getString(R.string.convertToMp3), R.drawable.convert);
        ContextMenuItem cmiUploadRecording = new ContextMenuItem(ContextMenuItem.UPLOAD_RECORDING, context.getResources().getString(R.string.uploadRecording), R.drawable.process);
        ContextMenuItem cmiUpdateRecording = new ContextMenuItem(ContextMenuItem.UPDATE_RECORDING, context.getResources().getString(R.string.updateRecording), R.drawable.update);

        // The offered options depend on the player state
        if (playerState == PlayerFragment.STATE_IDLE) {
            if (song.lyrics != null) {
                // Choosing another lyric is offered only when there are at least two: size 2 adds
                // it, size 1 does not.
                if (song.lyrics.size() > 1) {
                    items.add(cmiSelectLyric);
                }
                // Rating is offered only for a selected lyric whose owner is known, is not this
                // device's UUID, and has not yet been rated here.
                if (song.selectedLyric != null && null != song.selectedLyric.ownerId
                        && !song.selectedLyric.ownerId.equals(AppUtils.getDeviceUuid(context)) && null == song.selectedLyric.yourRating) {
                    items.add(cmiRating);
                }
            }
            // Edit lyrics is added in the idle state even when song.lyrics is null.
            items.add(cmiEditLyrics);
        }

        if (playerState == PlayerFragment.STATE_SINGING) {
            // Status 4 adds play and update, status 0 adds convert, status 1 or 2 adds upload, and
            // remove follows for every status, so status 4 yields play, update, remove.
            if (recording.status == 4) {
                items.add(cmiPlayRecording);
                items.add(cmiUpdateRecording);
            }

            if (recording.status == 0) {
                items.add(cmiConvertToMp3);
            }

            if (recording.status == 2 || recording.status == 1) {
                items.add(cmiUploadRecording);
            }

            items.add(cmiRemoveFromSdcard);
        }

        if (playerState == PlayerFragment.STATE_PLAYBACK) {
            // A recording with a local _id gets five items: play, edit, download, share and
            // remove. Without one it gets only play, download and share, with no editing or
            // removal.
            if (null != recording._id) {
                items.add(cmiPlayRecording);
                items.add(cmiEditRecording);
                items.add(cmiDownloadToSdcard);
                items.add(cmiShareRecording);
                items.add(cmiRemoveFromSdcard);
            } else {
                items.add(cmiPlayRecording);
                items.add(cmiDownloadToSdcard);
                items.add(cmiShareRecording);
            }
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the action constant, not the position, so an action keeps its id when earlier items
     * are absent.
     */
    public final long getItemId(int position) {
        return items.get(position).id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as given, and both its title and its icon are overwritten
        // below, so nothing stale remains.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.context_dialog_row, null);
        }

        TextView text = (TextView) vi.findViewById(R.id.title);
        ImageView image = (ImageView) vi.findViewById(R.id.icon);
        ContextMenuItem item = items.get(position);

        text.setText(item.title);
        image.setImageResource(item.icon);
        return vi;
    }
}
