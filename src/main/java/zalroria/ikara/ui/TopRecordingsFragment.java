/*
 * Shows top recordings in four tabs that share one list and one TopRecordingsAdapter2. Each tab's
 * recordings are kept in the static recordingsCache under its index, 0 to 3. The cache,
 * selectedTab, firstLoad and the saved scroll position are static, so they outlive the fragment,
 * and a recreated view shows the same tab and position without refetching. Only the first view
 * ever created starts a TopRecordingsTask; later views reuse the cache, and paging is left to
 * RecordingsScrollListener.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TopRecordingsAdapter2;
import zalroria.ikara.serializable.Recording;

public class TopRecordingsFragment extends Fragment{

    /**
     * Keyed by tab index, in the same order as tabButtons: dailyTop, weeklyTop, monthlyTop,
     * newTop.
     */
    public static Map<Integer, ArrayList<Recording>> recordingsCache = new HashMap<Integer, ArrayList<Recording>>();
    private static boolean firstLoad = true;
    public static int selectedTab = 0;

    private ListView listView;
    private static Integer savedFirstPosition;
    private static Integer savedTopOffset;
    TopRecordingsAdapter2 adapter = null;
    Context context = null;
    ProgressBar loadingProgress;
    static boolean loading = true;
    static int pageIndex = 0;
    /**
     * Gets one entry of 20 for each tab whose cache entry is created, so it follows the same tab
     * order.
     */
    static ArrayList<Integer> pageSizes = new ArrayList<Integer>();
    ArrayList<Button> tabButtons = new ArrayList<Button>();


	public TopRecordingsFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = container.getContext();
		View rootView = inflater.inflate(R.layout.toprecordings, null);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        // Each missing tab gets an empty list and a page size of 20 together, so the two stay in
        // step. On later views the entries already exist and nothing is added.
        if (recordingsCache.get(0) == null) {
            recordingsCache.put(0, new ArrayList<Recording>());
            pageSizes.add(20);
        }
        if (recordingsCache.get(1) == null) {
            recordingsCache.put(1, new ArrayList<Recording>());
            pageSizes.add(20);
        }
        if (recordingsCache.get(2) == null) {
            recordingsCache.put(2, new ArrayList<Recording>());
            pageSizes.add(20);
        }
        if (recordingsCache.get(3) == null) {
            recordingsCache.put(3, new ArrayList<Recording>());
            pageSizes.add(20);
        }
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoading);

        tabButtons.clear();
        tabButtons.add((Button)rootView.findViewById(R.id.dailyTop));
        tabButtons.add((Button)rootView.findViewById(R.id.weeklyTop));
        tabButtons.add((Button)rootView.findViewById(R.id.monthlyTop));
        tabButtons.add((Button)rootView.findViewById(R.id.newTop));

        // Highlights the tab restored from the static selectedTab, so after recreation the
        // highlight matches the list shown.
        tabButtons.get(selectedTab).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.borderframe4));

        for (int i = 0; i < 4; ++i) {
            tabButtons.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tabButtons.get(selectedTab).setBackgroundDrawable(getResources().getDrawable(R.drawable.borderframe3));
                            // indexOf maps the clicked view back to 0 to 3 in the order the
                            // buttons were added, which is also the cache key.
                            selectedTab = tabButtons.indexOf(v);
                            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderframe4));
                            adapter.setRecordings(recordingsCache.get(selectedTab));
                        }
                    });
        }

        //Get a reference to the AdView defined in the layout.
        LinearLayout adviewLayout = (LinearLayout) rootView.findViewById(R.id.adviewLayout);
        AdMobActivity.setupAdView((MainActivity)context, adviewLayout, (RelativeLayout)rootView);

        adapter = new TopRecordingsAdapter2(context);
        // firstLoad is cleared right after the task is started, not when it finishes.
        if (firstLoad) {
            TopRecordingsTask fetchTop = new TopRecordingsTask(this, (byte) 0);
            fetchTop.execute(new Integer[]{pageIndex});
            firstLoad = false;
        }
        else {
            adapter.setRecordings(recordingsCache.get(selectedTab));
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new RecordingsScrollListener(this, (byte) 0));
        // Both values are set only in onDestroy, so the first view opens at the top.
        if (savedFirstPosition != null && savedTopOffset != null) {
            listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
        }
        return rootView;

	}
	
	@Override
	public void onDestroy() {
        savedFirstPosition = listView.getFirstVisiblePosition();
        // The first visible child's getTop is its pixel offset from the list top, negative when
        // that row is partly scrolled off. If the list has no children, 0 is stored.
        View v = listView.getChildAt(0);
        savedTopOffset = (v == null) ? 0 : v.getTop();
		super.onDestroy();
	}
}
