/*
 * Callable object for adding two doubles, built with arity 2 and the name plus. The generic invoke
 * unboxes both arguments with doubleValue, so invoke(1.5, 2) gives 3.5.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$buildTaste$5$1$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$buildTaste$5$1$1 INSTANCE =
      new TonightEngine$buildTaste$5$1$1();

  public TonightEngine$buildTaste$5$1$1() {
    super(2, Double.TYPE, "plus", "plus(D)D", 0);
  }

  @Override
  public Object invoke(Object p0, Object p1) {
    return invoke(((Number) p0).doubleValue(), ((Number) p1).doubleValue());
  }

  public final Double invoke(double p0, double p1) {
    return (p0 + p1);
  }
}
