/*
 * Stores each provider's corrections as one JSON string in the FICHIER preferences, under
 * CorrectionsTitres.cleFournisseur(stableId), and keeps DERNIER, the last provider chosen. Reads
 * go through lire, which decodes with CorrectionsTitres.decoder. corriger and retirer read, change
 * and then save through ecrire, which stores the result, passes the titles to
 * CorrectionsActives.setTitres and schedules a backup. apresCatalogue checks the corrections
 * against the catalogue database and rewrites them only when their ageing changed.
 */
package com.quavolix.app.titres

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.messages.Erreurs
import java.io.IOException
import org.json.JSONException

/**
 * Persistance des titres corrigés, par fournisseur (en dessous, via des préférences).
 * Chaque écriture met à jour le singleton UI et demande une sauvegarde différée.
 */
object CorrectionsTitresStore {

    const val FICHIER = "quavolix_titres_corriges"
    private const val DERNIER = "dernier_fournisseur"
    /**
     * Set before the read in charger, so a failed read is not retried by later calls.
     */
    @Volatile private var charge = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    /**
     * Applique, une seule fois, les corrections du dernier fournisseur choisi.
     */
    fun charger(context: Context) {
        if (charge) return
        charge = true
        // Un échec de lecture est noté sans bloquer l'appelant.
        runCatching {
            // When no provider has been remembered, nothing is applied.
            prefs(context).getString(DERNIER, null)?.let {
                CorrectionsActives.INSTANCE.setTitres(CorrectionsTitres.titres(lire(context, it)))
            }
        }.onFailure { Erreurs.noter("titres", "lire les titres corrigés", it) }
    }

    /** Active pour l'affichage les titres du fournisseur et le mémorise. */
    fun choisir(context: Context, stableId: String?) {
        if (stableId == null) return
        runCatching {
            // The display is updated before DERNIER is written; if reading throws, the failure is
            // logged and DERNIER keeps its previous value.
            CorrectionsActives.INSTANCE.setTitres(CorrectionsTitres.titres(lire(context, stableId)))
            prefs(context).edit().putString(DERNIER, stableId).apply()
        }.onFailure { Erreurs.noter("titres", "lire les titres corrigés du fournisseur", it) }
    }

    /** Toutes les corrections du fournisseur (vide s'il n'y en a pas). */
    fun lire(context: Context, stableId: String): Map<String, CorrectionsTitres.Correction> =
        CorrectionsTitres.decoder(
            prefs(context).getString(CorrectionsTitres.cleFournisseur(stableId), null),
        )

    /**
     * Après un catalogue : une correction dont le titre est de nouveau présent perd son
     * horodatage, une correction absente vieillit à partir de maintenant, et une
     * correction absente depuis plus de [CorrectionsTitres.JOURS_GARDES_SANS_FILM]
     * jours est oubliée.
     */
    @Throws(IOException::class, JSONException::class)
    fun apresCatalogue(
        context: Context,
        stableId: String,
        base: SQLiteDatabase,
        maintenant: Long = System.currentTimeMillis(),
    ) {
        val existantes = lire(context, stableId)
        if (existantes.isEmpty()) return
        // Collects the keys whose external_id still exists for this provider; keys of any type
        // other than FILM or SERIE are never added, so they age as absent.
        val vivants = buildSet {
            for (type in listOf(CorrectionsTitres.FILM, CorrectionsTitres.SERIE)) {
                val table = if (type == CorrectionsTitres.FILM) "movies" else "series"
                val ids = existantes.keys
                    .filter { it.startsWith("$type|") }
                    .map { it.removePrefix("$type|") }
                // Ids are queried in chunks of 400 to keep each IN list within SQLite's limit on
                // bound parameters; 900 ids give queries of 400, 400 and 100.
                ids.chunked(400).forEach { morceau ->
                    base.rawQuery(
                        "SELECT external_id FROM $table WHERE provider_key=? AND external_id IN (${morceau.joinToString(",") { "?" }})",
                        arrayOf(stableId, *morceau.toTypedArray()),
                    ).use { curseur ->
                        while (curseur.moveToNext()) add(CorrectionsTitres.cle(type, curseur.getString(0)))
                    }
                }
            }
        }
        // With maintenant T, a key that is found gets absentDepuis 0, a missing key at 0 gets T,
        // and a key missing since more than 90 days before T is dropped.
        val actualisees = CorrectionsTitres.apresCatalogue(existantes, maintenant) { it in vivants }
        // Maps of data classes compare by value, so an unchanged result skips the write.
        if (actualisees == existantes) return
        prefs(context).edit()
            .apply {
                // apply writes in the background; when no correction is left, the provider's key
                // is removed instead of storing an empty object.
                if (actualisees.isEmpty()) remove(CorrectionsTitres.cleFournisseur(stableId))
                else putString(CorrectionsTitres.cleFournisseur(stableId), CorrectionsTitres.encoder(actualisees))
            }
            .apply()
        // L'affichage n'a pas à attendre la prochaine sélection de source.
        if (prefs(context).getString(DERNIER, null) == stableId) CorrectionsActives.INSTANCE.setTitres(CorrectionsTitres.titres(actualisees))
    }

    /**
     * Corrige une ou plusieurs entrées (doublons, variantes) vers un même titre.
     */
    @Throws(JSONException::class)
    fun corriger(
        context: Context,
        stableId: String,
        type: String,
        ids: List<String>,
        titre: String,
        tmdbId: Long?,
        nomFournisseur: String,
    ) {
        // A blank title leaves the map unchanged, but ecrire still runs, so DERNIER is set and a
        // backup is scheduled.
        val actuelles = lire(context, stableId)
        ecrire(context, stableId, CorrectionsTitres.avec(actuelles, type, ids, titre, tmdbId, nomFournisseur))
    }

    /** Écrit (ou supprime, si vide) et met aussitôt à jour les titres affichés + la sauvegarde. */
    @Throws(JSONException::class)
    private fun ecrire(
        context: Context,
        stableId: String,
        nouvelles: Map<String, CorrectionsTitres.Correction>,
    ) {
        // commit writes synchronously, so the preferences hold the new map before the display and
        // the backup are updated; DERNIER is also set, so the edited provider becomes the one
        // displayed.
        prefs(context).edit()
            .apply {
                if (nouvelles.isEmpty()) {
                    remove(CorrectionsTitres.cleFournisseur(stableId))
                } else {
                    putString(CorrectionsTitres.cleFournisseur(stableId), CorrectionsTitres.encoder(nouvelles))
                }
            }
            .putString(DERNIER, stableId)
            .commit()
        // L'affichage s'applique aussitôt.
        CorrectionsActives.INSTANCE.setTitres(CorrectionsTitres.titres(nouvelles))
        // The backup is scheduled with the application context rather than the caller's context.
        BackupCoordinator.schedule(context.applicationContext)
    }

    /**
     * Supprime la correction des entrées données : elles reprennent le titre du
     * fournisseur.
     */
    @Throws(JSONException::class)
    fun retirer(context: Context, stableId: String, type: String, ids: List<String>) {
        // Removing the last correction leaves an empty map, so ecrire deletes the provider's key.
        ecrire(context, stableId, CorrectionsTitres.sans(lire(context, stableId), type, ids))
    }
}
