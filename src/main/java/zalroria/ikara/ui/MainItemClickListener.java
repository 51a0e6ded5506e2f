/*
 * Routes taps on a list to the main activity, passing the tapped row's position straight to
 * showFragment.
 */
package zalroria.ikara.ui;

import android.view.View;
import android.widget.AdapterView;

final class MainItemClickListener implements
		android.widget.AdapterView.OnItemClickListener {
	final MainActivity activity;

	MainItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.showFragment(position);
	}
}
