package unnamed;

import android.content.Context;

/**
 * Access to Context#getAttributionTag.
 */
public abstract class AttributionTags {

  /*
   * Returns the attribution tag of the given context. This tag may be null.
   */
  public static String getAttributionTag(Context context) {
    return context.getAttributionTag();
  }
}
