package unnamed;

public final class ChainedFunction implements Chainable {
   public final ByteFormatter mapper;
   public final Chainable inner;

   public ChainedFunction(Chainable source, ByteFormatter mapper) {
      source.getClass();
      this.mapper = mapper;
      // Unwrap nested chains so only the innermost source is kept
      if (source instanceof ChainedFunction) {
         source = ((ChainedFunction)source).inner;
      }

      this.inner = source;
   }
}
