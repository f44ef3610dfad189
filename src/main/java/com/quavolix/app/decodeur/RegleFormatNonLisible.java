/*
 * Decides whether to refuse a film before any decoder is opened. The format must be AVC with 10
 * bits or more, and no candidate may declare the profile. lecteurConcerne limits this to the film
 * and series players, and ligne writes the refusal in the same "DECODEUR key=value" style as the
 * dashboard line.
 */
package com.quavolix.app.decodeur;

import java.util.List;

/**
 * La logique pure du refus préventif : quand le format d'un film dépasse
 * TOUS les décodeurs de l'appareil (AVC 10 bits), le lecteur ne tente pas :
 * il annonce, en français lisible, qu'il refuse de lire avant même d'essayer.
 */
public final class RegleFormatNonLisible {

    /** Profil AVC High 10. */
    public static final int PROFIL_AVC_HIGH10 = 0x10;

    public static final RegleFormatNonLisible INSTANCE = new RegleFormatNonLisible();

    private RegleFormatNonLisible() {
    }

    /** Le format du film est-il concerné par cette règle : AVC 10 bits ou plus. */
    public boolean concerne(FormatImage format) {
        // Uses the same short codec name as the format key, so any MIME that reduces to "avc"
        // qualifies; bits are taken from the format as given.
        return RegleFormat.INSTANCE.codecCourt(format.getMime()).equals("avc")
                && format.getBits() >= 10;
    }

    /** Seuls les lecteurs de films et de séries sont concernés. */
    public boolean lecteurConcerne(String lecteur) {
        // Exact, case-sensitive match on "film" or "serie"; a null lecteur throws
        // NullPointerException.
        return lecteur.equals("film") || lecteur.equals("serie");
    }

    /** Le refus, en lignes pour le récit. */
    public String ligne(String format, String lecteur, String raison, boolean dejaReconnu) {
        var suffixe = dejaReconnu ? " (film déjà reconnu non lisible sur cet appareil)" : "";
        return "DECODEUR format=" + format
                + " resultat=refuse_avant_lecture lecteur=" + lecteur + '\n'
                + "Refusé avant lecture : " + raison + '\n'
                + "Aucun décodeur de l'appareil ne déclare ce profil" + suffixe;
    }

    /**
     * Doit-on refuser AVANT l'ouverture ? Oui si le format est concerné et
     * qu'aucun candidat ne déclare le profil.
     */
    public boolean refuser(FormatImage format, List<CandidatDecodeur> candidats) {
        if (!concerne(format)) return false;
        // An empty list refuses, and one declaring candidate is enough to try the opening.
        if (candidats.isEmpty()) return true;
        for (CandidatDecodeur c : candidats) {
            if (c.getDeclare()) return false; // un décodeur déclare ce profil → on tente
        }
        return true;
    }
}
