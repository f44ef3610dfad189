/*
 * Orders country codes so that FR and BE come before all others; codes within each group compare
 * equal.
 */
package com.quavolix.app.ui.settings

import java.util.Comparator

/** Les codes FR et BE passent en premier. */
class TvOrganizationPageDrapeauxGardesDescending : Comparator<String?> {
  public override fun compare(left: String?, right: String?): Int =
      compareValues(right == "FR" || right == "BE", left == "FR" || left == "BE")
}
