package unnamed;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/** Builds the entries of the translation tables, and read-only lists (Kotlin standard library). */
public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    /** One table entry, written English first: it maps the French wording to the English one. */
    public static Pair<String, String> t(String english, String french) {
        return new Pair<>(french, english);
    }

    public static <E> List<E> createListBuilder() {
        return CollectionsKt.createListBuilder();
    }

    public static <E> List<E> build(List<E> builder) {
        return CollectionsKt.build(builder);
    }
}
