// Stand-in for media3's ForwardingMediaCodecAdapter, which no registry here serves: hands every call on
// to the wrapped adapter.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodec;
import androidx.media3.decoder.CryptoInfo;

public abstract class ForwardingMediaCodecAdapter implements MediaCodecAdapter {
    private final MediaCodecAdapter delegate;

    protected ForwardingMediaCodecAdapter(MediaCodecAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public int dequeueInputBufferIndex() {
        return delegate.dequeueInputBufferIndex();
    }

    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
        return delegate.dequeueOutputBufferIndex(bufferInfo);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags) {
        delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        delegate.releaseOutputBuffer(index, render);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void release() {
        delegate.release();
    }
}
