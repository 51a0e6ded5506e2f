/*
 * Runs one karaoke player session: it plays a catalog song through MediaPlayer, records vocals
 * over a backing track through the native AudioPlayAndRecord engine (plain song, song take or duet
 * take), replays a saved recording, and streams an online recording through AudioVideoPlayer. Each
 * start method clears the pending progress callback, sets mode and the recording flag, and when
 * recording builds a fresh currentRecording with default effects. Lyrics are then resolved from
 * inline content, the local lyric store, the server or a content provider, and control passes to
 * the screen held in activity. finishRecording stops the native engine and saves the take, while
 * stopPlayback on an unfinished take opens a save prompt. A 100 ms handler loop feeds progress to
 * the screen, and the remaining methods forward navigation and UI updates to the MainActivity held
 * in context.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import co.ikara.nativelib.AudioPlayAndRecord;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.CameraCapture;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.MultiAudioPlayer;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Effects;
import zalroria.ikara.serializable.GetLyricRequest;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;

public class IkaraPlayer {
    /**
     * Song now loaded or recorded; applySongDetails copies server fields into this same object,
     * and several flows replace it with the song carried by a recording.
     */
    public Song currentSong = null;
    /**
     * Take under construction while recording, or the recording being replayed or streamed;
     * playOnlineRecording swaps it for the server copy once that arrives.
     */
    public Recording currentRecording = null;
    /**
     * True while a vocal take is in progress; finishRecording sets it false first, so a second
     * call skips the save.
     */
    public Boolean recording = false;
    /**
     * Becomes true only after playOnlineRecording receives a non-empty server recording.
     */
    public Boolean recordingLoaded = false;
    /**
     * Used only in mode 0 without recording; applySongDetails releases the previous instance
     * before creating a new one.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Copied into currentRecording.typeRecoring by playSong when a take starts.
     */
    public String recordingType = "AUDIO_RECORDING";
    /**
     * Copied into the saved recording by finishRecording, where "ASK4DUET" sends it to the duet
     * list instead of the user's recordings list.
     */
    public String performanceType = "SOLO";

    /**
     * Serialized into the new take's lyric by startSongRecording; nothing in this class assigns
     * it.
     */
    public Lyrics lyrics;
    /**
     * Display lines built by splitting parsed lyrics at 20 and flattening them with
     * Utils.toSimpleLines; the screens read this list.
     */
    public List<Line> lyricLines;
    public Integer mode = 0; //0: song 2: playback 3: online recording 4: song recording 5: duet recording
    /**
     * Created lazily by each recording path through AudioPlayAndRecord.getInstance with the
     * app-wide sample rate and buffer size.
     */
    public AudioPlayAndRecord audioRecorder;
    /**
     * Current screen set through setActivity; depending on the flow it is cast to PlayerActivity,
     * OnlineRecordingActivity or EditLyricForDuetActivity.
     */
    Context activity;
    private SharedPreferences prefs = null;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed this player;
     * progressUpdater runs on it.
     */
    public Handler handler = new Handler();
    /**
     * Raw lyric JSON for the current flow; each start method resets it to null so an earlier
     * song's lyric cannot leak in.
     */
    String lyricContent = null;
    /**
     * One flag per ten-second part of an online recording, true once that part has been reached.
     */
    private ArrayList<Boolean> partsPlayed = new ArrayList<>();
    /**
     * Number of ten-second parts, null until the online player reports that it is playing.
     */
    Integer partCount = null;
    /**
     * Distinct parts reached so far; -1 after the part upload has fired, which stops further
     * counting until playOnlineRecording resets it to 0.
     */
    Integer partsDone = 0;
    /**
     * Upload mode passed to Server.uploadRecordingPart.
     */
    String uploadMode = "NORMAL";
    MultiAudioPlayer multiAudioPlayer;
    public CameraPlayer cameraPlayer;
    CameraCapture cameraCapture;
    Context context;
    public AudioVideoPlayer audioVideoPlayer;

    /**
     * Polls every 100 ms: outside mode 3 it reports MediaPlayer position and duration, and in mode
     * 3 it counts the ten-second parts of the online recording that have been reached.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int position = 0;
                int duration = 0;
                if (!mode.equals(3)) {
                    // During a take the MediaPlayer is not used, so position and duration stay 0.
                    if (!recording) {
                        position = mediaPlayer.getCurrentPosition();
                        duration = mediaPlayer.getDuration();
                    }
                    ((PlayerActivity) activity).updateProgress(position, duration);
                }
                // Video position is used when the recording has a mixed video, otherwise audio
                // position, matching which player playOnlineRecording loaded.
                if (mode.equals(3)) {
                    if (currentRecording != null && currentRecording.mixedRecordingVideoUrl != null)
                        position = audioVideoPlayer.getVideoPosition();
                    else
                        position = audioVideoPlayer.getAudioPosition();

                    // Duration is read only once playback has started; until then partCount stays
                    // null and the next tick tries again.
                    if (partCount == null) {
                        if (currentRecording != null && currentRecording.mixedRecordingVideoUrl != null) {
                            if (audioVideoPlayer.isVideoPlaying())
                                partCount = 1 + (int) Math.floor(audioVideoPlayer.getVideoDuration() / 10000.0f);
                        } else {
                            if (audioVideoPlayer.isAudioPlaying()) {
                                partCount = 1 + (int) Math.floor(audioVideoPlayer.getAudioDuration() / 10000.0f);
                            }
                        }
                    }

                    if (partCount != null) {
                        // The flag list is filled once per recording, since playOnlineRecording
                        // clears it along with partCount.
                        if (partsPlayed.size() == 0) {
                            for (int i = 0; i < partCount; ++i)
                                partsPlayed.add(false);
                        }

                        if (partsDone != null && partsDone != -1) {
                            // Part 0 is never counted because part must be above 0, so at most
                            // partCount - 1 parts can be marked.
                            int part = (int) Math.floor(position / 10000.0f);
                            if (part > 0 && part < partCount && part < partsPlayed.size() && !partsPlayed.get(part)) {
                                partsDone += 1;
                                partsPlayed.set(part, true);
                                // The upload fires only for 7 or more parts, that is at least
                                // 60000 ms; with 8 parts it needs more than 5.6, so it fires when
                                // the sixth distinct part is reached.
                                if (partCount > 6 && partsDone / (double) partCount > 0.7) {
                                    Server.uploadRecordingPart(context, currentRecording, uploadMode);
                                    // -1 ends counting for this recording so the part upload is
                                    // sent at most once per playOnlineRecording.
                                    partsDone = -1;
                                }
                            }
                        }
                    }
                }
                // Reposting keeps the loop going; an IllegalStateException skips the repost, so
                // the loop ends until a start method posts it again.
                handler.postDelayed(this, 100);
            } catch (IllegalStateException e) {
                Utils.logException(e);
            }
        }

    };
    /**
     * Camera video path for the current take, copied into localVideoUrl by finishRecording.
     */
    public String localVideoPath = null;
    /**
     * Set while a camera take waits for the screen to turn (SelectToneDialog), with the dialog
     * that asks for it.
     */
    public static boolean waitingForOrientation = false;
    public static AlertDialog orientationDialog;

    public void setActivity(Context activity) {
        this.activity = activity;
    }

    /**
     * Context is expected to be MainActivity, since most forwarding methods cast it; all
     * sub-players are built here and live as long as this object.
     */
    public IkaraPlayer(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        multiAudioPlayer = new MultiAudioPlayer(context);
        cameraPlayer = new CameraPlayer(context);
        audioVideoPlayer = new AudioVideoPlayer(context);
        cameraCapture = new CameraCapture(context);
    }

    /**
     * Starts mode 0 for a song, optionally as a take; a song without songUrl is first fetched from
     * the server, and both success and failure continue in applySongDetails.
     */
    public void playSong(Song song, boolean recording) {
        if (recording && !MainActivity.recordingTipShown) {
            NewFeaturesDialog dialog = new NewFeaturesDialog(activity, R.string.RecordingPerformanceTitle, R.string.RecordingPerformanceDescription);
            dialog.showOnce();
            MainActivity.recordingTipShown = true;
        }
        // Removes a pending progress tick so the old loop does not read a player about to be
        // released.
        if (handler != null && progressUpdater != null)
            handler.removeCallbacks(progressUpdater);

        this.lyricContent = null;
        this.recording = recording;
        currentSong = song;
        this.mode = 0;
        // Default take effects: music at 100 unless muted (then 0), vocal 100, echo 50, treble 30,
        // and the song's pitch shift truncated to an int.
        if (this.recording) {
            this.currentRecording = new Recording();
            this.currentRecording.effects = new Effects();
            if (MainActivity.musicMuted)
                this.currentRecording.effects.musicVolume = 0;
            else
                this.currentRecording.effects.musicVolume = 100;
            this.currentRecording.effects.vocalVolume = 100;
            this.currentRecording.effects.echo = 50;
            this.currentRecording.effects.treble = 30;
            this.currentRecording.effects.toneShift = (int) this.currentSong.pitchShift;
            this.currentRecording.typeRecoring = this.recordingType;
        }

        if (currentSong.songUrl == null) {
            GetSongRequest getSongRequest = new GetSongRequest();
            getSongRequest.songId = currentSong._id;
            getSongRequest.userId = Utils.getCachedDeviceId(context);
            // The request JSON is signed before sending; a missing body or song falls back to the
            // song already held.
            Call<GetSongResponse> getSongResponseCall = Server.api.getSong(DigitalSignature.sign(Utils.toJson(getSongRequest)));
            getSongResponseCall.enqueue(new Callback<GetSongResponse>() {
                @Override
                public void onResponse(Response<GetSongResponse> response) {
                    applySongDetails(response.body() != null && response.body().song != null ? response.body().song : currentSong);

                }

                @Override
                public void onFailure(Throwable t) {
                    applySongDetails(currentSong);
                }
            });
        } else
            applySongDetails(currentSong);
    }

    /**
     * Merges URL, singer, lyric list, name and approved lyric into currentSong, then either starts
     * a native take or prepares MediaPlayer; when song is currentSong the copies are
     * self-assignments.
     */
    public void applySongDetails(Song song) {
        if (song.singerName == null)
            song.singerName = context.getResources().getString(R.string.MusicName);
        this.currentSong.songUrl = song.songUrl;
        this.currentSong.singerName = song.singerName;
        this.currentSong.lyrics = song.lyrics;
        this.currentSong.songName = song.songName;
        this.currentSong.approvedLyric = song.approvedLyric;
        // Only type 1 lyrics are JSON that can be turned into display lines; other types leave
        // lyricLines as they were.
        if (currentSong.selectedLyric != null && currentSong.selectedLyric.type == 1) {
            Lyrics lyrics1 = Utils.fromJson(Lyrics.class, currentSong.selectedLyric.content);
            lyrics1 = Utils.splitLongLines(lyrics1, 20);
            lyricLines = Utils.toSimpleLines(lyrics1);
        }

        if (recording) {
            // Each take writes to a new file named by a random UUID under the app data path.
            this.currentRecording.vocalUrl = MainActivity.appDataPath + UUID.randomUUID() + ".mp3";
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The wired headset state is stored with the take as "HEADSET" or "NOHEADSET".
            if (am.isWiredHeadsetOn()) {
                this.currentRecording.recordDevice = "HEADSET";
            } else
                this.currentRecording.recordDevice = "NOHEADSET";

            if (audioRecorder == null)
                audioRecorder = AudioPlayAndRecord.getInstance(MainActivity.sampleRate, MainActivity.bufferSize);
            // The native engine plays the local song file and writes the vocal file, shifting
            // pitch by the truncated pitchShift; the countdown on the screen follows.
            audioRecorder.startPlayAndRecord(currentSong.localSongUrl, currentRecording.vocalUrl, (int) currentSong.pitchShift);
            ((PlayerActivity) activity).startCountdown();
        }


        if (!recording) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                try {
                    // Without a pitch shift a local copy is preferred: localSongUrl if that file
                    // exists, else the cached file under tempYoutubeMP3 (which is then remembered
                    // as localSongUrl), else the remote URL; with any shift the remote songUrl is
                    // always used.
                    if (this.currentSong.pitchShift == 0) {
                        if (this.currentSong.localSongUrl != null && Utils.fileExists(this.currentSong.localSongUrl))
                            this.mediaPlayer.setDataSource(this.currentSong.localSongUrl);
                        else if (Utils.fileExists(MainActivity.appDataPath + "tempYoutubeMP3/" + this.currentSong._id + ".mp3")) {
                            this.currentSong.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + this.currentSong._id + ".mp3";
                            this.mediaPlayer.setDataSource(this.currentSong.localSongUrl);
                        } else
                            this.mediaPlayer.setDataSource(this.currentSong.songUrl);
                    } else {
                        this.mediaPlayer.setDataSource(this.currentSong.songUrl);
                    }
                } catch (IllegalArgumentException e) {
                } catch (SecurityException e) {
                }
            } catch (IllegalStateException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utils.showToast(context, "Không thể chơi bài hát");
                    // Returning false marks the error as unhandled, so MediaPlayer then calls the
                    // completion listener, which resets progress.
                    return false;
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (activity instanceof PlayerActivity) {
                        ((PlayerActivity) activity).resetProgress();
                    }
                }
            });
            // Playback starts only once asynchronous preparation finishes; the progress loop is
            // scheduled here rather than after prepareAsync so it never reads an unprepared
            // player.
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    if (activity instanceof PlayerActivity) {
                        ((PlayerActivity) activity).showPlayIcon();
                        ((PlayerActivity) activity).startPlayback();
                    }
                    handler.postDelayed(progressUpdater, 100);
                }
            });
            try {
                this.mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Utils.showToast(context, "Không thể chơi bài hát");
            }
        }
    }

    /**
     * Starts mode 5, a duet take over another user's recording: the new take links to that
     * recording, copies its lyric, video and local duet track, and shows the other singer as
     * owner2.
     */
    public void startDuetRecording(Recording recording, String recordingType) {
        if (this.recording && !MainActivity.recordingTipShown) {
            NewFeaturesDialog dialog = new NewFeaturesDialog(activity, R.string.RecordingPerformanceTitle, R.string.RecordingPerformanceDescription);
            dialog.showOnce();
            MainActivity.recordingTipShown = true;
        }

        lyricContent = null;
        this.recording = true;
        this.mode = 5;
        currentRecording = new Recording();
        currentRecording.lyric = recording.lyric;
        currentRecording.originalRecording = recording.recordingId;
        currentRecording.typeRecoring = recordingType;
        currentRecording.effects = new Effects();
        if (MainActivity.musicMuted)
            currentRecording.effects.musicVolume = 0;
        else
            currentRecording.effects.musicVolume = 100;
        currentRecording.effects.vocalVolume = 100;
        currentRecording.effects.echo = 50;
        currentRecording.effects.treble = 30;
        currentRecording.mixedRecordingVideoUrl = recording.mixedRecordingVideoUrl;
        currentRecording.localDuetSongUrl = recording.localDuetSongUrl;
        currentRecording.owner2 = new User();
        // owner is preferred for the partner's name and picture; otherwise the source's own owner2
        // is used.
        if (recording.owner != null) {
            currentRecording.owner2.name = recording.owner.name;
            currentRecording.owner2.profileImageLink = recording.owner.profileImageLink;
        } else {
            currentRecording.owner2.name = recording.owner2.name;
            currentRecording.owner2.profileImageLink = recording.owner2.profileImageLink;
        }
        currentSong = recording.song;
        // The song object from the source recording is shared and modified here: its selected
        // lyric and singer name change.
        currentSong.selectedLyric = recording.lyric;
        currentRecording.effects.toneShift = (int) this.currentSong.pitchShift;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.isWiredHeadsetOn()) {
            currentRecording.recordDevice = "HEADSET";
        } else {
            currentRecording.recordDevice = "NOHEADSET";
        }
        currentSong.singerName = MainActivity.currentUser.name;
        // The new singer takes the opposite part: "f" becomes "m" and any other value becomes "f";
        // a null sex leaves the take's sex unset.
        if (recording.sex != null) {
            if (recording.sex.compareTo("f") == 0)
                currentRecording.sex = "m";
            else
                currentRecording.sex = "f";
        }

        if (this.handler != null && this.progressUpdater != null)
            this.handler.removeCallbacks(this.progressUpdater);

        // Lyrics are looked up in the local store first; only if none is found and the source has
        // a lyric key is the server asked, with the content provider by _id as a last resort.
        Lyric lyric = Utils.findFirstLyricForSong(context, currentSong._id);
        if (lyric != null) {
            this.lyricContent = lyric.content;
        }

        // Every branch ends in prepareVocalRecording, so the take starts even when no lyric could
        // be found.
        if (lyricContent == null) {
            if(currentRecording.lyric != null && currentRecording.lyric.key != null) {
                GetLyricRequest getLyricRequest = new GetLyricRequest();
                getLyricRequest.userId = Utils.getCachedDeviceId(context);
                getLyricRequest.lyricKey = currentRecording.lyric.key;
                Call<GetLyricResponse> lyricResponseCall = Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest)));
                lyricResponseCall.enqueue(new Callback<GetLyricResponse>() {
                    @Override
                    public void onResponse(Response<GetLyricResponse> response) {
                        if (response.body() != null && response.body().content != null) {
                            lyricContent = response.body().content;
                        } else {
                            Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + currentSong.selectedLyric._id);
                            Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                            if (cursor.moveToFirst()) {
                                int contentColumn = cursor.getColumnIndex("content");
                                lyricContent = cursor.getString(contentColumn);
                            }
                            cursor.close();
                        }
                        prepareVocalRecording();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        prepareVocalRecording();
                    }
                });
            } else
                prepareVocalRecording();
        } else
            prepareVocalRecording();


    }

    /**
     * Finishes duet setup: any found lyric becomes a type 1 selected lyric, is saved locally, and
     * recording starts over the local duet track.
     */
    public void prepareVocalRecording() {
        if (this.lyricContent != null) {
            if (currentSong.selectedLyric == null)
                currentSong.selectedLyric = new Lyric();
            currentSong.selectedLyric.content = this.lyricContent;
            currentSong.selectedLyric.type = 1L;
            Lyrics lyrics1 = Utils.fromJson(Lyrics.class, this.lyricContent);
            lyrics1 = Utils.splitLongLines(lyrics1, 20);
            this.lyricLines = Utils.toSimpleLines(lyrics1);
            // currentRecording.lyric and currentSong.selectedLyric are the same object here, so
            // replacing content with the display-line JSON changes both.
            this.currentRecording.lyric = this.currentSong.selectedLyric;
            this.currentRecording.lyric.content = Utils.toJson(this.lyricLines);
            // A lyric with no owner takes the take's ownerId before it is saved.
            if (currentRecording.lyric.ownerId == null)
                currentRecording.lyric.ownerId = currentRecording.ownerId;
            Utils.saveLyric(context, currentRecording.lyric, currentSong._id);
        }
        this.currentRecording.vocalUrl = MainActivity.appDataPath + UUID.randomUUID() + ".mp3";
        if (audioRecorder == null)
            audioRecorder = AudioPlayAndRecord.getInstance(MainActivity.sampleRate, MainActivity.bufferSize);
        // The backing track here is localDuetSongUrl, not the song's localSongUrl used by solo
        // takes.
        audioRecorder.startPlayAndRecord(this.currentRecording.localDuetSongUrl, this.currentRecording.vocalUrl, (int) this.currentSong.pitchShift);
        ((PlayerActivity) activity).startCountdown();
    }

    /**
     * Starts mode 4, a take of a catalog song, with the same default effects as playSong and the
     * song's selected lyric (or an empty one) carrying the lyrics field as JSON.
     */
    public void startSongRecording(Song song, String recordingType) {
        if (recording && !MainActivity.recordingTipShown) {
            NewFeaturesDialog dialog = new NewFeaturesDialog(activity, R.string.RecordingPerformanceTitle, R.string.RecordingPerformanceDescription);
            dialog.showOnce();
            MainActivity.recordingTipShown = true;
        }
        if (this.handler != null && this.progressUpdater != null)
            this.handler.removeCallbacks(this.progressUpdater);

        lyricContent = null;
        this.recording = true;
        currentSong = song;
        this.mode = 4;
        currentRecording = new Recording();
        this.currentRecording.effects = new Effects();
        if (MainActivity.musicMuted)
            this.currentRecording.effects.musicVolume = 0;
        else
            this.currentRecording.effects.musicVolume = 100;
        this.currentRecording.effects.vocalVolume = 100;
        this.currentRecording.effects.echo = 50;
        this.currentRecording.effects.treble = 30;
        this.currentRecording.effects.toneShift = (int) currentSong.pitchShift;
        this.currentRecording.typeRecoring = recordingType;
        this.currentRecording.lyric = song.selectedLyric;
        if (currentRecording.lyric == null)
            currentRecording.lyric = new Lyric();
        currentRecording.lyric.content = Utils.toJson(this.lyrics);
        // Sex defaults to "m" and becomes "f" only when the user's gender is exactly "female".
        this.currentRecording.sex = "m";
        if (MainActivity.currentUser.gender != null) {
            if (MainActivity.currentUser.gender.compareTo("female") == 0)
                this.currentRecording.sex = "f";
            else
                this.currentRecording.sex = "m";
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.isWiredHeadsetOn()) {
            this.currentRecording.recordDevice = "HEADSET";
        } else {
            this.currentRecording.recordDevice = "NOHEADSET";
        }
        this.currentRecording.vocalUrl = MainActivity.appDataPath + UUID.randomUUID() + ".mp3";
        if (audioRecorder == null)
            audioRecorder = AudioPlayAndRecord.getInstance(MainActivity.sampleRate, MainActivity.bufferSize);
        audioRecorder.startPlayAndRecord(this.currentSong.localSongUrl, this.currentRecording.vocalUrl, (int) this.currentSong.pitchShift);
        ((PlayerActivity) activity).startCountdown();
    }

    /**
     * Saves the take only in modes 0, 4 and 5 while recording with a vocal file; any other state
     * leaves it a no-op.
     */
    public void finishRecording() {
        if ((mode == 0 || mode == 4 || mode == 5) && recording && currentRecording != null && currentRecording.vocalUrl != null) {
            // Cleared before stopping so stopPlayback afterwards does not open the save prompt for
            // a take already saved.
            recording = false;
            if (audioRecorder == null) {
                audioRecorder = AudioPlayAndRecord.getInstance(MainActivity.sampleRate, MainActivity.bufferSize);
            }
            audioRecorder.stopPlayAndRecord();
            currentRecording.delay = MainActivity.currentDelay;
            currentRecording.status = 2;
            currentRecording.bitRate = 44100;
            currentRecording.noChannels = 2;
            currentRecording.localVideoUrl = localVideoPath;
            currentRecording.song = currentSong;
            currentRecording.ownerId = Utils.getCachedDeviceId(context);
            currentRecording.owner = new User();
            // Users with a Facebook id are stored as owner in full; others get a bare User holding
            // only the device id.
            if (MainActivity.currentUser.facebookId != null)
                currentRecording.owner = MainActivity.currentUser;
            else {
                currentRecording.owner.userId = currentRecording.ownerId;
            }
            currentRecording.ratingCount = 0l;
            currentRecording.totalRating = 0l;
            currentRecording.yourRating = null;
            currentRecording.recordingTime = new Date();
            currentRecording.playWithMusic = 1;
            currentRecording.performanceType = performanceType;
            if (currentSong.selectedLyric != null)
                currentRecording.selectedLyric = currentSong.selectedLyric.key;
            // The local save runs off the main thread; the new id is written onto the recording,
            // which is prepended to the matching in-memory list before the screen shows it.
            AsyncTask<Recording, Void, Recording> asyncTask = new AsyncTask<Recording, Void, Recording>() {

                @Override
                protected Recording doInBackground(Recording... params) {
                    params[0]._id = Utils.saveRecording(context, params[0]);
                    if ("ASK4DUET".compareTo(params[0].performanceType) == 0)
                        GetMyAsk4DuetRecordingsFragment.recordings.add(0, params[0]);
                    else
                        MyRecordingFragment.recordings.add(0, params[0]);
                    return params[0];
                }

                @Override
                protected void onPostExecute(Recording result) {
                    super.onPostExecute(result);
                    ((PlayerActivity) activity).showRecording(result);
                }
            };
            asyncTask.execute(currentRecording);
        }

    }

    /**
     * Replays a saved recording in mode 2, showing one-time tips for status 1 and status 4, then
     * picks and loads a lyric before the screen starts playback.
     */
    public void playRecording(Recording recording) {
        try {
            if (!MainActivity.status1TipShown && recording != null && recording.status == 1) {
                NewFeaturesDialog dialog1 = new NewFeaturesDialog(activity, R.string.InviteTitle, R.string.InviteDescription);
                dialog1.showOnce();
                MainActivity.status1TipShown = true;
            }

            if (!MainActivity.status4TipShown && recording != null && recording.status == 4) {
                NewFeaturesDialog dialog1 = new NewFeaturesDialog(activity, R.string.CompletedRecordingTitle, R.string.CompletedRecordingDescription);
                dialog1.showOnce();
                MainActivity.status4TipShown = true;
            }

            lyricContent = null;
            // stopPlayback runs while the previous flags still hold, so an unfinished take from
            // mode 0, 4 or 5 still triggers the save prompt.
            stopPlayback();
            if (this.handler != null && this.progressUpdater != null)
                this.handler.removeCallbacks(this.progressUpdater);
            this.recording = false;
            currentRecording = recording;
            mode = 2;
            currentSong = recording.song;
            // Duet invitations without a lyric look theirs up locally by song id and stored lyric
            // key.
            if (currentRecording.lyric == null && recording.performanceType != null && recording.performanceType.compareTo("ASK4DUET") == 0) {
                currentRecording.lyric = Utils.findLyricBySongAndKey(context, recording.songId, recording.selectedLyric);
                if (currentRecording.lyric != null) {
                    Lyrics lyric = Utils.fromJson(Lyrics.class, currentRecording.lyric.content);
                    lyric = Utils.splitLongLines(lyric, 20);
                    lyricLines = Utils.toSimpleLines(lyric);
                }
                showLyrics();
            } else {
                // Lyric choice with several lyrics: one owned by this device wins, else the
                // approved one, else the first; example: lyrics A (approved) and B (owned by this
                // device) gives B.
                if (currentSong.selectedLyric == null && currentSong.lyrics != null && currentSong.lyrics.size() > 0) {
                    Lyric approvedLyric = null;
                    if (currentSong.lyrics.size() > 1) {
                        for (Lyric lyric : currentSong.lyrics) {
                            if (currentSong.approvedLyric != null && currentSong.approvedLyric.equals(lyric.key))
                                approvedLyric = lyric;
                            // The loop stops at the first device-owned lyric, so an approved lyric
                            // later in the list is not recorded, which does not matter since the
                            // owned one wins.
                            if (lyric.ownerId.equals(Utils.getCachedDeviceId(context))) {
                                currentSong.selectedLyric = lyric;
                                break;
                            }
                        }
                        if (currentSong.selectedLyric == null && approvedLyric != null) {
                            currentSong.selectedLyric = approvedLyric;
                        }
                        if (currentSong.selectedLyric == null) {
                            currentSong.selectedLyric = currentSong.lyrics.get(0);
                        }
                    } else if (currentSong.lyrics.size() == 1) {
                        currentSong.selectedLyric = currentSong.lyrics.get(0);
                    }
                }
                // Content comes inline, else from the content provider by _id, else from the
                // server by key through fetchLyric; a song with no lyric still starts playback.
                if (currentSong.selectedLyric != null) {
                    if (currentSong.selectedLyric.content != null) {
                        this.lyricContent = currentSong.selectedLyric.content;
                        showLyrics();
                    } else if (currentSong.selectedLyric._id != null) {
                        Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + currentSong.selectedLyric._id);
                        Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            int contentColumn = cursor.getColumnIndex("content");
                            this.lyricContent = cursor.getString(contentColumn);
                        }
                        cursor.close();
                        if (this.lyricContent != null)
                            showLyrics();
                        else
                            fetchLyric();
                    } else
                        fetchLyric();
                } else
                    showLyrics();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses type 1 lyric JSON into display lines and starts playback; content that does not parse
     * triggers fetchLyric instead.
     */
    public void showLyrics() {
        if (currentSong.selectedLyric != null && currentSong.selectedLyric.type != null && currentSong.selectedLyric.type == 1) {
            Lyrics lyrics = Utils.fromJson(Lyrics.class, this.lyricContent);
            if (lyrics == null) {
                // This cannot cycle: fetchLyric calls back here only when the fetched content
                // parses.
                this.fetchLyric();
                return;
            }
            lyrics = Utils.splitLongLines(lyrics, 20);
            lyricLines = Utils.toSimpleLines(lyrics);
        }
        ((PlayerActivity) activity).startPlayback();
    }

    /**
     * Fetches lyric content by key, falling back to the content provider by _id, and starts
     * playback in every outcome, with lyrics only when the content parses.
     */
    private void fetchLyric() {
        if (currentSong.selectedLyric != null && currentSong.selectedLyric.key != null) {
            GetLyricRequest getLyricRequest = new GetLyricRequest();
            getLyricRequest.userId = Utils.getCachedDeviceId(context);
            getLyricRequest.lyricKey = currentSong.selectedLyric.key;
            Call<GetLyricResponse> lyricResponseCall = Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest)));
            lyricResponseCall.enqueue(new Callback<GetLyricResponse>() {
                @Override
                public void onResponse(Response<GetLyricResponse> response) {
                    if (response.body() != null && response.body().content != null) {
                        lyricContent = response.body().content;
                    } else {
                        Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + currentSong.selectedLyric._id);
                        Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            int contentColumn = cursor.getColumnIndex("content");
                            lyricContent = cursor.getString(contentColumn);
                        }
                        cursor.close();
                    }
                    if (Utils.fromJson(Lyrics.class, lyricContent) != null)
                        showLyrics();
                    else
                        ((PlayerActivity) activity).startPlayback();
                }

                @Override
                public void onFailure(Throwable t) {
                    ((PlayerActivity) activity).startPlayback();
                }
            });
        } else
            ((PlayerActivity) activity).startPlayback();
    }

    /**
     * Streams an online recording in mode 3 after fetching its full server copy; local-only fields
     * are captured first and written back onto that copy.
     */
    public void playOnlineRecording(Recording recording) {
        this.recordingLoaded = false;
        this.mode = 3;
        this.recording = false;
        stopPlayback();

        Long idLocal = recording._idLocal;
        String vocalUrl = recording.vocalUrl;
        String type = recording.typeRecoring;
        int status = recording.status;
        String videoUrl = recording.localVideoUrl;
        boolean isLiked = recording.isLiked;
        currentRecording = recording;
        currentSong = recording.song;
        // Sends the start-foreground action to MusicService before the request; stopPlayback sends
        // the matching stop action.
        Intent actionIntent = new Intent(context, MusicService.class);
        actionIntent.setAction("vnapp.ikara.action.startforeground");
        context.startService(actionIntent);
        GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
        getRecordingRequest.userId = Utils.getCachedDeviceId(context);
        getRecordingRequest.recordingId = currentRecording.recordingId;
        getRecordingRequest.language = AppConstants.language;
        Call<GetRecordingResponse> recordingResponseCall = Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(getRecordingRequest)));
        recordingResponseCall.enqueue(new Callback<GetRecordingResponse>() {
            @Override
            public void onResponse(Response<GetRecordingResponse> response) {
                if (response.body() == null || response.body().recording == null) {
                    // A missing body or recording goes through the failure path, which stops
                    // playback and shows the error toast.
                    onFailure(null);
                    return;
                }
                recordingLoaded = true;
                currentRecording = response.body().recording;
                currentRecording._idLocal = idLocal;
                currentRecording.vocalUrl = vocalUrl;
                currentRecording.typeRecoring = type;
                currentRecording.status = status;
                currentRecording.isLiked = isLiked;
                currentRecording.localVideoUrl = videoUrl;
                currentSong = currentRecording.song;
                // A recording whose video is still processing only shows a notice and the loading
                // view; nothing is loaded or played.
                if (response.body().recording.statusOfProcessing == 1) {
                    Utils.showToast(context, context.getResources().getString(R.string.RecordingInVideoProcessing));
                    ((MainActivity) context).showLoading();
                    ((MainActivity) context).hideMenu();
                } else {
                    MainActivity mainActivity = (MainActivity) context;
                    // The like listener is attached only for users with a Facebook id, under the
                    // recording id and that id.
                    if (MainActivity.currentUser.facebookId != null) {
                        mainActivity.likeRef = FirebaseDatabase.getInstance().getReference("ikara/recordingLikes").child("" + MainActivity.ikaraPlayer.currentRecording._id).child(MainActivity.currentUser.facebookId);
                        mainActivity.likeRef.addValueEventListener(mainActivity.likeListener);
                    }
                    if (activity instanceof OnlineRecordingActivity) {
                        ((OnlineRecordingActivity) activity).loadRecordingDetails();
                    }
                    // Part tracking is reset before the player starts so progressUpdater counts
                    // this recording from zero.
                    partsPlayed.clear();
                    partCount = null;
                    partsDone = 0;
                    Server.uploadRecording(context, currentRecording);
                    if (currentRecording.mixedRecordingVideoUrl != null) {
                        audioVideoPlayer.loadVideo(currentRecording.mixedRecordingVideoUrl);
                        handler.postDelayed(progressUpdater, 100);
                    } else {
                        audioVideoPlayer.loadAudio(currentRecording.onlineMp3Recording);
                        handler.postDelayed(progressUpdater, 100);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                stopPlayback();
                Utils.showToast(context, "Không thể chơi bài hát");
            }
        });
    }

    /**
     * Stops every player, the foreground service and the progress loop, and opens the save prompt
     * for an unfinished take in modes 0, 4 or 5.
     */
    public void stopPlayback() {
        if (multiAudioPlayer != null)
            multiAudioPlayer.stop();
        if (audioVideoPlayer != null) {
            audioVideoPlayer.stopVideo();
            audioVideoPlayer.stopAudio();
            // Sent whenever audioVideoPlayer exists, which the constructor ensures, so each call
            // issues the stop action.
            Intent actionIntent = new Intent(context, MusicService.class);
            actionIntent.setAction("vnapp.ikara.action.stopforeground");
            context.startService(actionIntent);
        }
        if(mediaPlayer != null)
            mediaPlayer.stop();
        if (cameraPlayer != null) {
            cameraPlayer.status = "ONSTOP";
            if (cameraPlayer.player != null) {
                cameraPlayer.player.setPlayWhenReady(false);
                cameraPlayer.handler.removeCallbacks(cameraPlayer.seekbarUpdater);
            }
        }
        if (this.handler != null && this.progressUpdater != null)
            this.handler.removeCallbacks(this.progressUpdater);
        if ((mode == 0 || mode == 4 || mode == 5) && recording && currentRecording != null && currentRecording.vocalUrl != null) {
            try {
                ConfirmSaveRecordingDialog dialog = new ConfirmSaveRecordingDialog((PlayerActivity) activity);
                dialog.show();
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

    /**
     * Loads a song's lyric into lyricContent and lyricLines without starting playback; server
     * errors are ignored.
     */
    public void loadSongLyric(final Song song) {
        MainActivity.ikaraPlayer.currentSong = this.currentSong;
        if (song.selectedLyric != null) {
            // Inline content is used as is; a lyric with an _id but no content is left untouched;
            // only a lyric without _id is fetched by key.
            if (song.selectedLyric.content != null) {
                this.lyricContent = song.selectedLyric.content;
            } else if (song.selectedLyric._id == null) {
                GetLyricRequest getLyricRequest = new GetLyricRequest();
                getLyricRequest.userId = Utils.getCachedDeviceId(context);
                getLyricRequest.lyricKey = song.selectedLyric.key;
                Call<GetLyricResponse> lyricResponseCall = Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest)));
                lyricResponseCall.enqueue(new Callback<GetLyricResponse>() {
                    @Override
                    public void onResponse(Response<GetLyricResponse> response) {
                        if (response.body() != null && response.body().content != null) {
                            lyricContent = response.body().content;
                        } else {
                            Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + song.selectedLyric._id);
                            Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                            if (cursor.moveToFirst()) {
                                int contentColumn = cursor.getColumnIndex("content");
                                lyricContent = cursor.getString(contentColumn);
                            }
                            cursor.close();
                        }
                        song.selectedLyric.content = lyricContent;
                        // Only type 1 lyrics become display lines; the fetched content is stored
                        // back on the lyric either way.
                        if (song.selectedLyric.type == 1) {
                            Lyrics lyrics = Utils.fromJson(Lyrics.class, lyricContent);
                            lyrics = Utils.splitLongLines(lyrics, 20);
                            lyricLines = Utils.toSimpleLines(lyrics);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Picks a recording's lyric by its stored key, falling back to device-owned, approved, then
     * first, and loads content like loadSongLyric.
     */
    public void loadRecordingLyric(final Recording recording) {
        final Song song = recording.song;
        if (song.lyrics != null && recording.selectedLyric != null) {
            for (Lyric lyric : song.lyrics) {
                // A lyric already selected on the song is replaced only by a key match; with no
                // match it is kept.
                if (lyric.key != null && lyric.key.equals(recording.selectedLyric)) {
                    song.selectedLyric = lyric;
                    break;
                }
            }
        }
        if (song.selectedLyric == null && song.lyrics != null) {
            Lyric approvedLyric = null;
            if (song.lyrics.size() > 1) {
                for (Lyric lyric : song.lyrics) {
                    if (song.approvedLyric != null && song.approvedLyric.equals(lyric.key))
                        approvedLyric = lyric;
                    if (lyric.ownerId.equals(Utils.getCachedDeviceId(context))) {
                        song.selectedLyric = lyric;
                        break;
                    }
                }
                if (song.selectedLyric == null && approvedLyric != null) {
                    song.selectedLyric = approvedLyric;
                }
                if (song.selectedLyric == null) {
                    song.selectedLyric = song.lyrics.get(0);
                }
            } else if (song.lyrics.size() == 1) {
                song.selectedLyric = song.lyrics.get(0);
            }

        }
        if (song.selectedLyric != null) {
            if (song.selectedLyric.content != null) {
                this.lyricContent = song.selectedLyric.content;
            } else if (song.selectedLyric._id == null) {
                GetLyricRequest getLyricRequest = new GetLyricRequest();
                getLyricRequest.userId = Utils.getCachedDeviceId(context);
                getLyricRequest.lyricKey = song.selectedLyric.key;
                Call<GetLyricResponse> lyricResponseCall = Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest)));
                lyricResponseCall.enqueue(new Callback<GetLyricResponse>() {
                    @Override
                    public void onResponse(Response<GetLyricResponse> response) {
                        if (response.body() != null && response.body().content != null) {
                            lyricContent = response.body().content;
                        } else {
                            Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + song.selectedLyric._id);
                            Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                            if (cursor.moveToFirst()) {
                                int contentColumn = cursor.getColumnIndex("content");
                                lyricContent = cursor.getString(contentColumn);
                            }
                            cursor.close();
                        }
                        song.selectedLyric.content = lyricContent;
                        if (song.selectedLyric.type == 1) {
                            Lyrics lyrics = Utils.fromJson(Lyrics.class, lyricContent);
                            lyrics = Utils.splitLongLines(lyrics, 20);
                            lyricLines = Utils.toSimpleLines(lyrics);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Loads a song's lyric for editing: the duet editor receives parsed lyrics with singer parts
     * assigned, any other screen is told to refresh its lyrics.
     */
    public void editSongLyric(final Song song) {
        currentSong = song;
        if (currentSong.selectedLyric != null) {
            if (currentSong.selectedLyric.content != null) {
                if (activity instanceof EditLyricForDuetActivity) {
                    // The duet editor's lyrics go through Utils.assignUserSex and are not split,
                    // unlike the player's lines.
                    Lyrics lyrics = Utils.fromJson(Lyrics.class, currentSong.selectedLyric.content);
                    lyrics = Utils.assignUserSex(lyrics);
                    lyricLines = Utils.toSimpleLines(lyrics);
                    ((EditLyricForDuetActivity) activity).setLyrics(lyrics);
                } else
                    ((PlayerActivity) activity).updateLyrics();
            } else if (currentSong.selectedLyric._id == null) {
                GetLyricRequest getLyricRequest = new GetLyricRequest();
                getLyricRequest.userId = Utils.getCachedDeviceId(context);
                getLyricRequest.lyricKey = currentSong.selectedLyric.key;
                Call<GetLyricResponse> lyricResponseCall = Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest)));
                lyricResponseCall.enqueue(new Callback<GetLyricResponse>() {
                    @Override
                    public void onResponse(Response<GetLyricResponse> response) {
                        if (response.body() != null && response.body().content != null) {
                            lyricContent = response.body().content;
                        } else {
                            Uri lyric = Uri.parse("content://zalroria.ikara/lyrics_id/" + currentSong.selectedLyric._id);
                            Cursor cursor = context.getContentResolver().query(lyric, null, null, null, null);
                            if (cursor.moveToFirst()) {
                                int contentColumn = cursor.getColumnIndex("content");
                                lyricContent = cursor.getString(contentColumn);
                            }
                            cursor.close();

                        }
                        currentSong.selectedLyric.content = lyricContent;
                        if (currentSong.selectedLyric.type == 1) {
                            Lyrics lyrics = Utils.fromJson(Lyrics.class, lyricContent);
                            if (activity instanceof EditLyricForDuetActivity) {
                                lyrics = Utils.assignUserSex(lyrics);
                                lyricLines = Utils.toSimpleLines(lyrics);
                                ((EditLyricForDuetActivity) activity).setLyrics(lyrics);
                            } else {
                                lyrics = Utils.splitLongLines(lyrics, 20);
                                lyricLines = Utils.toSimpleLines(lyrics);
                                ((PlayerActivity) activity).updateLyrics();
                            }
                        } else {
                            // Lyrics of a type other than 1 are refused on the duet editor with a
                            // toast, while the player just refreshes.
                            if (activity instanceof EditLyricForDuetActivity)
                                Utils.showToast(activity, "Lyric này không thể dùng để chỉnh sửa");
                            else
                                ((PlayerActivity) activity).updateLyrics();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Creates an empty mp4 under CameraRecording named VID_ plus a date-time stamp to the second;
     * returns null only when the folder cannot be made.
     */
    public static File createVideoFile() {
        File mediaStorageDir = new File(MainActivity.appDataPath, "CameraRecording");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;

        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "VID_" + timeStamp + ".mp4");
        try {
            // A failed create is only logged and the File is still returned; two calls in the same
            // second return the same name.
            mediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaFile;
    }

    /**
     * True only when MyInfomationFragment fills the main content frame.
     */
    public boolean isInfoFragmentShown() {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment != null & fragment instanceof MyInfomationFragment;
    }

    /**
     * Reloads the profile fragment if it is the one currently shown; otherwise does nothing.
     */
    public void refreshInfoFragment() {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null & fragment instanceof MyInfomationFragment) {
            ((MyInfomationFragment) fragment).reload();
        }
    }

    public void hideMainMenu() {
        ((MainActivity) context).hideMenu();
    }

    public void showRecordingDetails(Recording recording) {
        ((MainActivity) context).showRecordingDetails(recording);
    }

    public void showMainLoading() {
        ((MainActivity) context).showLoading();
    }

    public void showMainPlayback() {
        ((MainActivity) context).showPlayback();
    }

    public void showMainHome() {
        ((MainActivity) context).showHome();
    }

    public void openRecording(Recording recording) {
        ((MainActivity) context).playRecording(recording);
    }

    /**
     * The forwarding methods below pass fixed fragment indexes to MainActivity.showFragment;
     * showMainLibrary and showMainDownloads use the same index, as do showMainSearch,
     * showMainArtists and showMainGenres.
     */
    public void showMainSettings() {
        ((MainActivity) context).showFragment(10);
    }

    /**
     * Always opens the song with recording set to false, whatever the recording argument is.
     */
    public void openSongScreen(Song song, boolean recording) {
        ((MainActivity) context).playSong(song, false);
    }

    public void showMainProfile() {
        ((MainActivity) context).showFragment(9);
    }

    public void showMainSearch() {
        ((MainActivity) context).showFragment(2);
    }

    public void showMainLibrary() {
        ((MainActivity) context).showFragment(3);
    }

    public void showMainDownloads() {
        ((MainActivity) context).showFragment(3);
    }

    public void showMainNotifications() {
        ((MainActivity) context).showNotifications();
    }

    public void showMainFriends() {
        ((MainActivity) context).showFriends();
    }

    /**
     * Pushes new user data into the profile fragment only while it is displayed.
     */
    public void updateUserInfo(User user) {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null & fragment instanceof MyInfomationFragment) {
            ((MyInfomationFragment) fragment).bindUser(user);
        }
    }

    public void refreshInfoSection() {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null & fragment instanceof MyInfomationFragment) {
            ((MyInfomationFragment) fragment).refresh();
        }
    }

    public void showMainRecordings() {
        ((MainActivity) context).showFragment(5);
    }

    public void showMainCharts() {
        ((MainActivity) context).showCharts();
    }

    public void showMainArtists() {
        ((MainActivity) context).showFragment(2);
    }

    public void showMainGenres() {
        ((MainActivity) context).showFragment(2);
    }

    public void showMainQueue() {
        ((MainActivity) context).showFragment(1);
    }

    /**
     * Prepares the shared player for a mode 0 session, as a take or plain playback, then opens the
     * player screen, which reads these fields.
     */
    public void openRecordingScreen(Song song, boolean recording, String recordingType) {
        MainActivity mainActivity = ((MainActivity) context);

        mainActivity.ikaraPlayer.currentRecording = null;
        mainActivity.ikaraPlayer.currentSong = song;
        mainActivity.ikaraPlayer.recording = recording;
        mainActivity.ikaraPlayer.recordingType = recordingType;
        mainActivity.ikaraPlayer.performanceType = "SOLO";
        mainActivity.ikaraPlayer.mode = 0;
        mainActivity.openPlayerScreen();
    }

    public void showMainMessage(String title, int type) {
        ((MainActivity) context).showMessage(title, type);
    }

    public void hideMainProgress() {
        ((MainActivity) context).hideProgress();
    }

    public void showMainProgress() {
        ((MainActivity) context).showProgress();
    }

    public void postComment(String facebookId, String newcomment, String message, String recordingId, int counter) {
        ((MainActivity) context).postComment(facebookId, newcomment, message, recordingId, counter);
    }

    /**
     * Shows pause while the matching player (video if the recording has one, otherwise audio)
     * plays, else the loading icon and loading view; nothing changes without a current recording.
     */
    public void updatePlayButton() {
        MainActivity mainActivity = ((MainActivity) context);

        if (MainActivity.ikaraPlayer.currentRecording != null) {
            if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                    mainActivity.playButton.setBackgroundResource(R.drawable.player_pause);
                } else {
                    mainActivity.playButton.setBackgroundResource(R.drawable.player_loading);
                    mainActivity.showLoading();
                }
            } else {
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying())
                    mainActivity.playButton.setBackgroundResource(R.drawable.player_pause);
                else {
                    mainActivity.playButton.setBackgroundResource(R.drawable.player_loading);
                    mainActivity.showLoading();
                }
            }
        }
    }

    /**
     * Reflects currentRecording.isLiked in the heart icon; nothing changes without a current
     * recording.
     */
    public void updateLikeButton() {
        MainActivity mainActivity = ((MainActivity) context);

        if (MainActivity.ikaraPlayer.currentRecording != null) {
            if (MainActivity.ikaraPlayer.currentRecording.isLiked)
                mainActivity.likeButton.setBackgroundResource(R.drawable.heart_red);
            else
                mainActivity.likeButton.setBackgroundResource(R.drawable.heart);
        }
    }

    public void startActivityForResult2(Intent intent, int requestCode) {
        ((MainActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the language preference (default "vi_VN"), applies it as the default locale and
     * resource configuration, then rebuilds the UI; languageChanged is set before the restart.
     */
    public void applyLanguage() {
        MainActivity mainActivity = ((MainActivity) context);
        mainActivity.languageChanged = true;
        SharedPreferences settings;
        Configuration config;
        settings = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
        String languageToLoad = settings.getString("type_language", "vi_VN");
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        config = new Configuration();
        config.locale = locale;
        mainActivity.getResources().updateConfiguration(config, null);
        mainActivity.restartUi();
    }

    /**
     * Prepares a mode 5 duet take from a recording, with currentSong cleared until
     * startDuetRecording sets it from the recording.
     */
    public void startRecordingScreen(Recording recording, String recordingType) {
        MainActivity mainActivity = ((MainActivity) context);
        mainActivity.ikaraPlayer.currentRecording = recording;
        mainActivity.ikaraPlayer.currentSong = null;
        mainActivity.ikaraPlayer.recording = true;
        mainActivity.ikaraPlayer.mode = 5;
        mainActivity.ikaraPlayer.recordingType = recordingType;
        mainActivity.openPlayerScreen();
    }

    /**
     * Prepares a mode 4 take of a catalog song and opens the player screen.
     */
    public void startSongRecordingScreen(Song song, String recordingType) {
        MainActivity mainActivity = ((MainActivity) context);
        mainActivity.ikaraPlayer.currentRecording = null;
        mainActivity.ikaraPlayer.currentSong = song;
        mainActivity.ikaraPlayer.recording = true;
        mainActivity.ikaraPlayer.recordingType = recordingType;
        mainActivity.ikaraPlayer.mode = 4;
        mainActivity.openPlayerScreen();
    }

    /**
     * Schedules the activity's upload runnable after 200 ms; showUploadListenerAgain does exactly
     * the same.
     */
    public void showUploadListener() {
        MainActivity mainActivity = ((MainActivity) context);
        Log.d("BBBB", "setListenerUploadActivity");
        mainActivity.uploadHandler.postDelayed(mainActivity.uploadRunnable, 200);
    }

    public void showUploadListenerAgain() {
        MainActivity mainActivity = ((MainActivity) context);
        Log.d("BBBB", "setListenerUploadActivity");
        mainActivity.uploadHandler.postDelayed(mainActivity.uploadRunnable, 200);
    }

    /**
     * Removes an image from the third page (index 2) of the profile pager, which must be an
     * ImageFragment, only while the profile fragment is shown.
     */
    public void updateUserImage(ImageUser image) {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null & fragment instanceof MyInfomationFragment) {
            ((ImageFragment) ((FragmentStatePagerAdapter) ((MyInfomationFragment) fragment).viewPager.getAdapter()).getItem(2)).removeImage(image);
        }
    }
}
