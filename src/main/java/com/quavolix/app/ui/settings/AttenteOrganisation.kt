/*
 * Drives the waiting screen shown while the media library is organised, and times that work.
 * envelopper stacks the mascot over the page. lecture reports progress while the number of
 * elements is still unknown, then debut fixes the total and resets the count. After that, avancer
 * sends updates at intervals, and terminer ends the animation and removes the mascot. The
 * catalogue kind picks the mascot's genre and title, and every kind other than movies and series
 * is treated as TV. Mesure, created by chrono, records step durations and logs a summary.
 */
package com.quavolix.app.ui.settings

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.attente.AttenteMascotte

/**
 * Attente de l'organisation de la médiathèque : la mascotte, titrée selon le rayon, posée par-dessus
 * la page et cadencée par l'avancée réelle des éléments ([avancer], [lecture]).
 */
internal class AttenteOrganisation(
    private val activity: Activity,
    private val domain: CatalogKind,
) {
    /** Nombre d'éléments attendus, inconnu tant que [debut] n'a pas été appelé. */
    @Volatile private var total: Int? = null

    /**
     * Any kind other than MOVIE or SERIES maps to the channels genre.
     */
    private val mascotte = AttenteMascotte(
        activity, AttenteMascotte.Mode.COMPLETE,
        when (domain) {
            CatalogKind.MOVIE -> AttenteMascotte.Genre.FILMS
            CatalogKind.SERIES -> AttenteMascotte.Genre.SERIES
            else -> AttenteMascotte.Genre.CHAINES
        },
    ).apply {
        setTitre(
            when (domain) {
                CatalogKind.MOVIE -> Tr.t("Organisation Films")
                CatalogKind.SERIES -> Tr.t("Organisation Séries")
                else -> Tr.t("Organisation TV")
            },
        )
        // Teinte d'accentuation des réglages.
        setAccent(SettingsStore(activity).highlightColorInt())
    }

    /** Pose la mascotte d'attente par-dessus la vue donnée. */
    fun envelopper(ui: View): View = FrameLayout(activity).apply {
        // The page is added first and the mascot second, so the mascot is drawn on top and covers
        // the page at full size.
        addView(ui, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(mascotte, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** Fixe le total et les noms à afficher, puis remet la progression à zéro. */
    fun debut(elements: Int, sontProgrammes: List<String>) {
        // Once total is set, lecture calls are ignored and only avancer moves the progression.
        total = elements
        mascotte.noms(sontProgrammes)
        mascotte.progression(0, elements)
    }

    /** Avancement de la lecture, pris en compte seulement tant que le total n'est pas connu. */
    fun lecture(index: Int) {
        // Passes null as the total because it is not known yet.
        if (total == null) mascotte.progression(index, null)
    }

    /** Termine l'animation, puis retire la mascotte de son parent. */
    fun terminer() = mascotte.terminer { (mascotte.parent as? android.view.ViewGroup)?.removeView(mascotte) }

    /** Met à jour la progression tous les 50 éléments, et au dernier. */
    fun avancer(index: Int) {
        // With a total of 120, updates happen at indices 0, 50, 100 and 120. Before debut, total
        // is null, so only multiples of 50 trigger an update, and those carry a null total.
        if (index % 50 == 0 || index == total) mascotte.progression(index, total)
    }

    /**
     * Each call starts a new timer from the current instant.
     */
    fun chrono(): Mesure = Mesure(domain)

    /**
     * Chronomètre d'une ouverture de la médiathèque : relève la durée de chaque étape, puis note le
     * résumé dans le journal d'activité.
     */
    internal class Mesure(private val domain: CatalogKind) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the durations.
        private val debut = android.os.SystemClock.elapsedRealtime()
        private var precedent = debut
        // The synchronised list lets steps be appended from a different thread than the one that
        // calls noter.
        private val etapes = java.util.Collections.synchronizedList(mutableListOf<String>())

        /** Referme une étape : sa durée depuis la précédente. */
        fun etape(nom: String) {
            val maintenant = android.os.SystemClock.elapsedRealtime()
            // Each entry is the step name plus the milliseconds since the previous step, or since
            // creation for the first step.
            etapes += "$nom ${maintenant - precedent} ms"
            precedent = maintenant
        }

        /** Note le résumé « Organisation <rayon> : <étapes> · total <ms> · <n> éléments » ; un échec
         *  d'écriture est seulement signalé. */
        fun noter(context: android.content.Context, elements: Int) {
            val rayon = when (domain) {
                CatalogKind.MOVIE -> "Organisation Films"
                CatalogKind.SERIES -> "Organisation Séries"
                else -> "Organisation TV"
            }
            // For example, the steps "lecture 120 ms" and "tri 40 ms" join as "lecture 120 ms ·
            // tri 40 ms".
            val resume = etapes.joinToString(" · ")
            // Measured from creation, so the total also includes any time after the last step.
            val total = android.os.SystemClock.elapsedRealtime() - debut
            // A logging failure is reported through Erreurs instead of propagating, so timing
            // never interrupts the opening.
            runCatching {
                ActivityLog(context).record(ActivityLog.Event.ORGANISATION_DUREE,
                    "$rayon : $resume · total $total ms · $elements éléments")
            }.onFailure { Erreurs.noter("settings", "noter la durée d'ouverture de l'organisation", it) }
        }
    }
}
