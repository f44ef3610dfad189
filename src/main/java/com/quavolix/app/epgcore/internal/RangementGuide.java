package com.quavolix.app.epgcore.internal;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.text.Charsets;
import unnamed.CollectionUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Clés de rangement du guide d'une chaîne : lien ({@code #lien:}), brut
 * choisi ({@code #choisi:}) ou empreinte du contenu ({@code #c:}).
 */
public final class RangementGuide {
    public static final String PREFIXE_CHOISI = "#choisi:";
    public static final String PREFIXE_CONTENU = "#c:";
    public static final String PREFIXE_LIEN = "#lien:";

    public static final RangementGuide INSTANCE = new RangementGuide();

    private RangementGuide() {
    }

    /**
     * Clé d'une chaîne : lien si c'est un pivot, null si elle est éjectée et
     * que sa source n'est pas choisie, sinon la clé de source.
     */
    public String cle(String idChaine, String cleDeSource, Set<String> pivots,
                      Set<String> ejectes, Set<String> choisis) {
        if (pivots.contains(idChaine)) {
            return PREFIXE_LIEN + idChaine;
        }
        if (ejectes.contains(idChaine) && !choisis.contains(cleDeSource)) {
            return null;
        }
        return cleDeSource;
    }

    /** Clé du brut choisi : le premier élément de la collection (vide si aucun). */
    public String cleChoisie(Collection<String> bruts) {
        String premier = CollectionUtils.firstOrNull(bruts);
        return PREFIXE_CHOISI + (premier != null ? premier : "");
    }

    /**
     * Clé déduite du contenu : SHA-1 des sorties, en hexadécimal, tronqué à
     * 24 caractères.
     */
    public String cleContenu(List<FusionGuide.Sortie> sorties) throws IOException, NoSuchAlgorithmException {
        String sep = "\u0001";
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        for (FusionGuide.Sortie sortie : sorties) {
            long debut = sortie.getDebut();
            long fin = sortie.getFin();
            String titre = sortie.getTitre();
            String description = sortie.getDescription();
            String source = sortie.getSource();
            String genre = sortie.getGenre();
            StringBuilder empreinte = new StringBuilder();
            empreinte.append(debut);
            empreinte.append(sep);
            empreinte.append(fin);
            ThemeColors.append(empreinte, sep, titre, sep, description);
            ThemeColors.append(empreinte, sep, source, sep, genre);
            empreinte.append("\u0002");
            byte[] bytes = empreinte.toString().getBytes(Charsets.UTF_8);
            bytes.getClass();
            sha1.update(bytes);
        }
        byte[] digest = sha1.digest();
        digest.getClass();
        StringBuilder hex = new StringBuilder();
        hex.append((CharSequence) "");
        int count = 0;
        for (byte b : digest) {
            count++;
            if (count > 1) {
                hex.append((CharSequence) "");
            }
            hex.append(hexByte(b));
        }
        hex.append((CharSequence) "");
        return PREFIXE_CONTENU + StringUtils.take(24, hex.toString());
    }

    private static CharSequence hexByte(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }
}
