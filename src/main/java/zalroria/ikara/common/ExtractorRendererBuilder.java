/*
 * Builds ExoPlayer renderers for one URI played through a single extractor sample source and hands
 * them to a DemoPlayer. buildRenderers joins a bandwidth meter and a URI data source into an
 * ExtractorSampleSource. That one source then feeds the video, audio and text renderers, and all
 * of them report events to the player on its main handler.
 */
package zalroria.ikara.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.File;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

  private final Context context;
  private final String userAgent;
  private final Uri uri;
  private final Uri subtitleUri;
  private int audioSessionId;

  public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, Uri subtitleUri, int audioSessionId) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
    this.subtitleUri = subtitleUri;
    this.audioSessionId = audioSessionId;
  }

  @Override
  public final void buildRenderers(DemoPlayer player) {
    // The allocator hands out 64 KiB segments. The 16777216-byte buffer below is 16 MiB, which is
    // 256 of those segments.
    DefaultAllocator allocator = new DefaultAllocator(65536);

    // Build the video and audio renderers.
    Handler mainHandler = player.getMainHandler();

    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
        16777216, mainHandler, player, 0);
    // 5000 is the allowed joining time in milliseconds and 50 is the dropped-frame count between
    // reports to the player.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000, mainHandler, player, 50);

    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
        sampleSource, MediaCodecSelector.DEFAULT, null, true, mainHandler, player,
        AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC, new File(subtitleUri.toString()), audioSessionId);
    TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
        mainHandler.getLooper());

    // Invoke the callback.
    TrackRenderer[] renderers = new TrackRenderer[4];
    // Slots 0 to 2 hold video, audio and text in that order, and the fourth slot is left null.
    renderers[0] = videoRenderer;
    renderers[1] = audioRenderer;
    renderers[2] = textRenderer;
    // The bandwidth meter is passed along with the renderers for the player to use.
    player.onRenderers(renderers, bandwidthMeter);
  }
}
