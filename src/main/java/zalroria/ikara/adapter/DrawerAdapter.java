/*
 * Renders navigation drawer rows of three kinds from one shared layout: a spinner row, a section
 * header, or an icon-and-name item. A view holder is created with each newly inflated row and
 * stored as its tag, so recycled rows skip the view lookups. Each bind then shows one of the three
 * sub-layouts, chosen from the item, and fills only that one.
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

public final class DrawerAdapter extends  ArrayAdapter<DrawerItem>{

	Context context;
	int layoutResId;
	List<DrawerItem> items;
	public DrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, R.layout.custom_drawer_item, items);
		this.context = context;
		this.items = items;
		layoutResId = R.layout.custom_drawer_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DrawerViewHolder drawerViewHolder;
		if (convertView == null) {
			// The stored context is cast to Activity to get its inflater, so the adapter must be
			// built with an Activity context or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerViewHolder = new DrawerViewHolder();
			
			convertView = inflater.inflate(layoutResId, parent, false);
			drawerViewHolder.nameText = (TextView) convertView.findViewById(R.id.drawer_itemName);
			drawerViewHolder.iconImage = (ImageView) convertView.findViewById(R.id.drawer_icon);
			drawerViewHolder.spinner = (Spinner)convertView.findViewById(R.id.drawerSpinner);
			drawerViewHolder.titleText = (TextView)convertView.findViewById(R.id.drawerTitle);
			drawerViewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
			drawerViewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
			drawerViewHolder.spinnerLayout = (LinearLayout)convertView.findViewById(R.id.spinnerLayout);
			
			// The holder is kept on the view's tag, and the else branch below relies on every row
			// inflated here carrying one.
			convertView.setTag(drawerViewHolder);
		} else {
			drawerViewHolder = (DrawerViewHolder) convertView.getTag();
		}
		
		DrawerItem item = items.get(position);
		// The checks run in order: a spinner item wins even if it also has a title, and only items
		// with neither become icon rows. Each branch sets all three sub-layout visibilities,
		// because a recycled row may still show the kind it was last bound to.
		if ( item.isSpinner()) {
			drawerViewHolder.headerLayout.setVisibility(View.INVISIBLE);
			drawerViewHolder.itemLayout.setVisibility(View.INVISIBLE);
			drawerViewHolder.spinnerLayout.setVisibility(View.VISIBLE);
			// A new listener replaces the previous one on every bind, so a recycled spinner row
			// does not keep a listener from an earlier position.
			drawerViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Toast.makeText(context, "User Changed", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			  });
		}
		else if (item.getTitle() != null) {
			drawerViewHolder.headerLayout.setVisibility(View.VISIBLE);
			drawerViewHolder.itemLayout.setVisibility(View.INVISIBLE);
			drawerViewHolder.spinnerLayout.setVisibility(View.INVISIBLE);
			// The title is a resource id, resolved to text through the context.
			drawerViewHolder.titleText.setText(context.getText(item.getTitle()));
		}
		else {
			drawerViewHolder.headerLayout.setVisibility(View.INVISIBLE);
			drawerViewHolder.spinnerLayout.setVisibility(View.INVISIBLE);
			drawerViewHolder.itemLayout.setVisibility(View.VISIBLE);
			drawerViewHolder.iconImage.setImageDrawable(convertView.getResources().getDrawable(item.getImgResId()));
			drawerViewHolder.nameText.setText(context.getText(item.getItemName()));
		}
		
		
		
		return convertView;
	}

}
