/*
 * Turns a licence state and a reference instant into a flat Carte value holding a tint, a title, a
 * day count, an anchor line, a badge, progress-bar figures and an anchor date. carte() branches on
 * EtatLicence.situation. It relies on date(), aUneHeure() and memeJour() to choose the anchor
 * line, and on carteBarre() to clamp the used-days figure. couleurs() maps a tint to its two
 * gradient ends, and prix() formats the price independently of the card. Nothing is stored between
 * calls, but date() and memeJour() read the default time zone, so the same input can land on a
 * different day on another device.
 */
package com.quavolix.app.licence

import java.math.BigDecimal
import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale

/**
 * Vue « tout-en-un » de l'état de licence : calcul des nombres, teintes et libellés affichés.
 *
 * `object` pur, sans dépendance Android.
 */
object CarteLicence {

    /** Seuil d'alerte orange — inclus. J-2, J-1 et J-0 sont en orange, J-3+ en bleu. */
    const val SEUIL_ORANGE_JOURS = 2

    /** Teinte de la carte. */
    enum class Teinte { BLEU, ORANGE, ROUGE, VERT, GRIS }

    /** Titre de la carte. */
    enum class Titre {
        ENCORE_N_JOURS,       // essai en cours, plus d'un jour restant
        JOURS_OFFERTS,        // essai pas commencé
        DERNIER_JOUR,         // essai en cours, au plus un jour restant
        ESSAI_TERMINE,
        LICENCE_ACTIVE,
        LICENCE_REVOQUEE,
        NON_VERIFIEE,
    }

    /** Ligne d'ancre de la carte. */
    enum class Ligne {
        JUSQU_AU,               // date de fin d'essai connue
        DES_QUE_LISTE,          // essai pas commencé
        AUJOURD_HUI_A,          // dernier jour, fin aujourd'hui avec une heure réelle
        ACTIVER_POUR_CONTINUER, // `enforce` ou `blocked`
        PAS_ENCORE_ACTIVES,     // ni `enforce` ni `blocked`
        PAYEE,                  // licence active
        SANS_REPONSE,           // aucun état de licence reçu
        RIEN,                   // date de fin non interprétable
    }

    /** Pastille en haut-droite de la carte. */
    sealed class Badge {
        object Aucun : Badge()
        object Coche : Badge()
        object Alerte : Badge()
        data class Jours(val jours: Int) : Badge()
    }

    /**
     * @param utilises jours consommés (= [total] − [jours] borné). `null` ⇒ la barre de
     *   progression est masquée.
     * @param total durée de l'essai ([EtatLicence.trialDays] si positive). `null` ⇒ id. masquée.
     * @param dateMs date absolue de l'ancre en ms-epoch. `null` ⇒ date masquée.
     */
    data class Carte(
        val teinte: Teinte,
        val titre: Titre,
        val jours: Int,
        val ligne: Ligne,
        val badge: Badge,
        val utilises: Int?,
        val total: Int?,
        val dateMs: Long?,
    )

