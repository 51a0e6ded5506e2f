package com.evlelio.waveform.utils;

/**
 * 工具类.
 */
public final class AudioUtils {

    /**
     * 计算音频文件总时长.
     *
     * @param samplesCount  音频文件总采样数
     * @param sampleRate    采样率
     * @param channelCount  声道数
     * @return 总时长(ms)
     */
    public static int computeDurationMs(int samplesCount, int sampleRate,
                                        int channelCount) {
        // Frames first, then ms: 88200 samples, 2 channels and 44100 Hz give 44100 * 1000 / 44100
        // = 1000.
        return (int) ((long) (samplesCount / channelCount) * 1000 / sampleRate);
    }
}
