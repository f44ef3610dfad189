/*
 * Builds the guide file names and the keys of one provider, keeps the legacy names and keys shared
 * by all providers, and derives a short tag from a provider and a source path. Per-provider names
 * add the provider to the legacy base name before the extension. Per-provider keys add it after a
 * pipe. etiquette hashes the normalized inputs with SHA-256 and keeps a hex prefix.
 */
package com.quavolix.app.epgcore.internal;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import kotlin.text.Charsets;
import unnamed.OctetHexFormatter;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Les noms de fichiers et les clés du guide d'un fournisseur, ainsi que les anciens noms et
 * anciennes clés communs à tous les fournisseurs.
 */
public final class AbonnementGuide {
    public static final AbonnementGuide INSTANCE = new AbonnementGuide();
    public static final String ANCIENNE_CLE_ENCODAGE = "partiel_encodage";
    public static final String ANCIENNE_CLE_VALIDATEUR = "partiel_validateur";
    public static final String ANCIEN_COMPLET = "guide-fournisseur-a-lire.xml";
    public static final String ANCIEN_COUPE = "guide-fournisseur-a-lire-coupe.xml";
    public static final String ANCIEN_PARTIEL = "guide-fournisseur-partiel.xml";
    public static final List<String> ANCIENNES_CLES;
    public static final List<String> ANCIENS_NOMS;

    private AbonnementGuide() {
    }

    static {
        // The legacy lists are built once; ANCIENS_NOMS follows the same order as nomsDe: partial,
        // complete, cut.
        List<String> listOfNotNull = ArrayUtils.listOf(new String[]{"guide-fournisseur-partiel.xml", "guide-fournisseur-a-lire.xml", "guide-fournisseur-a-lire-coupe.xml"});
        List listOfNotNull2 = ArrayUtils.listOf(new String[]{ANCIENNE_CLE_ENCODAGE, ANCIENNE_CLE_VALIDATEUR});
        ANCIENS_NOMS = listOfNotNull;
        ANCIENNES_CLES = listOfNotNull2;
    }

    /** Un octet en deux chiffres hexadécimaux minuscules. */
    public static CharSequence etiquetteOctet(byte b) {
        // Masking with 0xff turns the signed byte into 0..255 before formatting, so byte -1 gives
        // "ff" and 10 gives "0a".
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xff)}, 1));
    }

    public final String cleEncodage(String fournisseur) {
        // Example: provider "p1" gives "partiel_encodage|p1"; cleValidateur follows the same
        // pattern.
        return "partiel_encodage|".concat(fournisseur);
    }

    public final String cleValidateur(String fournisseur) {
        return "partiel_validateur|".concat(fournisseur);
    }

    public final List<String> clesDe(String fournisseur) {
        return ArrayUtils.listOf(new String[]{cleEncodage(fournisseur), cleValidateur(fournisseur)});
    }

    public final boolean estDe(String nom, String fournisseur) {
        // True only for the exact partial, complete or cut file name of this provider; legacy
        // names without a provider never match.
        return nomsDe(fournisseur).contains(nom);
    }

    /**
     * Les huit premiers octets, en hexadécimal, du SHA-256 de « fournisseur|chemin|encodage »,
     * chemin et encodage épurés de leurs blancs.
     */
    public final String etiquette(String fournisseur, String chemin, String encodage) {
        try {
            // A null encoding or path counts as empty, so a tag is still produced.
            if (encodage == null) {
                encodage = "";
            }
            // Besides trimming blanks, trailing slashes are removed from the path, so " /a/b/ "
            // and "/a/b" give the same tag.
            String joinWithSeparators = ThemeColors.concat(fournisseur, "|", StringUtils.trimEnd(StringUtils.trim(chemin == null ? "" : chemin).toString(), '/'), "|", StringUtils.trim(encodage).toString());
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = joinWithSeparators.getBytes(Charsets.UTF_8);
            byte[] digest = messageDigest.digest(bytes);
            // Eight digest bytes give sixteen hex characters.
            return CollectionUtils.joinToString(ArrayUtilsBase.takeBytes(digest, 8), "", null, null, new OctetHexFormatter((byte) 0), 30);
        } catch (Throwable erreur) {
            // Any failure, such as SHA-256 not being available, is rethrown unchanged without
            // being declared.
            throw rethrow(erreur);
        }
    }

    public final List<String> getANCIENNES_CLES() {
        return ANCIENNES_CLES;
    }

    public final List<String> getANCIENS_NOMS() {
        return ANCIENS_NOMS;
    }

    public final String nomComplet(String fournisseur) {
        // Example: provider "p1" gives "guide-fournisseur-a-lire-p1.xml".
        return "guide-fournisseur-a-lire-" + fournisseur + ".xml";
    }

    public final String nomCoupe(String fournisseur) {
        return "guide-fournisseur-a-lire-coupe-" + fournisseur + ".xml";
    }

    public final String nomPartiel(String fournisseur) {
        return "guide-fournisseur-partiel-" + fournisseur + ".xml";
    }

    public final List<String> nomsDe(String fournisseur) {
        return ArrayUtils.listOf(new String[]{nomPartiel(fournisseur), nomComplet(fournisseur), nomCoupe(fournisseur)});
    }

    /** Relance l'erreur telle quelle, sans la déclarer. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
