/*
 * Finds photos for people and links actors to media records in SQLite. photo reads the cached
 * state and searches the WikidataClient only on CHERCHER_WIKIDATA; it then stores a verdict and,
 * when the photo is kept, calls relier. retenirTmdb applies TMDB photos through
 * PhotoPersonne.apresTmdb and then links or unlinks by name. relier, upsert and delierParLeNom
 * share the actors row keyed by provider and normalized name, and media_actors rows point to its
 * id.
 */
package com.quavolix.app.actors

import android.database.sqlite.SQLiteDatabase

import com.quavolix.app.actors.PhotoPersonne.Etat
import com.quavolix.app.maintenance.ReglesFichesMedias
import com.quavolix.app.metadata.WikidataClient

import java.util.Locale
import java.util.regex.Pattern

/**
 * Illustre les personnes : cherche leur photo et relie les acteurs à leurs fiches.
 *
 * Le seul cache des liens est la table `actors` et son `image_url`.
 */
object PhotosPersonnes {

    /** Personnes interrogées au plus par fiche. */
    const val MAX_RECHERCHES_PAR_FICHE = 4

    /**
     * Pairs each media table with the media_kind value written into media_actors.
     */
    private val TABLES = listOf(Pair("movies", "MOVIE"), Pair("series", "SERIES"))

    /**
     * Normalized actor key: root-locale lowercase, whitespace runs collapsed to one space, then
     * trimmed. For example, "  Jean\tDUPONT " becomes "jean dupont". aChercher compares against
     * actor_key with the same function.
     */
    private fun cle(nom: String): String =
        nom.lowercase(Locale.ROOT).replace(Pattern.compile("\\s+").toRegex(), " ").trim()

    /** Un résultat trouvé ou jugé définitif seulement. Les échecs temporaires sortent en null ET
     *  restent interrogeables plus tard. */
    fun photo(
        db: SQLiteDatabase, providerKey: String, nom: String, client: WikidataClient, maintenant: Long?,
        entreDeuxTraitements: () -> Unit = {}
    ): String? {
        val etat = ActorImageCache.etat(db, nom)
        return when (PhotoPersonne.action(etat, maintenant)) {
            PhotoPersonne.Action.PRENDRE -> (etat as? Etat.Photo)?.url
            PhotoPersonne.Action.SILHOUETTE -> null
            PhotoPersonne.Action.CHERCHER_WIKIDATA -> {
                // On ne retient que le verdict : un échec réseau ne laisse rien dans le cache.
                val avantAttente = client.failures
                var photo = client.actorImage(nom)
                // Rappel de l'appelant entre deux requêtes.
                entreDeuxTraitements()
                // Rien trouvé parce que la requête a échoué : pas de verdict, la fiche réessaiera plus tard.
                if (photo == null && client.failures != avantAttente) return null
                // Sans auteur et licence, pas d'affichage Wikimedia : on le mémorise pour ne pas réessayer.
                if (photo != null && !PhotoPersonne.wikimediaAffichable(photo.auteur, photo.licence)) photo = null
                val photoConnue = photo?.let {
                    Etat.Photo(it.url, it.auteur, it.licence)
                }
                // The timestamp comes from the clock, not from maintenant, which may be null. If
                // the previous state was Homonymes, etatFinal stays Homonymes, differs from
                // photoConnue, and no link is made.
                val etatFinal = PhotoPersonne.apresRecherche(etat, photoConnue, System.currentTimeMillis())
                ActorImageCache.put(db, nom, etatFinal)
                // On ne relie les fiches que si la photo est retenue telle quelle.
                photoConnue?.takeIf { etatFinal == it }?.let { relier(db, providerKey, nom, it.url) }
                (etatFinal as? Etat.Photo)?.url
            }
        }
    }

    /**
     * La photo si l'on en a une — sans JAMAIS en chercher une.
     */
    fun connue(db: SQLiteDatabase, nom: String): Etat.Photo? =
        ActorImageCache.etat(db, nom) as? Etat.Photo

    /**
     * Les personnes du lot qui méritent une recherche : ni déjà liées à la fiche, ni déjà
     * jugées à ne pas chercher.
     */
    fun aChercher(db: SQLiteDatabase, providerKey: String, mediaKind: String, mediaId: String,
                  acteurs: List<String>, maintenantMs: Long = System.currentTimeMillis()): List<String> {
        if (acteurs.isEmpty()) return emptyList()
        // Les acteurs déjà reliés à la fiche : rien à refaire.
        val deja = db.rawQuery(
            """SELECT a.actor_key FROM media_actors ma
               JOIN actors a ON a.id=ma.actor_id
               WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id=?""",
            arrayOf(providerKey, mediaKind, mediaId)
        ).use { curseur ->
            HashSet<String?>().apply { while (curseur.moveToNext()) add(curseur.getString(0)) }
        }
        // Compares through cle, so differences in case or spacing still match actor_key. Names
        // that ActorImageCache judges SILHOUETTE at maintenantMs are dropped, so the retry rule
        // decides again on a later call.
        return acteurs.filter {
            cle(it) !in deja && ActorImageCache.action(db, it, maintenantMs) != PhotoPersonne.Action.SILHOUETTE
        }
    }

