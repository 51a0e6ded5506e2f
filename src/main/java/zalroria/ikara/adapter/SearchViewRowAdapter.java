/*
 * Supplies the rows of a song search list and mixes ad rows in among the song rows. getView picks
 * the row type from the position alone. Odd multiples of five get an ad layout, filled from the
 * shared ad views held in static fields of AdMobActivity. Every other position gets a song row
 * bound from the list passed to the constructor; tapping it opens ChooseTypeRecordingActivity, and
 * its sing controls open a SongDialog. For positions at or past the end of the list, getItem and
 * getItemId log an error and return null or 0.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.SongDialog;

public class SearchViewRowAdapter extends BaseAdapter

{

    private Context context;

    /**
     * Held by reference, not copied, so the caller's later changes to this list show up when the
     * list view next asks for rows.
     */
    private ArrayList<Song> songs;

    private LayoutInflater inflater = null;

    public SearchViewRowAdapter(Context context, ArrayList<Song> songs)

    {

        this.context = context;

        this.songs = songs;

        inflater = (LayoutInflater) context

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Counts every song; ad rows take positions inside this count and do not add to it.
     */
    public int getCount()

    {

        return songs.size();

    }

    public Object getItem(int position)

    {

        Object item = null;

        if (position < songs.size())

        {

            item = this.songs.get(position);

        }

        else

        {

            Log.e("UNKNOWN ERROR",

                    "SearchViewRowAdapter.getItem(position=" + position

                            + ") data.size() = " + songs.size());

        }

        return item;

    }

    public long getItemId(int position)

    {

        long item_id = 0;

        if (position < songs.size())

        {

            // The id is the position itself, so an id follows the row and not the song.
            item_id = position;

        }

        else

        {

            Log.e("UNKNOWN ERROR",

                    "SearchViewRowAdapter.getItemId(position=" + position

                            + ") data.size() = " + songs.size());

        }

        return item_id;

    }

    public View getView(final int position, View convertView, ViewGroup parent)

    {

        View vi;

        // Ad rows: positions that are odd multiples of 5
        if (position % 5 == 0

                && position % 2 != 0

                )

        {

            // Example: positions 5, 15 and 25 pass both tests, while 10 and 20 fail the odd test.
            // A fresh view is inflated on every call and convertView is never reused, so an ad
            // layout is never handed back as a song row.
            vi = inflater.inflate(R.layout.layout_ads, null);

            LinearLayout adsViewHolder = (LinearLayout) vi.findViewById(R.id.adsViewHolder);

            // A loaded interstitial makes the banner the choice for this slot. Otherwise the
            // native view is tried first, then the small view, which also needs an ad unit id.
            if (AdMobActivity.interstitialAd != null

                    && AdMobActivity.interstitialAd.isLoaded()

                    )

            {

                if (AdMobActivity.bannerAdView != null)

                {

                    // Each shared ad view can have only one parent, and addView throws if it still
                    // has one, so it is first detached from the row that showed it before. Only
                    // the most recently built ad row therefore holds the ad.
                    ViewGroup parent_temp = (ViewGroup) AdMobActivity.bannerAdView.getParent();

                    if (parent_temp != null)

                    {

                        parent_temp.removeView(AdMobActivity.bannerAdView);

                    }

                    adsViewHolder.addView(AdMobActivity.bannerAdView);

                    adsViewHolder.setVisibility(LinearLayout.VISIBLE);

                }

                else

                {

                    // GONE rather than INVISIBLE, so an empty ad slot takes no space in the list.
                    adsViewHolder.setVisibility(LinearLayout.GONE);

                }

            }

            else

            {

                if (AdMobActivity.nativeAdView != null)

                {

                    ViewGroup parent_temp = (ViewGroup) AdMobActivity.nativeAdView.getParent();

                    if (parent_temp != null)

                    {

                        parent_temp.removeView(AdMobActivity.nativeAdView);

                    }

                    adsViewHolder.addView(AdMobActivity.nativeAdView);

                    adsViewHolder.setVisibility(LinearLayout.VISIBLE);

                }

                else if (AdMobActivity.smallAdView != null

                        && AdMobActivity.adUnitId != null)

                {

                    ViewGroup parent_temp = (ViewGroup) AdMobActivity.smallAdView.getParent();

                    if (parent_temp != null)

                    {

                        parent_temp.removeView(AdMobActivity.smallAdView);

                    }

                    adsViewHolder.addView(AdMobActivity.smallAdView);

                    adsViewHolder.setVisibility(LinearLayout.VISIBLE);

                }

                else

                {

                    adsViewHolder.setVisibility(LinearLayout.GONE);

                }

            }

        }

        else

        {

            vi = inflater.inflate(R.layout.song_row, null);

            TextView songName = (TextView) vi.findViewById(R.id.songName);

            TextView singerName = (TextView) vi.findViewById(R.id.tvSingerName);

            Button btnSing = (Button) vi.findViewById(R.id.btnSing);

            ImageView songIcon = (ImageView) vi.findViewById(R.id.imgSongIcon);

            TextView tvViewNo = (TextView) vi.findViewById(R.id.tvCounter);

            TextView tvUserName = (TextView) vi.findViewById(R.id.tvOwnerName);

            LinearLayout lnSing = (LinearLayout) vi.findViewById(R.id.ln_sing);

            // For a position past the list, the row keeps the layout's default text and only the
            // error is logged.
            if (position < songs.size())

            {

                Song song = songs.get(position);

                songName.setText(song.songName);

                singerName.setText(song.singerName);

                tvUserName.setText(song.owner.name);

                // viewCounter is parsed as a double before compact formatting, so a value that
                // does not parse as a number makes parseDouble throw out of getView.
                tvViewNo.setText(Utils.formatCompactNumber(

                        Double.parseDouble(song.viewCounter)));

                // Picasso shows the placeholder until the thumbnail arrives, then scales it to
                // fill the icon and crops the overflow.
                Picasso.with(context).load(song.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.default_picture).into(songIcon);

            }

            else

            {

                Log.e("UNKNOWN ERROR",

                        "SearchViewRowAdapter.getView(position=" + position

                        + ") data.size() = " + songs.size());

            }

            // The song is read from the list at tap time, using the position captured when the row
            // was built.
            vi.setOnClickListener(new View.OnClickListener()

            {

                @Override

                public void onClick(View v)

                {

                    Intent s = new Intent(context, ChooseTypeRecordingActivity.class);

                    Bundle b = new Bundle();

                    b.putSerializable("song", songs.get(position));

                    s.putExtras(b);

                    context.startActivity(s);

                }

            });

            // The sing area and the sing button open the same SongDialog. Any exception from
            // building or showing it is logged and does not escape the tap handler.
            lnSing.setOnClickListener(new View.OnClickListener()

            {

                @Override

                public void onClick(View v)

                {

                    try

                    {

                        SongDialog songDialog = new SongDialog(context, songs.get(position));

                        songDialog.show();

                    }

                    catch (Exception e)

                    {

                        Utils.logException(e);

                    }

                }

            });

            btnSing.setOnClickListener(new View.OnClickListener()

            {

                @Override

                public void onClick(View v)

                {

                    try

                    {

                        SongDialog songDialog = new SongDialog(context, songs.get(position));

                        songDialog.show();

                    }

                    catch (Exception e)

                    {

                        Utils.logException(e);

                    }

                }

            });

        }

        return vi;

    }

}
