/*
 * The elements of a source that pass (sendWhen true) or fail (sendWhen false) a test, read when
 * iterated; hands on to the Kotlin standard library's filter and filterNot.
 */
package unnamed;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class FilterIterable implements Iterable<Object> {
    private final Iterable<Object> source;
    private final boolean sendWhen;
    private final Function1<Object, Boolean> predicate;

    @SuppressWarnings("unchecked")
    public FilterIterable(Iterable<?> source, boolean sendWhen, Function1<?, ?> predicate) {
        this.source = (Iterable<Object>) source;
        this.sendWhen = sendWhen;
        this.predicate = (Function1<Object, Boolean>) predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        return (sendWhen ? CollectionsKt.filter(source, predicate) : CollectionsKt.filterNot(source, predicate)).iterator();
    }
}
