/*
 * Builds a fixed menu of five store entries for a shop dialog and renders each entry as a title,
 * an icon and an optional description. The entries are created once in the constructor from string
 * and drawable resources. Nothing here changes the list afterwards, so getCount always returns
 * five.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.serializable.MenuItem;

public class ShopDialogViewRowAdapter extends BaseAdapter

{

    private ArrayList<MenuItem> items = new ArrayList<>();

    private LayoutInflater inflater;

    public ShopDialogViewRowAdapter(final Context contextParam)

    {

        // The numeric ids given here are what getItemId returns; for example, the first row, the
        // hotline entry, returns 28.
        MenuItem store_intro = new MenuItem(

                25,

                contextParam.getResources().getString(R.string.store_intro)

                , R.drawable.ic_store_intro

                , null);

        MenuItem store_payment = new MenuItem(

                26,

                contextParam.getResources().getString(R.string.store_payment)

                , R.drawable.ic_store_payment

                , null);

        MenuItem store_order = new MenuItem(

                27,

                contextParam.getResources().getString(R.string.store_order)

                , R.drawable.ic_store_order

                , null);

        MenuItem store_hotline = new MenuItem(

                28,

                contextParam.getResources().getString(R.string.store_hotline)

                , R.drawable.ic_store_hotline

                , null);

        MenuItem freshener = new MenuItem(

                37,

                contextParam.getResources().getString(R.string.store_freshener)

                , R.drawable.ic_store_freshener

                , null);

        // Insertion order sets the display order: hotline, order, payment, intro, freshener. This
        // differs from the order in which the entries were created.
        items.add(store_hotline);

        items.add(store_order);

        items.add(store_payment);

        items.add(store_intro);

        items.add(freshener);

        inflater = (LayoutInflater) contextParam

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override

    public int getCount()

    {

        return items.size();

    }

    @Override

    public Object getItem(int position)

    {

        // No bounds check, so an index outside 0 to 4 throws IndexOutOfBoundsException.
        return items.get(position);

    }

    @Override

    public long getItemId(int position)

    {

        return items.get(position).id;

    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent)

    {

        View v = convertView;

        // A row is inflated only when there is none to recycle; the title, icon and description
        // are rebound below either way.
        if (convertView == null)

        {

            v = inflater.inflate(R.layout.popup_menu_row, null);

        }

        TextView tv_title = (TextView) v.findViewById(R.id.title);

        TextView tv_description = (TextView) v.findViewById(R.id.description);

        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        MenuItem menuItem = items.get(position);

        tv_title.setText(menuItem.title);

        icon.setImageResource(menuItem.icon);

        // With no description, the text view's height is set to 0 so the row shows the title
        // alone.
        if (menuItem.description != null)

        {

            tv_description.setText(menuItem.description);

        }

        else

        {

            tv_description.setHeight(0);

        }

        return v;

    }

}
