/*
 * Renders the search screen's lists into a ListView that the caller passes in: song results,
 * member results, keyword history or server suggestions, setting a new adapter for each. Song and
 * user lists are held by reference, so clearResults and appendSongs change the caller's own list.
 * History and suggestion rows report clicks back through onSearchActionsListener. Keyword history
 * lives in MainActivity.keywordHistory; showSongResults moves the keyword to the front of it, and
 * saveKeywordHistory writes it to the default shared preferences as JSON.
 */
package com.evnodex.svlibrary.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evnodex.svlibrary.interfaces.onSearchActionsListener;

import java.util.ArrayList;
import java.util.Arrays;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FriendsAdapter;
import zalroria.ikara.adapter.SearchSongAndMemberRowAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.KeyWordSearch;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;

public class SearchViewResults implements AdapterView.OnItemClickListener {

	private Context context;
	private ListView listView;
	private SearchSongAndMemberRowAdapter songAdapter;
	private FriendsAdapter memberAdapter;
	/**
	 * The caller's list object itself, so changes made here show up in the caller's data.
	 */
	private ArrayList<Song> songs;
	private ArrayList<User> users;
	private String keyword;
	private onSearchActionsListener actionsListener;

	public SearchViewResults(Context context) {
		this.context = context;
	}

	/**
	 * Moves a non-empty keyword to the front of history, then binds the songs to a new adapter
	 * with this object as the click listener. Errors while updating history are swallowed.
	 */
	public final void showSongResults(ListView listView,
			ArrayList<Song> searchQuery, String keyword) {
		Log.d("ABCD", "showListSearch");
		this.keyword = keyword;
		try {
			// Move the keyword to the front of the search history
			if (keyword.trim().compareTo("") != 0) {
			if (Arrays.asList(MainActivity.keywordHistory).contains(keyword)) {
				MainActivity.keywordHistory.add(0, keyword);
			} else {
				MainActivity.keywordHistory.remove(keyword);
				MainActivity.keywordHistory.add(0, keyword);
			}
			}
		} catch (Exception e) {
		}
		this.songs = searchQuery;
		this.listView = listView;
		this.listView.setOnItemClickListener(this);
		this.songAdapter = new SearchSongAndMemberRowAdapter(context, this.songs);
		this.listView.setAdapter(songAdapter);
		buildKeywordMessage();
	}

	public final void showUserResults(ListView listView,
			ArrayList<User> searchQuery, String keyword) {
		Log.d("ABCD", "showListUser");
		this.keyword = keyword;
		this.users = searchQuery;
		this.listView = listView;
		this.listView.setOnItemClickListener(this);
		memberAdapter = new FriendsAdapter(context);
		this.listView.setAdapter(memberAdapter);
		memberAdapter.setUsers(this.users);
		buildKeywordMessage();
	}

	/**
	 * Adds only songs not already present, using Song equality, then refreshes the adapter.
	 */
	public final void appendSongs(ArrayList<Song> newSongs) {

		for (Song item : newSongs) {
			if (!songs.contains(item))
				this.songs.add(item);
		}
		this.songAdapter.notifyDataSetChanged();
		buildKeywordMessage();
	}

	/**
	 * An empty keyword clears the lists, so showing results for "" ends with empty lists. keyword
	 * must be non-null by this point.
	 */
	private void buildKeywordMessage() {
		if (!keyword.isEmpty()) {
			Message searchMessage = new Message();
			searchMessage.what = 1;
			searchMessage.obj = keyword;
		} else {
			clearResults();
		}

	}

	/**
	 * Clears in place and skips any list or adapter not yet created. This also empties the
	 * caller's lists.
	 */
	public final void clearResults() {
		if (songs != null)
			songs.clear();
		if (users != null)
			users.clear();
		if (this.songAdapter != null)
			this.songAdapter.notifyDataSetChanged();
		if (this.memberAdapter != null)
			this.memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows keyword history as plain rows; a click passes the history entry at that position to
	 * onSuggestionClicked. Errors are printed, not thrown.
	 */
	public final void showSuggestions(ListView listView,
			onSearchActionsListener actionsListener) {
		Log.d("ABCD", "showListSuggest");
		try {
			this.actionsListener = actionsListener;
			this.listView = listView;
			this.listView.setAdapter(new ArrayAdapter<String>(this.context,
					R.layout.search_result_row,MainActivity.keywordHistory));

			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					SearchViewResults.this.actionsListener
							.onSuggestionClicked(MainActivity.keywordHistory.get(position));
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Same as showSuggestions, but the rows come from the server suggestions in
	 * MainActivity.suggestions.
	 */
	public final void showApiSuggestions(ListView listView,
			onSearchActionsListener actionsListener) {
		Log.d("ABCD", "showListSuggestApi");
		try {
			this.actionsListener = actionsListener;
			this.listView = listView;

			this.listView.setAdapter(new ArrayAdapter<String>(this.context,
					R.layout.search_result_row, MainActivity.suggestions));

			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					SearchViewResults.this.actionsListener
							.onSuggestionClicked(MainActivity.suggestions.get(position));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (this.songAdapter != null && parent.getAdapter() == this.songAdapter)
			this.songAdapter.getItem(position);
	}

	public final void setActionsListener(onSearchActionsListener actionsListener) {
		this.actionsListener = actionsListener;
	}

	/**
	 * Wraps history in a KeyWordSearch, stores its JSON under "keyWordSearch" and commits
	 * synchronously before the activity finishes.
	 */
	public final void saveKeywordHistory() {
		final KeyWordSearch keyWordSearch = new KeyWordSearch();
		keyWordSearch.arrKeyword = MainActivity.keywordHistory;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
		prefsPrivateEditor.putString("keyWordSearch", Utils.toJson(keyWordSearch));
		prefsPrivateEditor.commit();
	}
}
