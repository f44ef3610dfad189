/*
 * Static setup sets NONE to 0 and reads Defaults.EMPTY, which forces Defaults to initialize.
 */
package unnamed;

public abstract class BaseConstants {
    public static final int NONE;

    static {
        NONE = 0;
        int bytes = Defaults.NONE;
    }
}
