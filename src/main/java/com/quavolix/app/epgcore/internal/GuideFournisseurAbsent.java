/*
 * Decides when a provider's guide should be treated as durably missing and skipped for a while.
 * reponseSansGuide and fichierSansProgramme detect an empty result. videLeAGarder keeps the time
 * of the first empty result across retries, and detailApresReponseVide turns that time into a
 * detail string that becomes DETAIL only on a second empty result at least 20 hours later. enPause
 * then skips that provider for seven days after its last search, and only when the stored detail
 * is DETAIL.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.EqualsUtil;
import unnamed.StringUtils;

/**
 * Mémoire des fournisseurs dont le guide est absent ou vide. L'absence durable n'est
 * retenue qu'après un second constat espacé.
 */
public final class GuideFournisseurAbsent {
	private GuideFournisseurAbsent() {}

    public static final GuideFournisseurAbsent INSTANCE = new GuideFournisseurAbsent();

    public static final long PAUSE_MS = 7L * 24 * 60 * 60 * 1000;
    public static final long ECART_CONFIRMATION_MS = 20L * 60 * 60 * 1000;
    /**
     * Below 2048 bytes, a response that is expected to be full counts as empty.
     */
    public static final long OCTETS_REPONSE_VIDE = 2L * 1024;
    public static final String DETAIL = "Pas de guide chez ce fournisseur";
    public static final String DETAIL_UNE_FOIS = "Guide du fournisseur vide une fois";

    /** Un fichier sans aucun programme. */
    public boolean fichierSansProgramme(int programmes) {
        return programmes <= 0;
    }

    /** Réponse réseau qui montre l'absence du guide : 404, 410 ou réponse trop courte. */
    public boolean reponseSansGuide(String erreur, long octets, boolean assezPleine) {
        // A null error becomes empty text, so only the size test can still flag the response.
        String texte = erreur != null ? erreur : "";
        // For example, "EPG HTTP 404" in the error gives true, and so does a 1500-byte response
        // when assezPleine is true.
        return StringUtils.contains(texte, "EPG HTTP 404", false)
            || StringUtils.contains(texte, "EPG HTTP 410", false)
            || (assezPleine && octets < OCTETS_REPONSE_VIDE);
    }

    /** Garde la date du premier constat de vide quand elle est valable. */
    public long videLeAGarder(long precedent, long maintenant) {
        // A previous time in the future, or one that is not positive, is replaced by now; for
        // example, (100, 50) gives 50 and (100, 150) gives 100.
        return precedent > 0 && maintenant >= precedent ? precedent : maintenant;
    }

    /** La première constatation n'active pas encore la pause durable. */
    public String detailApresReponseVide(long precedent, long maintenant) {
        // With a first empty result 21 hours ago this gives DETAIL; with no earlier result
        // (precedent 0) it gives the one-time detail.
        boolean dejaVideDepuisLongtemps = precedent > 0
            && maintenant - precedent >= ECART_CONFIRMATION_MS;
        return dejaVideDepuisLongtemps ? DETAIL : DETAIL_UNE_FOIS;
    }

    /** Vrai pendant la pause qui suit une absence confirmée. */
    public boolean enPause(boolean encadre, String detail, long derniereRecherche, long maintenant) {
        if (encadre && EqualsUtil.areEqual(detail, DETAIL)) {
            // A negative elapsed time, such as after the clock moved back, ends the pause instead
            // of extending it.
            long restant = maintenant - derniereRecherche;
            return 0L <= restant && restant < PAUSE_MS;
        }
        return false;
    }
}
