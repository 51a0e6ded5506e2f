/*
 * Supplies a RecyclerView with recordings, ad slots and a trailing progress footer. getItemCount
 * reports one extra position for the footer. getItemViewType classifies each position, checking
 * footer first, then ad, then recording, and onCreateViewHolder and onBindViewHolder create and
 * fill the matching holder. Ad slots borrow the shared static ad views from AdMobActivity, and the
 * footer is hidden once setEndReached has been called. The adapter also handles slider clicks by
 * opening StatPendingLocalActivity with the slide's url.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.RecordingViewHolder;
import zalroria.ikara.ui.StatPendingLocalActivity;

public class TopDuetRecordingsViewRowAdapter extends RecyclerView.Adapter<ViewHolder> implements BaseSliderView.OnSliderClickListener {
    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder treats any code other than
     * the ad and progress codes as a recording row.
     */
    private final int adViewType = 0;
    private final int recordingViewType = 1;
    private final int progressViewType = 2;
    private final int spareViewType = 3;
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    private Context context;
    /**
     * Assigned only by setEndReached, and only to true, so once set the footer stays hidden for
     * the adapter's life.
     */
    boolean endReached;

    /**
     * Keeps the caller's list itself, so items the owner adds to it appear once the adapter is
     * notified.
     */
    public TopDuetRecordingsViewRowAdapter(Context context, ArrayList<Recording> moviesList) {
        this.context = context;
        this.recordings = moviesList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        // The ads layout root is cast to LinearLayout because MyViewHolder uses it directly as the
        // ad container.
        if (viewType == adViewType) {
            final LinearLayout v = (LinearLayout) LayoutInflater.from(context)
                    .inflate(zalroria.ikara.R.layout.layout_ads, parent, false);
            vh = new MyViewHolder(v);
        } else if (viewType == progressViewType) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(zalroria.ikara.R.layout.layout_progress_footer, parent, false);
            vh = new ProgressViewHolder(v);
        } else {
            View itemView = LayoutInflater.from(context)
                    .inflate(zalroria.ikara.R.layout.layout_recording, parent, false);
            vh = new RecordingViewHolder(parent.getContext(), itemView);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The footer check comes first, as in getItemViewType, so each cast below matches the
        // holder type created for that position.
        if (isProgressPosition(position)) {
            if (endReached) {
                ((ProgressViewHolder) holder).progressLayout.setVisibility(View.GONE);
            } else {
                ((ProgressViewHolder) holder).progressLayout.setVisibility(View.VISIBLE);
            }
        } else if (isAdPosition(position)) {
            // A loaded primary ad with a null view hides the slot without trying the secondary or
            // fallback ad.
            if (AdMobActivity.primaryAd != null && AdMobActivity.primaryAd.isLoaded()) {
                if (AdMobActivity.primaryAdView != null) {
                    // A view can have only one parent, so the shared ad view is pulled from
                    // whichever holder showed it last.
                    final ViewParent tmpAdView = AdMobActivity.primaryAdView.getParent();
                    if (tmpAdView != null) {
                        ((ViewGroup) tmpAdView).removeView(AdMobActivity.primaryAdView);
                    }
                    ((MyViewHolder) holder).container.addView(AdMobActivity.primaryAdView);
                    ((MyViewHolder) holder).container.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).container.setVisibility(View.GONE);
                }
            } else if (AdMobActivity.secondaryAdView != null) {
                final ViewParent tmpAdView = AdMobActivity.secondaryAdView.getParent();
                if (tmpAdView != null) {
                    ((ViewGroup) tmpAdView).removeView(AdMobActivity.secondaryAdView);
                }
                ((MyViewHolder) holder).container.addView(AdMobActivity.secondaryAdView);
                ((MyViewHolder) holder).container.setVisibility(View.VISIBLE);
            } else if (AdMobActivity.fallbackAdView != null && AdMobActivity.fallbackAd != null) {
                final ViewParent tmpAdView = AdMobActivity.fallbackAdView.getParent();
                if (tmpAdView != null) {
                    ((ViewGroup) tmpAdView).removeView(AdMobActivity.fallbackAdView);
                }
                ((MyViewHolder) holder).container.addView(AdMobActivity.fallbackAdView);
                ((MyViewHolder) holder).container.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).container.setVisibility(View.GONE);
            }

        } else {
            // Ad positions overlay recording indices, so the recording stored at an ad position is
            // never bound.
            final Recording recording = recordings.get(position);
            ((RecordingViewHolder) holder).bind(recording);
        }
    }

    /**
     * Does not notify the adapter. The footer hides the next time it is bound.
     */
    public final void setEndReached() {
        endReached = true;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer. With an empty list, the footer alone is shown at position
        // 0.
        return recordings.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer wins over an ad. With 10 recordings the count is 11, so position 10 is the
        // footer rather than an ad.
        return isProgressPosition(position) ? progressViewType : isAdPosition(position) ? adViewType : recordingViewType;
    }

    /**
     * Ads go at positions 10, 30, 50, ... and 19, 39, 59, ...; never at 0 or 1.
     */
    private static boolean isAdPosition(int position) {
        // Worked check: 20 passes position % 10 == 0 but is rejected because 20 % 20 == 0. 19 has
        // remainder 9 and is accepted because 20 % 20 == 0. 29 is rejected because 30 % 20 is 10.
        boolean show = false;
        if (position != 0 && position != 1) {
            if (position % 10 == 0 && (position % 20) != 0)
                show = true;
            else if (position % 10 == 9 && ((position + 1) % 20) == 0)
                show = true;
        }
        return show;
    }

    private boolean isProgressPosition(int position) {
        // The last position always exists, because getItemCount adds one.
        return position == getItemCount() - 1;
    }

    public class ProgressViewHolder extends ViewHolder {
        ImageView progressImage;
        public RelativeLayout progressLayout;

        public ProgressViewHolder(View v) {
            super(v);
            progressImage = (ImageView) v.findViewById(zalroria.ikara.R.id.progress_image);
            progressLayout = (RelativeLayout) v.findViewById(zalroria.ikara.R.id.progress_footer);
        }
    }

    public class MyViewHolder extends ViewHolder {
        public LinearLayout container;

        public MyViewHolder(LinearLayout v) {
            super(v);
            container = v;
        }
    }

    /**
     * Reads url from the clicked slide's bundle and passes it to StatPendingLocalActivity under
     * the same key.
     */
    @Override
    public final void onSliderClick(BaseSliderView slider) {
        final Intent myIntent = new Intent(context, StatPendingLocalActivity.class);
        final Bundle bundle = new Bundle();

        bundle.putSerializable("url", slider.getBundle().getString("url"));
        myIntent.putExtras(bundle);
        context.startActivity(myIntent);
    }
}
