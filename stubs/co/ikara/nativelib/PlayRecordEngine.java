// Part of the stand-in for the ikara native audio library (co.ikara.nativelib): plays an MP3
// through android.media.AudioTrack while recording the microphone through AudioRecord into an
// MP3 file (16-bit PCM encoded by jump3r). Used by AudioPlayAndRecord and DelayMeasurer.
package co.ikara.nativelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

final class PlayRecordEngine {

    interface Callback {
        void onStarted();

        void onProgress(int positionMs, int durationMs);

        void onAudioData(short[] samples);

        /** Called once both files are closed; endReached is false after stop(). */
        void onFinished(boolean endReached);

        void onError(String message);
    }

    private final String playPath;
    private final String recordPath;
    private final int rate;
    private final int channelsOut;
    private final int bufferFrames;
    private final Callback callback;
    private volatile boolean running;
    private volatile long startNanos;
    private volatile long framesPlayed;
    private volatile int durationMs;
    private Thread playThread;
    private Thread recordThread;

    /** channelsOut is the number of channels written to the MP3 (the mono microphone is copied). */
    PlayRecordEngine(String playPath, String recordPath, int rate, int channelsOut, int bufferFrames, Callback callback) {
        this.playPath = playPath;
        this.recordPath = recordPath;
        this.rate = rate;
        this.channelsOut = channelsOut;
        this.bufferFrames = Math.max(256, bufferFrames);
        this.callback = callback;
    }

    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        framesPlayed = 0;
        startNanos = System.nanoTime();
        recordThread = new Thread(this::record, "ikara-record");
        playThread = new Thread(this::play, "ikara-play");
        recordThread.start();
        playThread.start();
    }

    boolean isRunning() {
        return running;
    }

    /** Stops both and returns once the recorded file is complete. */
    void stop() {
        running = false;
        join(playThread);
        join(recordThread);
    }

    int positionMs() {
        long elapsed = (System.nanoTime() - startNanos) / 1000000L;
        return (int) Math.min(elapsed, framesPlayed * 1000L / rate);
    }

    int durationMs() {
        return durationMs;
    }

    private void play() {
        boolean endReached = false;
        AudioTrack track = null;
        try {
            MP3Decoder decoder = new MP3Decoder();
            if (playPath == null || !decoder.open(new File(playPath), rate)) {
                throw new IllegalStateException("Cannot read " + playPath);
            }
            durationMs = (int) (decoder.getTotalSamples() * 1000L / rate);
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, bufferFrames * 4 * 2), AudioTrack.MODE_STREAM);
            track.play();
            callback.onStarted();
            byte[] buf = new byte[bufferFrames * 4];
            long lastReport = 0;
            while (running && decoder.getCurrentSample() < decoder.getTotalSamples()) {
                int n = decoder.decode(buf);
                if (n <= 0) {
                    break;
                }
                track.write(buf, 0, n);
                framesPlayed += n / 4;
                pace(framesPlayed, 300);
                long now = System.nanoTime();
                if (now - lastReport >= 100000000L) {
                    lastReport = now;
                    callback.onProgress(positionMs(), durationMs);
                }
            }
            endReached = running;
            if (endReached) {
                // Lets what is still queued in the track play out (and be recorded).
                pace(framesPlayed, 0);
            }
        } catch (Exception e) {
            callback.onError(String.valueOf(e.getMessage()));
        } finally {
            running = false;
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception ignored) {
                }
                track.release();
            }
        }
        join(recordThread);
        callback.onFinished(endReached);
    }

    private void record() {
        AudioRecord recorder = null;
        LameEncoder encoder = null;
        try (OutputStream out = new FileOutputStream(recordPath)) {
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, bufferFrames * 2 * 2));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Cannot open the microphone");
            }
            encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channelsOut, true, false), 128,
                    channelsOut == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            short[] samples = new short[bufferFrames];
            byte[] pcm = new byte[bufferFrames * 2 * channelsOut];
            byte[] mp3 = new byte[pcm.length * 2 + 7200];
            long framesRecorded = 0;
            recorder.startRecording();
            while (running) {
                int n = recorder.read(samples, 0, samples.length);
                if (n < 0) {
                    throw new IllegalStateException("Microphone read failed: " + n);
                }
                if (n == 0) {
                    Thread.sleep(5);
                    continue;
                }
                for (int i = 0, o = 0; i < n; i++) {
                    for (int c = 0; c < channelsOut; c++) {
                        pcm[o++] = (byte) samples[i];
                        pcm[o++] = (byte) (samples[i] >> 8);
                    }
                }
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n * 2 * channelsOut, mp3));
                short[] copy = new short[n];
                System.arraycopy(samples, 0, copy, 0, n);
                callback.onAudioData(copy);
                framesRecorded += n;
                pace(framesRecorded, 20);
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (Exception e) {
            running = false;
            callback.onError(String.valueOf(e.getMessage()));
        } finally {
            if (encoder != null) {
                encoder.close();
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
                recorder.release();
            }
        }
    }

    /**
     * Keeps a loop within aheadMs of the wall clock. On a device AudioTrack.write and
     * AudioRecord.read block by themselves; on hosts where they return at once this keeps time.
     */
    private void pace(long frames, long aheadMs) throws InterruptedException {
        long due = frames * 1000L / rate - (System.nanoTime() - startNanos) / 1000000L;
        if (due > aheadMs) {
            Thread.sleep(due - aheadMs);
        }
    }

    private static void join(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
