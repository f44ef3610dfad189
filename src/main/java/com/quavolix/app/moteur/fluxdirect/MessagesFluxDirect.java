/*
 * Builds the French text lines for the direct-stream journal. libelle gives a channel and provider
 * label. connexion summarises a new connection: the discarded tracks, the common offset, and how a
 * clock change was handled. describePiste and genre render each discarded track.
 */
package com.quavolix.app.moteur.fluxdirect;

import androidx.annotation.NonNull;

import unnamed.CollectionUtils;
import unnamed.ErreurImpossible;
import unnamed.EqualsUtil;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Les messages du flux direct pour le journal des contrôles.
 */
public final class MessagesFluxDirect {

    private MessagesFluxDirect() {
    }

    public static final MessagesFluxDirect INSTANCE = new MessagesFluxDirect();

    @NonNull
    public final String libelle(@NonNull String canal, @NonNull String operateur) {
        // Empty values become "?"; for example, libelle("", "X") gives "chaîne ? · fournisseur X".
        if (StringUtils.isEmpty(canal)) {
            canal = "?";
        }
        if (StringUtils.isEmpty(operateur)) {
            operateur = "?";
        }
        return "chaîne " + canal + " · fournisseur " + operateur;
    }

    @NonNull
    public final String connexion(@NonNull FluxPistes.BilanConnexion bilan) {
        String obj;
        // Tracks are separated by " | ", each one rendered by describePiste.
        String texte = CollectionUtils.joinToString(bilan.getPistes(), " | ", null, null,
                piste -> describePiste(piste), 30);
        // An empty joined text is replaced by "aucune piste".
        if (StringUtils.isEmpty(texte)) {
            texte = "aucune piste";
        }
        Number decalage = bilan.getDecalageMs();
        if (decalage != null) {
            obj = ThemeColors.concat(" · décalage commun ", decalage.longValue(), " ms");
        } else {
            obj = " · sans décalage";
        }
        String repere = bilan.getRepere();
        // A repere of "contenu" or "aucun" adds a clock-change note; any other value adds nothing.
        return ThemeColors.concat("flux direct, nouvelle connexion : ", texte, obj, EqualsUtil.areEqual(repere, "contenu") ? " · horloge changée, reprise trouvée sur le contenu" : EqualsUtil.areEqual(repere, "aucun") ? " · horloge changée, aucun repère, suite directe" : "");
    }

    private static final CharSequence describePiste(FluxPistes.PisteJetee piste) {
        // Renders the track's genre word, PID, discarded packet count and duration in
        // milliseconds.
        return ThemeColors.append(new StringBuilder().append(INSTANCE.genre(piste.getGenre())).append(" ").append(piste.getPid()).append(" : ").append(piste.getPaquets()), " paquets jetés, ", piste.getDureeMs(), " ms").toString();
    }

    private final String genre(TablesTs.Genre genre) {
        switch (genre)
        {
            case SON: return "son";
            case IMAGE: return "image";
            case AUTRE: return "autre";
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
