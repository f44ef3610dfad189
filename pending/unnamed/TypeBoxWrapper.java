package unnamed;

/**
 * Holds a Format2 box and reports a fixed integer type for it.
 */
public final class TypeBoxWrapper implements TypedBox {
   public final Format2 box;

   public TypeBoxWrapper(Format2 box) {
      this.box = box;
   }

   @Override
   public final int getType() {
      return 1718776947;
   }
}
