/*
 * Adds two ints behind the generic invoke, which unboxes each Number with intValue, so a Double
 * 2.9 counts as 2, and 2.9 plus 1 gives 3.
 */
package com.quavolix.app.tonight;

import unnamed.FunctionReferenceBase;
import kotlin.jvm.functions.Function2;

final
class TonightEngine$tvTonight$2$1
    extends FunctionReferenceBase
    implements Function2 {
  public static final TonightEngine$tvTonight$2$1 INSTANCE =
      new TonightEngine$tvTonight$2$1();

  public TonightEngine$tvTonight$2$1() {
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
