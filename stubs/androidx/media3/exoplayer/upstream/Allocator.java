// Stand-in for media3's Allocator, which no registry here serves: the memory the loaded media takes.
package androidx.media3.exoplayer.upstream;

public interface Allocator {
    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
