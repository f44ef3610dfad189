/*
 * The four values a ParcelableSettings carries (MediaUtil.createDefault gives -1, -1, 0, true).
 */
package unnamed;

public final class SettingsParams {
    public final int first;
    public final int second;
    public final int third;
    public final boolean flag;

    public SettingsParams(int first, int second, int third, boolean flag) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }
}
