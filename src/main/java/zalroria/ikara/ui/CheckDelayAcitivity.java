/*
 * Measures audio round-trip latency: once runtime permissions are granted, setupViews builds the
 * screen, reads the device output sample rate and buffer size, and creates the native
 * DelayMeasurer. onButton starts a measurement unless the headset receiver reports a plugged
 * headset, and while it runs each recorded buffer feeds the waveform view. When playback
 * completes, the recording and the reference file are decoded on the UI thread and beat onsets are
 * found in both. The first three onset pairs give per-beat latencies, and their average is shown
 * and can be saved for MainActivity and the default shared preferences.
 */
package zalroria.ikara.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ikara.nativelib.DelayMeasurer;
import co.ikara.nativelib.LatencyMeasure;

import com.evlelio.waveform.WaveformView;
import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import zalroria.ikara.R;

public class CheckDelayAcitivity extends BaseActivity {

    private WaveformView waveformView;
    TextView             actionButton     = null;
    TextView             latencyLabel     = null;
    TextView             statusText       = null;
    TextView             messageText      = null;
    RelativeLayout       topLayout        = null;
    RelativeLayout       bottomLayout     = null;
    ProgressBar          progressBar      = null;
    int                  delayOffset      = -1000;

    private boolean      headsetChecked   = false;
    /**
     * Set by headsetReceiver from each plug broadcast and read by onButton before a measurement
     * starts.
     */
    private boolean      headphonePlugged = false;

    LatencyMeasure       latencyMeasure   = null;

    DelayMeasurer        delayMeasurer    = null;

    /**
     * Work buffers sized in setupViews and reused by every decode pass in the playback-complete
     * analysis; samples holds one short per two bytes of byteBuffer.
     */
    short[]              samples          = null;
    byte[]               byteBuffer       = null;

