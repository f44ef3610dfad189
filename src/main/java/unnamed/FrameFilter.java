/*
 * Which ID3 frames a MetadataPeeker keeps (media3's ID3 frame predicate); FrameFilters holds the
 * two that MediaUtil.peekMetadata chooses from.
 */
package unnamed;

public interface FrameFilter {
}
