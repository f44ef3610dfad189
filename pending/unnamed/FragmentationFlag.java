/*
 * Flag object whose kind byte selects its role: 0 for the two shared constants, 1 from the int
 * constructor, 3 from the Context and Looper constructor. Only kind 0 gets a custom toString,
 * which passes the negation of the fragmented field as the expected value.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FragmentationFlag implements Flagged {

  public final byte kind;

  public boolean fragmented;

  public static final FragmentationFlag FRAGMENTED = new FragmentationFlag((byte) 0, true);

  public static final FragmentationFlag UNFRAGMENTED = new FragmentationFlag((byte) 0, false);

  public FragmentationFlag(final byte kind, final boolean fragmented) {
    this.kind = kind;
    this.fragmented = fragmented;
  }

  public FragmentationFlag(final Context appContext, final Looper looper) {
    // This path never assigns fragmented, so it keeps its default of false.
    this.kind = 3;
    new AppContextHolder(appContext.getApplicationContext());
    new HandlerDispatcher(new Handler(looper, null));
    Looper mainLooper = Looper.getMainLooper();
    new HandlerDispatcher(new Handler(mainLooper, null));
  }

  public void setFragmented(boolean fragmented) {
    // Writing the value it already holds returns early and changes nothing.
    if (this.fragmented == fragmented) {
      return;
    }
    this.fragmented = fragmented;
  }

  @Override public String toString() {
    switch (this.kind) {
      case 0:
        return MediaUtil.appendFlag(new StringBuilder("IncorrectFragmentation{expected="), !this.fragmented, "}");
      default:
        return super.toString();
    }
  }

  public FragmentationFlag(final int fragmented) {
    this.kind = 1;
    // Any nonzero int counts as fragmented, so 2 and -1 both give true.
    this.fragmented = fragmented != 0;
  }
}
