/*
 * A compiled regular expression that replaces its matches, handing on to kotlin.text.Regex.
 */
package unnamed;

import kotlin.text.Regex;

public final class QualityRegex {
    private final Regex regex;

    public QualityRegex(String pattern) {
        this.regex = new Regex(pattern);
    }

    public final String replaceMatches(CharSequence texte, String remplacement) {
        return regex.replace(texte, remplacement);
    }
}
