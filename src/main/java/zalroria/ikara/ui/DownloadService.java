/*
 * Downloads an audio file from the "urlpath" extra into a per-type folder under
 * MainActivity.appDataPath, named after the "songid" extra. onHandleIntent stores the extras in
 * fields, streams the file in 1 KB chunks and sends each percentage through broadcastProgress. On
 * success it records the local path: on the duet recording for type 1, or for type 0 on the song,
 * on its matching SearchFragment.songs entries and through MainActivity.saveSong. A type 0 song
 * whose first 20 lyric lines lack text is marked downloaded only after asynchronous lyric fetches
 * return. Each broadcast carries the localPath field, so broadcasts from the copy loop name the
 * destination file.
 */
package zalroria.ikara.ui;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.MyApplication;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetLyricRequest;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

/**
 * Downloads an audio file for a song (type 0) or a duet beat (type 1). It reports progress through
 * broadcasts on the "zalroria.ikara.downloadservices" action.
 */
public class DownloadService extends IntentService {

    /**
     * These fields hold the current intent's extras and destination, so broadcastProgress and the
     * lyric callbacks can read them after onHandleIntent has moved on.
     */
    private Song song;
    private String localPath;
    private String urlPath;
    private String songId;
    private int type;
    private Recording recording;
    public DownloadService() {
        super("DownloadService");
    }
    private int progress = 0;

    @Override
    protected void onHandleIntent(Intent intent) {
        urlPath = intent.getStringExtra("urlpath");
        songId = intent.getStringExtra("songid");
        type = intent.getIntExtra("type", 0);
        recording = (Recording)intent.getSerializableExtra("recording");
        song = (Song)intent.getSerializableExtra("song");
        String error = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            String urlPath = this.urlPath;
            // With no URL it broadcasts completion with progress -1 and a null error, and returns.
            if(urlPath == null){
                broadcastProgress(-1, true, null);
                return;
            }
            URL url = new URL(urlPath);
            // This connection is used only for the Content-Length; the bytes are read from the
            // separate stream that url.openStream() opens.
            URLConnection conection = url.openConnection();
            conection.connect();
            // this will be useful so that you can show a typical 0-100%
            // progress bar
            int fileLength = conection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());

