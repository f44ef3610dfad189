/*
 * Finds in the background the catalogue entry for each guide programme and caches it under a key
 * made of the normalised title and the categories to search. chercher drops programmes already
 * known or in progress, marks them as in progress and runs the searches through hote.lancer. Each
 * search waits its turn and stops as soon as arrete reports a stop. Results are merged back on the
 * UI thread and surTrouve is then called so callers can read them through lien. fermer stops
 * further work and closes the search session only if one was opened.
 */
package com.quavolix.app.guidemagazine

import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.Normalisation
import com.quavolix.app.recherche.SessionRecherche

/**
 * Retrouve en arrière-plan le film ou la série du catalogue correspondant
 * aux émissions du guide.
 */
class ChercheurLienVod(
    private val hote: HoteMagazine,
    private val arreter: () -> Boolean,
    private val surTrouve: () -> Unit,
) {
    /** Ouverte au premier besoin ; [ouverte] indique qu'il faudra la fermer. */
    private val session by lazy {
        // This is set when the session is first built, so fermer can tell whether a close is
        // needed without creating a session just to close it.
        ouverte = true
        SessionRecherche(hote.activity)
    }

    /** Liens déjà cherchés par clé d'émission, null quand rien n'a été trouvé. */
    private val connus = HashMap<String, LienVod.Lien?>()

    /**
     * Keys being searched, so a repeated call does not search them twice; they are released on the
     * UI thread whatever the outcome.
     */
    private val enCours = HashSet<String>()

    /**
     * Volatile because the background task reads it.
     */
    @Volatile
    private var ferme = false

    @Volatile
    private var ouverte = false

    /**
     * Null means either not searched yet or searched without a match.
     */
    fun lien(magazine: EmissionMagazine): LienVod.Lien? = connus[cle(magazine)]

    /** Lance la recherche des émissions ni déjà connues ni en cours. */
    fun chercher(magazines: List<EmissionMagazine>) {
        if (ferme) return
        // Programmes with the same key share one search and one result.
        val candidats = magazines
            .filter(LienVod::aChercher)
            .distinctBy(::cle)
            .filter { cle(it) !in connus && cle(it) !in enCours }
        if (candidats.isEmpty()) return
        enCours += candidats.map(::cle)
        hote.lancer {
            val resultats = HashMap<String, LienVod.Lien?>()
            for (magazine in candidats) {
                // The stop check runs before waiting and is also polled while waiting; a null
                // result from attendreSonTour also ends the loop.
                val attendre = arrete()
                if (attendre || ArrierePlan.attendreSonTour(Travail.LIENS_GUIDE) {
                        arrete()
                    } == null
                ) break
                val depart = System.nanoTime()
                // A failed search is logged and stored as null, so that title is not retried.
                val catalogue = runCatching {
                    synchronized(this@ChercheurLienVod) { if (ferme) null else session }
                        ?.catalogue(hote.fournisseur, magazine.titre)
                }
                    .getOrElse { e ->
                        Erreurs.noter("guide magazine", "chercher le lien Films ou Séries", e)
                        null
                    }
                // Elapsed milliseconds are reported even when the search failed.
                ArrierePlan.lotFini(Travail.LIENS_GUIDE, (System.nanoTime() - depart) / 1_000_000L)
                resultats[cle(magazine)] = catalogue?.let {
                    LienVod.choisir(magazine, it.films, it.series)
                }
            }
            hote.activity.runOnUiThread { storeResults(candidats, this, resultats) }
        }
    }

    fun fermer() {
        // The flag is set first, so the running task stops at its next check and its UI callback
        // throws the results away.
        synchronized(this) { ferme = true }
        if (ouverte) runCatching { session.close() }
                    .onFailure { Erreurs.noter("guide magazine", "fermer la recherche du lien Films ou Séries", it) }
    }

    /**
     * The key is the normalised title, a bar, then the categories joined by commas, so the same
     * title under a film genre and a series genre gives two keys.
     */
    private fun cle(magazine: EmissionMagazine): String =
        "${Normalisation.texte(magazine.titre)}|${
            LienVod.ouChercher(magazine.genre).joinToString(",")
        }"

    /**
     * Work stops when this finder or the host is closed, when the player is open, or when the
     * caller's callback says so.
     */
    private fun arrete(): Boolean =
        ferme || hote.fermee() || hote.lecteurOuvert() || arreter()

    companion object {
        /** Range sur le fil de l'écran les liens trouvés en fond ; appelé aussi par une tâche partagée. */
        @JvmStatic
        fun storeResults(candidats: List<EmissionMagazine>, chercheur: ChercheurLienVod, resultats: HashMap<String, LienVod.Lien?>) {
            // Keys stopped before being searched are missing from resultats, so a later
            // chercher can try them again.
            for (magazine in candidats) chercheur.enCours -= chercheur.cle(magazine)
            // Results are dropped after fermer, and surTrouve is skipped when nothing was
            // searched.
            if (chercheur.ferme || resultats.isEmpty()) return
            chercheur.connus += resultats
            chercheur.surTrouve()
        }
    }
}