    /**
     * Construit la vue pour un état donné.
     *
     * @param etat état actuel — `null` si aucune vérification n'a encore abouti : carte
     *   neutre grise « non vérifiée ».
     * @param maintenantMs l'instant de référence en ms-epoch.
     */
    fun carte(etat: EtatLicence?, maintenantMs: Long): Carte {
        /**
         * A null state returns before any field is read, so the unverified card never triggers
         * date parsing.
         */
        if (etat == null) {
            return Carte(
                teinte = Teinte.GRIS,
                titre = Titre.NON_VERIFIEE,
                jours = 0,
                ligne = Ligne.SANS_REPONSE,
                badge = Badge.Aucun,
                utilises = null,
                total = null,
                dateMs = null,
            )
        }

        // On n'affiche `utilises` que si on connaît un `total` positif (sinon la barre n'a
        // pas de sens — on préfère la masquer que d'inventer un 0%/100%).
        val total = etat.trialDays.takeIf { it > 0 }
        /**
         * Parsed once and reused by the trial and ended branches. It is null when trialEnd matches
         * no accepted format, which hides the date and, for a running trial, selects Ligne.RIEN.
         */
        val finMs = date(etat.trialEnd)

        /**
         * The when is exhaustive over Situation, so a new situation needs its own branch here.
         * Each branch decides separately whether the bar and the date are shown.
         */
        return when (etat.situation) {
            // An active licence anchors on licenceDate instead of trialEnd and never shows the
            // progress bar.
            EtatLicence.Situation.ACTIVE -> Carte(
                teinte = Teinte.VERT,
                titre = Titre.LICENCE_ACTIVE,
                jours = 0,
                ligne = Ligne.PAYEE,
                badge = Badge.Coche,
                utilises = null,
                total = null,
                dateMs = date(etat.licenceDate),
            )

            EtatLicence.Situation.ESSAI -> {
                // Essai pas encore commencé : jours offerts, sans barre ni date.
                if (etat.essaiPasCommence) {
                    // A negative remaining count is shown as 0. This path returns early, so
                    // neither the bar nor the date is computed.
                    val jours = etat.trialDaysLeft.coerceAtLeast(0)
                    return Carte(
                        teinte = Teinte.BLEU,
                        titre = Titre.JOURS_OFFERTS,
                        jours = jours,
                        ligne = Ligne.DES_QUE_LISTE,
                        badge = Badge.Jours(jours),
                        utilises = null,
                        total = null,
                        dateMs = null,
                    )
                }
                val jours = etat.trialDaysLeft.coerceAtLeast(0)
                // Both 1 and 0 remaining days count as the last day: 1 gives DERNIER_JOUR, 2 gives
                // ENCORE_N_JOURS.
                val dernierJour = jours <= 1
                // The "today at" wording needs all three conditions: it is the last day, the end
                // falls on the same calendar day as maintenantMs, and the raw string carries a
                // time. A date-only end on the last day falls back to JUSQU_AU.
                val ligne: Ligne = when {
                    dernierJour && finMs != null &&
                        memeJour(finMs, maintenantMs) &&
                        aUneHeure(etat.trialEnd) -> Ligne.AUJOURD_HUI_A
                    finMs != null -> Ligne.JUSQU_AU
                    else -> Ligne.RIEN
                }
                // Tint and badge share the inclusive threshold: with 2 days left the card is
                // orange with Alerte, and with 3 it is blue with Jours(3). Used days are total
                // minus remaining, clamped to 0..total. With a total of 14 and 5 days left this
                // gives 9; with 20 left it gives -6, clamped to 0.
                Carte(
                    teinte = if (jours <= SEUIL_ORANGE_JOURS) Teinte.ORANGE else Teinte.BLEU,
                    titre = if (dernierJour) Titre.DERNIER_JOUR else Titre.ENCORE_N_JOURS,
                    jours = jours,
                    ligne = ligne,
                    badge = if (jours <= SEUIL_ORANGE_JOURS) Badge.Alerte else Badge.Jours(jours),
                    utilises = if (total != null) carteBarre(total, total - jours) else null,
                    total = total,
                    dateMs = finMs,
                )
            }

            // An ended trial fills the bar completely, because utilises equals total, and keeps
            // the trial end as the anchor date.
            EtatLicence.Situation.ESSAI_TERMINE -> Carte(
                teinte = Teinte.ROUGE,
                titre = Titre.ESSAI_TERMINE,
                jours = 0,
                ligne = if (etat.enforce || etat.blocked) Ligne.ACTIVER_POUR_CONTINUER else Ligne.PAS_ENCORE_ACTIVES,
                badge = Badge.Alerte,
                utilises = if (total != null) carteBarre(total, total) else null,
                total = total,
                dateMs = finMs,
            )

            // A revoked licence shows neither bar nor date. Its anchor line follows enforce or
            // blocked, as for the ended trial.
            EtatLicence.Situation.REVOQUEE -> Carte(
                teinte = Teinte.ROUGE,
                titre = Titre.LICENCE_REVOQUEE,
                jours = 0,
                ligne = if (etat.enforce || etat.blocked) Ligne.ACTIVER_POUR_CONTINUER else Ligne.PAS_ENCORE_ACTIVES,
                badge = Badge.Alerte,
                utilises = null,
                total = null,
                dateMs = null,
            )

            // A_ACTIVER produces the same card as ESSAI_TERMINE, title included.
            EtatLicence.Situation.A_ACTIVER -> Carte(
                teinte = Teinte.ROUGE,
                titre = Titre.ESSAI_TERMINE,
                jours = 0,
                ligne = if (etat.enforce || etat.blocked) Ligne.ACTIVER_POUR_CONTINUER else Ligne.PAS_ENCORE_ACTIVES,
                badge = Badge.Alerte,
                utilises = if (total != null) carteBarre(total, total) else null,
                total = total,
                dateMs = finMs,
            )

            // Unlike the red branches, only enforce selects ACTIVER_POUR_CONTINUER here, so
            // blocked alone leads to PAS_ENCORE_ACTIVES.
            EtatLicence.Situation.AUTRE -> Carte(
                teinte = Teinte.GRIS,
                titre = Titre.NON_VERIFIEE,
                jours = 0,
                ligne = if (etat.enforce) Ligne.ACTIVER_POUR_CONTINUER else Ligne.PAS_ENCORE_ACTIVES,
                badge = Badge.Aucun,
                utilises = null,
                total = null,
                dateMs = null,
            )
        }
    }

