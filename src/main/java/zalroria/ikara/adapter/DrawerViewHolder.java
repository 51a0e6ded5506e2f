/*
 * Caches the sub-views of one drawer row so DrawerAdapter looks them up only when the row is first
 * inflated.
 */
package zalroria.ikara.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class DrawerViewHolder {
	TextView nameText;
	TextView titleText;
	ImageView iconImage;
	LinearLayout headerLayout;
	LinearLayout itemLayout;
	LinearLayout spinnerLayout;
	Spinner spinner;
}
