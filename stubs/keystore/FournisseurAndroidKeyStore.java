/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which a phone or TV has and this host
 * (Robolectric) lacks. It holds only what security/SecretBox calls: a KeyStore that keeps secret keys by
 * alias, in this process's memory, and an AES KeyGenerator that takes the KeyGenParameterSpec's alias and
 * key size and keeps the new key under that alias. The launcher and the tests install it with
 * Security.addProvider before the activity starts, as the device would have it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FournisseurAndroidKeyStore extends Provider {
    /**
     * Keys live only in this static map, so they last only as long as the process, while the
     * device's keystore keeps them across restarts.
     */
    private static final Map<String, SecretKey> CLES = new ConcurrentHashMap<>();

    public FournisseurAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", GenerateurAes.class.getName());
    }

    public static final class Magasin extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLES.get(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return CLES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLES.keySet()); }
        @Override public int engineSize() { return CLES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CLES.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Importing a key throws here, while the device's keystore accepts a secret key set with a
         * KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class GenerateurAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom hasard = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
            if (random != null) hasard = random;
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec expected"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec expected"); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] octets = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            hasard.nextBytes(octets);
            // A plain SecretKeySpec gives its bytes through getEncoded, while a key made in the
            // device's keystore stays inside it and gives null there.
            SecretKey cle = new SecretKeySpec(octets, "AES");
            CLES.put(spec.getKeystoreAlias(), cle);
            return cle;
        }
    }
}
