/*
 * Records mono 16-bit microphone audio into either a WAV file or an MP3 file made by the Converter
 * encoder, and tracks peak and average levels while it runs. All state is static and shared.
 * start2 picks a sample rate that opens, writes the file header or opens the MP3 stream, and
 * starts the AudioRecord. startCaptureThread then runs a background loop that reads and writes
 * until stop2 sets running to false. The thread then finalizes the file, sets running back to null
 * and releases the recorder, and start2 waits for that null before reusing the statics.
 */
package zalroria.ikara;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.freemp3droid.Converter;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.ui.MainActivity;

/**
 * Class for recording audio.
 */
public class AudioRecorder {

    /**
     * Tri-state capture flag. Null means no capture thread is active, true means the thread is
     * reading, and false means stop2 has asked it to finish. The thread sets it back to null only
     * after finalizing the file, and start2 polls for that null.
     */
    static volatile Boolean running = null;
    /**
     * Buffers reused between reads. pcmBuffer holds raw little-endian bytes in WAV mode,
     * shortBuffer holds 16-bit samples, and mp3Buffer receives encoded bytes from the Converter.
     */
    static byte[] pcmBuffer, mp3Buffer;
    static short[] shortBuffer;
    /**
     * Only one of these outputs is used per recording, chosen by encodeToMp3.
     */
    static RandomAccessFile wavFile;
    static FileOutputStream mp3Stream;
    static boolean encodeToMp3;
    /**
     * delayMs is computed once when the capture thread starts. sampleRate is the rate start2
     * managed to open, and it feeds bytesToMs and the WAV header.
     */
    public static int delayMs, sampleRate;
    /**
     * The capture thread updates peakLevel, averageLevel and peakPosition, and they only reflect
     * positive sample values. maxDelay is the base from which delayMs subtracts the playback
     * position.
     */
    public static int peakLevel = 0, averageLevel = 0, peakPosition = 0, maxDelay = 600;
    /**
     * totalBytes counts the PCM bytes written after the WAV header. amplitudeCount and
     * amplitudeSum feed the running average, and the sum is a long so it can hold large totals.
     */
    static int totalBytes, amplitudeCount;
    static long amplitudeSum = 0;
    private static String outputPath;

    private static RecorderState state;
    private static SharedPreferences prefs;
    private static AudioRecorder instance;
    static AudioRecord audioRecord = null;
    static DualPlayer player;
    private static MainActivity activity;
    /**
     * Rows are indexed by the recording_quality preference and list sample rates in the order they
     * are tried. For example, quality 2 tries 11025, then 8000, 22050 and 44100.
     */
    private final static int[][] sampleRateCandidates = new int[][]{
            {44100, 22050, 11025, 8000},
            {22050, 11025, 8000, 44100},
            {11025, 8000, 22050, 44100},
            {8000, 11025, 22050, 44100},
    };
    /**
     * Minimum AudioRecord buffer size in bytes for the chosen rate. It sizes the AudioRecord
     * itself and the PCM, sample and MP3 buffers.
     */
    private static int bufferSize;

    /**
     * Opens a mono 16-bit AudioRecord at the given rate and reports the outcome only through the
     * static state: INITIALIZING on success, ERROR on any failure, so start2 can move to the next
     * rate. On success it also resets the peak and average counters.
     */
    private AudioRecorder(int sampleRate) {
        try {

            // getMinBufferSize returns ERROR or ERROR_BAD_VALUE when recording at this rate is not
            // possible, which rejects an unsupported candidate before any AudioRecord is built.
            if ((bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.d(AudioRecorder.class.getName(), "Cannot get min buffer size");
                throw new Exception("AudioRecord initialization failed");
            }

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // The constructor can return a recorder that is not initialized, so it is released
            // here before the next candidate is tried.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new Exception("AudioRecord initialization failed");
            }

            peakLevel = 0;
            amplitudeSum = amplitudeCount = 0;
            state = RecorderState.INITIALIZING;
        } catch (Exception e) {
            state = RecorderState.ERROR;
        }
    }

