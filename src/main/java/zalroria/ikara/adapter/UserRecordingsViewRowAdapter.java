/*
 * Feeds a RecyclerView of a user's recordings, laid out as two header rows, then one row per
 * recording, then a progress footer. getItemCount adds three rows to the list size.
 * getItemViewType and onBindViewHolder both test header positions before the footer, so recording
 * rows are shifted by two. Header rows are inflated but never bound to data, and setLoadComplete
 * hides the footer image when the footer is next bound.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.RecordingViewHolder;

public class UserRecordingsViewRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Assigned the caller's list in the constructor, so the initial empty list is replaced right
     * away.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Type codes chosen by getItemViewType; each type gets its own layout in onCreateViewHolder.
     */
    private final int typeHeader = 0;
    private final int typeItem = 1;
    private final int typeProgress = 2;

    boolean loadComplete;

    public UserRecordingsViewRowAdapter(Context context, ArrayList<Recording> moviesList)
    {
        super();

        recordings = moviesList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == typeHeader){
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.viewrow_headersmooth, parent, false);

            holder = new HeaderSmoothViewHolder(v);
        }
        else if(viewType == typeProgress){
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.progress_footer_row, parent, false);

            holder = new ProgressViewHolder(v);
        }
        else {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewrow_recording, parent, false);

            holder = new RecordingViewHolder(parent.getContext(), itemView);
        }

        return holder;
    }

    /**
     * With three extra rows the footer sits at recordings.size() + 2; for five recordings that is
     * position 7.
     */
    private boolean isProgressPosition(int position) {

        return position == getItemCount() - 1;
    }

    /**
     * Does not notify the adapter; the change shows only when the footer is next bound.
     */
    public final void setLoadComplete(){
        loadComplete = true;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header rows carry no per-position data, so there is nothing to bind.
        if (isHeaderPosition(position)) {
        }
        else if(isProgressPosition(position)){
            // Only image is toggled; progressLayout stays as inflated.
            if(loadComplete){
                ((ProgressViewHolder)holder).image.setVisibility(View.GONE);
            }
            else{
                ((ProgressViewHolder)holder).image.setVisibility(View.VISIBLE);

            }
        }
        else {
            // The first two rows are headers
            Recording recording = recordings.get(position - 2);

            ((RecordingViewHolder)holder).bind(recording);
        }
    }

    @Override
    public int getItemViewType(int position) {

        return isHeaderPosition(position)
                ? typeHeader
                : isProgressPosition(position) ? typeProgress
                : typeItem;
    }

    /**
     * Positions 0 and 1 are checked before the footer, so with an empty list the footer is
     * position 2.
     */
    private static boolean isHeaderPosition(int position) {
        return position == 0 || position == 1;
    }

    @Override
    public int getItemCount() {
        // Two headers plus one footer, so an empty list still yields three rows.
        return recordings.size() + 3;
    }

    /**
     * Holds no view references because header rows are never bound.
     */
    class HeaderSmoothViewHolder extends RecyclerView.ViewHolder {

        public HeaderSmoothViewHolder(View itemView) {
            super(itemView);

        }

    }
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout progressLayout;
        ImageView image;
        public ProgressViewHolder(View footerView) {
            super(footerView);
            image = (ImageView) footerView.findViewById(R.id.footerImage);
            progressLayout = (RelativeLayout) footerView.findViewById(R.id.progressLayout);

        }
    }

}
