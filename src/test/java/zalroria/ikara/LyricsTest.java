package zalroria.ikara;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.LyricsEditorActivity;
import zalroria.ikara.ui.LyricsEditorView;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.PlayerActivity;
import zalroria.ikara.ui.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lyrics: the karaoke display as the song plays; the editor opened from the player's lyric menu, its pages, the submit and the result. */
public class LyricsTest extends AppTestCase {
    MainActivity main;

    /** Plays the first song of the search in the player and picks an item of its lyric menu. */
    PlayerActivity lyricMenu(long item) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage("zalroria.ikara")).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SearchFragment.songs != null && !SearchFragment.songs.isEmpty();
            }
        });
        Song song = SearchFragment.songs.get(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.songUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.ikaraPlayer.openRecordingScreen(song, false, "AUDIO_RECORDING");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pick(player, item);
        return player;
    }

    static void pick(PlayerActivity player, long item) {
        player.findViewById(R.id.lyrics_button).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(2131690273);
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getAdapter().getItemId(i) == item)
                menu.performItemClick(null, i, item);
    }

    @Test
    public void editorFromLyricMenuTypesSyncsSubmitsAndReturns() throws Exception {
        PlayerActivity first = lyricMenu(10);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0); // a lyric chosen, then edited
        pick(first, 9);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, open.requestCode);
        LyricsEditorActivity editor = Robolectric.buildActivity(LyricsEditorActivity.class, open.intent).setup().get();
        assertReadable(picture(editor.getWindow(), "lyrics_editor"), editor.findViewById(R.id.indicator));
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        ((EditText) pager.getChildAt(0).findViewById(R.id.editText1)).setText("la la\nmy song");
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2);
        final View sync = pager.getChildAt(2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((SeekBar) sync.findViewById(R.id.seekBar1)).getMax() > 0;
            }
        });
        sync.findViewById(R.id.imageButton1).performClick();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sync.findViewById(R.id.syncButton).performClick();
        }
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // an unsynced word sends it back
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        final View submit = pager.getChildAt(4);
        submit.findViewById(R.id.submitButton).performClick();
        // the upload runs off the main thread, which shows the waiting text meanwhile
        assertEquals(editor.getString(R.string.waitForSendingLyricsToServer), ((TextView) submit.findViewById(R.id.successTextView)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return submit.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE; // shown once the backend took it
            }
        });
        submit.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // back in the player, the new lyric is the selected one and its lines show
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), again.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, again).setup().get();
        final ViewGroup rows = (ViewGroup) player.findViewById(R.id.container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) rows.getChildAt(0).findViewById(R.id.lowerLayer)).getText().toString().startsWith("la la");
            }
        });
        // the song, with the new lyric, is still found by a search
        final Song song = MainActivity.ikaraPlayer.currentSong;
        ((EditText) main.findViewById(R.id.editText1)).setText(song.songName);
        main.findViewById(R.id.imageButton1).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SearchFragment.songs.size() == 1 && SearchFragment.songs.get(0).songName.equals(song.songName);
            }
        });
    }

    @Test
    public void lyricChosenForAFavouriteIsSavedWithTheSong() throws Exception {
        lyricMenu(10);
        ListView choose = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        Song song = MainActivity.ikaraPlayer.currentSong;
        SongsTest.pick(SongsTest.menu((ListView) main.findViewById(R.id.listView1), 0), ContextMenuItem.ADD_TO_FAVORITES);
        choose.performItemClick(null, 1, 1);
        Cursor row = main.getContentResolver().query(Uri.parse(IkaraContentProvider.songsUri + "/" + song._id), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(song.lyrics.get(1).key, row.getString(row.getColumnIndex("selectedlyric")));
        assertEquals(song.owner.name, row.getString(row.getColumnIndex("ownerName")));
        row.close();
    }

    @Test
    public void karaokeDisplayHighlightsWordsAsTheSongPlays() throws Exception {
        PlayerActivity player = lyricMenu(10);
        ListView choose = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        choose.performItemClick(null, 0, 0);
        final ViewGroup rows = (ViewGroup) player.findViewById(R.id.container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) rows.getChildAt(0).findViewById(R.id.lowerLayer)).getText().length() > 0;
            }
        });
        // row fades run frame by frame as the clock moves, not to their end at once
        ShadowChoreographer.setPaused(true);
        playTo(2000);
        int early = highlighted(rows, 0);
        assertTrue(early > 0);
        // a late tick that passes a word still highlights every word before the one being sung
        player.karaokeDisplay.updatePosition(2.9f);
        assertTrue(highlighted(rows, 0) > ((TextView) rows.getChildAt(0).findViewById(R.id.lowerLayer)).getPaint().measureText("on the "));
        playTo(3000);
        assertTrue(highlighted(rows, 0) > early);
        assertEquals(0, highlighted(rows, 1));
        playTo(6000); // the first line ended at 4.5 s, the second is being sung
        assertEquals(rows.getChildAt(0).findViewById(R.id.lowerLayer).getWidth(), highlighted(rows, 0));
        assertTrue(highlighted(rows, 1) > 0);
        assertEquals("I sing along tonight", ((TextView) rows.getChildAt(1).findViewById(R.id.lowerLayer)).getText().toString());
    }

    @Test
    public void editorTextEndingInABlankLineGetsNoTrailingNewline() {
        assertEquals("la la\nmy song", LyricsEditorView.normalizeLyrics("la la\nmy song\n  "));
    }

    static void playTo(int millis) {
        while (MainActivity.ikaraPlayer.mediaPlayer.getCurrentPosition() < millis)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static int highlighted(ViewGroup rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.higherLayer).getLayoutParams().width;
    }

    /** Positions on a long lyric (line 128 on) are equal when their line and word are, as on a short one. */
    @Test
    public void positionsOnALongLyricAreEqualByValue() {
        assertEquals(new LyricPosition(200, 3), new LyricPosition(200, 3));
    }
}