    /**
     * True from a start until either a stop click or the playback-complete callback; onButton uses
     * it to choose between starting and stopping.
     */
    private boolean measuring = false ;
    /**
     * Device output properties kept as strings; setupViews falls back to 44100 and 512 when they
     * are unavailable.
     */
    String sampleRate = null;
    String framesPerBuffer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Marshmallow and later, any missing permission triggers one request for the whole list
        // and returns early, so setupViews runs from onRequestPermissionsResult instead; on older
        // versions it runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String [] perms={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, "com.samsung.android.sdk.professionalaudio.permission.START_MONITOR_SERVICE"
                    , "com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY"};
            for(String perm : perms) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, perms, 0);
                    return;
                }
            }
        }
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 0) {
            // Only a complete answer to request code 0 is handled; an empty result leaves the
            // activity without its layout.
            if (grantResults.length > 0 && grantResults.length == permissions.length) {
                boolean initSetup = true;
                // A denial among the first three entries shows a toast for each such denial and
                // skips setupViews; denials at index 3 and above are ignored, so setup still runs.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // only storage and microphone permissions are required
                        if (i < 3) {
                            initSetup = false;
                            Toast.makeText(getApplicationContext(), "Please allow all permissions for the Latency Test app.", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (initSetup) {
                    setupViews();
                }
            }
        }
    }

    /**
     * Inflates the layout, wires both close controls to finish, shows device and OS info,
     * registers the headset receiver and prepares the audio objects; it must have run before
     * onButton, which uses delayMeasurer, messageText and the buffers.
     */
    private void setupViews() {
        setContentView(R.layout.activity_check_delay_acitivity);
        waveformView = (WaveformView) findViewById(R.id.waveformView);
        final RelativeLayout close_left = (RelativeLayout) findViewById(R.id.close_bt_check_delay);
        close_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckDelayAcitivity.this.finish();
            }
        });

        final Button close_right = (Button) findViewById(R.id.check_delay_back_button);
        close_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckDelayAcitivity.this.finish();
            }
        });

        final TextView deviceinfo = (TextView) findViewById(R.id.deviceinfo);
        String manu = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        deviceinfo.setText(manu + " " + model);

        final TextView osVersionField = (TextView) findViewById(R.id.osinfo);
        String androidOS = Build.VERSION.RELEASE;
        String buildID = Build.ID;
        osVersionField.setText("Android " + androidOS + " " + buildID);


        actionButton     = (TextView)       findViewById(R.id.button);
        latencyLabel     = (TextView)       findViewById(R.id.latencyLabel);
        topLayout        = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout     = (RelativeLayout) findViewById(R.id.bottomLayout);
        statusText       = (TextView)       findViewById(R.id.statusText);
        messageText       = (TextView)       findViewById(R.id.messageText);
        progressBar      = (ProgressBar)    findViewById(R.id.progressBar);

        IntentFilter headphone_filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The receiver stays registered until onDestroy.
        registerReceiver(headsetReceiver , headphone_filter);

        // The output properties exist only from API 17; on older devices, or when a property comes
        // back null, the defaults below apply.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        if(sampleRate == null) {
            sampleRate = "44100";
        }

        if(framesPerBuffer == null) {
            framesPerBuffer = "512";
        }

        // The measurer runs at the device's native rate and buffer size, while the files are later
        // decoded at a fixed 44100 Hz.
        delayMeasurer = DelayMeasurer.create(Integer.parseInt(sampleRate), Integer.parseInt(framesPerBuffer));

        // Sized from the recorder's minimum buffer for 16-bit stereo; for example 3584 bytes give
        // 1792 shorts, which is 896 stereo frames.
        int mAudioInBufferSize = AudioRecord.getMinBufferSize(Integer.parseInt(sampleRate), AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        byteBuffer = new byte[mAudioInBufferSize];
        samples = new short[mAudioInBufferSize / 2];
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            // setupViews did not run, so the receiver was never registered
        }
    }

    /**
     * The state extra of ACTION_HEADSET_PLUG is 1 when plugged and 0 when unplugged; a missing
     * extra reads as -1 and counts as unplugged. Because this broadcast is sticky, the current
     * state arrives right after registration.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                headphonePlugged = state > 0;
            }
        }
    };

    // sums the absolute amplitude of both channels of interleaved stereo samples
    static int sumAmplitude(short [] audio, int numberOfSamples) {
        // numberOfSamples counts frames, so twice that many shorts are read; frames (100, -50) and
        // (-20, 30) give 150 + 50 = 200.
        int sum = 0;
        for(int i = 0; i < numberOfSamples; i++) {
            sum += Math.abs(audio[i * 2]) + Math.abs(audio[i * 2 + 1]);
        }
        return sum;
    }

    /**
     * Sum of the three per-beat latencies in ms, kept as a field so the save click reads the value
     * from the latest analysis.
     */
    int totalDelay = 0;
    /**
     * Click handler that toggles a measurement: when idle it starts the measurer, when measuring
     * it stops it, and in both cases the label then follows isRunning.
     */
    public void onButton(View _button) {
        if(!measuring) {
            // No measurement starts while the receiver reports a headset; a message is shown
            // instead.
            if(headphonePlugged == true) {
                messageText.setText("VUI LÒNG KHÔNG GẮN TAI NGHE KHI XÁC ĐỊNH ĐỘ LỆCH");
                return;
            }
            try {
                // These are the two files decoded after playback, sinewave.mp3 as the reference
                // beats and audio.mp3 as the recording; if a file is missing, a message is shown
                // and measuring stays false.
                delayMeasurer.setAudioFiles(MainActivity.appDataPath + "sinewave.mp3", MainActivity.appDataPath + "audio.mp3");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                messageText.setText("Không tìm thấy tệp âm thanh. Vui lòng thử lại");
                return;
            }
            delayMeasurer.start();
            measuring = true;
            // Playback completion runs the analysis on the UI thread, and each recorded buffer is
            // drawn by the waveform view.
            delayMeasurer.setPlaybackListener(new DelayMeasurer.PlaybackListener() {
                @Override
                public void onPlaybackComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            measuring = false;
                            // These start values are cleared before the reference file is decoded,
                            // so the pivots actually used come from that file.
                            ArrayList<Integer> pivotPoints = new ArrayList<Integer>(Arrays.asList(1025, 2125, 3225));
                            // Onset detection is a two-state machine: WAITFORBEAT records an onset
                            // when the level rises past the upper threshold, then WAITFORSILENT
                            // waits for it to fall below the lower one, so one beat yields one
                            // onset.
                            String status = "WAITFORBEAT";
                            ArrayList<Integer> specialPoints = new ArrayList<Integer>();

                            int backgroundSound = 0;
                            int sumAudio = 0;
                            int averageSound;
                            int countDecoding = 0, numberOfItemDecoded;
                            // find the beat onsets in the recorded file, relative to the background noise level
                            MP3Decoder recordFileDecoder = new MP3Decoder();
                            // The recording is decoded at 44100 Hz whatever the device rate, and
                            // every timestamp below divides by 44100.
                            recordFileDecoder.open(new File(MainActivity.appDataPath + "audio.mp3"), 44100);
                            while (recordFileDecoder.getCurrentSample() < recordFileDecoder.getTotalSamples()) {
                                numberOfItemDecoded = recordFileDecoder.decode(byteBuffer);
                                // little-endian 16-bit PCM
                                for (int i = 0; i < numberOfItemDecoded / 2; i++) {
                                    samples[i] = (short) ((byteBuffer[i * 2] & 0xFF) | (((byteBuffer[i * 2 + 1] & 0xFF) << 8)));
                                }
                                // Decoded bytes divided by 4 gives stereo frames (2 channels × 2
                                // bytes), so countDecoding is the frame position at the end of
                                // this buffer; 4096 bytes add 1024 frames.
                                countDecoding += numberOfItemDecoded / 4;

                                // Amplitudes keep accumulating only until the background level is
                                // known.
                                if (backgroundSound == 0)
                                    sumAudio += sumAmplitude(samples, numberOfItemDecoded / 4);

                                // 39690 frames is 0.9 s at 44100 Hz; the background level is the
                                // average per-frame amplitude over that opening stretch and is
                                // fixed once set.
                                if (countDecoding > 39690 && backgroundSound == 0) {
                                    backgroundSound = sumAudio / countDecoding;

                                    // A completely silent opening means no microphone signal, so
                                    // decoding stops here.
                                    if (sumAudio == 0) {
                                        messageText.setText("Micro Không Hoạt Động");
                                        actionButton.setText("Kiểm tra");
                                        break;
                                    }
                                }

                                // Thresholds scale with the background: an onset needs four times
                                // the background average and the beat ends below twice it. With a
                                // background of 50, a buffer averaging 250 starts a beat and one
                                // averaging 90 ends it.
                                if (backgroundSound != 0) {
                                    sumAudio = sumAmplitude(samples, numberOfItemDecoded / 4);
                                    averageSound = sumAudio / (numberOfItemDecoded / 4);
                                    if (status.equals("WAITFORBEAT") && averageSound > (backgroundSound * 4)) {
                                        // The onset time is the buffer's end position in ms: 52920
                                        // frames give 52920 × 1000 / 44100 = 1200.
                                        specialPoints.add(countDecoding * 1000 / 44100);
                                        status = "WAITFORSILENT";
                                    }

                                    if (status.equals("WAITFORSILENT") && averageSound < (backgroundSound * 2)) {
                                        status = "WAITFORBEAT";
                                    }
                                }

                            }

                            // find the beat onsets in the played reference file
                            countDecoding = 0;
                            // Position and state are reset so the reference is scanned from its
                            // start with the same state machine.
                            status = "WAITFORBEAT";
                            pivotPoints.clear();
                            MP3Decoder beatFileDecoder = new MP3Decoder();
                            beatFileDecoder.open(new File(MainActivity.appDataPath + "sinewave.mp3"), 44100);
                            while (beatFileDecoder.getCurrentSample() < beatFileDecoder.getTotalSamples()) {
                                numberOfItemDecoded = beatFileDecoder.decode(byteBuffer);
                                for (int i = 0; i < numberOfItemDecoded / 2; i++) {
                                    samples[i] = (short) ((byteBuffer[i * 2] & 0xFF) | (((byteBuffer[i * 2 + 1] & 0xFF) << 8)));
                                }
                                countDecoding += numberOfItemDecoded / 4;

                                // The reference uses the fixed level 1000 for both onset and end
                                // instead of a ratio to background.
                                averageSound = sumAmplitude(samples, numberOfItemDecoded / 4) / (numberOfItemDecoded / 4);
                                if (status.equals("WAITFORBEAT") && averageSound > 1000) {
                                    pivotPoints.add((countDecoding * 1000 / 44100));
                                    Log.e("DEBUG", "PIVOT = " + countDecoding * 1000 / 44100);
                                    status = "WAITFORSILENT";
                                }

                                if (status.equals("WAITFORSILENT") && averageSound < 1000) {
                                    status = "WAITFORBEAT";
                                }
                            }


                            // Declared final so the save click below can use it.
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CheckDelayAcitivity.this).edit();


                            Log.e("DEBUG", "Phân tích dữ liệu");
                            int maxLatency = 0;
                            int minLatency = Integer.MAX_VALUE;
                            // Fewer than three onsets in the recording is reported as too low a
                            // volume or no microphone signal.
                            if (specialPoints.size() >= 3) {
                                // drop onsets that come too early or too close to the previous one
                                for (int i = 0; i < specialPoints.size(); i++) {
                                    // An onset before 900 ms, or less than 900 ms after the
                                    // previous kept one, is removed and i steps back so the next
                                    // item is compared with the same predecessor; [500, 1200,
                                    // 1500, 2300, 3400] becomes [1200, 2300, 3400].
                                    if ((i == 0 && specialPoints.get(i) < 900) || (i != 0 && (specialPoints.get(i) - specialPoints.get(i - 1)) < 900)) {
                                        Log.e("DEBUG", "REMOVE i = " + i);
                                        specialPoints.remove(i);
                                        i--;
                                    }
                                }

                                // If filtering leaves fewer than three onsets, the
                                // noisy-environment message is shown instead.
                                if (specialPoints.size() >= 3) {
                                    totalDelay = 0;
                                    for (int i = 0; i < 3; i++) {
                                        int latency = 0;
                                        // Each latency pairs the i-th recorded onset with the i-th
                                        // reference onset, so the reference must yield at least
                                        // three; pivots 1025, 2125, 3225 against onsets 1200,
                                        // 2300, 3410 give 175, 175, 185.
                                        latency = specialPoints.get(i) - pivotPoints.get(i);
                                        totalDelay += latency;
                                        if (latency < minLatency) {
                                            minLatency = latency;
                                        }
                                        if (latency > maxLatency) {
                                            maxLatency = latency;
                                        }
                                    }

                                    // Readings spread over more than 50 ms are rejected; in the
                                    // example the spread is 185 − 175 = 10, so 535 / 3 = 178
                                    // (integer division) is shown.
                                    if ((maxLatency - minLatency) > (50)) {
                                        messageText.setText("Độ lệch khi đo quá lớn. Vui lòng thử lại");
                                        actionButton.setText("Kiểm tra");
                                    } else {
                                        messageText.setText("Độ trễ đo được là: " + totalDelay / 3);
                                        actionButton.setText("Hoàn Thành");
                                        // This listener replaces the button's click handler, so
                                        // the next click saves the result and closes the screen
                                        // instead of measuring again.
                                        actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MainActivity.measuredLatency = (totalDelay / 3);
                                                MainActivity.measuredLatency = (totalDelay / 3);
                                                // currentDelay is overwritten only while it still
                                                // holds 300; measuredLatency and the audioLatency
                                                // preference always get the new average.
                                                if (MainActivity.currentDelay == 300) {
                                                    MainActivity.currentDelay = (totalDelay / 3);
                                                }
                                                editor.putInt("audioLatency", totalDelay / 3);
                                                editor.apply();
                                                CheckDelayAcitivity.this.finish();

                                            }
                                        });

                                    }
                                } else {
                                    messageText.setText("Môi trường quá ồn. Vui lòng thử lại");
                                    actionButton.setText("Kiểm tra");
                                }
                            } else {
                                messageText.setText("Âm lượng quá nhỏ. Hoặc không nhận được tín hiệu micro. Vui lòng thử lại");
                                actionButton.setText("Kiểm tra");
                            }


                        }
                    });
                }

                @Override
                public void onAudioData(short[] audioRecord) {
                    waveformView.setSamples(audioRecord);
                }
            });
        }
        else {
            delayMeasurer.stop();
            measuring = false;
        }

        // Runs after both branches, taking the label from the native measurer's running state.
        actionButton.setText(delayMeasurer.isRunning() ? "Stop" : "Play");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
