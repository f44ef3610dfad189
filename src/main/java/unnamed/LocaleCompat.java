/*
 * Returns a configuration's locales by calling Configuration.getLocales directly, with no version
 * check.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleCompat {

  public static LocaleList getLocales(Configuration config) {
    return config.getLocales();
  }
}
