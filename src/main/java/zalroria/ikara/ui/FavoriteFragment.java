/*
 * Shows the user's favourite songs from the content provider in a list, with an ad area and an
 * HTML banner in a web view above it. onCreateView fetches the banner text in the background,
 * queries the songs sorted by name, and wires item clicks. A click looks the song up with
 * MainActivity.findSongById, or else rebuilds it, with its lyrics, from the provider, and then
 * opens a SongContextDialog. The scroll position is saved in static fields in onDestroy and
 * reapplied on the next onCreateView. The host activity must be a MainActivity, since the context
 * is cast to it.
 */
package zalroria.ikara.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.adapter.FavoriteSongAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;

public class FavoriteFragment extends Fragment {
    Context context;
    private Cursor cursor;
    private FavoriteSongAdapter songAdapter;
    private ListView listView;
    /**
     * Static, so the position outlives this fragment instance; both are null until the first
     * onDestroy, and the restore needs both set.
     */
    private static Integer savedFirstPosition;
    private static Integer savedTopOffset;
    WebView webView;
    /** The favourite songs of the newer song screens (SongDialog), with the rows that show them. */
    public static ArrayList<Song> favoriteSongs = new ArrayList<Song>();
    public static ArrayList<Object> favoriteItems = new ArrayList<Object>();
    /**
     * Time in milliseconds of the last touch on the web view, written by the touch listener and
     * read by the WebViewClient.
     */
    long lastTouchTime = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null here; its context is kept for the later provider queries and
        // casts.
        context = container.getContext();
        View view = inflater.inflate(R.layout.favoriteview, null);
        listView = (ListView) view.findViewById(R.id.listView1);
        webView = (WebView) view.findViewById(R.id.webView);
        LinearLayout adviewLayout = (LinearLayout) view.findViewById(R.id.adviewLayout);
        AdMobActivity.initAds((MainActivity) context, adviewLayout,(RelativeLayout) view);
        // The fetch runs off the main thread; onPostExecute runs on the UI thread, so it may touch
        // the web view.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object... params) {
                return IkaraApi.fetchRawResponse(context, "ads1.html");

            }

            @Override
            protected final void onPostExecute(Object result) {
                String resultObj = (String) result;
                // An empty response leaves the web view untouched.
                if (!"".equals(resultObj)) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setOnTouchListener(new View.OnTouchListener() {
                               
                                public final boolean onTouch(View view, MotionEvent event) {
                                    // Returning false lets the web view still handle the touch
                                    // itself.
                                    lastTouchTime = new Date().getTime();
                                    return false;
                                }
                            });
                    WebViewClient webClient = new WebViewClient() {

                        public void onPageFinished(WebView view, String url) {
                          // The web view is made visible only once the HTML has finished loading.
                          webView.setVisibility(View.VISIBLE);
                        }

                        // Resources loaded shortly after a touch are treated as ad clicks and opened externally
                        public void onLoadResource(WebView view, String url) {
                            // Example: a touch at t and a resource at t+400 ms gives 400 < 1000,
                            // so the URL opens outside; at t+1500 ms it loads in the web view as
                            // usual.
                            if (new Date().getTime() - lastTouchTime < 1000) {
                                Context context = view.getContext();
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // Clearing component and selector leaves the intent to be resolved
                                // by its action, category and URL alone.
                                viewIntent.setComponent(null);
                                viewIntent.setSelector(null);
                                context.startActivity(viewIntent);
                                // Stops the web view's own load, so the banner page stays in
                                // place.
                                view.stopLoading();
                            }
                        }
                    };
                    webView.setWebViewClient(webClient);
                    webView.loadData(resultObj, "text/html", "UTF-8");
                }
            }
        }.execute(new String[0]);
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            // If SQLite fails, songAdapter stays null, so filter and refreshList then do nothing.
            cursor = contentResolver.query(IkaraContentProvider.songsUri, null, null, null,
                    "songname ASC");
            songAdapter = new FavoriteSongAdapter(context, cursor);
            listView.setAdapter(songAdapter);
        } catch (SQLiteDiskIOException e) {
            AppUtils.logException(e);
            AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
        } catch (SQLiteException e) {
            AppUtils.logException(e);
            AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
        }
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((MainActivity) context).maybeShowAd();
                    Song selectedSong = MainActivity.findSongById(id);
                    if (selectedSong == null) {
                        selectedSong = new Song();
                        selectedSong._id = id;
                        Uri songUri = Uri.parse("content://zalroria.ikara/songs/"
                                + selectedSong._id);
                        Cursor songCursor = context.getContentResolver().query(songUri, null, null, null,
                                null);
                        try {
                        // With no row for this id, the song keeps only its _id and is still passed
                        // to the dialog.
                        if (songCursor.moveToFirst()) {
                            selectedSong.songName = songCursor.getString(songCursor
                                    .getColumnIndex("songname"));
                            selectedSong.singerName = songCursor.getString(songCursor
                                    .getColumnIndex("singername"));
                            selectedSong.songUrl = songCursor.getString(songCursor
                                    .getColumnIndex("songurl"));
                            selectedSong.localSongUrl = songCursor.getString(songCursor
                                    .getColumnIndex("localSongUrl"));
                            selectedSong.lyrics = new ArrayList<Lyric>();
                            selectedSong.approvedLyric = songCursor.getString(songCursor
                                    .getColumnIndex("approvedlyric"));
                            String selectedLyricKey = songCursor.getString(songCursor
                                    .getColumnIndex("selectedlyric"));
                            String selectedLyricUrl = songCursor.getString(songCursor
                                    .getColumnIndex("lyricurl"));
                            // A stored lyric URL becomes a built-in lyric with fixed ratings and
                            // date, which is added first and selected unless a keyed lyric below
                            // matches selectedlyric.
                            if (selectedLyricUrl != null) {
                                Lyric prerenderLyric = new Lyric();
                                prerenderLyric.url = selectedLyricUrl;
                                prerenderLyric.privatedId = 1L;
                                prerenderLyric.ownerId = "admin";
                                prerenderLyric.ratingCount = 1L;
                                prerenderLyric.totalRating = 5L;
                                prerenderLyric.date = new Date(0);
                                prerenderLyric.yourRating = null;
                                prerenderLyric.openningNo = 0L;
                                prerenderLyric.type = 1L;
                                selectedSong.lyrics.add(prerenderLyric);
                                // Overwrites the approvedlyric value read just above.
                                selectedSong.approvedLyric = "7777777";
                                selectedSong.selectedLyric = prerenderLyric;
                            }
                            // Every lyric row is read; rows for other songs are skipped by the
                            // song-column check in the loop.
                            Cursor cursor = context.getContentResolver().query(
                                    IkaraContentProvider.lyricsUri, null, null, null, null);
                            // On an empty result isAfterLast is true at once, so the loop never
                            // runs.
                            cursor.moveToFirst();
                            try {
                                int idCol = cursor.getColumnIndex("_id");
                                int songCol = cursor.getColumnIndex("song");
                                int keyCol = cursor.getColumnIndex("key");
                                int ownerIdCol = cursor.getColumnIndex("ownerid");
                                int urlCol = cursor.getColumnIndex("url");
                                int privatedIdCol = cursor.getColumnIndex("privateid");
                                cursor.getColumnIndex("content");
                                int openningNoCol = cursor.getColumnIndex("openningno");
                                int totalRatingCol = cursor.getColumnIndex("totalrating");
                                int ratingCountCol = cursor.getColumnIndex("ratingcount");
                                int yourRatingCol = cursor.getColumnIndex("yourrating");
                                int typeCol = cursor.getColumnIndex("type");
                                int dateCol = cursor.getColumnIndex("date");
                                while (!cursor.isAfterLast()) {
                                    // For each lyric row of this song, an already-listed lyric
                                    // with the same key only takes the row's _id; otherwise a new
                                    // Lyric is filled from the row and added.
                                    if (cursor.getLong(songCol) == selectedSong._id) {
                                        String key = cursor.getString(keyCol);
                                        Lyric lyricOfSong = null;
                                        if (selectedSong.lyrics != null) {
                                            for (Lyric lyric : selectedSong.lyrics) {
                                                if (lyric.key != null && lyric.key.equals(key)) {
                                                    lyricOfSong = lyric;
                                                    lyricOfSong._id = cursor.getLong(idCol);
                                                    break;
                                                }
                                            }
                                        }
                                        if (lyricOfSong == null) {
                                            lyricOfSong = new Lyric();
                                            lyricOfSong.url = cursor.getString(urlCol);
                                            lyricOfSong._id = cursor.getLong(idCol);
                                            lyricOfSong.privatedId = cursor.getLong(privatedIdCol);
                                            lyricOfSong.ownerId = cursor.getString(ownerIdCol);
                                            lyricOfSong.ratingCount = cursor.getLong(ratingCountCol);
                                            lyricOfSong.totalRating = cursor.getLong(totalRatingCol);
                                            lyricOfSong.type = cursor.getLong(typeCol);
                                            lyricOfSong.date = new Date(cursor.getLong(dateCol));
                                            lyricOfSong.yourRating = cursor.getInt(yourRatingCol);
                                            lyricOfSong.openningNo = cursor.getLong(openningNoCol);
                                            lyricOfSong.key = key;
                                            selectedSong.lyrics.add(lyricOfSong);
                                        }
                                        // The row whose key equals the song's selectedlyric column
                                        // becomes the selected lyric, replacing the built-in one.
                                        if (lyricOfSong.key.equals(selectedLyricKey)) {
                                            selectedSong.selectedLyric = lyricOfSong;
                                        }
                                    }
                                    cursor.moveToNext();
                                }
                            } catch (SQLiteDiskIOException e) {
                                AppUtils.logException(e);
                                AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
                            } catch (IllegalStateException e) {
                                AppUtils.logException(e);
                                AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
                            } finally {
                                cursor.close();
                            }
                            // songCursor is still on its first row, so status comes from the same
                            // song row.
                            selectedSong.status = songCursor.getInt(songCursor
                                    .getColumnIndex("status"));
                        }
                        } finally {
                            songCursor.close();
                        }
                    }
                    // Opened for both the cached song and the one rebuilt above.
                    SongContextDialog fragment = new SongContextDialog((MainActivity) context,
                            selectedSong);
                    fragment.show();

                } catch (Exception e) {
                    AppUtils.logException(e);
                    AppUtils.showToastRes(context, R.string.unknownError);
                }

            }
        });
        if (savedFirstPosition != null && savedTopOffset != null) {
            // Example: saved values 12 and -40 put item 12 at the top with its first 40 pixels
            // scrolled above the list.
            listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
        }
        return view;
    }

    public HashMap<String, Song> songs = new HashMap<String, Song>();

    /** Lists only the favourite songs whose name holds text (all of them for ""). */
    public final void filter(String text) {
        if (songAdapter != null) {
            // The text is bound as a parameter inside %…%, so "love" becomes "%love%"; the new
            // cursor also replaces the field that onDestroy closes.
            cursor = context.getContentResolver().query(IkaraContentProvider.songsUri, null,
                    "songname LIKE ?", new String[]{"%" + text + "%"}, "songname ASC");
            songAdapter.changeCursor(cursor);
        }
    }

    public final void scrollToTop() {
        // Moves the list to the first song.
        listView.setSelection(0);
    }

    public final void refreshList() {
        if (songAdapter != null) {
            // Only redraws the rows from the current cursor; it does not query the provider again.
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Saves the first visible index and the pixel top of its view, for the restore at the end
        // of onCreateView.
        savedFirstPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // With no child view, as on an empty list, the offset is 0.
        savedTopOffset = (v == null) ? 0 : v.getTop();
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
