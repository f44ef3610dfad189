/*
 * Joins a label, a separator and a second label into one line (the settings summaries).
 */
package unnamed;

public final class TextConcat {
    private TextConcat() {
    }

    public static String concat(String debut, String separateur, String fin) {
        return debut + separateur + fin;
    }
}
