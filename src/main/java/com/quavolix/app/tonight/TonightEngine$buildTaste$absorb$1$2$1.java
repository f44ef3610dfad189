/*
 * Adds two doubles behind the generic two-argument invoke, which converts each Number with
 * doubleValue; 0.5 plus 0.5 gives 1.0, and infinities or NaN pass through under ordinary double
 * arithmetic.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$buildTaste$absorb$1$2$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$buildTaste$absorb$1$2$1 INSTANCE =
      new TonightEngine$buildTaste$absorb$1$2$1();

  public TonightEngine$buildTaste$absorb$1$2$1() {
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
