/*
 * Plays a song in one of two modes chosen by load. Without an accompaniment path a MediaPlayer
 * plays the song. With one, MP3Decoder turns the song into mono 16-bit PCM that a background
 * thread writes to an AudioTrack, mixing in the accompaniment decoded at a sample offset. The
 * player and decoders live in static fields, so the static getters and volume setters act on
 * whatever was loaded last, and load first calls stop to release the previous one. playState
 * steers the decode loop, and seekbarUpdater reports position and duration to the listener every
 * second while it runs.
 */
package zalroria.ikara.ui;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;

import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import zalroria.ikara.common.Utils;

public class MP3Stream {

	/**
	 * onProgress receives position and duration in milliseconds each second; onPlay comes from
	 * play; onStopped comes from stop and, in decoder mode, from the end of the song.
	 */
	public interface UpdateSeekbarListener {
		public void onProgress(int progress, int duration);
		public void onPlay();
		public void onStopped();
	}
	/**
	 * The play thread compares its captured decoder with this static one, so stop or a new load,
	 * which replace it, make the thread exit.
	 */
	private static MP3Decoder decoder = null, accompanimentDecoder = null;
	private static MediaPlayer mediaPlayer = null;
	private AudioTrack audioTrack;
	private byte[] audioBuffer = null, accompanimentBuffer = null;
	/**
	 * Sample count added to the song's position to find the accompaniment sample: offset 88200 at
	 * song sample 44100 reads accompaniment sample 132300.
	 */
	private int accompanimentOffset = 0;
	/**
	 * Set by the play thread when decode returns -1, checked after its loop and then cleared.
	 */
	private Integer decodeError = null;
	/**
	 * playState is "PLAY" or "STOP"; buttonState mirrors it as "ONPLAY", "ONPAUSE" or "ONSTOP".
	 */
	public String playState = "PLAY";
	String buttonState = "ONSTOP";
	public Activity activity;
	private UpdateSeekbarListener seekbarListener;

