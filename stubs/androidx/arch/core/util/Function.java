// Stand-in for androidx.arch.core's Function, which no registry here serves: a one-argument mapping.
package androidx.arch.core.util;

public interface Function<I, O> {
    O apply(I input);
}
