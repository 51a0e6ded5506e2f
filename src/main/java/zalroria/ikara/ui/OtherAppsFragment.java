/*
 * Shows a list of other apps fetched from the server, leaving out the ones named in a stored
 * preference. A background task reads the comma-separated "exclusionApps" preference, splits it
 * into a list and passes it to Server.getHotApps. When the task finishes, the list view is filled
 * with an OtherAppsAdapter if the response and its app list are both present.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import zalroria.ikara.R;
import zalroria.ikara.adapter.OtherAppsAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.GetHotAppsResponse;

public class OtherAppsFragment extends Fragment {
	OtherAppsAdapter adapter;
	ListView listView;
	Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = container.getContext();				
		View v = inflater.inflate(R.layout.otherapps_layout, null);
		listView = (ListView)v.findViewById(R.id.lvOtherApp);
		// A final local copy lets the anonymous task capture the context.
		final Context context = this.context;
		new AsyncTask(){
			protected Object doInBackground(Object[] params) {
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	            String defaultList = "";
	            String excludedApps = preferences.getString("exclusionApps", defaultList);
	            // A stored value such as "a,b" becomes the list ["a", "b"] that is sent as the
	            // exclusion list.
	            String[] strings = excludedApps.split(",");
	            ArrayList<String> arrayList = new ArrayList<String>( Arrays.asList(strings));
				return Server.getHotApps(context,arrayList);
			};
			@Override
			protected void onPostExecute(Object result) {
				GetHotAppsResponse res = (GetHotAppsResponse)result;
				super.onPostExecute(res);
				// If the response or its app list is null, no adapter is set and the list stays
				// empty.
				if(res != null && res.apps != null){
					adapter = new OtherAppsAdapter(context,res.apps);
					listView.setAdapter(adapter);
				}
			}
		}.execute("");
		return v;
	}

}
