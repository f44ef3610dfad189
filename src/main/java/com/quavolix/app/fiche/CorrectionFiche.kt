/*
 * Drives the correction of a group of catalogue entries against TMDB, from searching candidates to
 * applying, restoring or undoing a choice. Each entry point works on every provider id in the
 * CibleCrayon and uses the shared writable database. appliquer and revenir change the per-id flags
 * in DetailCheckStore, the film or series rows, the search index, the stored corrected names, the
 * copied posters and the active corrections, then log the change. apresCatalogue reads the stored
 * corrections back and re-marks choices whose flags no longer match them.
 */
package com.quavolix.app.fiche

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.ChoixTmdb
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.series.SeriesSynchronizer
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.titres.CorrectionsActives
import com.quavolix.app.titres.CorrectionsTitres
import com.quavolix.app.titres.CorrectionsTitresStore
import com.quavolix.app.tv.ImageSet
import java.io.IOException
import org.json.JSONException

/**
 * L'action « Corriger » d'une fiche :
 *
 * 1. **chercher** le titre corrigé sur TMDB avec la clé de l'utilisateur ;
 * 2. **appliquer le choix** : poser la fiche choisie sur chaque fiche du groupe (en retirant
 *    l'ancienne si l'identité TMDB change), marquer le choix, enregistrer le nom corrigé et
 *    consigner le changement ;
 * 3. **revenir** à l'identification automatique.
 */
internal object CorrectionFiche {

    /** Le résultat d'une recherche de fiches TMDB. */
    sealed class Recherche {
        /**
         * Carries the candidates found; the other three cases carry no data.
         */
        class Fiches(val resultats: List<ChoixTmdb.Resultat>) : Recherche()
        object PasDeCle : Recherche()
        object Indisponible : Recherche()
        object CleRefusee : Recherche()
    }

    /** Cherche sur TMDB les fiches du titre saisi : appel réseau bloquant, hors du thread de
     * l'UI. [ignoreClient] reçoit le client avant la recherche. */
    fun chercher(
        context: Context, crayon: CibleCrayon, titre: String,
        ignoreClient: (TmdbClient) -> Unit = {},
    ): Recherche {
        // A missing or blank key returns before any client is built, so ignoreClient is not called
        // in that case.
        val cle = cle(context) ?: return Recherche.PasDeCle
        val client = TmdbClient(cle)
        ignoreClient(client)
        // runCatching catches any throwable from the request, so the network call never throws out
        // of chercher.
        val reponse = runCatching {
            client.chercherPourChoix(crayon.tmdbKind(), titre)
        }
            .onFailure {
                Erreurs.noter(
                    "fiche", "chercher les fiches TMDB du titre corrig\u00e9", it,
                )
            }
            .getOrNull()
        // Any answer other than a list or a refused key, null included, becomes Indisponible.
        return when (reponse) {
            is ChoixTmdb.Reponse.Liste -> Recherche.Fiches(reponse.resultats)
            ChoixTmdb.Reponse.CleRefusee -> Recherche.CleRefusee
            else -> Recherche.Indisponible
        }
    }

