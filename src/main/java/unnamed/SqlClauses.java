/*
 * Repeats an SQL clause a number of times, through the Kotlin standard library.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class SqlClauses {
    private SqlClauses() {
    }

    public static String whenThen(int nombre, String clause) {
        return StringsKt.repeat(clause, nombre);
    }
}
