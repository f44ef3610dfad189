/*
 * Declares two-operand long arithmetic, single-value conversions to long or DurationSpan, and two
 * no-argument queries, and leaves all behaviour to implementations.
 */
package unnamed;

public interface TimeArithmetic {
    public long add(long first, long second);

    public long subtract(long first, long second);

    public long divide(long first, long second);

    public long takeWhole(long first, long second);

    public long remaining();

    public DurationSpan toDuration(long value);

    public long toLong(long value);

    public long multiply(long first, long second);

    public long adjust(long value);

    public boolean isEmpty();
}
