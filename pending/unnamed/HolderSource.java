/*
 * Holds one shared TaggedHolder of kind 18, whose payload starts as a DefaultPayload.
 */
package unnamed;

public interface HolderSource {
    public static final TaggedHolder SHARED = new TaggedHolder((byte) 18);
}
