// Stands in for AudioPlayAndRecord of the ikara native audio library (co.ikara.nativelib):
// plays the backing track (MP3) through AudioTrack and records the microphone through
// AudioRecord into the named file, as a 44100 Hz stereo MP3 (the format the app stores).
// Pitch shift and the configure() option are kept as state; they are not applied.
package co.ikara.nativelib;

import android.os.Handler;
import android.os.Looper;

public class AudioPlayAndRecord {

    public interface PlaybackListener {
        void onProgress(int currentPosition, int duration);

        void onStop();

        void onPlay();

        void onPause();

        void onError(String errorText);
    }

    private static final int RATE = 44100;
    private static AudioPlayAndRecord instance;

    private final int sampleRate;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile PlaybackListener listener;
    private String beatPath;
    private String vocalPath;
    private int pitchShift;
    private boolean option;
    private PlayRecordEngine engine;

    private AudioPlayAndRecord(int sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    /** The one instance; the device rate and buffer size of the first call are kept. */
    public static synchronized AudioPlayAndRecord getInstance(int sampleRate, int bufferSize) {
        if (instance == null) {
            instance = new AudioPlayAndRecord(sampleRate, bufferSize);
        }
        return instance;
    }

    /** Names the backing track and the file to record into; prepare() starts both. */
    public synchronized void startPlayAndRecord(String beatPath, String vocalPath, int pitchShift) {
        halt();
        this.beatPath = beatPath;
        this.vocalPath = vocalPath;
        this.pitchShift = pitchShift;
    }

    /** Starts playing the backing track and recording, as named by startPlayAndRecord. */
    public synchronized void prepare() {
        if (beatPath == null || vocalPath == null || (engine != null && engine.isRunning())) {
            return;
        }
        final PlayRecordEngine[] self = new PlayRecordEngine[1];
        self[0] = engine = new PlayRecordEngine(beatPath, vocalPath, RATE, 2, bufferSize > 0 ? bufferSize : 1024,
                new PlayRecordEngine.Callback() {
                    @Override
                    public void onStarted() {
                        post(l -> l.onPlay());
                    }

                    @Override
                    public void onProgress(int positionMs, int durationMs) {
                        post(l -> l.onProgress(positionMs, durationMs));
                    }

                    @Override
                    public void onAudioData(short[] samples) {
                    }

                    @Override
                    public void onFinished(boolean endReached) {
                        // At the end of the track the player pauses, then stops.
                        if (endReached) {
                            post(l -> l.onProgress(self[0].durationMs(), self[0].durationMs()));
                            post(l -> l.onPause());
                            post(l -> l.onStop());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        post(l -> l.onError(message));
                    }
                });
        engine.start();
    }

    /** Keeps the recorder option (for example monitoring through the headset); not applied. */
    public void configure(boolean option) {
        this.option = option;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        PlayRecordEngine e = engine;
        return e != null && e.isRunning();
    }

    /** Position in the backing track, in milliseconds. */
    public int getCurrentPosition() {
        PlayRecordEngine e = engine;
        return e != null ? e.positionMs() : 0;
    }

    /** Stops playing and recording; the recorded file is complete when this returns. */
    public synchronized void stop() {
        if (halt()) {
            post(l -> l.onStop());
        }
    }

    /** As stop(). */
    public void stopPlayAndRecord() {
        stop();
    }

    private boolean halt() {
        PlayRecordEngine e = engine;
        if (e == null || !e.isRunning()) {
            return false;
        }
        e.stop();
        return true;
    }

    private interface Call {
        void on(PlaybackListener l);
    }

    private void post(final Call call) {
        main.post(() -> {
            PlaybackListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
