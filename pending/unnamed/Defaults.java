package unnamed;

public abstract class Defaults {
    public static final int NONE;

    static {
        NONE = 0;
        // Reading the field makes BaseDefaults initialize first.
        int base = BaseDefaults.NONE;
    }
}
