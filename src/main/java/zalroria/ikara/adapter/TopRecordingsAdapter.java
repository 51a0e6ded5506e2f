/*
 * Shows recordings as rows with title, performer, message, like and comment counts and action
 * buttons, binding each button to a listener that holds this adapter and the row's recording. The
 * listeners read the package-private context and recordings fields. They launch activities and
 * dialogs through context, and WebClickListener looks up its recording in recordings by position
 * at click time. PlayClickListener calls notifyDataSetChanged after toggling playback, which makes
 * getView redraw the play or pause icon from recording.isPlaying.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

public final class TopRecordingsAdapter extends BaseAdapter {
    /**
     * The listeners use this to start activities and show dialogs, and PlayClickListener casts it
     * to MainActivity.
     */
    Context context;
    /**
     * The initial empty list is replaced by the constructor argument, which is held by reference
     * rather than copied.
     */
    ArrayList<Recording> recordings = new ArrayList<Recording>();
    private LayoutInflater inflater = null;

    public TopRecordingsAdapter(Context c, ArrayList<Recording> recordings) {
        super();
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recordings = recordings;
    }

    public final int getCount() {
        return recordings.size();
    }

    public final Object getItem(int position) {
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size());
        }
        return null;
    }

    public final long getItemId(int position) {
        long id = 0;
        if (position < recordings.size()) {
            // The id is the position itself, or 0 when out of range, so an id follows the slot
            // rather than the recording when the list changes.
            id = position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size());
        }
        return id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // The layout is inflated only when no recycled view is given; every listener and text
            // is then reassigned for the new position.
            vi = inflater.inflate(R.layout.toprecordings_row, null);
        }
        TextView songName = (TextView) vi.findViewById(R.id.songName);
        TextView singerName = (TextView) vi.findViewById(R.id.singerName);
        TextView message = (TextView) vi.findViewById(R.id.message);
        ImageButton playButton = (ImageButton) vi.findViewById(R.id.playButton);
        ImageButton likeButton = (ImageButton) vi.findViewById(R.id.likeButton);
        TextView likeCounter = (TextView) vi.findViewById(R.id.likeCounter);
        ImageButton commentButton = (ImageButton) vi.findViewById(R.id.commentButton);
        TextView commentCounter = (TextView) vi.findViewById(R.id.commentCounter);
        ImageButton deleteButton = (ImageButton) vi.findViewById(R.id.deleteButton);
        ImageButton downloadButton = (ImageButton) vi.findViewById(R.id.downloadButton);
        ImageButton webButton = (ImageButton) vi.findViewById(R.id.webButton);
        ImageButton shareButton = (ImageButton) vi.findViewById(R.id.shareButton);

        // Requires position below recordings.size(), because this read happens before the range
        // check further down.
        final Recording recording = recordings.get(position);
        // The delete button is hidden on every row, and INVISIBLE keeps its layout space; its
        // listener is still bound below.
        deleteButton.setVisibility(View.INVISIBLE);
        
        // New listeners are made on each call so that a recycled row's buttons act on the
        // recording now shown, not the one shown there before.
        downloadButton.setOnClickListener(new DownloadClickListener(this, recording));
        // Passes the index rather than the recording, so the click resolves whichever recording
        // sits at that index at that moment.
        webButton.setOnClickListener(new WebClickListener(this, position));
        shareButton.setOnClickListener(new ShareClickListener(this, recording));
        deleteButton.setOnClickListener(new DeleteClickListener(this, recording));
        commentCounter.setOnClickListener(new CommentCounterClickListener(this, recording));
        commentButton.setOnClickListener(new CommentClickListener(this, recording));
        likeCounter.setOnClickListener(new LikeCounterClickListener(this, recording));
        likeButton.setOnClickListener(new LikeClickListener(this, recording));
        playButton.setOnClickListener(new PlayClickListener(this, recording));
        // The icon reflects isPlaying as of this call and changes on the next redraw, such as the
        // one PlayClickListener triggers.
        if(recording.isPlaying){
        	playButton.setBackgroundResource(R.drawable.pause36p);
        }else{
        	playButton.setBackgroundResource(R.drawable.play36p);
        }

        if (position < recordings.size()) {
            Recording recording1 = recordings.get(position);
            songName.setText(recording1.song.songName);
            if(recording1.yourName != null){
            	// A null yourName shows the updating text after the performer label instead of a
            	// name.
            	singerName.setText(context.getString(R.string.performerLabel) + recording1.yourName);
            }else{
            	singerName.setText(context.getString(R.string.performerLabel) + context.getString(R.string.updating));
            }
            
            if(recording1.message != null){
            	message.setText(context.getString(R.string.messageLabel) + recording1.message);
            }else{
            	// A null message shows the label followed by an ellipsis.
            	message.setText(context.getString(R.string.messageLabel) + "...");
            }
            
            if(recording1.noLike == null){
            	// A null count is stored back as 0 on the recording itself, so later reads and
            	// redraws see 0 rather than null.
            	recording1.noLike = (long) 0;
            }
            
            likeCounter.setText(recording1.noLike.toString());
            
            if(recording1.noComment == null){
            	// Same defaulting as for likes, so toString below never meets a null count.
            	recording1.noComment = (long) 0;
            }
            
            commentCounter.setText(recording1.noComment.toString());
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getView(position=" + position + ") data.size() = " + recordings.size());
        }
        
        return vi;
    }
}
