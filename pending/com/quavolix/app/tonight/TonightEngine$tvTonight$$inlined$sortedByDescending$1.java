/*
 * Orders Pair items by descending score, since the second item's score is passed first; the
 * score field is cast to Double before the comparison.
 */
package com.quavolix.app.tonight;

import java.util.Comparator;

import kotlin.Pair;
import unnamed.MediaUtil;

public final
class TonightEngine$tvTonight$$inlined$sortedByDescending$1
    <T>
    implements Comparator<T> {
  public TonightEngine$tvTonight$$inlined$sortedByDescending$1() {
    super();
  }

  @Override
  public final int compare(T t, T t1) {
    return MediaUtil.compareNullable((Double) (((Pair) t1).score), (Double) (((Pair) t).score));
  }
}
