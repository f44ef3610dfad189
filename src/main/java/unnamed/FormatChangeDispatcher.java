/*
 * Fans out the callback that runs before a video frame is rendered, with the kind chosen by which
 * constructor was used. Kind 0 calls the delegate first and then the second listener (owner) with the same
 * arguments. Kind 1 passes the delegate and its Function2 owner to
 * HoteFilmsSeries.brancherImagesCallback.
 */
package unnamed;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import com.quavolix.app.synchroimageson.HoteFilmsSeries;
import kotlin.jvm.functions.Function2;

/** Forwards video frame metadata to a delegate and a second receiver, selected by kind. */
public final class FormatChangeDispatcher implements VideoFrameMetadataListener {
  public final byte kind;
  public final Object owner;
  public final VideoFrameMetadataListener delegate;

  public FormatChangeDispatcher(VideoFrameMetadataListener imageSink, VideoFrameMetadataListener formatSink) {
    this.kind = 0;
    this.owner = imageSink;
    this.delegate = formatSink;
  }

  public FormatChangeDispatcher(VideoFrameMetadataListener formatSink, Function2 biFunctionAction) {
    this.kind = 1;
    this.delegate = formatSink;
    this.owner = biFunctionAction;
  }

  @Override
  public final void onVideoFrameAboutToBeRendered(long j, long j2, Format qd, MediaFormat mediaFormat) {
    byte kind = this.kind;
    Object owner = this.owner;
    // Any kind other than 0 uses the second branch; only the constructors set kind, to 0 or 1.
    switch (kind) {
      case 0:
        {
          VideoFrameMetadataListener imageSink = (VideoFrameMetadataListener) owner;
          // The delegate always sees the frame before the image sink.
          this.delegate.onVideoFrameAboutToBeRendered(j, j2, qd, mediaFormat);
          imageSink.onVideoFrameAboutToBeRendered(j, j2, qd, mediaFormat);
        }
        break;
      default:
        HoteFilmsSeries.brancherImagesCallback(
            this.delegate, (Function2) owner, j, j2, qd, mediaFormat);
        break;
    }
  }
}
