/*
 * Shows a grid of ImageObject pictures, loading each link with Picasso and placing a check mark
 * over those whose state is 1. The constructor keeps the caller's list object itself, so state
 * changes made on its items show once the grid asks for views again.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.ImageObject;

public class FacebookImageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ImageObject> images;

    public FacebookImageAdapter(Context context, ArrayList<ImageObject> arrIds) {
        this.context = context;
        images = arrIds;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return fixed values, so callers must read items from their own
        // list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;
        // Recycled cells are reused, and the image and check mark are set again on every call, so
        // a recycled cell does not keep the previous item's check.
        if (convertView == null) {
            grid = new View(context);
            grid = inflater.inflate(R.layout.facebook_image_item, null);
        } else {
            grid = convertView;
        }
        ImageView imgView = (ImageView) grid.findViewById(R.id.imgFb);
        Picasso.with(context).load(images.get(position).getImageLink()).fit().centerCrop().placeholder(R.drawable.default_picture).into(imgView);
        ImageView imageView = (ImageView) grid.findViewById(R.id.imgChecked);
        // Only state 1 shows the check mark; any other value hides it and gives up its space.
        if (images.get(position).getState() == 1) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return grid;
    }
}