    /**
     * Prepares a new recording and starts the hardware, but does not read any audio;
     * startCaptureThread must follow. Returns the output path, or null when external storage is
     * not mounted or uniquePath is false. On failure the state becomes ERROR and the path is still
     * returned.
     */
    public static String start2(Context context, DualPlayer player, MainActivity main, boolean encodeToMp3, boolean uniquePath) {
        int count = 0;
        // Waits up to five one-second sleeps for an earlier capture thread to clear running, then
        // continues regardless.
        while (running != null && count < 5) {
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        AudioRecorder.player = player;
        AudioRecorder.activity = main;
        AudioRecorder.encodeToMp3 = encodeToMp3;

        // Without mounted external storage no file can be written, so the method returns before
        // touching the recorder.
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
            return null;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference stores the quality as a string and must parse to 0 to 3 to index
        // sampleRateCandidates.
        int quality = Integer.parseInt(prefs.getString("recording_quality", "0"));

        // A random UUID under the app data path gives each recording its own file. With uniquePath
        // false no path is set, so the MP3 branch opens no stream and the capture loop discards
        // what it reads.
        if (uniquePath)
            outputPath = MainActivity.appDataPath + UUID.randomUUID();
        else
            outputPath = null;

        Log.e("Rehearsal Assistant", "writing to file " + outputPath);
        // Stops at the first rate whose constructor leaves state at INITIALIZING. A saved
        // recording device with a rate replaces every candidate, so that same rate is tried on
        // each pass.
        for (int rate : sampleRateCandidates[quality]) {
            try {
                SpecialDevice specialDevice = AppUtils.loadRecordingDevice(context);
                if (specialDevice != null && specialDevice.rate != null) rate = specialDevice.rate;
                instance = new AudioRecorder(rate);
                if (state == RecorderState.INITIALIZING) {
                    sampleRate = rate;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (state == RecorderState.INITIALIZING) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

                    // Writes a 44-byte PCM WAV header. RandomAccessFile writes numbers big-endian,
                    // so each numeric field is byte-reversed into the little-endian order WAV
                    // uses. The RIFF size and data size go in as 0 and are patched after capture.
                    if (!encodeToMp3) {
                        wavFile = new RandomAccessFile(outputPath, "rw");
                        wavFile.setLength(0);
                        wavFile.writeBytes("RIFF");
                        wavFile.writeInt(0);
                        wavFile.writeBytes("WAVE");
                        wavFile.writeBytes("fmt ");
                        // fmt chunk: chunk size 16, format 1 for PCM, 1 channel, then the sample
                        // rate.
                        wavFile.writeInt(Integer.reverseBytes(16));
                        wavFile.writeShort(Short.reverseBytes((short) 1));
                        wavFile.writeShort(Short.reverseBytes((short) 1));
                        wavFile.writeInt(Integer.reverseBytes(sampleRate));
                        // Byte rate is channels times rate times bytes per sample, for example 1 *
                        // 44100 * 2 = 88200. Block align is 1 * 2 = 2 bytes, followed by 16 bits
                        // per sample.
                        wavFile.writeInt(Integer.reverseBytes(1 * sampleRate * 16 / 8));
                        wavFile.writeShort(Short.reverseBytes((short) (1 * 16 / 8)));
                        wavFile.writeShort(Short.reverseBytes((short) 16));
                        wavFile.writeBytes("data");
                        wavFile.writeInt(0);
                        pcmBuffer = new byte[bufferSize];
                        totalBytes = 0;
                    } else {
                        // With a null path nothing is opened and the encoder is not initialized,
                        // so the capture loop skips encoding on every read.
                        if (outputPath!= null){
                            mp3Stream = new FileOutputStream(new File(outputPath));
                            Converter.initEncoder(sampleRate, sampleRate);
                        }
                        // Buffers are kept for later recordings; mp3Buffer grows with shortBuffer.
                        if (shortBuffer == null)
                            shortBuffer = new short[bufferSize / 2];
                        // Example: a bufferSize of 3584 bytes gives 1792 samples, so the buffer
                        // needs 7200 + 1792 * 2 * 1.25 = 11680 bytes. An existing buffer that is
                        // at least that large is kept.
                        if (mp3Buffer == null || mp3Buffer.length < (int) (7200 + (shortBuffer.length * 2 * 1.25)))
                            mp3Buffer = new byte[(int) (7200 + (shortBuffer.length * 2 * 1.25))];
                        state = RecorderState.READY;
                    }
                    state = RecorderState.READY;
                } else {
                    Log.e(AudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
                    state = RecorderState.ERROR;
                }
            } else {
                Log.e(AudioRecorder.class.getName(), "prepare() method called on illegal state");
                state = RecorderState.ERROR;
            }
        } catch (Exception e) {
            state = RecorderState.ERROR;
        }


        // Only a READY recorder is started. Any earlier failure leads to ERROR without
        // startRecording being called.
        if (state == RecorderState.READY) {
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            state = RecorderState.RECORDING;
        } else {
            Log.d(AudioRecorder.class.getName(), "start() called on illegal state");
            state = RecorderState.ERROR;
        }

        return outputPath;
    }

    /**
     * Asks the recording to end by setting running to false; the capture thread does the actual
     * stop, file finalization and release. Nothing happens when no instance was ever created, and
     * a call outside RECORDING sets ERROR.
     */
    public static void stop2() {
        if (activity != null) activity.updatePlayerFragment();
        if (instance != null)
            try {
                if (state == RecorderState.RECORDING) {
                    running = false;
                    state = RecorderState.STOPPED;
                } else {
                    Log.d(AudioRecorder.class.getName(), "stop() called on illegal state");
                    state = RecorderState.ERROR;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                state = RecorderState.STOPPED;
            }
    }

    /**
     * Converts PCM byte counts to milliseconds for 16-bit mono: bytes / 2 gives samples, and / 1
     * is the channel count. Example: 88200 bytes at 44100 Hz gives 1000 ms.
     */
    public static int bytesToMs(int bytes) {
        return Math.round(1000f * bytes / 2 / 1 / sampleRate);
    }

    /**
     * Starts the background loop that reads from the recorder opened by start2 until stop2 sets
     * running to false. Does nothing if no AudioRecord exists, and returns null in both cases.
     */
    public static String startCaptureThread() {
        if (audioRecord != null) {
            running = true;
            new Thread() {
                public void run() {
                    try {
                        // Urgent audio priority schedules this thread ahead of ordinary work so
                        // reads keep pace with the recorder.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        // Measured once at thread start. With maxDelay 600 and the player at 150
                        // ms, delayMs is 450.
                        delayMs = maxDelay - player.getPosition();

                        while (running) {
                            if (!encodeToMp3) {
                                // Reads up to one buffer of bytes. A negative result is an
                                // AudioRecord error code and ends the loop, and the file is still
                                // finalized afterwards.
                                int readSize = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                                if (readSize < 0) {
                                    AppUtils.logDebug("read in recording error");
                                    break;
                                }
                                wavFile.write(pcmBuffer, 0, readSize);
                                totalBytes += readSize;
                                // The sample copy needs half as many slots as pcmBuffer has bytes;
                                // a buffer that is already large enough is reused.
                                if (shortBuffer == null || shortBuffer.length < pcmBuffer.length / 2)
                                    shortBuffer = new short[pcmBuffer.length / 2]; // 1 sample = 2 bytes
                                for (int i = 0; i < readSize / 2; i++) { // 16bit sample size

                                    // little-endian: high byte signed, low byte unsigned
                                    short curSample = (short) ((pcmBuffer[i * 2 + 1] << 8) | (pcmBuffer[i * 2] & 0xFF));

                                    shortBuffer[i] = curSample;
                                    // peakPosition comes from totalBytes, which already includes
                                    // this whole read, so it marks the end of the current chunk
                                    // rather than the exact sample.
                                    if (curSample > peakLevel) {
                                        peakLevel = curSample;
                                        peakPosition = bytesToMs(totalBytes);
                                    }
                                    // Only positive samples enter the average, so averageLevel is
                                    // the mean positive amplitude since the constructor reset the
                                    // counters.
                                    if (curSample > 0) {

                                        amplitudeSum += curSample;
                                        amplitudeCount++;
                                        averageLevel = (int) (amplitudeSum / amplitudeCount);
                                    }
                                }
                            } else {
                                int readSize;
                                // In MP3 mode readSize counts 16-bit samples, not bytes, and is
                                // passed to the encoder as the sample count.
                                readSize = audioRecord.read(shortBuffer, 0, shortBuffer.length);
                                if (readSize < 0) {
                                    AppUtils.logDebug("read in recording error");
                                    break;
                                } else if (readSize == 0) {
                                    AppUtils.logDebug("read 0 size error");
                                    continue;
                                }

                                // No stream means no output path, so the samples are read and
                                // dropped.
                                if (mp3Stream == null) continue;

                                // The same mono buffer is passed for both channel arguments. The
                                // result is the number of encoded bytes in mp3Buffer: a negative
                                // value is an error that ends the loop, and zero means there is
                                // nothing to write this time.
                                int dummyUpdate = Converter.encode(shortBuffer, shortBuffer, readSize, mp3Buffer);
                                if (dummyUpdate < 0) {
                                    AppUtils.logDebug("encode error");
                                    break;
                                } else if (dummyUpdate == 0) continue;

                                try {
                                    mp3Stream.write(mp3Buffer, 0, dummyUpdate);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        // After the loop ends, by stop2 or by an error, the WAV sizes are filled
                        // in. The RIFF size at offset 4 is 36 + totalBytes, which is the file
                        // length minus 8, and the data size at offset 40 is totalBytes. Example:
                        // one second at 44100 Hz gives 88236 and 88200.
                        if (!encodeToMp3) {
                            audioRecord.stop();
                            try {

                                if (wavFile != null) {
                                    Log.e(AudioRecorder.class.getName(), "***************");
                                    wavFile.seek(4); // Write size to RIFF header
                                    wavFile.writeInt(Integer.reverseBytes(36 + totalBytes));

                                    wavFile.seek(40); // Write size to Subchunk2Size field
                                    wavFile.writeInt(Integer.reverseBytes(totalBytes));

                                    wavFile.close();
                                }
                            } catch (IOException e) {
                                Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
                            }
                        } else {
                            try {
                                if (mp3Stream != null) {
                                    // Flush returns the encoded bytes the encoder still holds. A
                                    // negative result closes the stream and the encoder and ends
                                    // in the IOException log below.
                                    int flushResult = Converter.flush(mp3Buffer);
                                    if (flushResult < 0) {
                                        mp3Stream.close();
                                        mp3Stream = null;
                                        Converter.close();
                                        throw new IOException();
                                    }
                                    if (flushResult != 0) mp3Stream.write(mp3Buffer, 0, flushResult);
                                    mp3Stream.close();
                                    mp3Stream = null;
                                    Converter.close();

                                }
                            } catch (IOException e) {
                                Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
                            }
                        }
                        // Clearing running lets a waiting start2 go ahead.
                        running = null;

                    }catch (Exception e){
                        e.printStackTrace();
                        AppUtils.closeQuietly(wavFile);
                        try {
                            if (mp3Stream != null) {
                                mp3Stream.close();
                                mp3Stream = null;
                                Converter.close();
                            }
                        } catch (IOException ignored) {
                        }
                    } finally {
                        // The recorder is stopped and released on every exit. In WAV mode stop
                        // runs a second time here, and any exception from it is ignored.
                        try {
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            }.start();
        }
        return null;
    }
}