    // ─────────────────────────────────────────── Liaison acteur ↔ fiche

    private fun relier(db: SQLiteDatabase, providerKey: String, nom: String, url: String) {
        // Nothing is linked when the actor row cannot be read back.
        val acteurId = upsert(db, providerKey, nom, url) ?: return
        // Both movies and series are scanned. motifLike escapes the name with backslash as the
        // ESCAPE character, so % and _ in a name match literally.
        for ((table, mediaKind) in TABLES) {
            // Les fiches où figure l'acteur, rangées comme lui apparaît dans le CASTING.
            val ordres = db.rawQuery(
                "SELECT external_id, cast_names FROM $table WHERE provider_key=? AND cast_names LIKE ? ESCAPE '\\'",
                arrayOf(providerKey, "%${motifLike(nom)}%")
            ).use { curseur ->
                // Rang du premier nom du casting qui désigne le même acteur.
                generateSequence {
                    // Ends the sequence when the cursor is exhausted. toCollection consumes it
                    // entirely inside use, before the cursor closes.
                    if (!curseur.moveToNext()) return@generateSequence null
                    // cast_names is pipe-separated, and the LIKE prefilter can also hit a longer
                    // name that contains this one. The rank is therefore the zero-based index of
                    // the first entry memeActeur accepts, and rows giving -1 are dropped. Example:
                    // "A|B|C" with the actor as B gives 1.
                    curseur.getString(0) to curseur.getString(1).split('|')
                        .indexOfFirst { ReglesFichesMedias.memeActeur(it, nom) }
                }.filter { (_, ordre) -> ordre >= 0 }.toCollection(ArrayList())
            }
            // INSERT OR IGNORE : un lien déjà posé reste tel quel.
            for ((externalId, ordre) in ordres) {
                db.execSQL(
                    "INSERT OR IGNORE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order)" +
                        " VALUES(?,?,?,?,?)",
                    arrayOf(providerKey, mediaKind, externalId, acteurId, ordre))
            }
        }
    }

    /**
     * When the insert is ignored, the UPDATE still refreshes image_url, while name keeps its first
     * value. Returns the id, or null when no row has this key.
     */
    private fun upsert(db: SQLiteDatabase, providerKey: String, nom: String, url: String): Long? {
        db.execSQL(
            "INSERT OR IGNORE INTO actors(provider_key,actor_key,name,image_url) VALUES(?,?,?,?)",
            arrayOf(providerKey, cle(nom), nom.trim(), url)
        )
        db.execSQL(
            "UPDATE actors SET image_url=? WHERE provider_key=? AND actor_key=?",
            arrayOf(url, providerKey, cle(nom))
        )
        return db.rawQuery(
            "SELECT id FROM actors WHERE provider_key=? AND actor_key=?",
            arrayOf(providerKey, cle(nom))
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /**
     * Retient les photos livrées par TMDB (paires nom → URL) et met à jour les liens des acteurs.
     */
    fun retenirTmdb(db: SQLiteDatabase, providerKey: String, photos: List<Pair<String, String>>) {
        for ((nom, url) in photos) {
            // Blank pairs are skipped without touching the cache.
            if (nom.isBlank() || url.isBlank()) continue
            val avant = ActorImageCache.etat(db, nom)
            val apres = PhotoPersonne.apresTmdb(avant, url, System.currentTimeMillis())
            // Relies on data-class equality: the same TMDB URL on a photo without credits rebuilds
            // an equal Photo and stops here.
            if (apres == avant) continue  // vu et connu : rien à refaire
            ActorImageCache.put(db, nom, apres)
            when {
                // Plusieurs personnes sous ce nom : on défait ses liens.
                apres is Etat.Homonymes -> delierParLeNom(db, providerKey, nom)
                // Links only when the URL differs from the previous state, including a TMDB photo
                // that replaces one from another source.
                PhotoPersonne.nouvellePhoto(avant, apres) -> relier(db, providerKey, nom, url)
            }
        }
    }

    /**
     * Défait les liens d'un nom jugé homonyme. La décision a déjà été conservée dans le cache
     * par l'appelant.
     */
    private fun delierParLeNom(db: SQLiteDatabase, providerKey: String, nom: String) {
        // No actor row means there are no links to remove.
        val id = db.rawQuery(
            "SELECT id FROM actors WHERE provider_key=? AND actor_key=?",
            arrayOf(providerKey, cle(nom))
        ).use { if (it.moveToFirst()) it.getLong(0) else null } ?: return
        // Les fiches dont TMDB fixe l'identifiant gardent leur lien.
        db.execSQL(
            """DELETE FROM media_actors
               WHERE provider_key=? AND actor_id=?
               AND NOT EXISTS (SELECT 1 FROM media_metadata_flags f
                   WHERE f.provider_key=media_actors.provider_key AND f.media_kind=media_actors.media_kind
                   AND f.media_id=media_actors.media_id AND f.tmdb_id IS NOT NULL)""",
            arrayOf(providerKey, id)
        )
    }

    /** Le motif passe par une requête LIKE PARAMÉTRÉE, jamais collée dans le SQL. */
    private fun motifLike(nom: String): String = nom.trim()
        .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
