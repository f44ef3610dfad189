package unnamed;

import kotlin.jvm.functions.Function1;

public final class ChainedFunction implements Chainable {
   public final Function1 mapper;
   public final Chainable inner;

   public ChainedFunction(Chainable source, Function1 mapper) {
      source.getClass();
      this.mapper = mapper;
      // Unwrap nested chains so only the innermost source is kept
      if (source instanceof ChainedFunction) {
         source = ((ChainedFunction)source).inner;
      }

      this.inner = source;
   }
}
