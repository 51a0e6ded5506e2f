/*
 * Feeds a RecyclerView of trending recordings that mixes four row types: a header at position 0,
 * ad cards, recording rows and a trailing progress footer. getItemViewType and onBindViewHolder
 * run the same position tests in the same order (footer, header, ad, then recording), so each
 * holder is cast to the class created for its type. Recording rows read recordings.get(position)
 * with no offset, so the header and ad rows cover the recordings stored at those indices. The
 * header fills a banner slider from MainActivity.banners once and links to the top recordings,
 * users and duet screens. setLoadComplete lets the footer hide its progress layout.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingViewHolder;
import zalroria.ikara.ui.StatPendingLocalActivity;
import zalroria.ikara.ui.TopDuetActivity;
import zalroria.ikara.ui.TopRecordingsActivity;
import zalroria.ikara.ui.TopUsersActivity;

/**
 * Also serves as the click listener for every banner slide it creates.
 */
public class TrendRecordingsViewRowAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BaseSliderView.OnSliderClickListener {

    /**
     * Holds the caller's list reference, so items the caller adds appear once the adapter is
     * notified.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();
    private Context context;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
     * code falls through to the recording layout.
     */
    private final int typeAd = 0;
    private final int typeRecording = 1;
    private final int typeProgress = 2;
    private final int typeHeader = 3;
    /**
     * Set by setLoadComplete and read only when the footer is bound.
     */
    boolean loadComplete;
    /**
     * Guards the banner loop so that slides are added at most once per adapter instance.
     */
    boolean bannersLoaded;

