/*
 * Builds two views of one cache state from the same readings: a text line and a
 * SuiviPause.ReleveCache. Both rank the provider state in the same order: failure, end of stream,
 * reconnection, full ring, throttled, then silence or receiving. A change to one ranking must
 * therefore be made in the other.
 */
package com.quavolix.app.lofareplay;

import java.util.Locale;

public final class CacheReplayRelevesKt {

    // Résumé lisible de l'état du cache : avance sur disque, état du
    // fournisseur, débit vidéo et nombre de reconnexions.
    public static final String instantane(CacheReplay replay) {
        Double avance = null;

        try {
            // avanceS$app may throw. Any error leaves avance null, which is shown as "?".
            avance = replay.avanceS$app();
        } catch (Throwable ignore) {
        }

        // octets → Mo
        long disqueMo = replay.getAnneau$app().disponibles() / 1048576L;

        long maintenantMs = ((Number) replay.getHorloge$app().invoke()).longValue();

        long ageMs = 0;

        long attenduAge = maintenantMs - replay.getDerniereReceptionMs$app();

        // A negative age, when the clock reads earlier than the last reception, counts as 0.
        if (attenduAge >= 0) {
            ageMs = attenduAge;
        }

        long ageS = ageMs / 1000;

        String fournisseur;

        if (replay.getEchec$app() != null) {
            fournisseur = "abandon";
        } else if (replay.getFini$app()) {
            fournisseur = "fin du flux";
        } else if (replay.getReconnexionEnCours()) {
            fournisseur = "reconnexion en cours";
        } else if (replay.getEtatPlein$app()) {
            fournisseur = "anneau plein (lecture en pause)";
        } else if (replay.getEnPacage$app()) {
            fournisseur = "connexion active (lecture ralentie)";
        } else {
            // Silence is reported from 3 whole seconds on: 2999 ms gives 2 s and "reçoit", while
            // 3000 ms gives "silence depuis 3 s".
            fournisseur = ageS >= 3 ? "silence depuis " + ageS + " s" : "reçoit";
        }

        Number debit = replay.debitVideoOctetsParS$app();

        String kbit = null;

        // A missing rate and a null from kbit$app both end up as "?".
        if (debit != null) {
            kbit = replay.kbit$app(debit.doubleValue());
        }

        if (kbit == null) {
            kbit = "?";
        }

        String disque = "?";

        if (avance != null) {
            // %.0f rounds to whole seconds, so 12.6 gives "13 s".
            disque = String.format(Locale.FRANCE, "%.0f", avance) + " s";
        }

        int reconnexions = replay.getReconnexionsFaites();

        return "disque " + disque + " (" + disqueMo
                + " Mo) · fournisseur : " + fournisseur
                + " · vidéo " + kbit
                + " kbit/s · reconnexions " + reconnexions;
    }

    // Relevé structuré : même calcul que [instantane], en champs typés.
    public static final SuiviPause.ReleveCache releve(CacheReplay replay) {
        Double avance = null;

        try {
            avance = replay.avanceS$app();
        } catch (Throwable ignore) {
        }

        long maintenantMs = ((Number) replay.getHorloge$app().invoke()).longValue();

        long ageMs = 0;

        long attenduAge = maintenantMs - replay.getDerniereReceptionMs$app();

        if (attenduAge >= 0) {
            ageMs = attenduAge;
        }

        long ageS = ageMs / 1000;

        SuiviPause.EtatCache etat;

        if (replay.getEchec$app() != null) {
            etat = SuiviPause.EtatCache.ABANDON;
        } else if (replay.getFini$app()) {
            etat = SuiviPause.EtatCache.FIN;
        } else if (replay.getReconnexionEnCours()) {
            etat = SuiviPause.EtatCache.RECONNEXION;
        } else if (replay.getEtatPlein$app()) {
            etat = SuiviPause.EtatCache.PLEIN;
        } else if (replay.getEnPacage$app()) {
            etat = SuiviPause.EtatCache.RALENTI;
        } else {
            etat = ageS >= 3 ? SuiviPause.EtatCache.SILENCE : SuiviPause.EtatCache.RECOIT;
        }

        // Unlike the text line, this carries the reopened-minute time, and leaves out disk size
        // and video rate.
        return new SuiviPause.ReleveCache(
                avance,
                etat,
                replay.getReconnexionsFaites(),
                replay.getMinuteRouverteMs()
        );
    }
}
