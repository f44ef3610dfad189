/*
 * Runs once at class load: prepares ApiCompat, then builds a RouteDiscoveryPreference from
 * ArrayFrozenList.EMPTY with active scan off.
 */
package unnamed;

import android.media.RouteDiscoveryPreference;

public final class MediaRouteInitializer {
   static {
      ApiCompat.prepare();
      FrozenListIterator emptyIterator = FrozenList.EMPTY_ITERATOR;
      ArrayFrozenList emptyList = ArrayFrozenList.EMPTY;
      new RouteDiscoveryPreference.Builder(emptyList, false).build();
   }
}
