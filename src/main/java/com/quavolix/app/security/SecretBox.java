/*
 * Encrypts and decrypts short strings with an AES-256 key kept in the Android Keystore under a
 * fixed alias. Both encrypt and decrypt get the key through getOrCreateKey, which reads it from
 * the KeyStore returned by getKeyStore and generates it on first use. A stored value is the GCM IV
 * and the ciphertext with its tag, each Base64-encoded without line wraps and joined by a dot.
 * Encryption failures surface as SecretBoxUnavailableException, while decryption failures of any
 * kind come back as null.
 */
package com.quavolix.app.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import unnamed.LazyValeur;
import unnamed.StringUtils;
import kotlin.text.Charsets;

// Chiffrement local des identifiants : la clé AES est créée et conservée par le Keystore
// Android, chaque secret est chiffré en AES/GCM et stocké sous la forme « iv.chiffré » en Base64.
public final class SecretBox {
    /**
     * Name of the Keystore entry. Changing it leaves every stored secret unreadable: decrypt would
     * then generate a fresh key, GCM authentication would fail, and the result would be null.
     */
    private final String alias = "quavolix.app.connection.v1";
    /**
     * Holds the value that getKeyStore casts to KeyStore, so that value must be a KeyStore
     * instance.
     */
    private final LazyValeur keyStoreLazy = new LazyValeur(SecretBox::openKeyStore);

    private KeyStore getKeyStore() {
        Object objet = keyStoreLazy.getValue();
        // Throws a NullPointerException here if the held value is null, before the cast.
        objet.getClass();
        return (KeyStore) objet;
    }

    /**
     * Opens the AndroidKeyStore provider. load(null) must run before any entry can be read, and
     * this keystore takes no stream. Checked exceptions are rethrown unchanged through rethrow.
     */
    private static KeyStore loadKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the secret key stored under alias, or generates one limited to encrypt/decrypt. An
     * entry of another kind is treated as absent, so a new key is then generated under the same
     * alias.
     */
    private SecretKey getOrCreateKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        KeyStore ks = getKeyStore();
        Key existing = ks.getKey(alias, null);
        if (!(existing instanceof SecretKey)) {
            existing = null;
        }
        SecretKey clePrecedente = (SecretKey) existing;
        if (clePrecedente != null) {
            return clePrecedente;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // These settings must match the AES/GCM/NoPadding transformation used by encrypt and
        // decrypt. The Keystore rejects a cipher whose block mode or padding the key was not
        // authorized for.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        spec.getClass();
        generator.init(spec);
        SecretKey generateKey = generator.generateKey();
        generateKey.getClass();
        return generateKey;
    }

    // Déchiffre un secret « iv.chiffré » ; null si l'entrée est vide, mal formée ou illisible.
    public final String decrypt(String str) {
        // Blank input, as well as null, gives null without touching the Keystore.
        if (str == null || StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // Exactly two dot-separated pieces are required, the IV first and then the ciphertext
            // with its tag. Any other count gives null.
            List<String> parts = StringUtils.split(str, new char[]{'.'}, 2, 2);
            if (parts.size() != 2) {
                return null;
            }
            // Flag 2 is Base64.NO_WRAP, the same flag encrypt uses, so the pieces carry no line
            // breaks.
            byte[] iv = Base64.decode(parts.get(0), 2);
            byte[] ciphertext = Base64.decode(parts.get(1), 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE, and the 128-bit tag length matches the GCM default tag that
            // encrypt produces. A tampered value or a wrong key fails in doFinal and ends in the
            // catch, giving null.
            cipher.init(2, getOrCreateKey(), new GCMParameterSpec(128, iv));
            byte[] doFinal = cipher.doFinal(ciphertext);
            doFinal.getClass();
            Charset charset = Charsets.UTF_8;
            return new String(doFinal, charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null stays null. Any failure, including creating the key, is wrapped in
     * SecretBoxUnavailableException instead of returning a value.
     */
    public final String encrypt(String str) {
        if (str == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is ENCRYPT_MODE. No IV is passed, so the cipher picks a fresh random one on
            // each call, and that IV must be saved with the ciphertext for decrypt to work.
            cipher.init(1, getOrCreateKey());
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            bytes.getClass();
            byte[] doFinal = cipher.doFinal(bytes);
            // Produces "base64(iv).base64(ciphertext+tag)", the exact layout that decrypt splits
            // on the dot.
            return Base64.encodeToString(cipher.getIV(), 2) + "." + Base64.encodeToString(doFinal, 2);
        } catch (Exception e) {
            throw new SecretBoxUnavailableException(e);
        }
    }

    /**
     * Opens a new AndroidKeyStore instance through loadKeyStore on every call.
     */
    public static KeyStore openKeyStore() {
        return loadKeyStore();
    }

    // Relance une exception vérifiée sans la déclarer.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a caller write "throw rethrow(e)" without declaring the
        // checked exception. The method never returns normally.
        throw (T) thrown;
    }
}
