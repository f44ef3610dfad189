/*
 * A text of the media helpers that AssetDataSource.read and DispatchTask3 read before their work,
 * so that the holder is loaded first; nothing sets or uses the value.
 */
package unnamed;

public final class LogTags {
    public static String value;

    private LogTags() {
    }
}
