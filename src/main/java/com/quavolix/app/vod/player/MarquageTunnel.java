/*
 * Pure rules for marking a tunnel, with lists of titles treated as values: each operation returns
 * the list to store next. ajouter appends a title only if it is absent and caps the list,
 * apresReglage can restart it empty, and marque decides from the number of distinct titles.
 * empreinte turns a name into a short lowercase hex SHA-256 prefix.
 */
package com.quavolix.app.vod.player;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.StringUtils;
import kotlin.text.Charsets;

/**
 * Règles du marquage d'un tunnel : une courte liste des derniers titres gardés, et des empreintes
 * SHA-256 abrégées.
 */
public final class MarquageTunnel {
    public static final MarquageTunnel INSTANCE = new MarquageTunnel();

    /** Nombre de titres distincts à partir duquel le tunnel est marqué. */
    public static final int TITRES_POUR_MARQUER = 2;

    /** Nombre d'entrées gardées au plus. */
    private static final int MAXI_GARDES = 8;

    private MarquageTunnel() {
    }

    /**
     * Après un réglage qui le demande, la liste repart vide.
     */
    public final List<String> apresReglage(List<String> gardesPrec, boolean grandesMarques) {
        final List<String> gardesPrec2 = gardesPrec;
        gardesPrec2.getClass();
        // When grandesMarques is false, the same list instance comes back unchanged.
        return grandesMarques ? EmptyList.INSTANCE : gardesPrec2;
    }

    /**
     * Ajoute un titre qui n'y est pas encore, en gardant au plus {@link #MAXI_GARDES} entrées.
     */
    public final List<String> ajouter(List<String> gardesPrec, String titre) {
        final List<String> gardesPrec2 = gardesPrec;
        gardesPrec2.getClass();
        final String titre2 = titre;
        titre2.getClass();
        // A title already present returns the same list, so a repeated title never pushes out
        // older ones; otherwise the title is appended and keepAtMost trims the result to 8
        // entries.
        return gardesPrec2.contains(titre2) ? gardesPrec2
                : CollectionUtils.takeLast(MAXI_GARDES,
                CollectionUtils.plus(gardesPrec2, titre2));
    }

    public final boolean marque(List<String> garde) {
        final List<String> garde2 = garde;
        garde2.getClass();
        // Duplicates are removed before counting, so ["a","a"] counts 1 and is not marked, while
        // ["a","b"] counts 2 and is.
        return CollectionUtils.toList(CollectionUtils.toMutableSet(garde2)).size() >= TITRES_POUR_MARQUER;
    }

    /**
     * Empreinte SHA-256 du nom en hexadécimal, réduite à 12 caractères.
     */
    public final String empreinte(String nom) {
        try {
            final String nom2 = nom;
            nom2.getClass();
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            final byte[] octets = nom2.getBytes(Charsets.UTF_8);
            octets.getClass();
            final byte[] digest = sha.digest(octets);
            digest.getClass();
            final StringBuilder builder = new StringBuilder();
            // The separator is empty, so the 32 digest bytes become 64 hex characters with nothing
            // between them, and StringUtils.take then keeps 12.
            String separateur = "";
            builder.append((CharSequence) separateur);
            int rang = 0;
            for (byte octet : digest) {
                rang++;
                if (rang > 1) {
                    builder.append((CharSequence) separateur);
                }
                builder.append(hexaOctet(octet));
            }
            builder.append((CharSequence) "");
            return StringUtils.take(12,
                    builder.toString());
        } catch (Throwable t) {
            // Any failure, including an unavailable algorithm or a null name, is rethrown
            // unchanged and unchecked.
            throw rethrow(t);
        }
    }

    private static CharSequence hexaOctet(byte octet) {
        // Each byte becomes two lowercase hex digits with a leading zero, so 10 gives "0a"; %x on
        // a Byte prints negative values unsigned, so -1 gives "ff".
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(octet)}, 1));
    }

    /** Relance l'exception telle quelle, sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave empreinte without a throws clause.
        throw (T) thrown;
    }
}
