/*
 * Binds shop items to row_ikara_store rows in a RecyclerView. Each row shows the item's name, its
 * image loaded with Picasso and its price, plus a discount badge when the item has a special
 * price. Tapping a row opens IkaraWebActivity on the shop's product page for that item's
 * product_id, with the shop flag set. The adapter uses the list given to its constructor directly,
 * so getItemCount follows that list's size.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.IkaraStoreItem;
import zalroria.ikara.ui.IkaraWebActivity;

/**
 * Handle a IkaraStoreAdapter for each item in list view
 */
public class IkaraStoreAdapter extends RecyclerView.Adapter {

    private ArrayList<IkaraStoreItem> items;
    Context context;

    /**
     * Holds a row's views, looked up once per inflated row so that binding doesn't search the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public
        ImageView avatar;
        public TextView nameView, priceView, discountView, subtitleView;
        public LinearLayout container;
        public RelativeLayout discountContainer;

        public MyViewHolder(View convertView) {
            super(convertView);

            avatar = (ImageView) convertView.findViewById(R.id.store_avatar);
            subtitleView = (TextView) convertView.findViewById(R.id.store_name);
            priceView = (TextView) convertView.findViewById(R.id.store_price);
            discountContainer = (RelativeLayout) convertView.findViewById(R.id.discount_container);
            discountView = (TextView) convertView.findViewById(R.id.discount);
            nameView = (TextView) convertView.findViewById(R.id.store_name);
            container = (LinearLayout) convertView.findViewById(R.id.item_container);
        }
    }


    public IkaraStoreAdapter(Context context, ArrayList<IkaraStoreItem> moviesList) {
        this.context = context;
        this.items = moviesList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ikara_store, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final MyViewHolder itemHolder = (MyViewHolder) holder;
        final IkaraStoreItem item = items.get(position);
        // Groups thousands and keeps at most one decimal: 150000 becomes "150,000" and 1234.56
        // becomes "1,234.6", with separators from the default locale.
        final DecimalFormat formatter = new DecimalFormat("#,###.#");
        itemHolder.nameView.setText(item.name);
        // Spaces in the image path are turned into %20 before Picasso loads it; no other character
        // is changed.
        Picasso.with(context).load(item.image.replace(" ", "%20")).fit().into(itemHolder.avatar);
        itemHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, IkaraWebActivity.class);
                Bundle b = new Bundle();
                b.putString("url", "http://shop.example/mobile.php?route=product/product&product_id=" + item.product_id);
                b.putBoolean("shop", true);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

        // Price and special are strings parsed to double, so a non-numeric value throws
        // NumberFormatException. Visibility is set in both branches because holders are reused
        // between items.
        if (item.special == null) {
            itemHolder.discountContainer.setVisibility(View.GONE);
            itemHolder.priceView.setText(formatter.format(Double.parseDouble(item.price)) + " đ");
        } else {
            itemHolder.discountContainer.setVisibility(View.VISIBLE);
            itemHolder.priceView.setText(formatter.format(Double.parseDouble(item.special)) + " đ");
            // The discount is the share taken off the regular price: price 200000 and special
            // 150000 give 50000 / 200000 = 0.25, shown as 25%.
            Double discount = (Double.parseDouble(item.price) - Double.parseDouble(item.special)) / Double.parseDouble(item.price);

            itemHolder.discountView.setText(Math.round(discount * 100) + "%");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
