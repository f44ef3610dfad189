/*
 * Wraps a reference to the next() function of a match result as a one-argument function, with NEXT
 * as the shared instance. invoke casts its argument, fails with NullPointerException on null
 * through getClass, and returns the following match from RegexMatchResult.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class MatchNextFunction extends FunctionReferenceBase implements
        Function1 {
    public static final MatchNextFunction NEXT;

    static {
        NEXT = new MatchNextFunction(1, TextMatch.class, "next",
                "next()Lkotlin/text/MatchResult;", 0);
    }

    public MatchNextFunction(final int arity, final Class owner,
                             final String name, final String signature,
                             final int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(final Object java) {
        final TextMatch mr = (TextMatch) java;
        mr.getClass();
        return ((RegexMatchResult) mr).next();
    }
}
