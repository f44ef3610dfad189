/*
 * Orders TvPick items by ascending start time in milliseconds, so a pick starting at 1000 comes
 * before one at 5000.
 */
package com.quavolix.app.tonight;

import java.util.Comparator;

import unnamed.ComparisonUtils;

public final
class TonightEngine$tvTonight$$inlined$sortedBy$1
    <T>
    implements Comparator<T> {
  public TonightEngine$tvTonight$$inlined$sortedBy$1() {
    super();
  }

  @Override
  public final int compare(T t, T t1) {
    return ComparisonUtils.compareValues(
        Long.valueOf((((TonightEngine.TvPick) t).getStartMs())), Long.valueOf((((TonightEngine.TvPick) t1).getStartMs())));
  }
}
