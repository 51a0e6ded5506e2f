/*
 * Runs a search screen that shows either song results or member results for a typed or picked
 * keyword. Each edit clears the shown results and asks the server for suggestions. Enter, Search
 * or a picked suggestion sets keyword, resets pageIndex to 0 and calls loadSongs or searchMembers,
 * depending on songMode. Song pages come back through addSongResults, which merges them into
 * songs, advances pageIndex and records lastPageSize. The scroll listener then asks for the next
 * page once loading is false. Cursors and properties for later pages are read from the previous
 * response kept in static fields on Server, and SearchViewResults renders every list.
 */
package com.evnodex.svlibrary.widgets;

import zalroria.ikara.common.AppConstants;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnodex.svlibrary.interfaces.onSearchActionsListener;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.SearchSuggest;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetSongsResponse;
import zalroria.ikara.serializable.SearchRequest;
import zalroria.ikara.serializable.SearchUsersRequest;
import zalroria.ikara.serializable.SearchUsersResponse;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.TopRequest;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;

public class SearchAcitivity extends Activity implements View.OnClickListener,
		onSearchActionsListener {
	private EditText searchEditText;
	private LinearLayout backButton;
	private ImageView clearButton, _backButton;
	private ListView resultsListView;
	private SearchViewResults resultsView;
	/**
	 * Query behind the current results; an empty keyword makes loadSongs ask for top songs instead
	 * of running a search.
	 */
	private String keyword = "";
	/**
	 * Next song page to request. At 0, requests go out without a cursor, and addSongResults adds
	 * one after each page it merges.
	 */
	private int pageIndex = 0;
	/**
	 * Song results gathered across pages. The page-0 SearchViewResults holds this same list
	 * object, so clearing it here also empties the shown adapter's data.
	 */
	public ArrayList<Song> songs = new ArrayList<Song>();
	/**
	 * Size of the last song page merged; 0 stops scroll-driven paging.
	 */
	public int lastPageSize = 0;
	/**
	 * Starts true so scrolling cannot request a page before the first load. loadSongs sets it true
	 * and only addSongResults sets it back to false.
	 */
	private boolean loading = true;

	/**
	 * Runs a full search for a picked history or suggestion row: hides the keyboard, drops old
	 * songs and restarts paging at page 0.
	 */
	@Override
	public void onSuggestionClicked(String item) {
		Log.d("ABCD", "onItemClickedSuggest");
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		songs.clear();
		this.selectionMade = true;
		// setText fires the TextWatcher, which hides resultsLayout, clears songs, starts a
		// suggestion request and resets selectionMade to false.
		this.searchEditText.setText(item);
		keyword = item;
		suggestShown = false;
		pageIndex = 0;
		// Shows again the results layout that the TextWatcher hid during setText.
		this.resultsLayout.setVisibility(View.VISIBLE);
		this.resultsView.clearResults();
		try {
			// A long numeric query is treated as a member id
			Long memberID = Long.parseLong(keyword);
			// For example, "1234567" parses to a seven-digit number and switches to the member
			// tab, which makes songMode false so searchMembers runs below. "12345" or text that
			// fails to parse keeps the current tab, and the parse error is swallowed.
			if (memberID != null && memberID.toString().length() > 5) {
				showMemberTab();
			}
		} catch (Exception e) {

		}

		if (songMode) {
			loadSongs(pageIndex);
		} else {
			searchMembers();
		}

	}

	/**
	 * List footer that holds both the loading spinner and the not-found panel; it is attached to
	 * resultsListView in onCreate.
	 */
	private View footerView;
	RelativeLayout loadingLayout;
	LinearLayout footerLayout;
	Button shareAppButton;

	/**
	 * Binds views and listeners, attaches the footer, then empties the field and shows keyword
	 * history as the first list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search);
		resultsListView = (ListView) findViewById(R.id.names_list);
		// Scroll position drives paging of song results through CustomScrollListener.
		resultsListView.setOnScrollListener(new CustomScrollListener());
		searchEditText = (EditText) findViewById(R.id.search);
		_backButton = (ImageView) findViewById(R.id.back_Button);
		_backButton.setOnClickListener(this);
		clearButton = (ImageView) findViewById(R.id.clearButton);
		backButton = (LinearLayout) findViewById(R.id.back_Button_Layout);
		backButton.setOnClickListener(this);
		clearLayout = (LinearLayout) findViewById(R.id.button_clear_layout);
		searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.footer_gone, null);
		loadingLayout = (RelativeLayout) footerView
				.findViewById(R.id.loding_layout);
		footerLayout = (LinearLayout) footerView
				.findViewById(R.id.footer_not_found_songs);
		Button instruction = (Button) footerView
				.findViewById(R.id.instruction_button);
		// Opens an in-app web screen with a fixed address and display flags in the extras, after
		// closing search.
		instruction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// closeSearch saves keyword history and finishes this activity before the next
				// screen starts.
				closeSearch();
				
				Intent home = new Intent(SearchAcitivity.this,  IkaraWebActivity.class);
				Bundle b = new Bundle();
				b.putString("url", "http://www.songapp.example/upload-beat");
				b.putBoolean("shop", true);
				b.putBoolean("isHideMore", true);
				home.putExtras(b);
				startActivity(home);
			}
		});
		shareAppButton = (Button) footerView.findViewById(R.id.share_app_button);
		shareAppButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSearch();
				// If the named package is installed, sends the current keyword as plain text
				// straight to its main activity in a new task; otherwise opens its store listing.
				if (Utils.isAppInstalled(SearchAcitivity.this, "com.yokara.simple")) {

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					ComponentName comp = new ComponentName("com.yokara.simple",
							"zalroria.ikara.ui.MainActivity");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, keyword);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							                  | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					shareIntent.setComponent(comp);
					startActivity(shareIntent);
				} else
					Utils.openLink(SearchAcitivity.this, "market://details?id=com.yokara.simple");
				
			}
		});
		// Every edit hides and clears results, then requests suggestions for the new text.
		// afterTextChanged clears selectionMade so the suggestion response may be shown.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				selectionMade = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				footerView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				resultsLayout.setVisibility(View.GONE);
				songs.clear();
				clearResults();
				suggestShown = false;

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				clearButton
						.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE
								: View.VISIBLE);
				footerLayout.setVisibility(View.GONE);
				// Empties the shared suggestion list so the coming response fills it from scratch.
				if (MainActivity.suggestions != null)
					MainActivity.suggestions.clear();
				loadSuggestions(searchEditText.getText().toString());
			}
		});
		searchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-up of Enter or Search starts a search, and it is consumed even when
				// the field is empty.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {

					// Text of only spaces passes this check but trims to an empty keyword, so
					// loadSongs then asks for top songs.
					if (!TextUtils.isEmpty(getQueryText())) {
						keyword = searchEditText.getText().toString().trim();
						suggestShown = false;
						selectionMade = true;
						pageIndex = 0;
						songs.clear();
						resultsLayout.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);

						try {
							Long memberID = Long.parseLong(keyword);
							if (memberID != null && memberID.toString().length() > 5) {
								showMemberTab();
							}
						} catch (Exception e) {

						}

						if (songMode)
							loadSongs(pageIndex);
						else
							searchMembers();

					}

					return true;

				}
				return false;

			}

		});
		songTabContent = findViewById(R.id.song_tab);
		memberTabContent = findViewById(R.id.member_tab);
		songTabText = (TextView) findViewById(R.id.song_tab_text);
		memberTabText = (TextView) findViewById(R.id.member_tab_text);
		resultsLayout = (LinearLayout) findViewById(R.id.list_result_search);
		// The footer is attached before any adapter is set; the first adapter arrives through
		// showSuggestions at the end of onCreate.
		resultsListView.addFooterView(footerView);
		footerLayout.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);
		// First renderer. searchMembers and page 0 of addSongResults later replace it with fresh
		// instances.
		resultsView = new SearchViewResults(this);
		songTabButton = (RelativeLayout) this.findViewById(R.id.songTabButton);
		// Switching tabs reruns the search from page 0 with the trimmed field text, and only when
		// that text is non-empty.
		songTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSongTab();
				if (searchEditText.getText().toString().trim().compareTo("") != 0) {
					keyword = searchEditText.getText().toString().trim();
					resultsView.clearResults();
					pageIndex = 0;
					loadSongs(0);
				}
			}
		});
		memberTabButton = (RelativeLayout) this
				.findViewById(R.id.memberTabButton);
		memberTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMemberTab();
				if (searchEditText.getText().toString().trim().compareTo("") != 0) {
					pageIndex = 0;
					keyword = searchEditText.getText().toString().trim();
					resultsView.clearResults();
					searchMembers();
				}
			}
		});
		// Clearing the field fires the TextWatcher; loadSuggestions("") then shows keyword
		// history.
		searchEditText.setText("");

		resultsLayout.setVisibility(View.VISIBLE);
		footerLayout.setVisibility(View.GONE);
		resultsView.showSuggestions(resultsListView, this);

	}

	RelativeLayout songTabButton, memberTabButton;
	LinearLayout resultsLayout;

	boolean suggestShown = false;
	boolean selectionMade = false;


	/** Shows the current song results and requests suggestions for the given text */
	final void loadSuggestions(String query) {
		// Non-empty text shows current songs, then fetches up to 10 suggestions for the text with
		// diacritics removed. Empty text shows keyword history instead.
		if (query.compareTo("") != 0) {
			this.resultsView.showSongResults(this.resultsListView, songs,
					keyword);
			Server.api.searchSuggest(Utils.removeDiacritics(query),
					"simplifiedtextsuggester", 10)
					.enqueue(new Callback<SearchSuggest>() {

						@Override
						public void onResponse(
								Response<SearchSuggest> response) {
							// A null body or missing items throws here, and the error is caught
							// and printed.
							try {
								for (int i = 0; i < response.body().result.items
										.size(); i++) {
									if (MainActivity.suggestions != null)
										MainActivity.suggestions.add(response.body()
												.result.items.get(i).text);
								}
								// After a search or pick has set selectionMade, a late suggestion
								// response fills the list but does not replace the results on
								// screen.
								if (!selectionMade)
									resultsView
											.showApiSuggestions(
													resultsListView,
													SearchAcitivity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t) {
						}

					});
		} else {
			resultsLayout.setVisibility(View.VISIBLE);
			if (!selectionMade)
				this.resultsView.showSuggestions(resultsListView,
						SearchAcitivity.this);
		}
	}

	/**
	 * Song mode: shows the song tab content and highlights its label; this also lets scroll paging
	 * run.
	 */
	final void showSongTab() {
		songMode = true;
		songTabContent.setVisibility(View.VISIBLE);
		memberTabContent.setVisibility(View.GONE);
		songTabText.setTextColor(ContextCompat.getColor(this, R.color.blue_color_zone_two));
		memberTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_color));
	}

	final void showMemberTab() {
		songMode = false;
		songTabContent.setVisibility(View.GONE);
		memberTabContent.setVisibility(View.VISIBLE);
		songTabText.setTextColor(ContextCompat.getColor(this, R.color.grey_color));
		memberTabText.setTextColor(ContextCompat.getColor(this, R.color.blue_color_zone_two));
	}

	/** Returns the text currently in the search field */
	public final String getQueryText() {
		return searchEditText.getText() != null ? searchEditText.getText()
				.toString() : "";
	}

	/** Hides the keyboard and closes the search screen */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		SearchAcitivity.this.finish();
	}

	/**
	 * True for song search, false for member search; it chooses the search path and gates scroll
	 * paging.
	 */
	boolean songMode = true;
	View songTabContent, memberTabContent;
	TextView songTabText, memberTabText;

	/**
	 * Member search: page 0 sends no cursor, and later pages reuse the cursor from the last stored
	 * member response. The request JSON is signed before sending.
	 */
	final void searchMembers() {
		footerLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		SearchUsersRequest searchUsersRequest = new SearchUsersRequest();
		searchUsersRequest.userId = Utils.getCachedDeviceId(this);
		searchUsersRequest.language = AppConstants.language;
		if (MainActivity.currentUser.facebookId != null)
			searchUsersRequest.facebookId = MainActivity.currentUser.facebookId;

		searchUsersRequest.query = keyword;
		if (pageIndex == 0)
			searchUsersRequest.cursor = null;
		else
			searchUsersRequest.cursor = Server.searchUsersResponse.cursor;

		Server.api.searchUsers(
				DigitalSignature.sign(Utils.toJson(searchUsersRequest)))
				.enqueue(new Callback<SearchUsersResponse>() {
					@Override
					public void onResponse(
							Response<SearchUsersResponse> response) {
						// Stored before the null check, so the next page's cursor comes from this
						// response even when it has no users.
						Server.searchUsersResponse = response.body();
						if (response.body() != null && response.body().users != null) {
							loadingLayout
									.setVisibility(View.GONE);
							resultsLayout.setVisibility(View.VISIBLE);

							// Each member response gets a fresh renderer, so the actions listener
							// is registered again.
							resultsView = new SearchViewResults(
									SearchAcitivity.this);
							resultsView.showUserResults(resultsListView,
									response.body().users,
									keyword);
							resultsView.setActionsListener(SearchAcitivity.this);
						}

					}

					@Override
					public void onFailure(Throwable t) {
						loadingLayout.setVisibility(View.GONE);
					}
				});
	}

	/** Method that loads songs from concrete page */
	protected final void loadSongs(final int pageIndex) {
		// selectionMade true keeps suggestion responses off the screen while loading. loading true
		// blocks scroll paging until addSongResults runs.
		this.selectionMade = true;
		this.loading = true;
		this.loadingLayout.setVisibility(View.VISIBLE);
		// The pageIndex parameter shadows the field and decides first page versus later page. An
		// empty keyword pages through top songs, reusing properties from the last top response.
		if (keyword.equals("")) {
			TopRequest topRequest = new TopRequest();
			topRequest.userId = Utils.getCachedDeviceId(this);
			topRequest.language = AppConstants.language;
			if (pageIndex != 0)
				topRequest.properties = Server.topSongsResponse.properties;
			String topRequestJson = Utils.toJson(topRequest);

			// Top-song requests are signed with the second signer, while searches use the first.
			Server.api.getTopSongs(
					DigitalSignature2.sign(topRequestJson))
					.enqueue(new Callback<GetSongsResponse>() {
						@Override
						public void onResponse(
								Response<GetSongsResponse> response) {
							Server.topSongsResponse = response.body();
							if (response.body().songs != null) {
								addSongResults(response.body().songs);
							} else {
								addSongResults(new ArrayList<Song>());
							}

						}

						@Override
						public void onFailure(Throwable t) {
							loadingLayout.setVisibility(View.GONE);
						}
					});
		} else {
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.query = keyword;
			searchRequest.userId = Utils.getCachedDeviceId(this);
			searchRequest.properties = new HashMap<>();
			searchRequest.cursor = null;
			// Pages after 0 carry properties and cursor from the previous search response; page 0
			// sends empty properties and no cursor.
			if (pageIndex != 0) {
				searchRequest.properties = Server.searchSongsResponse.properties;
				searchRequest.cursor = Server.searchSongsResponse.cursor;
			}
			String searchRequestJson = Utils.toJson(searchRequest);

			Server.api.searchSongs(
					DigitalSignature.sign(searchRequestJson))
					.enqueue(new Callback<GetSongsResponse>() {
						@Override
						public void onResponse(
								Response<GetSongsResponse> response) {
							Server.searchSongsResponse = response.body();
							// Clearing selectionMade lets suggestions appear again once results
							// are in.
							selectionMade = false;
							addSongResults(response.body().songs != null ? response.body().songs
									: new ArrayList<Song>());
						}

						@Override
						public void onFailure(Throwable t) {
							loadingLayout.setVisibility(View.GONE);
							selectionMade = false;
						}
					});
		}
	}

	/**
	 * Asks for the next song page while the user is within prefetchDistance rows of the list end.
	 */
	private class CustomScrollListener implements AbsListView.OnScrollListener {
		private int prefetchDistance = 50;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Counts include the footer row. With 81 rows and 10 visible, 71 <= 50 + first holds
			// once the first visible row reaches 21.
			if (songMode && (!loading)
					&& (totalItemCount - visibleItemCount <= (prefetchDistance + firstVisibleItem))) {

				// An empty last page leaves lastPageSize at 0, which ends paging for this keyword.
				if (lastPageSize != 0) {

					SearchAcitivity.this.loadSongs(pageIndex);

				}

			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	/**
	 * Merges a song page, renders or refreshes the list, advances paging and decides whether the
	 * footer shows.
	 */
	public final void addSongResults(ArrayList<Song> searchResults) {
		zalroria.ikara.IkaraApi.fillSongsFromDatabase(SearchAcitivity.this, searchResults);
		resultsLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		loading = false;
		// Duplicates are dropped using Song equality, so songs repeated across pages show once.
		for (Song song : searchResults) {
			if (!songs.contains(song))
				songs.add(song);
		}

		// Page 0 builds a renderer bound to songs itself. When that renderer is current,
		// appendSongs(songs) finds every item already present and only refreshes the adapter.
		if (pageIndex == 0) {
			ArrayList<Song> results = songs;
			resultsView = new SearchViewResults(this);
			resultsView.showSongResults(resultsListView, results, keyword);
			resultsView.setActionsListener(this);
		} else {
			resultsView.appendSongs(songs);
		}

		pageIndex++;
		lastPageSize = searchResults.size();
		// A page under 20 songs is taken as the last one. For example, 7 results with keyword
		// "abc" show the footer with the share text built from "abc", while 20 hide it; with an
		// empty keyword the footer is left unchanged.
		if (searchResults.size() < 20) {
			if (keyword != null && keyword.compareTo("") != 0) {
				footerLayout.setVisibility(View.VISIBLE);
				shareAppButton.setText(String.format(	getResources().getString(R.string.shareAppToMobile),keyword));
			}
		} else {
			footerLayout.setVisibility(View.GONE);
		}
	}

	public final void clearResults() {
		if (resultsView != null) {
			resultsView.clearResults();
		}
	}

	/**
	 * Saves keyword history to preferences before finishing, so closing through any button keeps
	 * recent searches.
	 */
	public final void closeSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		this.resultsView.saveKeywordHistory();
		this.finish();
	}

	/**
	 * Back key-up goes through closeSearch and is consumed; other keys and key-down events pass to
	 * the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					closeSearch();
				return true;
				default:
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	LinearLayout clearLayout;

	/**
	 * The clear buttons empty the field, which makes the TextWatcher show history, and force the
	 * keyboard open. The back buttons close search.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.clearButton:
		case R.id.button_clear_layout:
			suggestShown = false;
			footerView.setVisibility(View.GONE);
			searchEditText.setText("");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

			clearButton.setVisibility(View.INVISIBLE);

			clearResults();
			break;
		case R.id.back_Button:
		case R.id.back_Button_Layout:

			closeSearch();
			break;
		default:
			break;
		}

	}
}
