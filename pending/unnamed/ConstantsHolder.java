package unnamed;

public abstract class ConstantsHolder {
    public static final int DEFAULT_VALUE;

    static {
        // Reading the field triggers BaseConstants' static initialization.
        int i = BaseConstants.NONE;
        DEFAULT_VALUE = 0;
    }
}
