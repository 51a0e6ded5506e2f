/*
 * Feeds a RecyclerView with duet recordings framed by a header row at position 0 and a progress
 * footer at the last position, so the adapter always reports two more rows than it has recordings.
 * getItemViewType and onCreateViewHolder agree on three view types, and onBindViewHolder shifts
 * each item position down by one to index the list. Each item row shows song, owner, duet count
 * and thumbnail, and wires two taps: the action button either hands the recording as JSON to an
 * external app or opens AskDuetActivity, while a tap on the row reuses or restarts the shared
 * player held statically by MainActivity. The footer spinner stays visible until
 * setLoadingComplete raises a flag that is read at the footer's next bind.
 */
package zalroria.ikara.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;

/**
 * Adapter for RecyclerView to show recordings for announcing duet.
 *
 */
public class GetAsk4DuetRecordingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts false; once setLoadingComplete sets it, the footer hides its progress layout on each
     * later bind, and nothing here clears it again.
     */
    boolean loadingComplete;
    /**
     * Holds the caller's list by reference, so rows follow whatever the caller puts in it once the
     * RecyclerView is told to refresh; index i is shown at adapter position i + 1.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();
    private Context context;

    public GetAsk4DuetRecordingAdapter(Context context, ArrayList<Recording> data) {
        this.context = context;
        recordings = data;
    }

    /**
     * Picks the layout from the type computed by getItemViewType; onBindViewHolder casts each
     * holder to the matching class, so the two methods must keep agreeing on the type values.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewrow_headersmooth, parent, false);
            holder = new HeaderSmoothViewHolder(v);
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_footer_row, parent, false);
            holder = new ProgressViewHolder(v);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ask4duet_row, parent, false);
            holder = new GetAsk4DuetViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        /* The first row is the header, the last one the progress footer */
        boolean isHeader = position == 0;
        if (!isHeader) {
            if (isFooterPosition(position)) {
                // The footer is rebound whenever it scrolls back into view, so the flag is
                // rechecked there; GONE rather than INVISIBLE also releases the space the spinner
                // took.
                if (loadingComplete) {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.GONE);
                } else {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Subtracts the header row: with 3 recordings the count is 5, positions 1 to 3 map
                // to indexes 0 to 2, and position 4 is the footer handled above.
                final Recording currentNotification = recordings.get(position - 1);

                ((GetAsk4DuetViewHolder) holder).songNameView.setText(currentNotification.song.songName);
                ((GetAsk4DuetViewHolder) holder).ownerNameView.setText(currentNotification.owner.name);
                // A null counter shows a fixed message instead of the number; both branches set
                // text, so a recycled row never keeps the previous recording's count.
                if (currentNotification.featCounter!=null) {
                    ((GetAsk4DuetViewHolder) holder).countView.setText(currentNotification.featCounter + " lần song ca");
                } else {
                    ((GetAsk4DuetViewHolder) holder).countView.setText("Chưa có lần song ca nào.");
                }
                // Picasso loads the song thumbnail asynchronously, cropped to fill the view, and
                // shows the default placeholder until the image arrives.
                Picasso.with(context)
                        .load(currentNotification.song.thumbnailUrl)
                        .centerCrop()
                        .fit()
                        .placeholder(R.drawable.default_placeholder)
                        .into(((GetAsk4DuetViewHolder) holder).thumbnailView);

                ((GetAsk4DuetViewHolder) holder).actionButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Taken only when the language is non-null and, lowercased,
                                // contains the marker string; any other recording, including one
                                // with no language, opens AskDuetActivity.
                                if (currentNotification.language != null
                                        && (currentNotification.language == null
                                        || currentNotification.language.toLowerCase().
                                        contains("yokara".toLowerCase()))) {
                                    // The external package must be installed to receive the
                                    // hand-off; otherwise its store listing is opened through
                                    // Utils.openLink.
                                    if (Utils.isAppInstalled(context, "com.yokara.simple")) {
                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        ComponentName comp = new ComponentName("com.yokara.simple",
                                                "zalroria.ikara.ui.MainActivity");
                                        // The whole recording goes across as JSON text, and the
                                        // title extra marks the intent as a duet request.
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, Utils.toJson(currentNotification));
                                        sendIntent.putExtra(Intent.EXTRA_TITLE, "duet");
                                        sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        // NEW_TASK lets the activity start from this adapter's
                                        // context in its own task, and the explicit component set
                                        // below sends the intent straight to that activity rather
                                        // than to any ACTION_SEND handler.
                                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        sendIntent.setComponent(comp);
                                        context.startActivity(sendIntent);
                                    } else {
                                        Utils.openLink(context,
                                                "market://details?id=com.yokara.simple");
                                    }
                                } else {
                                    Intent intent = new Intent(context, AskDuetActivity.class);
                                    Bundle bundle = new Bundle();
                                    // The recording travels as a Serializable under the key
                                    // recording, so the receiving side must look it up under that
                                    // same key.
                                    bundle.putSerializable("recording", currentNotification);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            }
                        });

                ((GetAsk4DuetViewHolder) holder).container
                        .setOnClickListener(new View.OnClickListener() {
                            // If the player already holds this recordingId, the player screen is
                            // reopened in video or audio mode with the player enabled. Otherwise
                            // playback of this recording starts.
                            @Override
                            public void onClick(View v) {
                                // if current song is set to the same recording
                                if (MainActivity.ikaraPlayer.currentRecording != null
                                        && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                                        && MainActivity.ikaraPlayer.currentRecording.recordingId
                                        .compareTo(currentNotification.recordingId) == 0) {
                                    // A non-null mixed video URL selects video mode for the
                                    // resumed player; otherwise audio mode is used.
                                    if (currentNotification.mixedRecordingVideoUrl != null) {
                                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                                    } else {
                                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                                    }
                                    // The enabled flag is set before the player screen is
                                    // launched.
                                    MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                                    Intent intent = new Intent(context, OnlineRecordingActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    // A different recording, or none loaded yet, goes through
                                    // MainActivity's details screen, and the player status is then
                                    // set to ONPLAY.
                                    MainActivity.instance.showRecordingDetails(currentNotification);
                                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                                }

                            }
                        });
            }
        }
    }

    /**
     * True only for the last position, recordings.size() + 1; with an empty list that is position
     * 1, right after the header.
     */
    private boolean isFooterPosition(int position) {
        if (position == (getItemCount() - 1))
            return true;
        else
            return false;
    }

    /**
     * Only sets the flag; the footer picks it up when it is next bound, so a caller wanting it
     * hidden at once must also refresh that row.
     */
    public final void setLoadingComplete() {
        this.loadingComplete = true;
    }

    /**
     * Position 0 is always the header even with an empty list; the footer test runs second, so
     * with a count of 2 position 1 is the footer and no item type occurs.
     */
    @Override
    public int getItemViewType(int position) {
        boolean isHeader = position == 0;
        if (isHeader)
            return VIEW_TYPE_HEADER;
        else {
            if (isFooterPosition(position))
                return VIEW_TYPE_PROGRESS;
            else
                return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // The header and footer are always present, so the minimum count is 2.
        return recordings.size() + 2;
    }

    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESS = 2;

    /**
     * Caches the row's subviews once per inflation so each bind reuses them instead of looking
     * them up again.
     */
    public class GetAsk4DuetViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        Button actionButton;
        TextView songNameView;
        TextView ownerNameView;
        ImageView thumbnailView;
        TextView countView;

        public GetAsk4DuetViewHolder(View vi) {
            super(vi);
            container = (LinearLayout) vi.findViewById(R.id.linearLayout);
            actionButton = (Button) vi.findViewById(R.id.actionButton);
            songNameView = (TextView) vi.findViewById(R.id.songName);
            ownerNameView = (TextView) vi.findViewById(R.id.ownerName);
            thumbnailView = (ImageView) vi.findViewById(R.id.thumbnail);
            countView = (TextView) vi.findViewById(R.id.countView);
        }
    }

    /**
     * Header ViewHolder.
     */
    class HeaderSmoothViewHolder extends RecyclerView.ViewHolder {
        public HeaderSmoothViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the footer's progress layout so onBindViewHolder can toggle its visibility directly.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout progressLayout;

        public ProgressViewHolder(View footerView) {
            super(footerView);
            progressLayout = (RelativeLayout) footerView.findViewById(R.id.progressLayout);
        }
    }
}
