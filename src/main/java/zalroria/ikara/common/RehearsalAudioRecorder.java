/*
 * Records 16-bit mono audio to a file, either as WAV with a header whose sizes are patched at the
 * end, or as MP3 through the LAME Converter. All state is static and shared. start2 picks a
 * working sample rate, writes the header or starts the encoder, and begins recording.
 * startRecordingThread then reads buffers on a background thread until stop2 clears recordingFlag,
 * after which the thread finishes the file and releases the recorder. The calls must come in that
 * order: start2, startRecordingThread, stop2. In WAV mode the loop also tracks peak and average
 * levels.
 */
package zalroria.ikara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.freemp3droid.Converter;

import zalroria.ikara.R;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.PlayerFragment;

public class RehearsalAudioRecorder {

    /**
     * Set only when a recorder initializes at a rate; used for the WAV header and by
     * samplesToMillis.
     */
    public static int sampleRate;

    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED, PAUSED
    };

    /**
     * The constructor sets INITIALIZING or ERROR, start2 moves it to READY and then RECORDING, and
     * stop2 moves it to STOPPED, or to ERROR if not recording.
     */
    private static State state;

    // Recorder shared by WAV and MP3 modes
    private static AudioRecord audioRecord = null;
    /**
     * buffer is the WAV read buffer, shortBuffer holds PCM samples, and mp3Buffer receives encoder
     * output.
     */
    private static byte[] buffer;
    private static short[] shortBuffer;
    private static byte[] mp3Buffer;

    // Peak amplitude (WAV mode only)
    public static int peakLevel = 0;
    /**
     * Only positive samples feed the average, so averageLevel = levelSum / voicedCount over those;
     * the constructor resets both.
     */
    private static int voicedCount=0;
    private static long levelSum=0;
    public static int averageLevel = 0;
    /**
     * Milliseconds into the recording where the peak occurred, measured at the end of the buffer
     * that held it.
     */
    public static int peakPosition = 0;
    private static int minBufferSize = 0;

    private static RandomAccessFile wavFile;
    private static FileOutputStream mp3Output;

    /**
     * Set to baseOffset minus the player's position when the recording thread starts; e.g. player
     * at 2500 ms gives 100-2500 = -2400.
     */
    public static int startOffset=0;
    public static int baseOffset=100;
    public static int minOffset=-400;
    private static MainActivity activity;

    //Start audio recording
    public static String start2(final Context context, MultiMp3Player player, MainActivity activity, boolean mp3Mode, boolean saveToFile) {
        // Waits up to five 1 s sleeps for a previous recording thread to reset recordingFlag to
        // null, then proceeds regardless.
        int waitCount=0;
        while (recordingFlag!=null && waitCount<5) {
            waitCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        RehearsalAudioRecorder.activity=activity;

        RehearsalAudioRecorder.player=player;
        RehearsalAudioRecorder.mp3Mode=mp3Mode;

        // Returns null when external storage is not mounted; otherwise it returns outputPath,
        // which is null when saveToFile is false.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference must parse to 0..3, since it indexes sampleRateTable directly.
        int quality=Integer.parseInt(preferences.getString("recording_quality","0"));

        if (saveToFile==false)
                outputPath = null;
        else
                outputPath=MainActivity.appDataPath+ UUID.randomUUID();

         Log.e("Rehearsal Assistant", "writing to file " + outputPath);
         // Tries rates in table order and stops at the first that leaves state INITIALIZING; e.g.
         // quality 1 tries 22050, 11025, 8000, then 44100. A saved device rate replaces every
         // candidate.
         for (int rate : sampleRateTable[quality]) {
             try {
                 SpecialDevice sp=AppUtils.loadRecordingDevice(context);
                 if (sp!=null && sp.rate!=null)
                     rate=sp.rate;

                 // Each attempt reassigns the static instance and audioRecord through the
                 // constructor.
                 instance=new RehearsalAudioRecorder(rate);
                 if (state==State.INITIALIZING) {
                     sampleRate=rate;
                     break;
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

        try {
            if (state == State.INITIALIZING) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) { // check
					/*
					 * write file header
					 */

                    if (!mp3Mode) {
                        // RandomAccessFile writes big-endian, so numeric fields are byte-reversed
                        // into RIFF's little-endian order. The two size fields start as 0 and are
                        // patched at offsets 4 and 40 when recording ends. Byte rate at 44100 Hz
                        // is 44100*1*16/8 = 88200.
                        wavFile = new RandomAccessFile(outputPath, "rw");
                        wavFile.setLength(0);
                        wavFile.writeBytes("RIFF");
                        wavFile.writeInt(0); // Final file size not known yet,
                        // write 0
                        wavFile.writeBytes("WAVE");
                        wavFile.writeBytes("fmt ");
                        wavFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk
                        // size,
                        // 16
                        // for
                        // PCM
                        wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
                        // 1
                        // for
                        // PCM
                        wavFile.writeShort(Short.reverseBytes((short) 1));// Number
                        // of
                        // channels,
                        // 1
                        // for
                        // mono,
                        // 2
                        // for
                        // stereo
                        wavFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample
                        // rate
                        wavFile.writeInt(Integer.reverseBytes(sampleRate
                                * 1           // Number of channels
                                * (16) / 8     // Bits Per Sample
                        )); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
                        wavFile.writeShort(Short.reverseBytes((short) (2))); // Block
                        // align,
                        // NumberOfChannels*BitsPerSample/8
                        wavFile.writeShort(Short.reverseBytes((short) (16))); // Bits
                        // per
                        // sample
                        wavFile.writeBytes("data");
                        wavFile.writeInt(0); // Data chunk size not known yet,
                        // write 0

                        buffer = new byte[minBufferSize]; // Set buffer size to
                        // minimum recommended
                    } else {
                        /* LAME Init */
                        if (outputPath!=null) {
                            // Without an output path no file is opened and the encoder is not
                            // started, so the recording loop reads audio but skips encoding.
                            mp3Output=new FileOutputStream(new File(outputPath));
                            Converter.initEncoder(sampleRate,sampleRate);
                        }
                        if (shortBuffer==null) {
                            shortBuffer = new short[minBufferSize / 2];
                        }
                        if (mp3Buffer==null) {
                            // Sized from the PCM buffer's byte length; e.g. 1792 samples gives
                            // 7200 + 1792*2*1.25 = 11680 bytes.
                            mp3Buffer = new byte[(int) (7200 + (shortBuffer.length * 2 * 1.25))];
                        }
                        state=State.READY;
                    }

                    state = State.READY;
                } else {
                    Log.e(RehearsalAudioRecorder.class.getName(),
                            "prepare() method called on uninitialized recorder");
                    state = State.ERROR;
                }
            } else {
                Log.e(RehearsalAudioRecorder.class.getName(),
                        "prepare() method called on illegal state");
                state = State.ERROR;
            }
        } catch (Exception e) {
            // Any failure here, such as the output file failing to open, leaves state ERROR, so
            // recording is not started below.
            state = State.ERROR;
        }

        if (state == State.READY) {
            try {
                // A failure to start is only printed; state still becomes RECORDING.
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            state = State.RECORDING;
        } else {
            Log.d(RehearsalAudioRecorder.class.getName(),
                    "start() called on illegal state");
            state = State.ERROR;
        }
        return outputPath;
    }

    private static SharedPreferences preferences;
    public static void stop2() {
        // The PlayerFragment shown in content_frame is told first, before the recording flag
        // changes.
        if (activity!=null) {
        	Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (f!=null & f instanceof PlayerFragment) {
                ((PlayerFragment)f).onRecordingStop();
            }
        }
        if (instance!=null)
            try {
                // Only a running recording is stopped, by clearing the flag; the thread finishes
                // the file at its next loop check. Calling this in any other state sets ERROR.
                if (state == State.RECORDING) {
                    recordingFlag=false;
                    state = State.STOPPED;
                } else {
                    Log.d(RehearsalAudioRecorder.class.getName(),
                            "stop() called on illegal state");
                    state = State.ERROR;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                state=State.STOPPED;
            }
    }

    /**
     * null means idle, true means the loop is running, and false means stop was requested. It is
     * volatile so the recording thread sees the write from stop2.
     */
    private static volatile Boolean recordingFlag=null;

    private static boolean mp3Mode;
    /**
     * Needs start2 to have set up audioRecord, the buffers, the output and the player first; it
     * does nothing without a recorder and always returns null.
     */
    public static String startRecordingThread() {
        if (audioRecord != null) {
            recordingFlag=true;
            Thread recordingThread = new Thread() {
                @Override
                public final void run() {
                    try {
                        bytesRecorded = 0;
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        // Records where playback stood when capture began, for aligning the voice
                        // with the track.
                        startOffset=baseOffset-player.getCurrentPosition();
                        while (recordingFlag) {
                            if (mp3Mode == false) {
                                // bytesRecorded grows by the count actually read, which later
                                // fills the WAV size fields and peakPosition.
                                int bufferReadResult = audioRecord.read(buffer, 0,
                                        buffer.length); // read audio
                                // data
                                // to our
                                // buffer
                                wavFile.write(buffer); // write buffer to
                                // file
                                bytesRecorded += bufferReadResult;
                                if (shortBuffer==null || shortBuffer.length < buffer.length / 2)
                                    shortBuffer = new short[buffer.length / 2];
                                for (int i = 0; i < buffer.length / 2; i++) {
                                    // Little-endian 16-bit sample; low byte taken unsigned
                                    short curSample = (short) ((buffer[i * 2 + 1] << 8) | (buffer[i * 2] & 0xff));
                                    shortBuffer[i] = curSample;
                                    // Only positive peaks are tracked; negative sample values
                                    // never raise peakLevel.
                                    if (curSample > peakLevel) {
                                        peakLevel = curSample;
                                        peakPosition = samplesToMillis(bytesRecorded);
                                    }
                                    if (curSample > 0) {
                                        levelSum += curSample;
                                        voicedCount++;
                                        averageLevel = (int) (levelSum / voicedCount);
                                    }
                                }
                            } else { //Mp3 encode
                                // The result counts shorts: a negative error code ends the loop
                                // and moves on to finishing the file, while zero retries.
                                int bufferReadResult = audioRecord.read(shortBuffer, 0,
                                        shortBuffer.length); // read audio
                                if (bufferReadResult < 0) {
                                    AppUtils.logDebug("read in recording error");
                                    break;
                                } else if (bufferReadResult == 0) {
                                    AppUtils.logDebug("read 0 size error");
                                    continue;
                                } else {
                                    if (mp3Output==null)
                                        continue;
                                    //Encode with LAME
                                    int encodedSize = Converter.encode(
                                            shortBuffer,
                                            shortBuffer,
                                            bufferReadResult, mp3Buffer);
                                    // The same mono samples are given as both left and right
                                    // input. Zero means the encoder buffered everything and has
                                    // nothing to write yet.
                                    if (encodedSize < 0) {
                                        AppUtils.logDebug("encode error");
                                        break;
                                    } else if (encodedSize == 0) {
                                        continue;
                                    } else {
                                        try {
                                            mp3Output.write(mp3Buffer, 0, encodedSize);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Closing everything and freeing resources
                        if (mp3Mode==false) {
                            audioRecord.stop();
                            try {
                                if (wavFile != null) {
                                    Log.e(RehearsalAudioRecorder.class
                                            .getName(), "***************");
                                    // RIFF size is 36 + data bytes, which is the 44-byte header
                                    // minus the 8 bytes of "RIFF" and the size field itself; e.g.
                                    // 88200 data bytes gives 88236.
                                    wavFile.seek(4); // Write size to RIFF header
                                    wavFile.writeInt(Integer
                                            .reverseBytes(36 + bytesRecorded));

                                    wavFile.seek(40); // Write size to Subchunk2Size
                                    // field
                                    wavFile.writeInt(Integer
                                            .reverseBytes(bytesRecorded));

                                    wavFile.close();
                                }
                            } catch (IOException e) {
                                Log.e(RehearsalAudioRecorder.class.getName(),
                                        "I/O exception occured while closing output file");
                            }
                        } else {
                            // Flush the remaining MP3 frames
                            try {
                                if (mp3Output != null) {
                                    // Drains frames still held by the encoder; a negative result
                                    // is treated as an I/O error and skips closing the file and
                                    // the encoder.
                                    int outputSize = Converter.flush(mp3Buffer);
                                    if (outputSize<0) {
                                        throw new IOException();
                                    } else if (outputSize!=0) {
                                        mp3Output.write(mp3Buffer, 0, outputSize);
                                    }
                                    mp3Output.close();
                                    Converter.close();
                                }
                            } catch (IOException e) {
                                Log.e(RehearsalAudioRecorder.class.getName(),
                                        "I/O exception occured while closing output file");
                            }
                        }
                        // Returning to null signals start2's wait loop that a new recording may
                        // begin.
                        recordingFlag=null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Always runs; the WAV path has already stopped the recorder, so
                            // errors here are ignored.
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (Exception e) {

                        }
                    }
                }
            };
            recordingThread.start();
        }
        return null;
    }

    /**
     * Takes a byte count: bytes / 2 per sample / 1 channel * 1000 / sampleRate, rounded; e.g.
     * 88200 bytes at 44100 Hz gives 1000 ms.
     */
    public static int samplesToMillis(int pos) {
        /*  bytePos/(16/8)/numChannels*1000/sampleRate  */
        return Math.round(1000f * pos / 2 / 1 / sampleRate);
    }

    /**
     * Holds the last constructed recorder; stop2 does nothing while it is null.
     */
    private static RehearsalAudioRecorder instance;

    private static int bytesRecorded = 0;

    // Sample rates to try, per recording quality setting
    static private final int[][] sampleRateTable = { { 44100, 22050, 11025, 8000}, {22050, 11025, 8000, 44100}, {11025, 8000, 22050, 44100}, {8000, 11025, 22050, 44100}};
    static private String outputPath;
    private static MultiMp3Player player;

    /**
     * Gets the minimum buffer size for 16-bit mono at the given rate and opens the recorder, using
     * the CAMCORDER source on Samsung devices and DEFAULT elsewhere. Success resets the level
     * statistics and sets INITIALIZING; any failure sets ERROR, so start2 tries the next rate.
     */
    private RehearsalAudioRecorder(int sampleRate) {
        try {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports failure with these negative codes instead of a size.
            if ((minBufferSize == AudioRecord.ERROR_BAD_VALUE)
                    || (minBufferSize == AudioRecord.ERROR)) {
                Log.d(RehearsalAudioRecorder.class.getName(),
                        "Cannot get min buffer size");
                throw new Exception("AudioRecord initialization failed");
            }
            if (Build.MANUFACTURER.toLowerCase().compareTo("samsung")==0) {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                        sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize); // step
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize); // step
            }

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            peakLevel = 0;
            levelSum = voicedCount = 0;
            state = State.INITIALIZING;
        } catch (Exception e) {
            state = State.ERROR;
        }
    }
}
