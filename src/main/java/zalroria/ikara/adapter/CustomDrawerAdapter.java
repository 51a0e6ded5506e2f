/*
 * Binds navigation drawer rows. Each row layout holds three alternative sections (header, normal
 * item and spinner), and one is made visible according to the DrawerItem. Views are looked up once
 * per inflated row and cached in a holder kept in the view tag. The context must be an Activity,
 * because the inflater comes from it.
 */
package zalroria.ikara.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.ui.DrawerItem;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context context;
	List<DrawerItem> items;
	int layoutResId;

	public CustomDrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, R.layout.custom_drawer_item, items);

		this.context = context;
		this.items = items;
		this.layoutResId = R.layout.custom_drawer_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerItemHolder holder;

		if (convertView == null) {
			// Requires an Activity context.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			holder = new DrawerItemHolder();

			// Inflating with the parent but not attaching lets the parent's layout params apply
			// while leaving attachment to the ListView.
			convertView = inflater.inflate(layoutResId, parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.drawer_itemName);

			holder.iconView = (ImageView) convertView.findViewById(R.id.drawer_icon);
			holder.spinner = (Spinner)convertView.findViewById(R.id.drawerSpinner);
			holder.titleView = (TextView) convertView.findViewById(R.id.drawerTitle);
			holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
			holder.spinnerLayout = (LinearLayout) convertView.findViewById(R.id.spinnerLayout);
			// Recycled rows get their views back from the tag instead of calling findViewById
			// again.
			convertView.setTag(holder);
		} else {
			holder = (DrawerItemHolder) convertView.getTag();
		}

		DrawerItem item = items.get(position);

		
		// A checked item shows the spinner, an item with a title resource shows the header, and
		// anything else is a normal item. Each branch sets all three visibilities, so nothing
		// carries over from a row's earlier use.
		if (item.getChecked()) {
			holder.headerLayout.setVisibility(View.INVISIBLE);
			holder.itemLayout.setVisibility(View.INVISIBLE);
			holder.spinnerLayout.setVisibility(View.VISIBLE);
			// A new listener is set on every bind of a checked row; any selection only shows a
			// toast.
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					Toast.makeText(context, "User Changed", Toast.LENGTH_SHORT).show();

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else if (item.getTitleResId() != null) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.INVISIBLE);
			holder.spinnerLayout.setVisibility(View.INVISIBLE);
			
			holder.titleView.setText(context.getText(item.getTitleResId()));
		}
		else {
			holder.headerLayout.setVisibility(View.INVISIBLE);
			holder.spinnerLayout.setVisibility(View.INVISIBLE);
			holder.itemLayout.setVisibility(View.VISIBLE);
			
			
			// The icon drawable id is taken from getCount() and the label string id from
			// getItemId(), as DrawerItem supplies them.
			holder.iconView.setImageDrawable(convertView.getResources().getDrawable(
					item.getCount()));
			holder.nameView.setText(context.getText(item.getItemId()));
		}
		

		return convertView;
	}

	/**
	 * Caches the views of one inflated row, and each row's tag holds its own instance.
	 */
	private static class DrawerItemHolder {
		TextView nameView, titleView;
		ImageView iconView;
		Spinner spinner;
		LinearLayout headerLayout, spinnerLayout, itemLayout;
	}
}
