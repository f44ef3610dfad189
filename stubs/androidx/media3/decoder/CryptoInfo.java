// Stand-in for media3's CryptoInfo, which no registry here serves: the encryption data of one sample.
package androidx.media3.decoder;

public final class CryptoInfo {
    public byte[] iv;
    public byte[] key;
    public int mode;
    public int numSubSamples;
}
