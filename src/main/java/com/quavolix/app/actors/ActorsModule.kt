/*
 * Rebuilds a title's cast from the local database. Provider actor links give ordered names with
 * their photos, the title's cast_names column gives the full name list, and names still without a
 * photo are looked up through PhotosPersonnes. Every query is scoped by a provider key hashed from
 * the connection profile, so the same content ID under two providers never mixes.
 * CastingFiche.construire then merges, dedupes and caps the result.
 */
package com.quavolix.app.actors

import android.content.Context
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.IdentitesFournisseurs
import com.quavolix.app.data.AppDatabase
import java.security.MessageDigest
import java.util.Locale

/**
 * Casting d'un titre, lu depuis le cache local SQLite : la liste des noms et les photos déjà connues.
 */
class ActorsModule(context: Context) {

    data class Actor(val name: String, val imageUrl: String?)

    /**
     * This block sits above the db property, so it runs first in construction order.
     */
    init {
        // Identités fournisseur : chargées avant les appels qui en dépendent (providerKeyOf).
        IdentitesFournisseurs.init(context)
    }

    private val db = AppDatabase.getInstance(context.applicationContext)

    /**
     * Clé de fournisseur : empreinte SHA-256 (32 premiers caractères hexadécimaux) de l'identité résolue
     * par [IdentitesFournisseurs] ; le mot de passe n'entre jamais dans la clé. Jette si l'algorithme de
     * hachage manque.
     */
    private fun providerKeyOf(profile: ConnectionProfile): String {
        val raw = when (profile.type) {
            ConnectionType.XTREAM -> "XTREAM|${(profile.serverUrl ?: "").trimEnd('/')}|${profile.username ?: ""}"
            ConnectionType.M3U -> "M3U|${profile.playlistUrl ?: ""}"
        }
        val md = MessageDigest.getInstance("SHA-256")
            .digest(IdentitesFournisseurs.resoudre(raw).toByteArray(Charsets.UTF_8))
        val hex = StringBuilder()
        // Each byte is masked to 0..255 and printed as two lowercase hex digits; the 32-byte
        // digest gives 64 characters, and the first 32 are kept.
        for (b in md) hex.append(String.format(Locale.US, "%02x", b.toInt() and 0xFF))
        return hex.toString().take(32)
    }

    /**
     * Le casting d'une notice depuis le cache local : les noms classés par place au casting
     * ([CastingFiche.construire]), chacun avec la photo déjà connue. Vide pour un autre type que film
     * ou série.
     */
    private fun load(profile: ConnectionProfile, kind: CatalogKind, contentId: String): List<Actor> {
        if (kind != CatalogKind.MOVIE && kind != CatalogKind.SERIES) return emptyList()
        var names: List<String> = emptyList()
        val key = providerKeyOf(profile)
        val avecPhoto = ArrayList<CastingFiche.Acteur>()
        // Provider-linked actors come back ordered by their cast position, with ties broken by
        // name.
        db.readableDatabase.rawQuery(
            "SELECT a.name,a.image_url FROM media_actors ma JOIN actors a ON a.id=ma.actor_id\n" +
                "WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id=?\n" +
                "ORDER BY ma.actor_order,a.name",
            arrayOf(key, kind.name, contentId)
        ).use {
            while (it.moveToNext()) {
                // Le nom est exigé non nul ; la photo peut manquer.
                avecPhoto.add(CastingFiche.Acteur(requireNotNull(it.getString(0)), if (it.isNull(1)) null else it.getString(1)))
            }
        }
        val table = if (kind == CatalogKind.SERIES) "series" else "movies"
        db.readableDatabase.rawQuery(
            "SELECT cast_names FROM $table WHERE provider_key=? AND external_id=?",
            arrayOf(key, contentId)
        ).use {
            // If the title row or its cast_names is missing, names stays empty and the cast is
            // built from the linked actors alone.
            if (it.moveToFirst() && !it.isNull(0)) names = it.getString(0).split('|')
        }
        // Complète les noms sans photo du fournisseur par les photos déjà connues.
        val writable = db.writableDatabase
        // Only names whose provider photo is non-blank are excluded from the lookup; a linked
        // actor without a photo is still looked up.
        val avecPhotoNoms = avecPhoto.filter { !it.photo.isNullOrBlank() }.map { ActorImageCache.normalize(it.nom) }.toSet()
        for (name in names) {
            val nom = name.trim()
            if (nom.isEmpty() || ActorImageCache.normalize(nom) in avecPhotoNoms) continue
            // A found photo is appended after the provider entry of the same name; construire keys
            // entries by name and the later entry replaces the earlier one, so the looked-up photo
            // wins.
            PhotosPersonnes.connue(writable, nom)?.let { avecPhoto.add(CastingFiche.Acteur(nom, it.url)) }
        }
        return CastingFiche.construire(names, avecPhoto).map { Actor(it.nom, it.photo) }
    }

    fun loadActors(profile: ConnectionProfile, kind: CatalogKind, contentId: String, contentIdBd: String?): List<Actor> =
        load(profile, kind, contentId)

    /** Premier rendu du bandeau : la même lecture en cache. */
    fun loadCachedActors(profile: ConnectionProfile, kind: CatalogKind, contentId: String): List<Actor> =
        load(profile, kind, contentId)

    /**
     * Photo déjà connue d'un acteur : celle du fournisseur si c'est une URL http(s), sinon celle que
     * [PhotosPersonnes] connaît déjà.
     */
    fun actorPhotoUrl(profile: ConnectionProfile, kind: CatalogKind, contentId: String, name: String): String? {
        val local = db.readableDatabase.rawQuery(
            "SELECT a.image_url FROM media_actors ma JOIN actors a ON a.id=ma.actor_id\n" +
                "WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id=? AND LOWER(a.name)=LOWER(?)\n" +
                "LIMIT 1",
            arrayOf(providerKeyOf(profile), kind.name, contentId, name.trim())
        ).use { if (it.moveToFirst()) it.getString(0) else null }
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        // A provider URL that is not http(s) counts as absent, so the lookup by name is used
        // instead; the SQL name match ignores case but, unlike normalize, does not ignore inner
        // spacing.
        return local ?: PhotosPersonnes.connue(db.writableDatabase, name.trim())?.url
    }

    /** Rien à annuler. */
    fun cancelPendingRequests() {}
}
