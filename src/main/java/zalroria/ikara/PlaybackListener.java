/*
 * Callback that DualPlayer invokes when its main track finishes playing.
 */
package zalroria.ikara;

public interface PlaybackListener {

    void onPlaybackEnded();
}
