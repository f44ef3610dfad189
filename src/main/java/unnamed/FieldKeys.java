package unnamed;

/** Bundle field keys of the media classes: a field number written in the largest radix. */
public final class FieldKeys {
    private FieldKeys() {
    }

    public static String of(int field) {
        return Integer.toString(field, Character.MAX_RADIX);
    }
}
