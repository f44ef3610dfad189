/*
 * Two-argument integer addition named plus. Each argument is read with intValue, so a Long beyond
 * int range is narrowed, and the sum overflows silently: Integer.MAX_VALUE plus 1 gives
 * Integer.MIN_VALUE.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$tvTonight$1$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$tvTonight$1$1 INSTANCE =
      new TonightEngine$tvTonight$1$1();

  public TonightEngine$tvTonight$1$1() {
    super(2, Integer.TYPE, "plus", "plus(I)I", 0);
  }

  @Override
  public Object invoke(Object p0, Object p1) {
    return invoke(((Number) p0).intValue(), ((Number) p1).intValue());
  }

  public final Integer invoke(int p0, int p1) {
    return (p0 + p1);
  }
}