	public void setSeekbarListener(UpdateSeekbarListener listener) {
		this.seekbarListener = listener;
	}
	public MP3Stream(Activity activity) {
		super();
		this.activity = activity;
	}
	/**
	 * offset is in milliseconds and is applied only in decoder mode; the mode depends solely on
	 * whether accompanimentPath is null.
	 */
	public void load(String songPath, String accompanimentPath, int offset) throws Exception {
		this.stop();
		int bufferSize = 0;
		if (accompanimentPath == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Paths containing the package name are opened through a file descriptor, while others
			// go to setDataSource as a string; the descriptor may be closed once setDataSource
			// returns.
			if (songPath.contains("zalroria.ikara")) {
				FileInputStream filef = new FileInputStream(songPath);
				try {
					mediaPlayer.setDataSource(filef.getFD());
				} finally {
					filef.close();
				}
			} else {
				mediaPlayer.setDataSource(songPath);
			}
			mediaPlayer.setLooping(false);
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				// A prepare failure is printed and rethrown as a bare IOException.
				throw new IOException();
			}
			mediaPlayer.setVolume(1, 1);
			// Completion only sets the stop state; the listener gets no onStopped here.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                	playState = "STOP";
        			buttonState = "ONSTOP";
                }
            });
		} else {
			decoder = new MP3Decoder();
			File songFile = new File(songPath);
	        if (!songFile.exists()) {
	        	throw new Exception("File not found");
	        }
	        if (accompanimentPath != null) {
		        File accompanimentFile = new File(accompanimentPath);
		        if (!accompanimentFile.exists()) {
		        	throw new Exception("File not found");
		        }
	        }	        
			decoder.open(songFile);
			// The buffer has the AudioTrack minimum size for mono 16-bit at the rate
			// decoder.getAudioFormat().getSampleRate().
			bufferSize = AudioTrack.getMinBufferSize(decoder.getAudioFormat().getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, decoder.getAudioFormat().getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			this.audioBuffer = new byte[bufferSize];
		}
		if (accompanimentPath != null) {
			accompanimentDecoder = new MP3Decoder();
			accompanimentDecoder.open(new File(accompanimentPath));
			accompanimentBuffer = new byte[bufferSize];
			// The muted flag sets the song to volume 0 while the accompaniment stays at 100.
			if (MainActivity.musicMuted == true) {
				setVolume(0);
			} else {
				setVolume(100);
			}
			setAccompanimentVolume(100);
			setOffset(offset);
		}
	}
	public void play() {
		this.playState = "PLAY";
		this.buttonState = "ONPLAY";
		if (this.seekbarListener != null) {
			this.seekbarListener.onPlay();
		}
		// Removing first keeps a single update chain even when play is called repeatedly.
		handler.removeCallbacks(seekbarUpdater);
		handler.post(seekbarUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.start();
		} else if (this.audioTrack != null && this.audioBuffer != null) {
			// Captured so the thread keeps working on the objects of this load even after stop or
			// load reset the fields.
			final MP3Decoder dec = decoder;
			final MP3Decoder accDec = accompanimentDecoder;
			final AudioTrack track = this.audioTrack;
			final byte[] songBuf = this.audioBuffer;
			final byte[] accBuf = accompanimentBuffer;
			Thread musicThread = new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
					byte[] buf = songBuf;
					track.play();
					// The loop ends when stop or a new load replaces the static decoder, when the
					// song runs out, or when pause or stop set playState to "STOP".
					while (dec != null && decoder == dec && dec.getCurrentSample() < dec.getLength() && !playState.equals("STOP")) {
						int position = dec.getCurrentSample();
						int decodeError = dec.decode(buf);
				        if (decodeError == -1) {
				        	zalroria.ikara.common.AppUtils.logDebug("MP3DECODER ERROR CODE: PROBLEM!!!");
				        	MP3Stream.this.decodeError = 1;
				        	break;
				        } else {
				        	zalroria.ikara.common.AppUtils.logDebug("MP3DECODER ERROR CODE: OK");
				        }
				        if (accDec != null) {
				        	// Mixing happens only while offset plus position lies strictly inside
				        	// the accompaniment: offset -88200 at position 44100 gives -44100, so
				        	// that chunk is written as the song alone.
				        	if ((accompanimentOffset + position) > 0 && (accompanimentOffset + position) < accDec.getLength()) {
				        		// Seeking for every chunk keeps the accompaniment aligned with the
				        		// song's position.
				        		accDec.seekSample(accompanimentOffset + position);
				        		accDec.decode(accBuf);
				        		// mix both tracks sample by sample
				        		short[] left = toShorts(buf);
								short[] right = toShorts(accBuf);
								short[] sum = new short[left.length];
								for (int j = 0; j< left.length; j++) {
							        // A sum outside the short range is clipped: 30000 + 10000
							        // becomes 32767.
							        int mixed = left[j] + right[j];
							        sum[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
							    }
								// buf now refers to the mixed array, and the next decode writes
								// the song into it.
								buf = toBytes(sum);
				        	}
				        }
				        if (buf != null) {
				        	track.write(buf, 0, buf.length);
				        }
					}
					// This is the field set inside the loop; after a decode error the song rewinds
					// to its start and the seekbar updates stop.
					if (decodeError != null) {
						seekTo(0);
						playState = "STOP";
						buttonState = "ONSTOP";
						handler.removeCallbacks(seekbarUpdater);
						decodeError = null;
					} else if (dec != null && decoder == dec && dec.getCurrentSample() >= dec.getLength()) {
						seekTo(0);
						playState = "STOP";
						buttonState = "ONSTOP";
						handler.removeCallbacks(seekbarUpdater);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (MP3Stream.this.seekbarListener != null) {
									MP3Stream.this.seekbarListener.onStopped();
								}
							}
						});
					}
				}
			});
			musicThread.start();
		}
	}
	/**
	 * Setting "STOP" ends the decode loop while the decoder keeps its position, so a later play
	 * starts a new thread from there.
	 */
	public void pause() {
		this.playState = "STOP";
		this.buttonState = "ONPAUSE";
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (IllegalStateException e) {
				// do nothing
			}
		} else if (this.audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.stop();
		}
	}
	/**
	 * Releases the player or track and clears every playback field, static ones included; errors
	 * from flush, stop and release are ignored.
	 */
	public void stop() {
		this.playState = "STOP";
		this.buttonState = "ONSTOP";
		handler.removeCallbacks(seekbarUpdater);
		if (this.seekbarListener != null) {
			this.seekbarListener.onStopped();
		}
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
				// do nothing
			} finally {
				mediaPlayer.release();
			}
		} else if (this.audioTrack != null) {
			try {
				audioTrack.flush();
			} catch (Exception e) {
				// do nothing
			}
			
			try {
				audioTrack.stop();
			} catch (Exception e) {
				// do nothing
			}
			try {
				audioTrack.release();
			} catch (Exception e) {
				// do nothing
			}
			decoder.getCurrentSample();
			
			if (accompanimentDecoder != null) {
				accompanimentDecoder.getCurrentSample();
			}
		}
		mediaPlayer = null;
		audioTrack = null;
		decoder = null;
		accompanimentDecoder = null;
		audioBuffer = null;
		accompanimentBuffer = null;
	}
	/**
	 * Reads little-endian PCM, which must match toBytes. totalBytes holds the short
	 * count, not the byte count.
	 */
	public static short[] toShorts(byte[] bytes) {
		short[] out = null;
		if (bytes!= null) {
			out = new short[bytes.length / 2]; // will drop last byte if odd number
			int shortIndex = 0;
			int totalBytes = out.length;
			ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < totalBytes; i++) {
				out[shortIndex++] = buffer.getShort();
			}
		}
		return out;
	}
	/**
	 * Writes each short as two little-endian bytes, the inverse of toShorts: {1, -1} becomes {1,
	 * 0, -1, -1}.
	 */
	public static byte[] toBytes(short[] shorts) {
		int i = 0;
		int shortMax = shorts.length;
		ByteBuffer bytes =
		ByteBuffer.allocate(shorts.length *2).order(ByteOrder.LITTLE_ENDIAN);
		while (i != shortMax) {
			bytes.putShort(shorts[i]);
			i++;
		}
		return bytes.array();
	}
	/**
	 * progress is in milliseconds. In decoder mode the conversion uses the main decoder's rate, and
	 * playback resumes if it was not playing.
	 */
	public void seekTo(long progress) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo((int) progress);
		} else if (MP3Stream.decoder != null) {
			// At 44100 Hz, 2500 ms gives 2500 * 44100 / 1000 = 110250 samples.
			int position = (int) (progress * MP3Stream.decoder.getAudioFormat().getSampleRate() / 1000);
			MP3Stream.decoder.seekSample(position);
			if (this.playState.compareTo("PLAY") != 0) {
				this.play();
			}
		}
	}
	/**
	 * With decoder.getAudioFormat().getSampleRate() at 44100, 441000 samples give 10000 ms. The zero check prevents
	 * division by zero.
	 */
	private static long samplesToMillis(long samples) {
		if (MP3Stream.decoder != null && MP3Stream.decoder.getAudioFormat() != null && MP3Stream.decoder.getAudioFormat().getSampleRate() != 0) {
			return samples * 1000 / MP3Stream.decoder.getAudioFormat().getSampleRate();
		} else {
			return 0;
		}
	}
	/**
	 * With accompanimentDecoder.getAudioFormat().getSampleRate() at 44100, 2000 ms gives 88200.
	 */
	private static long millisToSamples(long millis) {
		if (MP3Stream.accompanimentDecoder != null && MP3Stream.accompanimentDecoder.getAudioFormat() != null) {
			return millis * MP3Stream.accompanimentDecoder.getAudioFormat().getSampleRate() / 1000;
		} else {
			return 0;
		}
	}
	/**
	 * Duration in milliseconds: MediaPlayer's value, or the decoder's length in samples converted;
	 * 0 when nothing is loaded or the player throws IllegalStateException.
	 */
	public static int getDuration() {
		int position = 0;
		if (mediaPlayer != null) {
			try {
				position = mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
				// do nothing
			}
		} else if (MP3Stream.decoder != null) {
			position = MP3Stream.decoder.getLength();
			position = (int) samplesToMillis(position);
		}
	    return position;
	}
	public static void setVolume(int volume) {
		if (mediaPlayer != null) {
			float log1 = 0;
			if (volume != 100) {
				// The curve is 1 - log(100 - v) / log(100): v 0 gives 0 and v 50 about 0.15, while
				// v 100 takes the skipped branch and gives 1 without evaluating log(0).
				log1 = (float) (Math.log(100 - volume) / Math.log(100));
			}
			try {
				mediaPlayer.setVolume(1 - log1, 1 - log1);
			} catch (IllegalStateException e) {
				// do nothing
			}
		} else if (MP3Stream.decoder != null) {
			// Decoder volume is scaled to four fifths with integer division: 100 becomes 80, 55
			// becomes 44.
			volume = volume*4/5;
			MP3Stream.decoder.setVolume(volume);
		}
	}
	public static void setAccompanimentVolume(int volume) {
		if (MP3Stream.accompanimentDecoder != null) {
			volume = volume*4/5;
			MP3Stream.accompanimentDecoder.setVolume(volume);
		}
	}
	public void setOffset(int offset) {
		if (MP3Stream.decoder != null) {
			// The offset is converted at the accompaniment's rate and is stored only if a song
			// decoder exists.
			this.accompanimentOffset = (int) millisToSamples(offset);
		}
	}
	/**
	 * Position in milliseconds; in decoder mode it is the song decoder's current sample converted.
	 */
	public static int getPosition() {
		int position = 0;
		 if (mediaPlayer != null) {
			 position = mediaPlayer.getCurrentPosition();
		 } else if (MP3Stream.accompanimentDecoder != null) {
			 position = MP3Stream.decoder.getCurrentSample();
			 position = (int) samplesToMillis(position);
		 } 
		 return position;
	}
	/**
	 * In decoder mode this reports playState, not the AudioTrack's own state.
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			if (mediaPlayer != null) {
				isPlaying = mediaPlayer.isPlaying();
			} else {
				isPlaying = this.playState.equals("PLAY");
			}
		} catch (IllegalStateException e) {
			// do nothing
		}
		return isPlaying;
	}
	/**
	 * new Handler() binds to the Looper of the thread building this object, so it must be built on
	 * a Looper thread such as the UI thread; seekbarUpdater runs there.
	 */
	final Handler handler = new Handler();
	Runnable seekbarUpdater = new Runnable() {
		long lastTick = 0;
		@Override
		public void run() {
			try {
				// Without a listener, or when the player throws IllegalStateException, the chain
				// ends instead of rescheduling.
				if (seekbarListener != null) {
					seekbarListener.onProgress(getPosition(), getDuration());
				} else {
					handler.removeCallbacks(seekbarUpdater);
					return;
				}
			} catch (IllegalStateException e) {
				handler.removeCallbacks(seekbarUpdater);
				return;
			}
			// Reposts itself every 1000 ms until removed by stop, by the end or a decode error in
			// decoder mode, or by the checks above.
			handler.postDelayed(this, 1000);
		}
	};
}