    public TrendRecordingsViewRowAdapter(final Context context, final ArrayList<Recording> moviesList) {
        super();

        this.context = context;
        this.recordings = moviesList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        // The ad layout root must be a LinearLayout because MyViewHolder stores it directly as the
        // ad container.
        if (viewType == this.typeAd) {
            final LinearLayout v = (LinearLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.ad_cardview, parent, false);
            holder = new zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder(v);
        } else if (viewType == this.typeHeader) {
            final RelativeLayout v = (RelativeLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.trend_viewrow_lastitem, parent, false);
            holder = new zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder(v);
        } else if (viewType == this.typeProgress) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewrow_lastitem, parent, false);
            holder = new zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.ProgressViewHolder(v);
        } else {
            final View itemView = LayoutInflater.from(this.context)
                    .inflate(R.layout.viewrow_recording, parent, false);
            holder = new RecordingViewHolder(parent.getContext(), itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The footer test comes first, so with an empty list position 0 is the footer, not the
        // header.
        if (this.isFooterPosition(position)) {
            // Visibility changes only when the footer is bound; setLoadComplete does not notify,
            // so the progress layout stays until a rebind.
            if (this.loadComplete) {
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.ProgressViewHolder)holder).progressLayout.setVisibility(View.GONE);
            } else {
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.ProgressViewHolder)holder).progressLayout.setVisibility(View.VISIBLE);
            }
        } else if (position == 0) {

            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).slider.setCustomAnimation(new DescriptionAnimation());
            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).slider.setDuration(4000);

            // Banners are added to the slider only once
            if (MainActivity.banners != null && !bannersLoaded) {
                bannersLoaded = true;
                for (final Banner banner : MainActivity.banners) {

                    final TextSliderView textSliderView = new TextSliderView(context);
                    textSliderView.image(banner.thumbnail)
                            .setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);

                    // The bundle must exist before getBundle is used on the next line; it carries
                    // the url that onSliderClick reads back when the slide is tapped.
                    textSliderView.bundle(new Bundle());
                    textSliderView.getBundle().putString("url", banner.url);

                    ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).slider.addSlider(textSliderView);

                }
            }
            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).recordingsButton.
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            // Each header button starts its screen from the adapter's context with
                            // no extras.
                            final Intent intent = new Intent(context, TopRecordingsActivity.class);
                            context.startActivity(intent);
                        }
                    });

            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).usersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final Intent intent = new Intent(context, TopUsersActivity.class);
                    context.startActivity(intent);
                }
            });
            ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.HeaderViewHolder)holder).duetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final Intent intent = new Intent(context, TopDuetActivity.class);
                    context.startActivity(intent);
                }
            });
        } else if (isAdPosition(position)) {

            // A loaded primary ad wins, then the secondary view, then the tertiary view when its
            // ad also exists, otherwise the container is hidden. A loaded primary ad with a null
            // view hides the container instead of trying the others.
            if (AdMobActivity.primaryAd != null && AdMobActivity.primaryAd.isLoaded()) {
                if (AdMobActivity.primaryAdView != null) {
                    // A view that already has a parent cannot be added elsewhere, so the shared ad
                    // view is detached first; the row that held it before is left without it.
                    ViewGroup parent = (ViewGroup) AdMobActivity.primaryAdView.getParent();
                    if (parent != null) {
                        parent.removeView(AdMobActivity.primaryAdView);
                    }
                    ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.addView(AdMobActivity.primaryAdView);
                    ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.setVisibility(View.VISIBLE);
                }
                else {
                    ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.setVisibility(View.GONE);
                }

            }
            else if (AdMobActivity.secondaryAdView != null) {

                ViewGroup parent = (ViewGroup) AdMobActivity.secondaryAdView.getParent();
                if (parent != null) {
                    parent.removeView(AdMobActivity.secondaryAdView);
                }
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.addView(AdMobActivity.secondaryAdView);
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.setVisibility(View.VISIBLE);
            }
            else if (AdMobActivity.tertiaryAdView != null && AdMobActivity.tertiaryAd != null) {
                ViewGroup parent = (ViewGroup) AdMobActivity.tertiaryAdView.getParent();
                if (parent != null) {
                    parent.removeView(AdMobActivity.tertiaryAdView);
                }
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.addView(AdMobActivity.tertiaryAdView);
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.setVisibility(View.VISIBLE);
            }
            else {
                ((zalroria.ikara.adapter.TrendRecordingsViewRowAdapter.MyViewHolder)holder).adContainer.setVisibility(View.GONE);
            }
        } else {
            // The index equals the position, so position 2 shows recordings.get(2), while index 0
            // sits under the header and indices such as 11 and 20 sit under ads.
            final Recording recording = this.recordings.get(position);
            ((RecordingViewHolder)holder).bind(recording);
        }
    }

    /**
     * Only flips the flag; the progress layout disappears when the footer is next bound, for
     * example after a notify call by the caller.
     */
    public final void setLoadComplete() {
        this.loadComplete = true;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer only; the header and ads occupy positions of existing
        // recordings rather than adding rows.
        return this.recordings.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {

        // Starts as an ad and is overridden, so any position that is not the footer, the header or
        // a recording is an ad.
        int itemViewType = this.typeAd;
        if (isFooterPosition(position)) {
            itemViewType = this.typeProgress;
        } else if (position == 0) {
            itemViewType = this.typeHeader;
        } else if (!isAdPosition(position)) {
            itemViewType = this.typeRecording;
        }

        return itemViewType;
    }

    /**
     * Ads fall on multiples of 20 and on 11, 31, 51 and so on. For 31, 31 % 10 is 1 and (31 - 11)
     * % 20 is 0, so it matches; for 21, (21 - 11) % 20 is 10, so it does not. Position 0 is
     * claimed by the header before this test runs.
     */
    private static boolean isAdPosition(int position) {
        return position != 1
                && (
                position % 20 == 0
                        ||
                        (position % 10 == 1) && (position - 11) % 20 == 0 && (position - 11) % 2 == 0

        );
    }

    private boolean isFooterPosition(final int position) {
        // Derived from getItemCount, so the footer moves down each time the list grows.
        return position == getItemCount() - 1;
    }

    @Override
    public final void onSliderClick(BaseSliderView slider) {

        // The url string saved in the slide's bundle is passed on as a Serializable extra under
        // the same key.
        Intent myIntent = new Intent(context, StatPendingLocalActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("url", slider.getBundle().getString("url"));
        myIntent.putExtras(bundle);
        context.startActivity(myIntent);
    }


    /**
     * Ad row holder whose container is the inflated root itself, into which onBindViewHolder moves
     * the shared ad view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout adContainer;

        public MyViewHolder(LinearLayout view) {
            super(view);
            adContainer = view;
        }
    }

    /**
     * Footer holder; onBindViewHolder toggles only progressLayout, not image.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout progressLayout;
        ImageView image;
        public ProgressViewHolder(View footerView) {
            super(footerView);
            image = (ImageView) footerView.findViewById(R.id.footerImage);
            progressLayout = (RelativeLayout) footerView.findViewById(R.id.progressLayout);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout recordingsButton;
        public LinearLayout usersButton;
        public LinearLayout duetButton;
        /**
         * Package-private and read by onBindViewHolder to set the slider's transformer, animation,
         * duration and slides.
         */
        SliderLayout slider;
        /**
         * Looks up the slider and the three navigation buttons in the inflated
         * trend_viewrow_lastitem layout.
         */
        public HeaderViewHolder(View footerView) {
            super(footerView);
            slider = (SliderLayout) footerView.findViewById(R.id.slider);
            recordingsButton = (LinearLayout) footerView.findViewById(R.id.recordingsButton);
            usersButton = (LinearLayout) footerView.findViewById(R.id.usersButton);
            duetButton = (LinearLayout) footerView.findViewById(R.id.duetButton);
        }
    }
}
