/*
 * Remembers an external guide that matched no local channel, so that it can be paused for seven
 * days instead of being read again. sansProgrammeSansObjet detects the case,
 * etatFinalApresPlusieursAdresses reduces the outcomes of several addresses to one detail string,
 * and estSansObjet and enPause recognise either of the two details later. Both details set the
 * same pause.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

import unnamed.EqualsUtil;

/**
 * Mémoire d'un guide externe dont aucun canal local ne correspond : il est mis en
 * pause plutôt que relu à chaque fois.
 */
public final class GuideSansChaine {
	private GuideSansChaine() {}

    public static final GuideSansChaine INSTANCE = new GuideSansChaine();

    public static final long PAUSE_MS = 7L * 24 * 60 * 60 * 1000;
    public static final String DETAIL_AUCUNE_CHAINE = "Aucune chaîne reliée au catalogue";

    /** Vrai quand rien n'a été retenu, sans canal, et que la couverture reste sous le seuil. */
    public boolean sansProgrammeSansObjet(boolean rien, int canaux, int indexes, int garde) {
        // For example, rien false, no channels and 3 indexed entries against a threshold of 5
        // gives true; any channel above 0 gives false.
        return !rien && canaux <= 0 && indexes < garde;
    }

    /**
     * Après plusieurs adresses : l'absence de chaîne l'emporte sur la couverture
     * insuffisante ; sinon rien.
     */
    public String etatFinalApresPlusieursAdresses(List<? extends IssueImport> issues) {
        // The order of the tests gives AUCUNE_CHAINE priority whenever it appears among the
        // outcomes.
        if (issues.contains(IssueImport.AUCUNE_CHAINE)) return DETAIL_AUCUNE_CHAINE;
        if (issues.contains(IssueImport.SANS_OBJET)) return DETAIL_COUVERTURE_INSUFFISANTE;
        return null;
    }

    /** Vrai pour l'un des deux détails d'un guide sans objet. */
    public boolean estSansObjet(String detail) {
        return EqualsUtil.areEqual(detail, DETAIL_AUCUNE_CHAINE)
            || EqualsUtil.areEqual(detail, DETAIL_COUVERTURE_INSUFFISANTE);
    }

    public static final String DETAIL_COUVERTURE_INSUFFISANTE = "Couverture externe insuffisante";

    /** Vrai pendant la pause d'un guide sans objet. */
    public boolean enPause(boolean encadre, String detail, long derniereRecherche, long maintenant) {
        if (encadre && estSansObjet(detail)) {
            // The pause lasts while the elapsed time is in [0, seven days); a future search time
            // gives no pause.
            long restant = maintenant - derniereRecherche;
            return 0L <= restant && restant < PAUSE_MS;
        }
        return false;
    }
}