    /**
     * Applique le choix d'une fiche TMDB ([tmdbId]) ou d'aucune ([tmdbId] nul) pour un groupe,
     * puis enregistre le nom corrigé [titreSaisi]. Retourne faux si la clé manque ou si la fiche
     * TMDB est introuvable. [ignoreClient] reçoit le client avant la requête.
     */
    @Throws(JSONException::class)
    fun appliquer(
        context: Context,
        profile: ConnectionProfile,
        crayon: CibleCrayon,
        titreSaisi: String,
        tmdbId: Long?,
        ignoreClient: (TmdbClient) -> Unit = {},
    ): Boolean {
        // The application context is used for every store and synchronizer below, so none of them
        // holds the caller's context.
        val appContext = context.applicationContext
        val provider = fournisseur(profile)
        val db = AppDatabase.getInstance(appContext).writableDatabase
        if (tmdbId != null) {
            // With an id but no key, the method returns false before changing anything.
            val cle = cle(appContext) ?: return false
            val client = TmdbClient(cle)
            ignoreClient(client)
            // Any lookup result other than Found returns false, again before any write; a
            // JSONException from the request propagates to the caller.
            val details = (client.details(crayon.tmdbKind(), tmdbId)
                as? TmdbClient.Lookup.Found)?.details ?: return false
            // If poserFiche throws for one id, the ids before it keep their new fiche and none of
            // the steps after the loop run.
            for (id in crayon.ids) {
                poserFiche(appContext, profile, provider, db, crayon, id, details, client.langue)
            }
        } else {
            // Aucune fiche TMDB : le choix est marqué sans identifiant, pour tout le groupe.
            for (id in crayon.ids) {
                // TMDB data already posed on the entry is removed first.
                if (DetailCheckStore.flags(db, provider, crayon.flagKind(), id).tmdbId != null) {
                    if (crayon.film) {
                        FilmSynchronizer(appContext).retirerTmdb(profile, id)
                    } else {
                        SeriesSynchronizer(appContext).retirerTmdb(profile, id)
                    }
                }
                // Passes null as the TMDB id, so the group is marked as chosen without an
                // identity.
                DetailCheckStore.marquerChoisie(db, provider, crayon.flagKind(), id, null)
            }
        }
        // Runs on both paths, after the fiches are posed or marked, storing the typed title with
        // the chosen id, or null.
        CorrectionsTitresStore.corriger(
            appContext, provider, crayon.genre, crayon.ids,
            titreSaisi, tmdbId, crayon.nomFournisseur,
        )
        // Every id is flagged as changed for the search index, whatever its previous state.
        for (id in crayon.ids) TravailIndex.ficheChangee(db, provider, crayon.genre, id)
        AffichesCopiees.INSTANCE.apresCorrection(appContext, provider, crayon)
        CorrectionsActives.INSTANCE.ficheCorrigee(crayon.genre, crayon.ids)
        // Logs the result of titreValide rather than the raw typed text.
        noter(
            appContext, crayon,
            CorrectionsTitres.titreValide(titreSaisi), tmdbId,
        )
        return true
    }

    /**
     * Après un rechargement du catalogue : chaque correction liée à une fiche TMDB et toujours
     * présente est de nouveau marquée comme choisie si ce n'est plus le cas.
     */
    @Throws(IOException::class, JSONException::class)
    fun apresCatalogue(context: Context, provider: String) {
        val appContext = context.applicationContext
        val db = AppDatabase.getInstance(appContext).writableDatabase
        // Runs before the corrections are read below, so the loop sees the store as this call
        // leaves it.
        CorrectionsTitresStore.apresCatalogue(appContext, provider, db)
        // Makes sure the flag tables exist before flags and marquerChoisie read and write them.
        DetailCheckStore.ensureTables(db)
        for ((cle, corr) in CorrectionsTitresStore.lire(appContext, provider)) {
            // Corrections saved without a TMDB id have nothing to re-mark.
            val tmdbId = corr.tmdbId ?: continue
            // Only corrections whose absentDepuis is zero or less are handled.
            if (corr.absentDepuis > 0) continue
            // La clé a la forme « genre|id ».
            val genre = cle.substringBefore('|')
            // For "MOVIE|123" this gives genre "MOVIE" and id "123"; a key without '|' gives the
            // whole key for both.
            val providerId = cle.substringAfter('|')
            // Any genre other than "MOVIE" is treated as a series.
            val kind = if (genre == "MOVIE") "MOVIE"
            else "SERIES"
            val flags = DetailCheckStore.flags(db, provider, kind, providerId)
            // Already marked with the same id: no write.
            if (flags.tmdbId == tmdbId && flags.choisie) continue
            DetailCheckStore.marquerChoisie(db, provider, kind, providerId, tmdbId, 0L)
        }
    }

    /**
     * « Revenir à l'identification auto » : oublie la fiche TMDB choisie pour chaque fiche du
     * groupe (en la retirant des films ou des séries) et retire le nom corrigé.
     */
    @Throws(JSONException::class)
    fun revenir(context: Context, profile: ConnectionProfile, crayon: CibleCrayon) {
        val appContext = context.applicationContext
        val provider = fournisseur(profile)
        val db = AppDatabase.getInstance(appContext).writableDatabase
        for (id in crayon.ids) {
            // Only ids whose flags say a fiche was chosen have TMDB data to remove and a choice to
            // forget.
            if (DetailCheckStore.flags(db, provider, crayon.flagKind(), id)
                    .choisie) {
                if (crayon.film) {
                    FilmSynchronizer(appContext).retirerTmdb(profile, id)
                } else {
                    SeriesSynchronizer(appContext).retirerTmdb(profile, id)
                }
                DetailCheckStore.oublierFicheChoisie(db, provider, crayon.flagKind(), id)
            }
            // Runs for every id, chosen or not, so the index is refreshed for the whole group.
            TravailIndex.ficheChangee(db, provider, crayon.genre, id)
        }
        CorrectionsTitresStore.retirer(appContext, provider, crayon.genre, crayon.ids)
        AffichesCopiees.INSTANCE.apresCorrection(appContext, provider, crayon)
        CorrectionsActives.INSTANCE.ficheCorrigee(crayon.genre, crayon.ids)
        // Null title and null id record the return to automatic identification.
        noter(appContext, crayon, titreCorrige = null, tmdbId = null)
    }

