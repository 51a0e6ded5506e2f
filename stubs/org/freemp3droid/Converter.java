// Stands in for freemp3droid's Converter (org.freemp3droid), the LAME MP3 encoder binding:
// encoding is handed on to jump3r (de.sciss.jump3r.lowlevel.LameEncoder).
// initEncoder/encode/flush/close drive one shared encoder for recorders feeding 16-bit mono PCM;
// convertMP3 turns a WAV, raw PCM or MP3 file into an MP3 file.
package org.freemp3droid;

import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class Converter {
    private static final int DEFAULT_BITRATE = 128;
    private static LameEncoder encoder;
    private static byte[] pcm = new byte[0];

    /** Starts the shared encoder for mono 16-bit PCM at inSampleRate (MP3 at the same rate). */
    public static synchronized void initEncoder(int inSampleRate, int outSampleRate) {
        close();
        encoder = newEncoder(inSampleRate, 1, DEFAULT_BITRATE);
    }

    /**
     * Encodes samples from left (right is ignored: the encoder is mono). Returns the number of
     * MP3 bytes put in mp3buf, 0 while the encoder is still buffering, negative on error.
     */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (encoder == null || samples < 0) {
            return -1;
        }
        if (pcm.length < samples * 2) {
            pcm = new byte[samples * 2];
        }
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) left[i];
            pcm[2 * i + 1] = (byte) (left[i] >> 8);
        }
        try {
            return encoder.encodeBuffer(pcm, 0, samples * 2, mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Writes the encoder's last frames into mp3buf; returns their length, negative on error. */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return -1;
        }
        try {
            return encoder.encodeFinish(mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static synchronized void close() {
        if (encoder != null) {
            try {
                encoder.close();
            } catch (RuntimeException ignored) {
            }
            encoder = null;
        }
    }

    /**
     * Converts input to an MP3 at bitRate kbps. input may be a WAV file (its header gives the
     * format), an MP3 file (re-encoded), or raw 16-bit little-endian PCM at sampleRate Hz with
     * channels channels. While it runs, progressFile holds the number of input bytes read so far.
     * Returns 0 on success, -1 on failure.
     */
    public static int convertMP3(String input, String output, String progressFile, int sampleRate,
                                 int bitRate, int channels) {
        File in = new File(input);
        try (OutputStream out = new FileOutputStream(output)) {
            byte[] head = new byte[12];
            int headLen;
            try (InputStream is = new FileInputStream(in)) {
                headLen = is.read(head);
            }
            boolean wav = headLen == 12 && new String(head, 0, 4, "ISO-8859-1").equals("RIFF")
                    && new String(head, 8, 4, "ISO-8859-1").equals("WAVE");
            boolean mp3 = headLen >= 3 && ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                    || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
            if (mp3 && !wav) {
                convertFromMp3(in, out, progressFile, bitRate);
            } else {
                try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(in)))) {
                    long read = 0;
                    if (wav) {
                        // Walks the RIFF chunks up to "data", taking rate and channels from "fmt ".
                        is.readFully(head);
                        read = 12;
                        while (true) {
                            byte[] id = new byte[4];
                            is.readFully(id);
                            int size = Integer.reverseBytes(is.readInt());
                            read += 8;
                            String name = new String(id, "ISO-8859-1");
                            if (name.equals("data")) {
                                break;
                            }
                            byte[] body = new byte[size + (size & 1)];
                            is.readFully(body);
                            read += body.length;
                            if (name.equals("fmt ")) {
                                channels = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
                                sampleRate = (body[4] & 0xFF) | (body[5] & 0xFF) << 8
                                        | (body[6] & 0xFF) << 16 | (body[7] & 0xFF) << 24;
                            }
                        }
                    }
                    channels = channels == 2 ? 2 : 1;
                    LameEncoder enc = newEncoder(sampleRate > 0 ? sampleRate : 44100, channels, bitRate);
                    byte[] buf = new byte[8192 * channels];
                    byte[] mp3buf = new byte[buf.length * 2 + 7200];
                    int n;
                    int carry = 0;
                    int frameBytes = 2 * channels;
                    while ((n = is.read(buf, carry, buf.length - carry)) > 0) {
                        read += n;
                        int total = carry + n;
                        int usable = total - total % frameBytes;
                        out.write(mp3buf, 0, enc.encodeBuffer(buf, 0, usable, mp3buf));
                        carry = total - usable;
                        System.arraycopy(buf, usable, buf, 0, carry);
                        writeProgress(progressFile, read);
                    }
                    out.write(mp3buf, 0, enc.encodeFinish(mp3buf));
                    enc.close();
                }
            }
            writeProgress(progressFile, in.length());
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static void convertFromMp3(File in, OutputStream out, String progressFile, int bitRate) throws IOException {
        MP3Decoder decoder = new MP3Decoder();
        if (!decoder.open(in)) {
            throw new IOException("Not an MP3 file: " + in);
        }
        LameEncoder enc = newEncoder(decoder.getAudioFormat().getSampleRate(), 2, bitRate);
        byte[] buf = new byte[4 * 4096];
        byte[] mp3buf = new byte[buf.length * 2 + 7200];
        long total = Math.max(1, decoder.getTotalSamples());
        while (decoder.getCurrentSample() < decoder.getTotalSamples()) {
            int n = decoder.decode(buf);
            if (n <= 0) {
                break;
            }
            out.write(mp3buf, 0, enc.encodeBuffer(buf, 0, n, mp3buf));
            writeProgress(progressFile, in.length() * decoder.getCurrentSample() / total);
        }
        out.write(mp3buf, 0, enc.encodeFinish(mp3buf));
        enc.close();
    }

    private static LameEncoder newEncoder(int sampleRate, int channels, int bitRate) {
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        return new LameEncoder(format, bitRate > 0 ? bitRate : DEFAULT_BITRATE,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    private static void writeProgress(String progressFile, long bytes) {
        if (progressFile == null) {
            return;
        }
        try (OutputStream os = new FileOutputStream(progressFile)) {
            os.write(Long.toString(bytes).getBytes("ISO-8859-1"));
        } catch (IOException ignored) {
        }
    }
}
