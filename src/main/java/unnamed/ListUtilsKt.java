package unnamed;

/** Builds the entries of the translation tables. */
public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    /** One table entry, written English first: it maps the French wording to the English one. */
    public static AideRow<String, String> t(String english, String french) {
        return new AideRow<>(french, english);
    }
}
