/*
 * Runs slow work off the UI thread for a SettingsPage and brings results back safely. Values are
 * cached in the page's lectures map by key, the work runs on the page thread fil, and UI updates
 * are applied only while the page is not released. luEnFond caches one-shot values and redraws the
 * section when they arrive, noteLueEnFond fills a single note and can re-read on a period, and
 * travailEnFond runs work with an optional UI callback. Failures are recorded with Erreurs.noter
 * and are not propagated.
 */
package com.quavolix.app.ui.settings

import android.widget.TextView
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.marvin.lancerSurFil

fun SettingsPage.enLecture(cle: String): Boolean {
    val lecture = lectures[cle]
    // A key that has never been requested counts as still being read.
    return lecture == null || !lecture.prete
}

/**
 * Lit une valeur sans jamais bloquer la vue : rend null tant que la lecture n'est pas prête,
 * puis redessine seulement cette rubrique quand le résultat est connu. Une erreur est notée
 * et la valeur reste nulle.
 */
@Suppress("UNCHECKED_CAST")
fun <T> SettingsPage.luEnFond(
    cle: String, mur: String, action: String, lecture: () -> T?,
): T? {
    val existant = lectures[cle]
    if (existant != null) {
        // A finished read is returned as is, even when it is null after a failure, and no new read
        // is started while the entry remains.
        if (existant.prete) return existant.valeur as T?
        return null
    }
    val nouveau = LuEnFond(null, false)
    // putIfAbsent lets only one caller launch the read for a key; any other caller just gets null.
    if (lectures.putIfAbsent(cle, nouveau) != null) return null
    lancerSurFil(fil) {
        val resultat = runCatching { lecture() }
        resultat.onFailure { erreur -> Erreurs.noter(mur, action, erreur) }
        nouveau.valeur = resultat.getOrNull()
        // The value is stored before the ready flag is set, and the page is redrawn only
        // afterwards.
        nouveau.prete = true
        activity.runOnUiThread {
            // The identity check skips the redraw if the entry was replaced or removed while the
            // read was running.
            if (!released && lectures[cle] === nouveau) rafraichirRubrique()
        }
    }
    return null
}

/** Ligne d’état qui se complète seule quand une lecture lourde rend son résultat. */
fun SettingsPage.noteLueEnFond(
    module: String, action: String, periodeMs: Long?, lire: () -> String,
): TextView {
    val ligne = note(RegleLigneLueEnFond.enAttente())
    body.addView(ligne)
    val tour = object : Runnable {
        override fun run() {
            // The loop stops as soon as the page is released or the line is detached from its
            // parent.
            if (released || ligne.parent == null) return
            lancerSurFil(fil) {
                val texte = runCatching { lire() }
                    .onFailure { erreur -> Erreurs.noter(module, action, erreur) }
                    .getOrNull()
                activity.runOnUiThread {
                    if (released || ligne.parent == null) return@runOnUiThread
                    ligne.text = RegleLigneLueEnFond.apresLecture(texte, ligne.text.toString())
                    if (RegleLigneLueEnFond.relire(
                            periodeMs,
                            !released,
                            ligne.parent != null,
                        )
                    ) {
                        // The same Runnable is posted again only after its read completes, so
                        // reads for one line never overlap.
                        ligne.postDelayed(this, periodeMs!!)
                    }
                }
            }
        }
    }
    ligne.postDelayed(tour, 0L)
    return ligne
}

/** Travail lancé sur le fil de la page ; `termine` s’exécute ensuite sur l’UI si la page est encore active. */
fun SettingsPage.travailEnFond(
    mur: String, action: String, travail: () -> Unit, termine: (() -> Unit)? = null,
) {
    lancerSurFil(fil) {
        runCatching { travail() }.onFailure { erreur -> Erreurs.noter(mur, action, erreur) }
        if (termine != null) activity.runOnUiThread { if (!released) termine() }
    }
}
