// Stands in for ExecuteBinaryResponseHandler of the libffmpeg wrapper
// (com.github.hiteshsondhi88.libffmpeg): the callbacks FFmpeg.execute reports to, on the main
// looper. Each does nothing unless overridden.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
