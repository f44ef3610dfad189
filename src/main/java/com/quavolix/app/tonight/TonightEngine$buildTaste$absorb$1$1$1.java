/*
 * Two-argument function adding doubles. Any Number is accepted through doubleValue and the sum
 * comes back boxed: an Integer 3 and a Double 0.25 give 3.25, while an argument that is not a
 * Number fails the cast.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$buildTaste$absorb$1$1$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$buildTaste$absorb$1$1$1 INSTANCE =
      new TonightEngine$buildTaste$absorb$1$1$1();

  public TonightEngine$buildTaste$absorb$1$1$1() {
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
