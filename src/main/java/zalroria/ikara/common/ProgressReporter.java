/*
 * Forwards each reported progress value to the upload task it was built with.
 */
package zalroria.ikara.common;

public final class ProgressReporter {
    RecordingUploadTask sink;
    public ProgressReporter(RecordingUploadTask sink) {
        this.sink = sink;
    }
    public void report(long value) {
        sink.updateProgress(value);
    }
}
