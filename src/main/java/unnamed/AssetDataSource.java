/*
 * Serves an app asset as a media data source. open turns the URI path into an asset name, opens
 * the asset, skips to the requested position and sets bytesRemaining. read returns chunks capped
 * by that count, and close releases the stream. Transfer callbacks fire in the order initializing,
 * started, bytes transferred, ended. IOExceptions become AssetDataSourceException with a playback
 * error code and are thrown unchecked through sneakyThrow.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.AssetDataSource.AssetDataSourceException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A data source for reading local assets. */
public final class AssetDataSource extends BaseDataSource {

  public final AssetManager assets;

  public Uri uri;
  public InputStream inputStream;
  /**
   * C.LENGTH_UNSET when the length is unknown; reads are then not capped and the count is not
   * decremented.
   */
  public long bytesRemaining;
  /**
   * True only after open has completed; close uses it so that transferEnded fires once per
   * successful open.
   */
  public boolean opened;

  public AssetDataSource(Context context) {
    super(/* isNetwork= */ false);
    assets = context.getAssets();
  }

  @Override
  public long open(DataSpec dataSpec) {
    try {
      uri = dataSpec.uri;
      String path = uri.getPath();
      // The prefix is 15 characters long, so "/android_asset/clips/a.mp4" becomes "clips/a.mp4"
      // and "/a.mp4" becomes "a.mp4".
      if (path.startsWith("/android_asset/")) {
        path = path.substring(15);
      } else if (path.startsWith("/")) {
        path = path.substring(1);
      }
      transferInitializing(dataSpec);
      inputStream = assets.open(path, AssetManager.ACCESS_RANDOM);
      // skip can return fewer bytes than asked; a short skip means the position is past the end of
      // the asset.
      long skipped = inputStream.skip(dataSpec.position);
      if (skipped < dataSpec.position) {
        throw new AssetDataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, null);
      }
      if (dataSpec.length != C.LENGTH_UNSET) {
        bytesRemaining = dataSpec.length;
      } else {
        // Without a requested length, available() is used as the size, and Integer.MAX_VALUE from
        // it is treated as unknown.
        bytesRemaining = inputStream.available();
        if (bytesRemaining == Integer.MAX_VALUE) {
          bytesRemaining = C.LENGTH_UNSET;
        }
      }
    } catch (AssetDataSourceException e) {
      // Exceptions that are already AssetDataSourceException are rethrown as they are, not wrapped
      // a second time.
      throw sneakyThrow(e);
    } catch (IOException e) {
      throw sneakyThrow(new AssetDataSourceException(e instanceof FileNotFoundException ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND : PlaybackException.ERROR_CODE_IO_UNSPECIFIED, e));
    }
    opened = true;
    transferStarted(dataSpec);
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) {
    // A zero-length read returns 0 even at end of input, before the remaining count is checked.
    if (readLength == 0) {
      return 0;
    } else if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    int bytesRead;
    try {
      if (bytesRemaining != C.LENGTH_UNSET) {
        // With 100 bytes remaining and a request for 4096, only 100 are read.
        readLength = (int) Math.min(bytesRemaining, readLength);
      }
      String str = LogTags.value;
      bytesRead = inputStream.read(buffer, offset, readLength);
    } catch (IOException e) {
      throw sneakyThrow(new AssetDataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, e));
    }
    // End of stream is reported even when bytesRemaining still shows bytes left.
    if (bytesRead == -1) {
      return C.RESULT_END_OF_INPUT;
    }
    if (bytesRemaining != C.LENGTH_UNSET) {
      bytesRemaining -= bytesRead;
    }
    bytesTransferred(bytesRead);
    return bytesRead;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() {
    // The finally block clears the stream and ends the transfer even if closing throws.
    uri = null;
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
      throw sneakyThrow(new AssetDataSourceException(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, e));
    } finally {
      inputStream = null;
      if (opened) {
        opened = false;
        transferEnded();
      }
    }
  }

  // Throws a checked exception from methods whose overridden declarations list none.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased at run time, so this only rethrows thrown; the declared
    // return value is never produced.
    throw (T) thrown;
  }
}
