/*
 * Orders Scored items by descending score by comparing the second argument's score to the first's,
 * so scores 2.0 and 5.0 sort as 5.0 then 2.0.
 */
package com.quavolix.app.tonight;

import java.util.Comparator;

import unnamed.ComparisonUtils;

public final
class TonightEngine$pickOfTheDay$$inlined$sortedByDescending$1
    <T>
    implements Comparator<T> {
  public TonightEngine$pickOfTheDay$$inlined$sortedByDescending$1() {
    super();
  }

  @Override
  public final int compare(T t, T t1) {
    return ComparisonUtils.compareValues(
        Double.valueOf((((TonightEngine.Scored) t1).getScore())), Double.valueOf((((TonightEngine.Scored) t).getScore())));
  }
}