            // Type 0 writes to tempYoutubeMP3/ and type 1 to beatforduet/, both as <songId>.mp3.
            // checkInsideFolder rejects a songId such as ../x whose canonical path leaves that
            // folder, and the catch reports it as the error.
            if(type == 0){
                localPath = MainActivity.appDataPath + "tempYoutubeMP3/" + songId + ".mp3";
                checkInsideFolder(MainActivity.appDataPath + "tempYoutubeMP3/", localPath);
            }
            if(type == 1){
                localPath = MainActivity.appDataPath + "beatforduet/" + songId + ".mp3";
                checkInsideFolder(MainActivity.appDataPath + "beatforduet/", localPath);
            }
            // Creates the destination folder on first use, because FileOutputStream does not
            // create parent directories.
            new File(localPath).getParentFile().mkdirs();
            output = new FileOutputStream(localPath);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                Integer[] progress = new Integer[1];
                // The byte count is a long, so the multiply cannot overflow; e.g. 300000 of
                // 1200000 bytes gives 25, and an unknown length of -1 gives 0.
                progress[0] = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                broadcastProgress(progress[0], false, "");
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // An exception with no message falls back to toString, so the error text is never null
            // here.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            AppUtils.closeQuietly(output);
            AppUtils.closeQuietly(input);
        }

        if(error != null){
            // A failure is reported as completed with progress -1 and the error text, like the
            // no-URL case but with a message.
            broadcastProgress(-1, true, error);
        }
        else{
            if(type == 1){
                // Only the recording object received with this intent gets the duet path.
                this.recording.localDuetSongUrl = localPath;
            }
            if(type == 0){
                // When one of the first 20 lyric lines has null content, the song is marked
                // downloaded only inside a successful lyric fetch. Only the first 20 lines are
                // checked, and a fetch is made for each one with null content.
                if(song.lyrics != null && needsLyricFetch()) {
                    for (int i = 0; i < Math.min(song.lyrics.size(), 20); i ++) {
                        final Lyric lyric = song.lyrics.get(i);
                        if (lyric.content == null) {
                            GetLyricRequest request = new GetLyricRequest();
                            request.userId = Utils.getCachedDeviceId(getApplicationContext());
                            request.lyricKey = lyric.key;
                            Call<GetLyricResponse> call2 = Server.apiService.getLyric(DigitalSignature.sign(Utils.toJson(request)));
                            // enqueue returns at once, so the loop can start up to 20 fetches, and
                            // the completion broadcast below goes out before any response arrives.
                            call2.enqueue(new Callback<GetLyricResponse>() {
                                @Override
                                public final void onResponse(Response<GetLyricResponse> response) {
                                    try {
                                        // Each successful response fills its own line and then
                                        // repeats the downloaded marking and the save, so with
                                        // several missing lines the song is saved once per
                                        // response.
                                        lyric.content = response.body().content;
                                        song.localSongUrl = localPath;
                                        song.status = Song.DOWNLOADED;
                                        // Every matching entry in the search list is updated, not
                                        // just the first one.
                                        for (int y = 0; y < SearchFragment.songs.size(); y++) {
                                            if (SearchFragment.songs.get(y) != null && SearchFragment.songs.get(y)._id == song._id) {
                                                SearchFragment.songs.get(y).localSongUrl = localPath;
                                                SearchFragment.songs.get(y).status = Song.DOWNLOADED;
                                            }
                                        }
                                        // The save and refresh go through MainActivity.instance
                                        // but are posted to the UI thread of whichever activity is
                                        // current.
                                        MyApplication.currentActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.instance.saveSong(song, true);
                                                MainActivity.instance.refreshViews();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A failure here, such as a null body, is only logged;
                                        // when it happens before the marking, the song stays
                                        // unmarked unless another line's response succeeds.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public final void onFailure(Throwable t) {
                                }
                            });
                        }
                    }
                }
                else{
                    // When the lyrics are absent or complete, the song is marked and saved right
                    // away on this thread's path.
                    song.localSongUrl = localPath;
                    song.status = Song.DOWNLOADED;
                    for(int y = 0; y < SearchFragment.songs.size(); y++){
                        if(SearchFragment.songs.get(y) != null && SearchFragment.songs.get(y)._id == song._id){
                            SearchFragment.songs.get(y).localSongUrl = localPath;
                            SearchFragment.songs.get(y).status = Song.DOWNLOADED;
                        }
                    }
                    MyApplication.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.saveSong(song, true);
                            MainActivity.instance.refreshViews();
                        }
                    });
                }
            }



            // Sent for both types once the file is written; for type 0 with pending lyric fetches,
            // the song may not be marked yet when receivers get this.
            broadcastProgress(100, true, "");
        }


    }
    /**
     * Checks at most the first 20 lines, e.g. all 5 of a 5-line song, and returns at the first
     * null content.
     */
    private boolean needsLyricFetch() {
        for (int i = 0; i < Math.min(song.lyrics.size(), 20); i++) {
            if (song.lyrics.get(i).content == null) return true;
        }
        return false;
    }
    /**
     * The separator added to the canonical folder stops a sibling folder whose name only begins
     * with the same text from passing the prefix test.
     */
    private static void checkInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name");
        }
    }

    /**
     * Receivers read progress (0-100, or -1 on failure), result as the completed flag, path as the
     * destination, and error as the message, which is null when no URL was given and empty on
     * success or during progress.
     */
    private void broadcastProgress(int progress, boolean completed, String errorMessage){
        Intent intent = new Intent("zalroria.ikara.downloadservices");
        intent.putExtra("progress", progress);
        intent.putExtra("result", completed);
        intent.putExtra("path", localPath);
        intent.putExtra("error", errorMessage);
        sendBroadcast(intent);
    }
}
