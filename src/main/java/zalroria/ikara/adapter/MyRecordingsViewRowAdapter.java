/*
 * Feeds a RecyclerView of the user's recordings, with two header rows on top and a loading footer
 * at the bottom, so every recording sits two positions below its index in the list.
 * getItemViewType picks the row kind from the position and, for recordings, from the status field.
 * onCreateViewHolder and onBindViewHolder rely on that same choice when they create and cast the
 * holder. The list passed to the constructor is used as is, not copied, and setNoMoreItems hides
 * the footer's progress indicator.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.LocalRecordingViewHolder;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingViewHolder;

public class MyRecordingsViewRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_HEADER = 0; // Declaring Variable to Understand which View is being worked on
    private final int TYPE_SPACER = 1;
    private final int TYPE_LOCAL_RECORDING = 2;
    private final int TYPE_RECORDING = 3;
    private final int TYPE_PROGRESS = 4;
    private ArrayList<Recording> recordings = new ArrayList<>();
    Context context;
    private LayoutInflater inflater = null;
    /**
     * Stays false until setNoMoreItems is called. It is read only when the footer row is bound, so
     * the change shows at the footer's next bind.
     */
    boolean noMoreItems;

    public MyRecordingsViewRowAdapter(Context context, ArrayList<Recording> moviesList) {
        recordings = moviesList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;
        // Both header positions share one layout, and TYPE_RECORDING is handled by the final else
        // branch.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.smooth_header, parent, false);
            holder = new HeaderSmoothViewHolder(v);

        } else if (viewType == TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            holder = new ProgressViewHolder(v);
        } else if (viewType == TYPE_LOCAL_RECORDING) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_recording_item, parent, false);
            holder = new LocalRecordingViewHolder(parent.getContext(), itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.your_top_item, parent, false);
            holder = new RecordingViewHolder(parent.getContext(), itemView);
        }
        return holder;
    }

    private boolean isLastPosition(int position) {
        return position == getItemCount() - 1;
    }

    public final void setNoMoreItems() {
        noMoreItems = true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (!isHeaderPosition(position)) {
            if (isLastPosition(position)) {
                if (noMoreItems) {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.GONE);
                } else {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Example: position 2 reads recordings[0]. With 5 recordings the count is 8 and
                // position 7 is the footer, so indexes 0 to 4 are covered.
                Recording recording = recordings.get(position - 2);
                // A status below 4 is treated as a local recording and anything else as one from
                // the server. This matches the type chosen in getItemViewType, so each cast meets
                // the holder created for it.
                if (recording.status < 4)
                    ((LocalRecordingViewHolder) holder).bind(recording);
                else {
                    // The privacy button is updated only when the current user owns the recording,
                    // either by device id or by matching Facebook ids, and this happens before the
                    // row is bound.
                    if (Utils.getCachedDeviceId(context).equals(recording.ownerId) || (recording.owner.facebookId != null && MainActivity.currentUser.facebookId != null && recording.owner.facebookId.equals(MainActivity.currentUser.facebookId))) {
                        ((RecordingViewHolder) holder).updatePrivacyButton(recording);
                    }
                    ((RecordingViewHolder) holder).bind(recording);
                }
            }

        }
    }


    @Override
    public int getItemViewType(int position) {
        // The header is tested before the footer, so even with no recordings a count of 3 gives
        // headers at 0 and 1 and the footer at 2 without reading the list.
        return isHeaderPosition(position) ? TYPE_HEADER : isLastPosition(position) ? TYPE_PROGRESS : recordings.get(position - 2).status < 4 ? TYPE_LOCAL_RECORDING : TYPE_RECORDING;
    }

    private static boolean isHeaderPosition(int position) {
        return position == 0 || position == 1;
    }

    @Override
    public int getItemCount() {
        return recordings.size() + 3;
    }


    class HeaderSmoothViewHolder extends RecyclerView.ViewHolder {
        public HeaderSmoothViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        ImageView progressImage;
        public RelativeLayout progressLayout;

        public ProgressViewHolder(View footerView) {
            super(footerView);
            progressImage = (ImageView) footerView.findViewById(R.id.progress_image);
            progressLayout = (RelativeLayout) footerView.findViewById(R.id.progress_layout);
        }
    }
}
