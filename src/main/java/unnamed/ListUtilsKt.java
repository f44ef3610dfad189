package unnamed;

import kotlin.Pair;

import kotlin.Pair;

/** Builds the entries of the translation tables. */
public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    /** One table entry, written English first: it maps the French wording to the English one. */
    public static Pair<String, String> t(String english, String french) {
        return new Pair<>(french, english);
    }
}
