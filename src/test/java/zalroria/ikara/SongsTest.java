package zalroria.ikara;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.svlibrary.widgets.SearchAcitivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import zalroria.ikara.adapter.FriendsAdapter;
import zalroria.ikara.adapter.SearchSongAndMemberRowAdapter;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.PlayerFragment;
import zalroria.ikara.ui.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Songs: the search screen (the start), favourites, the song menu, song download, the ContentProvider. */
public class SongsTest extends AppTestCase {
    MainActivity activity;

    @Before
    public void freshSearch() throws Exception {
        // The search screen keeps results, query and page in statics, which outlive one test here.
        SearchFragment.songs = null;
        Field page = SearchFragment.class.getDeclaredField("page"), query = SearchFragment.class.getDeclaredField("query");
        page.setAccessible(true);
        query.setAccessible(true);
        page.set(null, 0);
        query.set(null, "");
    }

    /** The launcher's first screen, once its list holds the given number of rows. */
    ListView start(int rows) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara")).setup().get();
        return rows(list(), rows);
    }

    ListView list() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.listView1);
    }

    static ListView rows(final ListView list, final int rows) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    void drawer(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
    }

    /** Clicks a row and gives the song menu it opens. */
    static ListView menu(ListView list, int row) {
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
    }

    static void pick(ListView menu, int item) {
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getAdapter().getItemId(i) == item) {
                menu.performItemClick(null, i, item);
                return;
            }
        throw new AssertionError("no menu row " + item);
    }

    /** A column of the song's row in the provider. */
    String column(Song song, String name) {
        Cursor c = activity.getContentResolver().query(Uri.parse(IkaraContentProvider.songsUri + "/" + song._id), null, null, null, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(c.getColumnIndex(name));
        c.close();
        return value;
    }

    @Test
    public void topSongsOnOpenAndNextPageOnScroll() throws Exception {
        ListView songs = start(20);
        songs.setSelection(19);
        rows(songs, 30);
    }

    @Test
    public void typedQueryEmptyResultNetworkErrorAndEmptyQuery() throws Exception {
        final ListView songs = start(20);
        EditText box = (EditText) activity.findViewById(R.id.editText1);
        final View button = activity.findViewById(R.id.imageButton1);
        Callable<Boolean> done = new Callable<Boolean>() {
            public Boolean call() {
                return button.getVisibility() == View.VISIBLE;
            }
        };
        box.setText("rain");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        rows(songs, 3); // Morning Rain, City Rain, Late Train
        assertEquals("Morning Rain", ((Song) songs.getAdapter().getItem(0)).songName);
        box.setText("no such song");
        button.performClick();
        waitUntil(done);
        assertEquals(0, songs.getCount());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        box.setText("rain");
        button.performClick();
        waitUntil(done);
        assertEquals(0, songs.getCount());
        assertEquals(activity.getString(R.string.networkErrorMessage), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        box.setText("  ");
        button.performClick();
        rows(songs, 20);
    }

    /** The search screen (SongFragment's search button): suggestions as one types, then songs, then members. */
    @Test
    public void searchScreenListsSongsThenMembers() throws Exception {
        start(20);
        SearchAcitivity search = Robolectric.buildActivity(SearchAcitivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.names_list);
        EditText box = (EditText) search.findViewById(R.id.search);
        box.setText("rain");
        results(list, ArrayAdapter.class);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, results(list, SearchSongAndMemberRowAdapter.class).getCount());
        assertEquals("City Rain", ((Song) list.getAdapter().getItem(1)).songName);
        box.setText("minh");
        results(list, ArrayAdapter.class);
        search.findViewById(R.id.memberTabButton).performClick();
        assertEquals(1, results(list, FriendsAdapter.class).getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Minh", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
    }

    /** The search screen's list adapter (under its footer), once it is of the given kind. */
    static Adapter results(final ListView list, final Class<?> kind) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && kind.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
            }
        });
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void songMenuPlaysAndRecords() throws Exception {
        ListView songs = start(20);
        final Song song = (Song) songs.getAdapter().getItem(0);
        ListView menu = menu(songs, 0);
        assertEquals(4, menu.getCount());
        pick(menu, ContextMenuItem.PLAY);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.slideShowImage)).getDrawable() != null;
            }
        });
        assertReadable(picture(activity.getWindow(), "player"), activity.findViewById(R.id.songTitle));
        assertSame(song, MainActivity.playbackManager.song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.songUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        drawer(2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(menu(rows(list(), 20), 0), ContextMenuItem.RECORD);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.playbackManager.player.isPlaying();
            }
        });
        assertSame(song, MainActivity.playbackManager.song);
        // the voice goes to an MP3 file as it comes; stopping closes it
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                String vocalUrl = MainActivity.playbackManager.recording.vocalUrl;
                return vocalUrl != null && new File(vocalUrl).length() > 0;
            }
        });
        File vocal = new File(MainActivity.playbackManager.recording.vocalUrl);
        activity.stopPlayback();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AudioRecorder.running == null;
            }
        });
        assertTrue(new MP3Decoder().open(vocal));
    }

    @Test
    public void favouriteShowsInFavouritesUntilRemoved() throws Exception {
        ListView songs = start(20);
        Song song = (Song) songs.getAdapter().getItem(1);
        pick(menu(songs, 1), ContextMenuItem.ADD_TO_FAVORITES);
        assertEquals("1", column(song, "status"));
        drawer(3);
        ListView favourites = rows(list(), 1);
        Cursor shown = (Cursor) favourites.getAdapter().getItem(0);
        assertEquals(song.songName, shown.getString(shown.getColumnIndex("songname")));
        pick(menu(favourites, 0), ContextMenuItem.REMOVE_FROM_FAVORITES);
        rows(favourites, 0);
    }

    /** An ad page that the server gives is loaded under the favourites. */
    @Test
    public void favouritesLoadTheServersAdPage() throws Exception {
        HttpServer ads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ads.createContext("/ads1.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<p>Karaoke night</p>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        ads.start();
        String server = IkaraApi.serverUrl;
        try {
            start(20);
            IkaraApi.serverUrl = "http://127.0.0.1:" + ads.getAddress().getPort();
            drawer(3);
            final WebView ad = (WebView) list().getRootView().findViewById(R.id.webView);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(ad).getLastLoadData() != null;
                }
            });
            assertEquals("<p>Karaoke night</p>", shadowOf(ad).getLastLoadData().data);
        } finally {
            IkaraApi.serverUrl = server;
            ads.stop(0);
        }
    }

    @Test
    public void downloadSavesTheSongUntilRemovedFromSdCard() throws Exception {
        ListView songs = start(20);
        final Song song = (Song) songs.getAdapter().getItem(2);
        pick(menu(songs, 2), ContextMenuItem.DOWNLOAD);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "3".equals(column(song, "status"));
            }
        });
        File file = new File(column(song, "localSongUrl"));
        assertTrue(file.getPath().startsWith(MainActivity.appDataPath));
        assertEquals(new File("stubs/backend/files/" + song.songUrl.substring(song.songUrl.lastIndexOf('/') + 1)).length(), file.length());
        Cursor lyrics = activity.getContentResolver().query(IkaraContentProvider.lyricsUri, null, "song=?", new String[] { "" + song._id }, null);
        assertTrue(lyrics.moveToFirst());
        assertTrue(lyrics.getString(lyrics.getColumnIndex("content")).contains("startTime"));
        // out of the search results, the favourite's song is rebuilt from its provider row
        ((EditText) activity.findViewById(R.id.editText1)).setText("no such song");
        activity.findViewById(R.id.imageButton1).performClick();
        drawer(3);
        pick(menu(rows(list(), 1), 0), ContextMenuItem.REMOVE_FROM_SDCARD);
        assertFalse(file.exists());
        assertEquals("1", column(song, "status"));
        assertNull(column(song, "localSongUrl"));
    }

    @Test
    public void failedDownloadLeavesAFavouriteWithoutFile() throws Exception {
        ListView songs = start(20);
        final Song song = (Song) songs.getAdapter().getItem(3);
        song.songUrl = song.songUrl.replace("/files/", "/files/missing-");
        pick(menu(songs, 3), ContextMenuItem.DOWNLOAD);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return song.status == 1;
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", column(song, "status"));
        assertNull(column(song, "localSongUrl"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerReplacesByIdKeepsKeysLiteralAndRefusesOtherUris() throws Exception {
        // a songs database of version 1 is upgraded to the columns the app writes
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("songs.db"), null);
        old.execSQL("create table songs(_id integer primary key, songname text not null, singername text not null, songurl text, lyricurl text, status integer not null)");
        old.setVersion(1);
        old.close();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues song = new ContentValues();
        song.put("_id", 7);
        song.put("songname", "Silver Moon");
        song.put("singername", "Duo Charlie");
        song.put("status", 1);
        resolver.insert(IkaraContentProvider.songsUri, song);
        song.put("status", 3);
        song.put("localSongUrl", "/sdcard/x");
        resolver.insert(IkaraContentProvider.songsUri, song);
        Cursor songs = resolver.query(IkaraContentProvider.songsUri, null, null, null, null);
        assertEquals(1, songs.getCount());
        songs.moveToFirst();
        assertEquals(3, songs.getInt(songs.getColumnIndex("status")));
        ContentValues lyric = new ContentValues();
        for (String key : new String[] { "it's", "its" }) {
            lyric.put("key", key);
            lyric.put("ownerid", "admin");
            lyric.put("openningno", 0);
            lyric.put("totalrating", 0);
            lyric.put("ratingcount", 0);
            lyric.put("type", 1);
            lyric.put("date", 0);
            resolver.insert(IkaraContentProvider.lyricsUri, lyric);
        }
        assertEquals(1, resolver.delete(Uri.parse(IkaraContentProvider.lyricsUri + "/it's"), null, null));
        assertEquals(1, resolver.query(IkaraContentProvider.lyricsUri, null, null, null, null).getCount());
        for (Uri uri : new Uri[] { Uri.parse(IkaraContentProvider.songsUri + "/7"), Uri.parse("content://zalroria.ikara/lyrics_id/1") }) {
            try {
                resolver.insert(uri, song);
                throw new AssertionError(uri + " took an insert");
            } catch (IllegalArgumentException refused) {
            }
        }
    }
}
