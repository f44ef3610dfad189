/*
 * Turns settings and licence state into fixed display and behaviour decisions. Several functions
 * ignore their argument and always return the same constant. `badge` maps each
 * `CarteLicence.Titre` to a `Badge`. That badge's `activer` flag then drives `focusDepart`, so
 * callers build the badge before choosing where focus starts.
 */
package com.quavolix.app.cheminreglages

import com.quavolix.app.licence.CarteLicence
import com.quavolix.app.settings.SettingsStore

/** Règles fixes des réglages simples. */
object RegleReglages {

    /** Le tampon de relecture reste désactivé, quel que soit le réglage. */
    fun tamponReplay(@Suppress("UNUSED_PARAMETER") arrete: Boolean): Boolean = false

    /** La prolongation de la relecture est fixée à 20 minutes, quelle que soit la valeur donnée. */
    fun prolongationReplayMin(@Suppress("UNUSED_PARAMETER") min: Int): Int = 20

    /**
     * Passes the flag through unchanged, so the guide repair entry is visible exactly when
     * `reparation` is true.
     */
    fun reparationGuideVisible(reparation: Boolean): Boolean = reparation

    /** La ligne « Ce soir » est masquée dans la mise en page MARVIN. */
    fun genresCeSoirVisibles(miseEnPage: SettingsStore.InterfaceLayout): Boolean =
        miseEnPage != SettingsStore.InterfaceLayout.MARVIN

    /** La vérification des mises à jour au démarrage reste active, quel que soit le réglage. */
    fun miseAJourAuDemarrage(@Suppress("UNUSED_PARAMETER") reglage: Boolean): Boolean = true

    enum class FocusDepart { BADGE, PREMIERE_CARTE }
    enum class Couleur { VERT, ORANGE, ROUGE, GRIS }
    /**
     * `texte` may be a `%1$d` pattern. `jours` is non-null only for the two titles whose text
     * carries that placeholder. `activer` is true only for the red titles.
     */
    data class Badge(val texte: String, val jours: Int?, val couleur: Couleur, val activer: Boolean)

    /** Le badge de la carte licence ; seuls l'essai terminé et la licence révoquée proposent d'activer. */
    fun badge(titre: CarteLicence.Titre, jours: Int): Badge = when (titre) {
        CarteLicence.Titre.LICENCE_ACTIVE -> Badge("Licence active", null, Couleur.VERT, false)
        /**
         * Example: `ENCORE_N_JOURS` with `jours` 5 gives an orange badge carrying 5 beside the
         * pattern "Essai : encore %1$d jours".
         */
        CarteLicence.Titre.ENCORE_N_JOURS -> Badge("Essai : encore %1\$d jours", jours, Couleur.ORANGE, false)
        CarteLicence.Titre.JOURS_OFFERTS -> Badge("%1\$d jours offerts", jours, Couleur.ORANGE, false)
        CarteLicence.Titre.DERNIER_JOUR -> Badge("Dernier jour d’essai", null, Couleur.ORANGE, false)
        /**
         * This title and `LICENCE_REVOQUEE` are the only ones that set `activer`, which makes
         * `focusDepart` start on the badge.
         */
        CarteLicence.Titre.ESSAI_TERMINE -> Badge("Essai terminé · Activer", null, Couleur.ROUGE, true)
        CarteLicence.Titre.LICENCE_REVOQUEE -> Badge("Licence révoquée · Activer", null, Couleur.ROUGE, true)
        CarteLicence.Titre.NON_VERIFIEE -> Badge("Licence non vérifiée", null, Couleur.GRIS, false)
    }

    /** Le focus part sur le badge quand il propose d'activer, sinon sur la première carte. */
    fun focusDepart(badge: Badge): FocusDepart =
        if (badge.activer) FocusDepart.BADGE else FocusDepart.PREMIERE_CARTE
}
