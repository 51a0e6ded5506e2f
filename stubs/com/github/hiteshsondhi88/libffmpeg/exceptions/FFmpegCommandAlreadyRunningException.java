// Stands in for FFmpegCommandAlreadyRunningException of the libffmpeg wrapper
// (com.github.hiteshsondhi88.libffmpeg.exceptions): thrown by FFmpeg.execute while a command runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
