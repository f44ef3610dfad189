package unnamed;

import java.util.regex.Pattern;

/** Cast helpers: a, the pattern of a language tag ("fr", "fr-BE"). */
public final class tk {
    public static final Pattern a = Pattern.compile("[a-zA-Z]{2,8}(-[a-zA-Z0-9]{1,8})*");

    private tk() {
    }
}
