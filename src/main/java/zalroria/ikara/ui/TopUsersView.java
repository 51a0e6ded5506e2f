/*
 * Shows a paged list of top users with pull-to-refresh and loading on scroll. LoadData fetches the
 * page numbered by the page field through Server.getTopUsers, appends users not already in the
 * list, passes the list to TopUserAdapter and advances page. The loading and pageSize fields,
 * written by LoadData, decide whether EndlessScrollListener may start another load. reload starts
 * over from page 0 with a new list.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TopUserAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.User;

public class TopUsersView extends RelativeLayout
{
    private Context context;

    public ArrayList<User> users = new ArrayList<>();

    private ProgressBar loadingBar;
    /**
     * Starts true so that scrolling cannot trigger a load before the first LoadData has finished.
     * Without a facebookId no initial load runs, so scroll loading stays off until reload.
     */
    private boolean loading = true;
    private boolean firstLoad = true;

    private Integer savedPosition;
    private Integer savedOffset;


    private ListView listView;
    /**
     * The next page to request. It advances only after a non-null result, so a failed fetch
     * requests the same page again.
     */
    private int page = 0;
    /**
     * Size of the last page received. Scroll loading continues only while it equals 20.
     */
    private int pageSize = 20;

    private TopUserAdapter adapter;

    private PtrClassicFrameLayout refreshLayout;
    
	public TopUsersView(Context viewContext)
	{
		super(viewContext);		
		context = viewContext;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.topuser_list, null);
		loadingBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
	    listView = (ListView) view.findViewById(R.id.listView1);
	    refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);

        refreshLayout.setLastUpdateTimeRelateObject(this);

        // A refresh is allowed only when the list content can be pulled down, and it starts
        // reload.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
               reload();
            }
        });

        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);

	    adapter = new TopUserAdapter(context);
	    listView.setAdapter(adapter);
	    listView.setOnScrollListener(new EndlessScrollListener());

	    //Load users
	    if(MainActivity.currentUser.facebookId != null) {
	    	if(firstLoad) {
	    		firstLoad = false;
                new LoadData().execute(page);
	    	}
	    	adapter.setUsers(users);
	    }
        // Restores a saved scroll position only when both values are present.
        if(savedPosition != null && savedOffset != null) {
            listView.setSelectionFromTop(savedPosition, savedOffset);
        }
		addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    public void reload() {
        // A new list is created rather than cleared, so the adapter keeps showing the old one
        // until the new page arrives in onPostExecute.
        users = new ArrayList<>();
        page = 0;
        pageSize = 20;
        new LoadData().execute(page);
    }

    private class LoadData extends AsyncTask<Integer, Integer, List<User>> {

        private String emptyText = "";
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(List<User> _data) {
            super.onPostExecute(_data);
            // Completes the refresh header after every load, including loads started by scrolling.
            refreshLayout.refreshComplete();
            if (_data != null) {
                // For example, a page of 13 users sets pageSize to 13, which ends scroll loading
                // until reload resets it.
                pageSize = _data.size();
                for (User tours : _data) {
                    // indexOf relies on User.equals, so users already in the list are not added
                    // twice.
                    if (users.indexOf(tours) < 0)
                        users.add(tours);
                }
                adapter.setUsers(users);
                page += 1;
            }
            loading = false;
            loadingBar.setVisibility(View.INVISIBLE);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected List<User> doInBackground(Integer... params) {
            return fetchUsers();
        }

        private List<User> fetchUsers() {
            try
            {
                // Reads the page field when the task runs, not the value passed to execute.
                return Server.getTopUsers(context, page).users;
            }
            catch (Exception e)
            {
                Utils.logException(e);
                return null;
            }
        }

    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener
    {
        private int threshold =  10;
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {            
            // Loads when the rows outside the visible window number no more than the first visible
            // index plus 10. For example, 40 items with 8 visible and the first visible at 22 give
            // 32 <= 32, so the next page is requested.
            if(!loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)) && (pageSize == 20))
            {
                new LoadData().execute(page);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {   
        }
    }

}
