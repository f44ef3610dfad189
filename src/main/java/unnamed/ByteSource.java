/*
 * Defines a single method for reading up to length bytes into a caller's buffer at offset.
 */
package unnamed;

public interface ByteSource {
    int read(byte[] buffer, int offset, int length);
}
