package io.j99.library.mp3recorder;

public class LameEncoder {

    // Loads the native 'mp3lame' library when the class is first used.
    static {
        System.loadLibrary("mp3lame");
    }

    public static void init(int inSamplerate) {
        init(inSamplerate, 2, 44100, 128, 5);
    }

    public static native void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();
}
