/*
 * Lifecycle states that AudioRecorder's shared static state field moves through.
 */
package zalroria.ikara;

public enum RecorderState {
    INITIALIZING, READY, RECORDING, ERROR, STOPPED, PAUSED
}
