// Stands in for camomile's MP3Decoder (com.tulskiy.camomile.audio.formats.mp3), with the
// member names the app calls; decoding is handed on to JLayer (javazoom.jl.decoder).
// Output is 16-bit little-endian stereo PCM; positions and lengths count stereo frames.
package com.tulskiy.camomile.audio.formats.mp3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MP3Decoder {

    /** The output format; getSampleRate() is its sample rate in Hz. */
    public static final class Format {
        private final int sampleRate;

        Format(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    private File file;
    private int requestedRate;
    private int srcRate;
    private int outRate;
    private long length;
    private long position;
    private int volume = 100;
    private Format format;

    private InputStream in;
    private Bitstream bitstream;
    private Decoder decoder;
    private boolean eof;

    // Decoded stereo samples at the output rate, not yet handed out.
    private short[] pending = new short[0];
    private int pendingPos;
    private int pendingLen;
    // Linear resampling state: phase is in source frames relative to the current chunk.
    private double phase;
    private short prevL;
    private short prevR;

    /** Opens a file and decodes it at its own sample rate. */
    public boolean open(File f) {
        return open(f, 0);
    }

    /** Opens a file and decodes it resampled to sampleRate Hz (0: the file's own rate). */
    public boolean open(File f, int sampleRate) {
        close();
        file = f;
        requestedRate = sampleRate;
        length = 0;
        position = 0;
        format = null;
        long srcFrames = 0;
        srcRate = 0;
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            Bitstream bs = new Bitstream(is);
            Header h;
            while ((h = bs.readFrame()) != null) {
                if (srcRate == 0) {
                    srcRate = h.frequency();
                }
                srcFrames += samplesPerFrame(h);
                bs.closeFrame();
            }
        } catch (Exception e) {
            srcRate = 0;
        }
        if (srcRate == 0) {
            eof = true;
            return false;
        }
        outRate = requestedRate > 0 ? requestedRate : srcRate;
        format = new Format(outRate);
        length = srcFrames * outRate / srcRate;
        return open(0);
    }

    /** The output format, or null when no file is open. */
    public Format getAudioFormat() {
        return format;
    }

    /** Fills buf with whole stereo frames and returns the number of bytes written, -1 on error. */
    public int decode(byte[] buf) {
        if (format == null) {
            return -1;
        }
        int frames = buf.length / 4;
        int written = 0;
        try {
            while (written < frames) {
                if (pendingPos >= pendingLen) {
                    if (eof || !decodeNext()) {
                        eof = true;
                        // Pads with silence up to the length counted when the file was opened.
                        while (written < frames && position < length) {
                            putFrame(buf, written++, (short) 0, (short) 0);
                            position++;
                        }
                        break;
                    }
                    continue;
                }
                putFrame(buf, written++, scale(pending[pendingPos]), scale(pending[pendingPos + 1]));
                pendingPos += 2;
                position++;
            }
        } catch (Exception e) {
            return -1;
        }
        return written * 4;
    }

    /** Seeks to the given output frame. */
    public void seekSample(int frame) {
        if (format != null) {
            open(Math.max(0, Math.min(frame, length)));
        }
    }

    /** Current position in output frames. */
    public int getCurrentSample() {
        return (int) position;
    }

    /** Sets the output volume in percent (100 leaves samples unchanged). */
    public void setVolume(int percent) {
        volume = Math.max(0, percent);
    }

    /** Length in output frames. */
    public int getTotalSamples() {
        return (int) length;
    }

    /** Length in output frames, as getTotalSamples(). */
    public int getLength() {
        return (int) length;
    }

    private boolean open(long frame) {
        closeStream();
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            bitstream = new Bitstream(in);
            decoder = new Decoder();
            eof = false;
            pendingPos = pendingLen = 0;
            phase = 0;
            position = frame;
            // Skips whole MP3 frames without decoding them, then drops the rest of the way.
            long srcTarget = frame * srcRate / outRate;
            long srcPos = 0;
            Header h;
            while ((h = bitstream.readFrame()) != null) {
                int spf = samplesPerFrame(h);
                if (srcPos + spf > srcTarget) {
                    bitstream.unreadFrame();
                    break;
                }
                srcPos += spf;
                bitstream.closeFrame();
            }
            long drop = (srcTarget - srcPos) * outRate / srcRate;
            while (drop > 0 && (pendingPos < pendingLen || decodeNext())) {
                int n = (int) Math.min(drop, (pendingLen - pendingPos) / 2);
                pendingPos += n * 2;
                drop -= n;
            }
            return true;
        } catch (Exception e) {
            eof = true;
            return false;
        }
    }

    private boolean decodeNext() throws Exception {
        if (bitstream == null) {
            return false;
        }
        Header h = bitstream.readFrame();
        if (h == null) {
            closeStream();
            return false;
        }
        SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
        bitstream.closeFrame();
        short[] s = sb.getBuffer();
        int channels = sb.getChannelCount();
        int n = sb.getBufferLength() / channels;
        if (n == 0) {
            pendingPos = pendingLen = 0;
            return true;
        }
        if (srcRate == outRate) {
            ensure(n * 2);
            for (int i = 0; i < n; i++) {
                pending[2 * i] = s[i * channels];
                pending[2 * i + 1] = s[i * channels + channels - 1];
            }
            pendingLen = n * 2;
        } else {
            double step = (double) srcRate / outRate;
            ensure((int) ((n + 2) / step + 2) * 2);
            int k = 0;
            while (phase < n - 1) {
                int i = (int) Math.floor(phase);
                double f = phase - i;
                short aL = i < 0 ? prevL : s[i * channels];
                short aR = i < 0 ? prevR : s[i * channels + channels - 1];
                short bL = s[(i + 1) * channels];
                short bR = s[(i + 1) * channels + channels - 1];
                pending[k++] = (short) Math.round(aL + (bL - aL) * f);
                pending[k++] = (short) Math.round(aR + (bR - aR) * f);
                phase += step;
            }
            phase -= n;
            prevL = s[(n - 1) * channels];
            prevR = s[(n - 1) * channels + channels - 1];
            pendingLen = k;
        }
        pendingPos = 0;
        return true;
    }

    private void ensure(int size) {
        if (pending.length < size) {
            pending = new short[size];
        }
    }

    private short scale(short v) {
        if (volume == 100) {
            return v;
        }
        int r = v * volume / 100;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, r));
    }

    private static void putFrame(byte[] buf, int frame, short l, short r) {
        int o = frame * 4;
        buf[o] = (byte) l;
        buf[o + 1] = (byte) (l >> 8);
        buf[o + 2] = (byte) r;
        buf[o + 3] = (byte) (r >> 8);
    }

    private static int samplesPerFrame(Header h) {
        if (h.layer() == 1) {
            return 384;
        }
        if (h.layer() == 2 || h.version() == Header.MPEG1) {
            return 1152;
        }
        return 576;
    }

    private void closeStream() {
        try {
            if (bitstream != null) {
                bitstream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        bitstream = null;
        in = null;
    }

    private void close() {
        closeStream();
        eof = true;
        pendingPos = pendingLen = 0;
    }
}