    /** Paire (début, fin) du dégradé de la carte. */
    fun couleurs(teinte: Teinte): IntArray = when (teinte) {
        // Each tint yields a two-element array, start first and end second. The hex literals are
        // typed Long in Kotlin, hence the toInt() conversion.
        Teinte.BLEU -> intArrayOf(0xFF2F6BFF.toInt(), 0xFF1E4FD8.toInt())
        Teinte.ORANGE -> intArrayOf(0xFFF2711C.toInt(), 0xFFC9500E.toInt())
        Teinte.ROUGE -> intArrayOf(0xFFE0343A.toInt(), 0xFFB3202A.toInt())
        Teinte.VERT -> intArrayOf(0xFF1FA36B.toInt(), 0xFF137A50.toInt())
        Teinte.GRIS -> intArrayOf(0xFF5B6478.toInt(), 0xFF434A5A.toInt())
    }

    /**
     * Returns null when no total is known. Otherwise it clamps utilises to 0..total so the bar can
     * neither underflow nor overflow.
     */
    private fun carteBarre(total: Int?, utilises: Int): Int? {
        if (total == null) return null
        return utilises.coerceIn(0, total)
    }

    // ── ISO-8601 → ms-epoch ──────────────────────────────
    fun date(iso: String): Long? {
        // Surrounding whitespace is dropped before both the length test and the parse.
        val brut = iso.trim()
        // On NE neutralise que la séquence de FUSEAU en fin de chaîne (`Z` ou `±HH:MM`/`±HHMM`),
        // et seulement au-delà de la date seule (plus de 10 caractères).
        val s = if (brut.length > 10) FUSEAU.replace(brut, "") else brut
        // Empty or whitespace-only input stops here without trying any format.
        if (s.isEmpty()) return null
        for (motif in FORMATS) {
            // A fresh formatter is built for each pattern. Non-lenient mode makes out-of-range
            // fields such as month 13 fail instead of rolling over. With the zone suffix removed,
            // the text is read in the default time zone.
            val fmt = SimpleDateFormat(motif, Locale.ROOT).apply { isLenient = false }
            val pos = ParsePosition(0)
            val r = fmt.parse(s, pos)
            // Doit consommer **toute** la chaîne, sinon c'est une concordance partielle.
            // On préfère nul que faux.
            if (r != null && pos.index == s.length) return r.time
        }
        // Reached only when no pattern consumed the whole string.
        return null
    }

    /** Formats de date acceptés, essayés dans l'ordre, en mode strict. */
    private val FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
    )

    /** Une séquence de fuseau nette en fin de chaîne : `Z` ou `±HH:MM` / `±HHMM`. */
    private val FUSEAU = Regex("(Z|[+-]\\d{2}:?\\d{2})$")

    /** Y a-t-il une heure dans la date d'origine (plus que la date seule, fuseau retiré) ?
     *  Utilisé pour la formule « Aujourd'hui à {heure} » vs date seule. */
    fun aUneHeure(iso: String): Boolean {
        // Unlike date(), this strips the zone suffix whatever the length. Anything longer than the
        // 10 characters of a bare date counts as having a time.
        val s = FUSEAU.replace(iso.trim(), "")
        return s.length > 10
    }

    /**
     * Compares year and day of year in the default time zone. For example, 23:30 and 00:10 on
     * consecutive days count as different days even though they are 40 minutes apart.
     */
    private fun memeJour(a: Long, b: Long): Boolean {
        val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
        val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) &&
            ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR)
    }

    /**
     * Le prix de la licence, déjà mis en forme.
     *
     * Lit [EtatLicence.price] / [EtatLicence.currency] et les formate via
     * [NumberFormat.getCurrencyInstance] dans [locale]. Si les données sont absentes ou non
     * interprétables (montant invalide, devise inconnue), retourne `null`.
     */
    fun prix(etat: EtatLicence?, locale: Locale): String? {
        // A comma decimal separator is accepted, so "9,99" becomes 9.99, but a string with both a
        // grouping dot and a decimal comma fails to parse and returns null. A missing state or
        // price also returns null.
        val numero = etat?.price?.trim()?.replace(',', '.') ?: return null
        val montant: BigDecimal = numero.toBigDecimalOrNull() ?: return null
        // Devise inconnue ou invalide ⇒ null.
        val currency = runCatching { Currency.getInstance(etat.currency.trim().uppercase(Locale.ROOT)) }.getOrNull()
            ?: return null
        // The parsed currency replaces the formatter's default, so the locale controls symbol
        // placement and separators while the currency code picks the symbol. BigDecimal keeps the
        // amount exact.
        return NumberFormat.getCurrencyInstance(locale)
            .apply { this.currency = currency }
            .format(montant)
            // Les espaces insécables sont ramenés en espace normal.
            .replace(INSECABLE, ' ')
            .replace(INSECABLE_FINE, ' ')
    }

    /**
     * Plain and narrow no-break spaces, which some locales place between the amount and the symbol
     * or inside digit groups.
     */
    private const val INSECABLE = '\u00a0'
    private const val INSECABLE_FINE = '\u202f'
}
