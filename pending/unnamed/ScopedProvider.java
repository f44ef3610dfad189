/*
 * Caches the first result of a wrapped InstanceSource, so every later get returns that same
 * object. The instance field starts at the UNINITIALIZED sentinel. The first get fills it under
 * this object's lock and then drops the factory.
 */
package unnamed;

public final class ScopedProvider implements InstanceSource, Deferred {
   /**
    * A private sentinel is used rather than null, so a factory result of null is still cached and
    * the factory is not called again.
    */
   public static final Object UNINITIALIZED = new Object();
   public volatile Object instance = UNINITIALIZED;
   public volatile InstanceSource factory;

   public ScopedProvider(InstanceSource factory) {
      this.factory = factory;
   }

   /**
    * An existing ScopedProvider is returned as is, so scoping twice does not add a second caching
    * layer.
    */
   public static InstanceSource asScoped(InstanceSource provider) {
      if (provider instanceof ScopedProvider) {
         return provider;
      }

      return new ScopedProvider(provider);
   }

   @Override
   public final Object get() {
      Object current = this.instance;
      Object uninitialized = UNINITIALIZED;
      if (current == uninitialized) {
         Object result;
         // Double-checked initialization of the cached instance
         synchronized(this) {
            result = this.instance;
            if (result == uninitialized) {
               result = this.factory.get();
               // The factory may call back into get on this provider, because the lock is
               // re-entrant. If that inner call already stored a different object, the results
               // conflict and an IllegalStateException is raised.
               Object latest = this.instance;
               if (latest != uninitialized && latest != result) {
                  StringBuilder message = new StringBuilder();
                  message.append("Scoped provider was invoked recursively returning different results: ");
                  message.append(latest);
                  message.append(" & ");
                  message.append(result);
                  message.append(". This is likely due to a circular dependency.");
                  throw new IllegalStateException(message.toString());
               }

               this.instance = result;
               // Once instance holds the result the factory is never consulted again.
               this.factory = null;
            }
         }

         return result;
      } else {
         return current;
      }
   }
}
