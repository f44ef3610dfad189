/*
 * Orders channel variants from the highest quality rank to the lowest.
 */
package com.quavolix.app.ui.tv;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;
import unnamed.MediaUtil;

/** Trie des versions par rang de qualité décroissant. */
public final class QualiteDescComparator<T> implements Comparator {
   final Function1 extracteur;

   public QualiteDescComparator(Function1 extracteur) {
      super();
      this.extracteur = extracteur;
   }
    @Override
   public final int compare(Object a, Object b) {
      VersionsTv m = VersionsTv.INSTANCE;
      // b's rank is passed first, which reverses the natural order: with ranks 1 and 3, the rank-3
      // variant comes first.
      return MediaUtil.compareValues(m.rang((java.lang.String)this.extracteur.invoke(b)), m.rang((java.lang.String)this.extracteur.invoke(a)));
   }
}
