/*
 * Feeds a RecyclerView with three empty header rows followed by one tile per image in the list it
 * was given. getItemViewType and isHeaderPosition mark positions 0 to 2 as headers, and
 * onCreateViewHolder inflates a header layout for them. onBindViewHolder leaves headers empty and
 * shifts every other position back by three to find its image. An entry whose imageUrl is
 * "ADDIMAGE" becomes an add tile that opens the gallery picker for Facebook-linked users or a
 * Facebook connect dialog otherwise. Any other entry loads its picture and opens
 * DisplayImageActivity with the whole list and its index.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.ui.DisplayImageActivity;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.MainActivity;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * users and displayList both end up as the list passed to the constructor; users drives the
     * count and binding, displayList is what the viewer receives.
     */
    private ArrayList<ImageUser> users;
    private ArrayList<ImageUser> displayList;
    /**
     * When false, a trailing add entry is stripped from the list sent to the image viewer.
     */
    boolean userMode;
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image_user);

        }
    }

    /**
     * Has no views of its own; it only fills a header slot.
     */
    class HeaderSmoothViewHolder extends RecyclerView.ViewHolder {

        public HeaderSmoothViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ImageAdapter(Context context, ArrayList<ImageUser> moviesList, boolean _userMode) {
        displayList = new ArrayList<ImageUser>();
        users = new ArrayList<ImageUser>();

        this.context = context;
        this.displayList = moviesList;
        this.users = moviesList;
        this.userMode = _userMode;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from getItemViewType for header positions; any other type gets an
        // image tile.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_item_horizontal, parent, false);
            RecyclerView.ViewHolder vh = new HeaderSmoothViewHolder(v);

            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.smoothscroll_item, parent, false);

            return new MyViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (!isHeaderPosition(position)) {

            // the first three positions are header placeholders
            final ImageUser currentUser = users.get(position - 3);
            // Example: with 4 images the count is 7, and position 5 binds users.get(2).
            if (currentUser.imageUrl != null) {
                if (currentUser.imageUrl != null) {
                    // The "ADDIMAGE" entry is matched exactly. Its tile is sized at 100 by 100 raw
                    // pixels, while photo tiles below use 100 dp converted through Utils.dpToPx.
                    if (currentUser.imageUrl.compareTo("ADDIMAGE") == 0) {

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
                        params.gravity = Gravity.CENTER;
                        ((MyViewHolder) holder).image.setLayoutParams(params);
                        ((MyViewHolder) holder).image.setImageResource(R.drawable.addimage);
                        ((MyViewHolder) holder).image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Picking needs a linked Facebook account. The result returns to
                                // MainActivity under request code 93, so context must be a
                                // MainActivity or the cast throws.
                                if (MainActivity.currentUser.facebookId != null) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    ((MainActivity) context).startActivityForResult(intent, 93);
                                } else {

                                    FacebookConnectDialog fbdialog = new FacebookConnectDialog(context);
                                    fbdialog.show();
                                }

                            }
                        });
                    } else {
                        // Layout params and the click listener are set again on every bind because
                        // holders are recycled between add tiles and photo tiles.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(context, 100.0F), Utils.dpToPx(context, 100.0F));
                        params.gravity = Gravity.CENTER;
                        ((MyViewHolder) holder).image.setLayoutParams(params);
                        Picasso.with(context).load(currentUser.imageUrl).fit().centerCrop().placeholder(R.drawable.example_city_hall_swan_river_minimized_crop).into(((MyViewHolder) holder).image);

                        ((MyViewHolder) holder).image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Outside user mode, a trailing "ADDIMAGE" entry is removed from a
                                // copy of the list before it is passed to the viewer, so the
                                // grid's own list keeps its add tile.
                                ArrayList<ImageUser> arrImg = new ArrayList<ImageUser>(displayList);
                                if (!userMode) {
                                    // The list holds at least this tile's entry, so size() - 1 is
                                    // a valid index here.
                                    if (arrImg.get(arrImg.size() - 1).imageUrl.compareTo("ADDIMAGE") == 0) {
                                        arrImg.remove(arrImg.size() - 1);
                                    }
                                }
                                Intent intent = new Intent(context, DisplayImageActivity.class);
                                Bundle b = new Bundle();
                                b.putSerializable("imageUser", currentUser);
                                // This is the index into the list, not the adapter position. It
                                // still matches arrImg after stripping, since only the last entry
                                // can be removed.
                                b.putInt("position", position - 3);
                                b.putSerializable("arrImg", arrImg);
                                intent.putExtras(b);
                                context.startActivity(intent);
                            }
                        });

                    }

                }
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    /**
     * Positions 0, 1 and 2 are headers, matching the 3 that getItemCount adds.
     */
    private static boolean isHeaderPosition(int position) {
        return (position == 0 || position == 1 || position == 2) ? true : false;
    }

    @Override
    public int getItemCount() {
        // Three header slots come before the images, so an empty list still yields 3 rows.
        return users.size() + 3;
    }

}
