/*
 * Orders Scored items by descending score, since the second item's score is passed first.
 */
package com.quavolix.app.tonight;

import java.util.Comparator;

import unnamed.ComparisonUtils;

public final
class TonightEngine$tvTonight$$inlined$sortedByDescending$1
    <T>
    implements Comparator<T> {
  public TonightEngine$tvTonight$$inlined$sortedByDescending$1() {
    super();
  }

  @Override
  public final int compare(T t, T t1) {
    return ComparisonUtils.compareValues(Double.valueOf(((TonightEngine.Scored) t1).getScore()), Double.valueOf(((TonightEngine.Scored) t).getScore()));
  }
}
