/*
 * Sequence helpers over a Sequence: asSequence wraps an iterator once, joinToString joins the elements into a
 * text, handing on to the Kotlin standard library.
 */
package unnamed;

import java.util.Iterator;

import kotlin.sequences.SequencesKt;
import kotlin.sequences.Sequence;
import kotlin.jvm.functions.Function1;

public final class IteratorUtils {
    private IteratorUtils() {
    }

    public static Sequence asSequence(Iterator iterator) {
        return new MultiSourceIterable(iterator, (byte) 3);
    }

    public static String joinToString(Sequence source, CharSequence separateur, Object transform, int masque) {
        return SequencesKt.joinToString(SequencesKt.asSequence(source.iterator()), separateur, "", "", -1, "...", (Function1) transform);
    }
}
