/*
 * Function object for double addition with arity 2 and the name plus. Arguments arrive as Objects,
 * are read as Numbers through doubleValue, and the boxed sum is returned, so 2.0 and -0.5 give
 * 1.5.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$buildTaste$absorb$1$3$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$buildTaste$absorb$1$3$1 INSTANCE =
      new TonightEngine$buildTaste$absorb$1$3$1();

  public TonightEngine$buildTaste$absorb$1$3$1() {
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
