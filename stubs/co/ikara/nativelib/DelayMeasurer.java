// Stands in for DelayMeasurer of the ikara native audio library (co.ikara.nativelib): plays a
// reference MP3 through AudioTrack while recording the microphone through AudioRecord into an
// MP3 file, so the app can compare the two and find the output-to-input delay.
package co.ikara.nativelib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class DelayMeasurer {

    public interface PlaybackListener {
        void onPlaybackComplete();

        void onAudioData(short[] audioRecord);
    }

    private final int sampleRate;
    private final int framesPerBuffer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile PlaybackListener listener;
    private String playPath;
    private String recordPath;
    private PlayRecordEngine engine;

    private DelayMeasurer(int sampleRate, int framesPerBuffer) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        this.framesPerBuffer = framesPerBuffer;
    }

    public static DelayMeasurer create(int sampleRate, int framesPerBuffer) {
        return new DelayMeasurer(sampleRate, framesPerBuffer);
    }

    /** playPath is played; what the microphone hears goes to recordPath. */
    public void setAudioFiles(String playPath, String recordPath) throws FileNotFoundException {
        if (!new File(playPath).isFile()) {
            throw new FileNotFoundException(playPath);
        }
        this.playPath = playPath;
        this.recordPath = recordPath;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (playPath == null || isRunning()) {
            return;
        }
        engine = new PlayRecordEngine(playPath, recordPath, sampleRate, 1, framesPerBuffer,
                new PlayRecordEngine.Callback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onProgress(int positionMs, int durationMs) {
                    }

                    @Override
                    public void onAudioData(final short[] samples) {
                        main.post(() -> {
                            PlaybackListener l = listener;
                            if (l != null) {
                                l.onAudioData(samples);
                            }
                        });
                    }

                    @Override
                    public void onFinished(boolean endReached) {
                        // Called on the engine's thread once the recorded file is complete.
                        PlaybackListener l = listener;
                        if (endReached && l != null) {
                            l.onPlaybackComplete();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("DelayMeasurer", message);
                    }
                });
        engine.start();
    }

    /** Stops playing and recording without reporting completion. */
    public synchronized void stop() {
        if (engine != null) {
            engine.stop();
        }
    }

    public boolean isRunning() {
        return engine != null && engine.isRunning();
    }
}