    /** Clé TMDB des réglages, sans espaces autour ; nulle si absente ou vide. */
    private fun cle(context: Context): String? =
        SettingsStore(context.applicationContext).tmdbApiKey()
            ?.trim()?.takeIf { it.isNotEmpty() }

    /** Pose la fiche [details] sur une fiche du groupe. Si l'identité TMDB change, l'ancienne est
     * d'abord retirée. Le choix est marqué avec [language], la langue du client, et l'affiche
     * TMDB passe en premier. */
    private fun poserFiche(
        context: Context, profile: ConnectionProfile, provider: String,
        db: SQLiteDatabase, crayon: CibleCrayon, providerId: String, details: TmdbClient.Details,
        language: String,
    ) {
        // Read before applyTmdb, so it is the identity the entry had before this correction.
        val ancien = DetailCheckStore.flags(db, provider, crayon.flagKind(), providerId).tmdbId
        if (crayon.film) {
            val synchronizer = FilmSynchronizer(context)
            // Example: old 550 and new 603 remove the old data first; old null, or old 603 equal
            // to new 603, go straight to applyTmdb.
            if (ancien != null && ancien != details.tmdbId) {
                synchronizer.retirerTmdb(profile, providerId)
            }
            synchronizer.applyTmdb(profile, providerId, details)
        } else {
            val synchronizer = SeriesSynchronizer(context)
            if (ancien != null && ancien != details.tmdbId) {
                synchronizer.retirerTmdb(profile, providerId)
            }
            synchronizer.applyTmdb(profile, providerId, details)
        }
        // Marks the choice after the data is applied, tagged with the client's language.
        DetailCheckStore.marquerChoisie(
            db, provider, crayon.flagKind(), providerId, details.tmdbId, lang = language,
        )
        afficheEnPremier(
            db, if (crayon.film) "movies" else "series", provider, providerId, details.posterUrl,
        )
    }

    /** Met l'affiche [posterUrl] en tête des images de la fiche dans [table]. */
    private fun afficheEnPremier(
        db: SQLiteDatabase, table: String, provider: String, providerId: String, posterUrl: String?,
    ) {
        if (posterUrl == null || posterUrl.isBlank()) return
        // Yields null when no row matches or image_url is NULL; the table is always one of the two
        // literals passed by poserFiche, while the values go through bind arguments.
        val actuelle = db.rawQuery(
            "SELECT image_url FROM $table WHERE provider_key=? AND external_id=?",
            arrayOf(provider, providerId),
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }
        val nouvelle = ImageSet.withTmdbFirst(actuelle, posterUrl)
        // Writes only when a value came back that differs from the stored one; with no matching
        // row the UPDATE changes nothing.
        if (nouvelle != null && nouvelle != actuelle) {
            db.execSQL(
                "UPDATE $table SET image_url=? WHERE provider_key=? AND external_id=?",
                arrayOf(nouvelle, provider, providerId),
            )
        }
    }

    /**
     * Kind strings used by DetailCheckStore and the index flags.
     */
    private fun CibleCrayon.flagKind() =
        if (film) "MOVIE" else "SERIES"

    /**
     * TMDB kind: series are looked up as TV.
     */
    private fun CibleCrayon.tmdbKind() =
        if (film) TmdbClient.Kind.MOVIE else TmdbClient.Kind.TV

    /** Identifiant de la source du profil. */
    private fun fournisseur(profile: ConnectionProfile): String =
        FilmRepository.providerKeyOf(profile)

    /** Consigne le changement avec le nom donné par le fournisseur. [titreCorrige] : le nouveau
     * titre, nul quand la fiche revient à l'identification auto. */
    private fun noter(
        context: Context, crayon: CibleCrayon, titreCorrige: String?, tmdbId: Long?,
    ) {
        // The line is built from the provider's name, the new title and the TMDB id, so a log
        // entry shows both names.
        ActivityLog(context).record(
            ActivityLog.Event.NOMS_CORRECTION,
            RegleCrayon.ligneSuivi(
                if (crayon.film) RegleCrayon.Genre.FILM else RegleCrayon.Genre.SERIE,
                crayon.nomFournisseur, titreCorrige, tmdbId,
            ),
        )
    }
}
