package unnamed;

import java.util.regex.Matcher;

/** Regular-expression search helpers. */
public final class PathUtils {
    private PathUtils() {
    }

    /** The first match at or after from in input, or null when there is none. */
    public static RegexMatchResult findNext(Matcher matcher, int from, CharSequence input) {
        return matcher.find(from) ? new RegexMatchResult(matcher, input) : null;
    }
}
