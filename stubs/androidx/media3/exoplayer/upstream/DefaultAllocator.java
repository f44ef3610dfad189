// Stand-in for media3's DefaultAllocator, which no registry here serves: counts the bytes handed out
// (the stand-in player loads nothing, so the count stays as set).
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;
    private int totalBytesAllocated;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return totalBytesAllocated;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
