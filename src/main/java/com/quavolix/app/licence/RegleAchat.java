/*
 * Turns the server's JSON verdict on a purchase into a Suite value and computes the SHA-256 hex
 * fingerprint of a token. Both are stateless and are reached through the INSTANCE singleton.
 */
package com.quavolix.app.licence;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.text.Charsets;

public final class RegleAchat {
    public static final RegleAchat INSTANCE = new RegleAchat();

    private RegleAchat() {}

    // Identifiant du produit vendu.
    public static final String PRODUIT = "licence_1_appareil";

    // Suite à donner à un achat.
    public enum Suite {
        ENVOI,
        DEBLOQUER,
        EN_ATTENTE,
        REFUSE,
        DEJA_UTILISE,
        PLUS_TARD,
        ANNULE,
        GOOGLE_INDISPONIBLE,
        REMBOURSE;

        /**
         * Built once from values(), so getEntries() returns the same list, in declaration order,
         * on every call.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    // Traduit la réponse JSON du serveur (champ "code") en suite à donner.
    // Une réponse absente, illisible ou inconnue donne PLUS_TARD.
    public static final Suite suite(String code) {
        if (code == null) return Suite.PLUS_TARD;

        JSONObject json;
        try {
            json = new JSONObject(code);
        } catch (Exception ignore) {
            return Suite.PLUS_TARD;
        }

        // Only the "code" field is read. A missing field becomes "" and falls to PLUS_TARD through
        // the default branch.
        String identifiant = json.optString("code", "");
        if (identifiant == null) return Suite.PLUS_TARD;

        // Matching is exact and case-sensitive: {"code":"refunded"} gives REMBOURSE, but
        // {"code":"OK"} gives PLUS_TARD.
        switch (identifiant) {
            case "pending":
                return Suite.EN_ATTENTE;
            case "other_device":
            case "already_used":
                return Suite.DEJA_UTILISE;
            case "invalid_token":
            case "not_purchased":
                return Suite.REFUSE;
            case "revoked":
            case "refunded":
                return Suite.REMBOURSE;
            case "ok":
                return Suite.DEBLOQUER;
            default:
                return Suite.PLUS_TARD;
        }
    }

    // Empreinte SHA-256 du texte (UTF-8), en hexadécimal minuscule.
    public static final String empreinte(String token) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A null token throws on getBytes before any hashing. SHA-256 always yields 32 bytes, so
        // the result is always 64 characters long.
        byte[] octets = digest.digest(token.getBytes(Charsets.UTF_8));
        StringBuilder hexa = new StringBuilder(octets.length * 2);
        for (byte octet : octets) {
            hexa.append(octetEnHexa(octet));
        }
        return hexa.toString();
    }

    private static final CharSequence octetEnHexa(byte value) {
        // A Byte formatted with %x is printed unsigned, so -1 gives "ff" and 10 gives "0a". The 02
        // width keeps every byte at exactly two digits.
        return String.format("%02x", new Object[]{value});
    }
}
