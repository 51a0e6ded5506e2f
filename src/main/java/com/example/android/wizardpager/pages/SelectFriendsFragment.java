/*
 * Shows a wizard page with a filterable list of taggable friends and saves the friends the user
 * selected into the page's data. When the view is created, a background task reads a JSON string
 * from the default shared preferences and deserializes it. It hands the friend list to the adapter
 * and builds a parallel list of normalized names. Each text change restarts a delayed
 * FilterFriends run, which matches the normalized query against those names and shows the matches.
 * onPageLeave serializes every friend with isSelected set into the page data. onAttach must run
 * before onCreate, because the page lookup goes through the attached activity.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TaggableFriendsAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AllTaggableFriends;
import zalroria.ikara.serializable.User;

public class SelectFriendsFragment extends Fragment implements FragmentLifecycle {
	/**
	 * Replaced wholesale by the loading task. Index i here must correspond to index i in
	 * friendNames, because filtering maps name positions back into this list.
	 */
	private ArrayList<User> taggableFriends = new ArrayList <User> ();
    /**
     * Normalized names in the same order as taggableFriends, rebuilt from scratch on each load.
     */
    private ArrayList<String> friendNames = new ArrayList<String>();
    
    private ListView friendsList;
    private EditText filterInput;
    private TaggableFriendsAdapter friendsAdapter;
    private String pageKey;
    private PageFragmentCallbacks callbacks;
    /**
     * Bound to the looper of the thread that constructs the fragment. It runs filterTask after the
     * debounce delay.
     */
    final Handler handler = new Handler();
    private SelectFriendsPage page;
    private TextView titleView;
    /**
     * A single shared instance, so removeCallbacks can find and cancel the run that is still
     * pending.
     */
    private FilterFriends filterTask;


    /**
     * The key goes into the arguments bundle so that onCreate can read it back, including after
     * the framework recreates the fragment.
     */
    public static SelectFriendsFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        SelectFriendsFragment fragment = new SelectFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SelectFriendsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // callbacks is set in onAttach, which runs before onCreate, so the page lookup here
        // depends on that order.
        pageKey = getArguments().getString("key");
        page = (SelectFriendsPage) callbacks.onGetPage(pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_page_select_friends, container, false);
        titleView = (TextView) rootView.findViewById(android.R.id.title);
        titleView.setText(page.getTitle());
    	
        friendsList = (ListView) rootView.findViewById(R.id.taggableFriends);
        friendsAdapter = new TaggableFriendsAdapter(getActivity()); 
        // Created before the text watcher is registered, so removeCallbacks and postDelayed never
        // receive null.
        filterTask = new FilterFriends();
        // Load the cached taggable friends and build the normalized names used for filtering
        new AsyncTask(){
    		
        	@Override
        	protected String doInBackground(Object... params) {
        		String result = null;
        		// If the fragment is no longer attached, nothing is loaded and the result stays
        		// null.
        		if(getActivity()!=null){
        			
	        		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
	        		String taggableFriends=sharedPreferences.getString("taggableFriends", null);
	        		if(taggableFriends!=null){
	        			AllTaggableFriends detailsUser=Utils.fromJson(AllTaggableFriends.class, taggableFriends);
	        			SelectFriendsFragment.this.taggableFriends=detailsUser.taggableFriends;
		        		// Publishing before the names are built lets the adapter show the full
		        		// list without waiting for the loop.
		        		publishProgress("OK");
	        			friendNames.clear();
	        			
	        			for(User unm : SelectFriendsFragment.this.taggableFriends)
	        			{
	        				// Names use the same normalization that FilterFriends applies to the
	        				// query, so both sides of contains() compare alike.
	        				friendNames.add(Utils.normalizeForSearch(unm.name));
	        			}	
	        		}
	        		result = "";
        		}
        		return result;
        	}
        	
        	
        	@Override
            protected void onPostExecute(Object result) {
                super.onPostExecute((String) result);
            }
        	
        	// Runs on the UI thread in response to publishProgress, which makes it the place where
        	// the adapter is touched.
        	protected void onProgressUpdate(Object... values) {
        		
        		friendsAdapter.setFriends(taggableFriends);
        	}

        }.execute("");

        // The adapter is attached while the load is still running, so the list stays empty until
        // onProgressUpdate fires.
        friendsList.setAdapter(friendsAdapter);

        
        filterInput = (EditText) rootView.findViewById(R.id.filter);
        filterInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Debounce: filter only after typing pauses
				handler.removeCallbacks(filterTask);
	            // For example, typing two letters 200 ms apart cancels the first post, and
	            // filtering runs once, 500 ms after the second letter.
	            handler.postDelayed(filterTask,500);

				

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
        	
        });
        
        // Hides the keyboard when the list is touched. Returning false lets the list still handle
        // the touch for scrolling and clicks.
        friendsList.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				Activity act = getActivity();
				if (act != null && filterInput != null) {
					filterInput.clearFocus();
					InputMethodManager imm = (InputMethodManager) act
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(filterInput.getWindowToken(),
							0);
				}
				return false;
			}
        	
        });
        return rootView;
    }
    
    
    public final class FilterFriends implements Runnable {
		
		@Override
		public final void run() {
			final String query = filterInput.getText().toString();
			// An empty query restores the full list straight away, without a background task.
			if(!query.equals("")){
				new AsyncTask(){

					@Override
					protected ArrayList<User> doInBackground(Object... params) {
						final ArrayList<User> results=new ArrayList<User>();
						String lowerQuery = Utils.normalizeForSearch(query.toString());
						// Example: with names ["anna","hannah","ben"] and the query "an", indices
						// 0 and 1 match, and the users at those indices are returned.
						for (int i = 0; i < friendNames.size(); i++) {
							if (friendNames.get(i).contains(lowerQuery))
								results.add(taggableFriends.get(i));
						}
						return results;
					}
					@SuppressWarnings("unchecked")
					@Override
					protected void onPostExecute(Object result) {
						// The cast is needed because the raw AsyncTask passes its result as
						// Object.
						friendsAdapter.setFriends((ArrayList<User>) result);
						
					}
					
				}.execute("");
			}else{
				friendsAdapter.setFriends(taggableFriends);
			}
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        
        Activity act = getActivity();
		// filterInput is still null if the view has not been created yet.
		if (act != null && filterInput != null) {
			filterInput.clearFocus();
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
		}
		
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // titleView is non-null only after onCreateView. Any exception, such as a null activity or
        // view, is swallowed.
        if (titleView != null) {
            // Hide the soft keyboard when the page becomes invisible
            try{
            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	          	if(!menuVisible)
	          		imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
            }
          	catch(Exception e){
            	
            }
            
        }
    }

    @Override
	public final void onPageEnter() {
		
	}

	@Override
	public final void onPageLeave() {

		// page is null when onPageLeave is called before onCreate.
		if(page != null ){
			ArrayList<User> selectedTaggableFriends = new ArrayList<User>();
			// Iterates the full list rather than the filtered results, so selected friends hidden
			// by the current filter are still saved.
			for(User friend: taggableFriends) {
				if(friend.isSelected) {
					selectedTaggableFriends.add(friend);
				}
			}
			
			AllTaggableFriends seletedFriends = new AllTaggableFriends();
			seletedFriends.taggableFriends = selectedTaggableFriends;
			// With no friends selected, this still stores an AllTaggableFriends holding an empty
			// list.
			page.getData().putString("_", Utils.toJson(seletedFriends));
			page.notifyDataChanged();
		}
		
	}
	
}
