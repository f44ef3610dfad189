/*
 * Runs one of three TvPageChainesKt channel-list functions on a TvPage, a code and a label. Kind 0
 * calls loadChannelsTask, kind 1 calls readRemainingChannels, and any other kind calls
 * completeChannelListTask. The three-argument constructor always chooses kind 0.
 */
package unnamed;

import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;

/** Runs one of the channel list tasks of a TV page, selected by kind. */
public final class TvPageTask implements Runnable {
  public final byte kind;
  public final TvPage page;
  public final String label;
  public final int code;

  public TvPageTask(TvPage tvPage, int i, String str) {
    this.kind = 0;
    this.page = tvPage;
    this.label = str;
    this.code = i;
  }

  @Override
  public final void run() {
    byte b = this.kind;
    String str = this.label;
    int i = this.code;
    TvPage tvPage = this.page;
    switch (b) {
      case 0:
        TvPageChainesKt.loadChannelsTask(tvPage, i, str);
        break;
      case 1:
        TvPageChainesKt.readRemainingChannels(tvPage, i, str);
        break;
      default:
        TvPageChainesKt.completeChannelListTask(tvPage, i, str);
        break;
    }
  }

  /**
   * Takes the kind explicitly; any value other than 0 or 1 reaches completeChannelListTask.
   */
  public TvPageTask(TvPage tvPage, int i, String str, byte kind) {
    this.kind = kind;
    this.page = tvPage;
    this.code = i;
    this.label = str;
  }
}
