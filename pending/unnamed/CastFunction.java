/*
 * Single-argument function that keeps its input only when it is a Target and returns null
 * otherwise, including for null input.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class CastFunction extends TypedFunction implements Function1 {

  @Override
  public Object invoke(Object value) {
    // A non-null value that is not a Source throws ClassCastException here.
    Source source = (Source) value;
    if (source instanceof Target) {
      return (Target) source;
    } else {
      return null;
    }
  }

  public CastFunction(final int arity) {
    super(arity);
  }

  public static final CastFunction INSTANCE = new CastFunction(1);

}
