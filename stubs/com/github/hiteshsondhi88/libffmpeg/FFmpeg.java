// Stands in for FFmpeg of the libffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg): runs the
// host's `ffmpeg` (found on PATH) with the given arguments on a background thread, and reports
// to the handler on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Runs ffmpeg with cmd as its arguments. The handler gets onStart, onProgress for each line
     * ffmpeg prints, onSuccess (exit code 0) or onFailure with the whole output, then onFinish.
     */
    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        main.post(handler::onStart);
        Thread t = new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean ok = false;
            try {
                List<String> args = new ArrayList<>();
                args.add("ffmpeg");
                args.addAll(Arrays.asList(cmd));
                Process p = new ProcessBuilder(args).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                // ffmpeg ends its progress lines with '\r', other lines with '\n'.
                try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                    StringBuilder line = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1) {
                        if (c == '\n' || c == '\r') {
                            if (line.length() > 0) {
                                final String s = line.toString();
                                output.append(s).append('\n');
                                main.post(() -> handler.onProgress(s));
                                line.setLength(0);
                            }
                        } else {
                            line.append((char) c);
                        }
                    }
                    if (line.length() > 0) {
                        final String s = line.toString();
                        output.append(s).append('\n');
                        main.post(() -> handler.onProgress(s));
                    }
                }
                ok = p.waitFor() == 0;
            } catch (Exception e) {
                output.append(e);
            }
            final String result = output.toString();
            final boolean success = ok;
            main.post(() -> {
                running = false;
                if (success) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            });
        }, "ffmpeg");
        t.start();
    }
}
