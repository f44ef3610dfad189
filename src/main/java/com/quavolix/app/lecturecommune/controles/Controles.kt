/*
 * Turns each part of a startup or monitoring check into a plain-language line: a Verdict (a badge
 * plus a translated label), the part name and optional figures, joined with " · ", with one line
 * per part. The helpers are pure. demarrageAFaire says a new startup check is due when either the
 * boot code or the day has changed. secondes formats durations: 2500 ms gives "2,5 s" with the
 * French decimal comma, while 12345 ms gives "12 s" and 3000 ms gives "3 s".
 */
package com.quavolix.app.lecturecommune.controles

import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * Les contrôles du démarrage et de la surveillance : un verdict en mots simples pour chaque
 * partie du contrôle.
 */
object Controles {

    /** Le verdict d'une partie, avec sa pastille. */
    enum class Verdict(val pastille: String) {
        FONCTIONNE("🟢"),
        PAS_SERVI("⚪"),
        ANOMALIE("🔴"),
        PRET("🔵"),
        MESURE("📋");

        /**
         * The label is looked up through Tr.t on each call, so it is not fixed in the constant.
         */
        fun texte(): String = when (this) {
            FONCTIONNE -> Tr.t("a fonctionné")
            PAS_SERVI -> Tr.t("n'a pas servi")
            ANOMALIE -> Tr.t("anomalie")
            PRET -> Tr.t("prêt")
            MESURE -> Tr.t("mesure")
        }

        /**
         * lire matches on the enum name as stored, so null, a blank or an unknown name gives null.
         */
        companion object {
            /** Le verdict stocké, si son nom existe encore : null sinon. */
            fun lire(nom: String?): Verdict? = entries.firstOrNull { it.name == nom }
        }
    }

    /** Une partie du contrôle, son verdict, et quelques chiffres pour expliquer l'ensemble. */
    data class Ligne(val partie: String, val verdict: Verdict, val chiffres: String)

    /**
     * Faut-il inscrire le contrôle du démarrage ? Oui dès que le [code] ou le [jour] diffère
     * de celui du dernier démarrage inscrit.
     */
    fun demarrageAFaire(codePrecedent: Long, code: Long, jourPrecedent: String?, jour: String): Boolean =
        code != codePrecedent || jourPrecedent != jour

    /** Le texte d'une ligne : partie, verdict et chiffres non vides, séparés par « · ». */
    fun texte(ligne: Ligne): String = listOf(ligne.partie, ligne.verdict.texte(), ligne.chiffres)
        .filter { it.isNotBlank() }.joinToString(" · ")

    /** Une durée en secondes : au dixième sous 10 s quand elle n'est pas ronde. */
    fun secondes(ms: Long): String =
        if (ms % 1000 == 0L || ms >= 10000) "${ms / 1000} s" else String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)

    /** Le verdict d'une partie, d'après une anomalie relevée et son fonctionnement. */
    fun verdict(anomalie: Boolean, fonctionne: Boolean): Verdict = when {
        // Anomaly wins, so verdict(true, true) is ANOMALIE, and only verdict(false, false) gives
        // PAS_SERVI.
        anomalie -> Verdict.ANOMALIE
        fonctionne -> Verdict.FONCTIONNE
        else -> Verdict.PAS_SERVI
    }

    /** Le texte d'un ensemble de lignes, une par ligne. */
    fun texte(lignes: List<Ligne>): String =
        lignes.joinToString("\n", transform = ::texte)
}
