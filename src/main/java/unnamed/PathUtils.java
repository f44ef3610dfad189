package unnamed;

import java.util.regex.Matcher;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

/** Regular-expression search helpers. */
public final class PathUtils {
    private PathUtils() {
    }

    /** The first match at or after from in input, or null when there is none. */
    public static MatchResult findNext(Matcher matcher, int from, CharSequence input) {
        return new Regex(matcher.pattern()).find(input, from);
    }
}
