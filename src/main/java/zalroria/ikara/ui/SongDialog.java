/*
 * Shows a titleless list dialog of actions for one song and applies the chosen action when a row
 * is tapped. The row id picks the action: marking the song favorite, deleting it, fetching missing
 * lyric content and marking the cached mp3 as downloaded, clearing its lyrics, or opening a report
 * page in IkaraWebActivity. Each state-changing action updates the Song object, saves it through
 * MainActivity.instance.saveSong and keeps the static song lists of FavoriteFragment and
 * SearchFragment in step. A static flag shared by all instances stops a second SongDialog from
 * showing while one is open.
 */
package zalroria.ikara.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.DialogViewRowAdapter;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.GetLyricRequest;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;

public class SongDialog extends Dialog {
    /**
     * Static, so shared by every SongDialog: set by a show that goes through, and cleared by
     * dismiss, by detach, or by the fallback at the end of the click handler.
     */
    private static boolean isShowing = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public SongDialog(final Context context, final Song currentSong) {
        super(context);
        // Must run before setContentView; the transparent window background leaves only the
        // inflated layout's own background visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout v = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_view, null);
        final ListView lv = (ListView) v.findViewById(R.id.dview);
        // The adapter builds the rows for this song, and the row ids it reports are what the click
        // handler's _id checks compare against.
        DialogViewRowAdapter adapter = new DialogViewRowAdapter(context, currentSong);
        lv.setAdapter(adapter);
        setContentView(v);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> _lv, View _v, final int _position, final long _id) {
                // The sort runs on every click, whatever the row, so the id 3 branch below walks
                // the lyrics in rating order and fetches content only for the top 20.
                if (currentSong.lyrics != null) {
                    // sort lyrics by average rating, highest first; unrated lyrics count as 3
                    Collections.sort(currentSong.lyrics, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            Lyric o1 = (Lyric) lhs;
                            Lyric o2 = (Lyric) rhs;
                            Float rate1 = 3f;
                            if (o1.ratingCount != 0) {
                                // Example: totalRating 9 over ratingCount 2 gives 4.5, which sorts
                                // ahead of an unrated lyric's 3; a ratingCount of 0 keeps the
                                // default and avoids dividing by zero.
                                rate1 = Float.valueOf(o1.totalRating) / Float.valueOf(o1.ratingCount);
                            }

                            Float rate2 = 3f;
                            if (o2.ratingCount != 0) {
                                rate2 = Float.valueOf(o2.totalRating) / Float.valueOf(o2.ratingCount);
                            }
                            // The arguments are reversed to get descending order; lyrics with
                            // equal averages keep their relative order because Collections.sort is
                            // stable.
                            return rate2.compareTo(rate1);
                        }
                    });
                }

                // The branches are separate ifs, but each tests a different id, so at most one
                // runs per click.
                if (_id == 1) {
                    currentSong.status = Song.FAVORITE;
                    MainActivity.instance.saveSong(currentSong, true);
                    MainActivity.instance.clearSearchFragmentPlaceholder();
                }
                if (_id == 2) {
                    // delete song
                    if (currentSong.status == Song.DOWNLOADED) {
                        // Lyric files are removed only when the song was downloaded; any other
                        // status skips this step.
                        Utils.deleteSongLyrics(context, currentSong);
                    }
                    currentSong.localSongUrl = null;
                    currentSong.status = Song.NORMAL;

                    // Deletes the song's row from the content provider by appending _id to
                    // songsUri, then saves with false as the second saveSong argument, unlike the
                    // other branches.
                    Uri uri = Uri.parse(IkaraContentProvider.songsUri + "/" + currentSong._id);
                    context.getContentResolver().delete(uri, null, null);
                    MainActivity.instance.saveSong(currentSong, false);

                    // favoriteSongs and favoriteItems lose the same index, so the two lists must
                    // stay parallel; indexOf matches by equals, and -1 means the song was not
                    // listed.
                    int index = FavoriteFragment.favoriteSongs.indexOf(currentSong);
                    if (index >= 0) {
                        FavoriteFragment.favoriteSongs.remove(index);
                        FavoriteFragment.favoriteItems.remove(index);
                    }

                    // Matching is by _id, so search-list entries for the same song are reset even
                    // when they are separate objects.
                    for (int g = 0; g < SearchFragment.songs.size(); g++) {
                        if (SearchFragment.songs.get(g) != null && SearchFragment.songs.get(g)._id == currentSong._id) {
                            SearchFragment.songs.get(g).status = Song.NORMAL;
                        }
                    }
                    MainActivity.instance.clearSearchFragmentPlaceholder();
                }

                if (_id == 3) {
                    // Without write permission the song is parked in MainActivity.pendingSong and
                    // the request goes out with code 1; nothing more happens on this path, and the
                    // dialog still closes.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        MainActivity.instance.pendingSong = currentSong;
                        MainActivity.instance.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    } else {
                        // check url local
                        boolean isExist = false;
                        // This is the same path that markFavorite later writes into localSongUrl.
                        if (Utils.fileExists(MainActivity.storageFolder + "tempYoutubeMP3/" + currentSong._id + ".mp3")) {
                            isExist = true;
                        }
                        boolean isHaveFavorite = false;
                        for (int y = 0; y < FavoriteFragment.favoriteSongs.size(); y++) {
                            if (FavoriteFragment.favoriteSongs.get(y) != null && FavoriteFragment.favoriteSongs.get(y)._id == currentSong._id) {
                                isHaveFavorite = true;
                                break;
                            }
                        }
                        // Three outcomes: if the file exists but the song is not yet a favorite,
                        // its lyrics are fetched and then it is marked; if the file exists and the
                        // song is already a favorite, only the success toast shows; if there is no
                        // file, a download starts.
                        if (isExist && !isHaveFavorite) {
                            // get lyric content
                            boolean requested = false;
                            if (currentSong.lyrics != null) {
                                // At most the first 20 lyrics in rating order are checked, and
                                // only those with null content trigger a request.
                                for (int i = 0; i < Math.min(currentSong.lyrics.size(), 20); i++) {
                                    final Lyric lyric = currentSong.lyrics.get(i);
                                    if (lyric.content == null) {
                                        requested = true;
                                        GetLyricRequest getLyricRequest = new GetLyricRequest();
                                        getLyricRequest.userId = Utils.getCachedDeviceId(context);
                                        getLyricRequest.lyricKey = lyric.key;
                                        // The request carries the cached device id and lyric key,
                                        // serialized to JSON and signed, and the Retrofit call is
                                        // queued asynchronously; the dialog dismisses before any
                                        // reply arrives.
                                        Server.apiService.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest))).enqueue(new Callback<GetLyricResponse>() {
                                            @Override
                                            public void onResponse(Response<GetLyricResponse> response) {
                                                GetLyricResponse serverResponse = response.body();
                                                // A null body leaves content null, and markFavorite
                                                // still runs; it runs once for each response, so
                                                // several pending lyrics mark the song several
                                                // times.
                                                lyric.content = serverResponse != null ? serverResponse.content : null;

                                                markFavorite(context, currentSong);
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                            }
                                        });
                                    }
                                }
                            }
                            // When no lyric needed fetching, the song is marked right away instead
                            // of from a callback.
                            if (!requested) {
                                markFavorite(context, currentSong);
                            }
                        } else if (isExist) {
                            Utils.showToastById(context, R.string.favorite_success);
                        } else {
                            Utils.downloadSong(context, currentSong);
                        }

                    }

                }
                if (_id == 4) {
                    // Removes the lyric files but keeps the song as FAVORITE with no local url,
                    // then saves with true.
                    Utils.deleteSongLyrics(context, currentSong);
                    currentSong.status = Song.FAVORITE;
                    currentSong.localSongUrl = null;
                    MainActivity.instance.saveSong(currentSong, true);
                    MainActivity.instance.clearSearchFragmentPlaceholder();
                }
                if (_id == 29) {
                    // report
                    String linkSong = "http://www.karaoke.example/karaoke/song-" + currentSong._id;
                    Intent intent = new Intent(context, IkaraWebActivity.class);
                    Bundle b = new Bundle();
                    try {
                        b.putString("url", "http://www.karaoke.example/copyright?url=" + URLEncoder.encode(linkSong, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        b.putString("url", "http://www.karaoke.example/copyright");
                    }
                    // Both flags are sent to IkaraWebActivity as true extras alongside the url.
                    b.putBoolean("shop", true);
                    b.putBoolean("isHideMore", true);

                    intent.putExtras(b);
                    context.startActivity(intent);
                }

                // If dismiss throws, the flag reset that follows super.dismiss is skipped, so the
                // dialog is hidden and isShowing is cleared here instead.
                try {
                    dismiss();
                } catch (Exception e) {
                    hide();
                    isShowing = false;
                }

            }
        });
    }

    /**
     * Static and using no dialog fields, so lyric callbacks can call it after the dialog has
     * closed. Points localSongUrl at the cached mp3 and sets DOWNLOADED on this song and on every
     * SearchFragment entry with the same _id, then saves, clears the search placeholder and shows
     * the success toast.
     */
    private static void markFavorite(Context context, Song currentSong) {
        currentSong.localSongUrl = MainActivity.storageFolder + "tempYoutubeMP3/" + currentSong._id + ".mp3";
        currentSong.status = Song.DOWNLOADED;

        for (int g = 0; g < SearchFragment.songs.size(); g++) {
            if (SearchFragment.songs.get(g) != null && SearchFragment.songs.get(g)._id == currentSong._id) {
                SearchFragment.songs.get(g).localSongUrl = MainActivity.storageFolder + "tempYoutubeMP3/" + currentSong._id + ".mp3";
                SearchFragment.songs.get(g).status = Song.DOWNLOADED;
            }
        }
        MainActivity.instance.saveSong(currentSong, true);
        MainActivity.instance.clearSearchFragmentPlaceholder();
        Utils.showToastById(context, R.string.favorite_success);
    }

    @Override
    public void show() {
        // A second show while any SongDialog is open is ignored, because the flag is static.
        if (!isShowing) {
            super.show();
            isShowing = true;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after super.dismiss so the next SongDialog can show.
        isShowing = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Also cleared on detach, which covers a window torn down without dismiss being called.
        isShowing = false;
    }
}
