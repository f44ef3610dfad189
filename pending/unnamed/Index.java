/*
 * Declares a store of pages addressed by long keys, with neighbour-key lookup, insert, removal and
 * clearing.
 */
package unnamed;

public interface Index {
   FrozenList getPage(long key);

   long getPrevKey(long key);

   boolean insert(TimedEntry entry, long key);

   void clear();

   long getNextKey(long key);

   void remove(long key);
}
