/*
 * Keeps provider connection profiles in the connection_profile table, encrypting URLs and
 * passwords through SecretBox, and holds an in-memory list of entries shared by the whole process.
 * Every write (activate, save, clear, modifier) ends by invalidating that list and reading it
 * again straight away, and each write also schedules a backup. activate and save first clear the
 * active flag on every row and then set it on one row, so after either succeeds at most one row is
 * active. The provider key is remembered through Profils only after the database write, and a
 * failure there is logged rather than thrown.
 */
package com.quavolix.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.IdentitesFournisseurs
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.security.SecretBox

/** Stockage local des identifiants des fournisseurs.
 *
 *  On conserve plusieurs fournisseurs en parallèle (identité = serveur + nom d'utilisateur),
 *  mais un seul est "actif" à la fois. */
class ProfileStore(context: Context) {
    /**
     * This block comes before the property declarations, so it runs first and
     * IdentitesFournisseurs is set up before any method here calls resoudre or changer.
     */
    init {
        IdentitesFournisseurs.init(context)
    }

    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)
    private val secretBox = SecretBox()

    data class ProviderEntry(
        val id: Long,
        val profile: ConnectionProfile,
        val active: Boolean,
        val updatedAtMillis: Long
    )

    /**
     * Returns the shared cached list when there is one. Otherwise it reads every row, active rows
     * first, then the most recently updated, then the highest id, and silently skips rows that
     * readEntry rejects.
     */
    fun list(): List<ProviderEntry> {
        cached?.let { return it }
        // Une invalidation pendant la lecture SQLite ne doit pas réinjecter
        // un instantané déjà périmé.
        val version = cacheVersion
        val list = mutableListOf<ProviderEntry>()
        db.readableDatabase.query("connection_profile", null, null, null, null, null, "active DESC, updated_at DESC, id DESC").use { c ->
            while (c.moveToNext()) readEntry(c)?.let { list.add(it) }
        }
        // The snapshot is cached only if no invalidateCache ran since the version was read. If one
        // did, the versions differ, and this possibly stale list is returned but not kept.
        synchronized(Companion) { if (cacheVersion == version) cached = list.toList() }
        return list
    }

    /**
     * When no row is active, the first entry is activated and its profile returned; given list()'s
     * order, that is the most recently updated entry. An empty table gives null.
     */
    fun load(): ConnectionProfile? {
        Profils.appliquerFournisseurEnAttente(appContext)
        // S'il n'y a aucun fournisseur actif, on réactive tout de suite le premier de la liste.
        return list().firstOrNull { it.active }?.profile
            ?: list().firstOrNull()?.let { activate(it.id) }
    }

    /** Rend actif le fournisseur donné (et lui seul) ; renvoie son profil,
     *  ou null s'il n'existe plus. */
    fun activate(id: Long): ConnectionProfile? {
        val wd = db.writableDatabase
        val mesuree = wd.commencerMesure("Abonnements : écriture")
        val profil = try {
            // Returning here still runs the finally block, so the cache is reloaded even for a
            // missing id. The profile returned is the one read before the updates.
            val cible = loadById(wd, id) ?: return null
            // Every row is deactivated before the target is set, so exactly one row ends up
            // active.
            wd.update("connection_profile", ContentValues().apply { put("active", 0) }, "active<>0", null)
            wd.update(
                "connection_profile",
                ContentValues().apply {
                    put("active", 1)
                    put("updated_at", System.currentTimeMillis())
                },
                "id=?", arrayOf(id.toString())
            )
            // Reached only when both updates have completed; an exception skips both this and the
            // backup scheduling.
            wd.setTransactionSuccessful()
            BackupCoordinator.schedule(appContext)
            cible
        } finally {
            mesuree.terminer()
            viderEtRecharger()
        }
        // Remembering the provider runs after the finally block, and any exception it throws is
        // only logged, so activation still returns the profile.
        profil?.let { cible ->
            FilmRepository.providerKeyOf(cible)?.let { clé ->
                runCatching { Profils.retenirFournisseur(appContext, clé) }
                    .onFailure { e -> Erreurs.noter("data", "retenir le fournisseur du profil", e) }
            }
        }
        return profil
    }

    /**
     * Saves by provider identity: a row that matches under sameProvider is overwritten in place
     * and keeps its id, otherwise a new row is inserted. Either way the saved profile becomes the
     * only active one, and the row id is returned.
     */
    fun save(profile: ConnectionProfile): Long {
        val wd = db.writableDatabase
        val mesuree = wd.commencerMesure("Abonnements : écriture")
        val id = try {
            // Looked up before the deactivation so the search sees the rows unchanged;
            // findMatchingId decrypts every row to compare them.
            val existant = findMatchingId(wd, profile)
            // Un seul fournisseur actif à la fois.
            wd.update("connection_profile", ContentValues().apply { put("active", 0) }, "active<>0", null)
            val valeurs = values(profile).apply {
                put("active", 1)
                put("updated_at", System.currentTimeMillis())
            }
            if (existant != null) {
                wd.update("connection_profile", valeurs, "id=?", arrayOf(existant.toString()))
                existant
            } else {
                // insertOrThrow returns the new row id and throws on failure, so the finally block
                // still reloads the cache and the exception reaches the caller.
                wd.insertOrThrow("connection_profile", null, valeurs)
            }.also {
                wd.setTransactionSuccessful()
                BackupCoordinator.schedule(appContext)
            }
        } finally {
            mesuree.terminer()
            viderEtRecharger()
        }
        // Mémorisé APRÈS la transaction : jamais de drapeau laissé vrai si la base a refusé.
        FilmRepository.providerKeyOf(profile)?.let { clé ->
            runCatching { Profils.retenirFournisseur(appContext, clé) }
                .onFailure { e -> Erreurs.noter("data", "retenir le fournisseur du profil", e) }
        }
        return id
    }

    /**
     * Deletes every row in a single statement and, unlike activate and save, does not go through
     * commencerMesure.
     */
    fun clear() {
        db.writableDatabase.delete("connection_profile", null, null)
        viderEtRecharger()
        BackupCoordinator.schedule(appContext)
    }

    /** Corrige l'URL (et, pour un Xtream, l'identifiant et le mot de passe) d'un fournisseur
     *  DÉJÀ enregistré. L'identité interne est déplacée de l'ancienne vers la nouvelle.
     *  Conserve l'état actif et les statistiques. Renvoie le profil mis à jour, ou null si
     *  l'entrée n'existe plus, si l'adresse est vide ou si l'identité n'a pas pu être
     *  déplacée (l'URL ne change alors pas). */
    fun modifier(id: Long, url: String, identifiant: String? = null, motDePasse: String? = null): ConnectionProfile? {
        val wd = db.writableDatabase
        val actuel = loadById(wd, id) ?: return null
        val xtream = actuel.type == ConnectionType.XTREAM
        val lue = url.trim()
        val adresse = if (xtream) lue.trimEnd('/') else lue
        if (adresse.isEmpty()) return null
        // The login is trimmed but the password is not. Blank or null values, and any value given
        // for an M3U entry, keep the stored ones.
        val nouveauLogin = identifiant?.trim()
            ?.takeIf { xtream && it.isNotEmpty() } ?: actuel.username
        val nouveauSecret = motDePasse?.takeIf { xtream && it.isNotEmpty() } ?: actuel.password
        // Déplacement AVANT écriture : s'il échoue, les anciennes valeurs restent en base.
        val ancienneIdentité = IdentitesFournisseurs.resoudre(identiteDe(actuel))
        val corrigé = if (xtream) {
            actuel.copy(serverUrl = adresse, username = nouveauLogin, password = nouveauSecret)
        } else {
            actuel.copy(playlistUrl = adresse)
        }
        if (!IdentitesFournisseurs.changer(appContext, identiteDe(corrigé), ancienneIdentité)) return null
        // Only the edited columns are written; name, status, active and updated_at keep their
        // stored values.
        val valeurs = ContentValues()
        if (xtream) {
            valeurs.put("server_url_enc", secretBox.encrypt(adresse))
            valeurs.put("username", nouveauLogin)
            valeurs.put("password_enc", secretBox.encrypt(nouveauSecret))
        } else {
            valeurs.put("playlist_url_enc", secretBox.encrypt(adresse))
        }
        wd.update("connection_profile", valeurs, "id=?", arrayOf(id.toString()))
        viderEtRecharger()
        BackupCoordinator.schedule(appContext)
        // Reads the row again so the caller gets the decrypted values that were actually stored.
        return loadById(wd, id)
    }

    private fun loadById(wd: SQLiteDatabase, id: Long): ConnectionProfile? {
        wd.query("connection_profile", null, "id=?", arrayOf(id.toString()), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            return readEntry(cursor)?.profile
        }
    }

    /**
     * A row whose type is not a ConnectionType name, or whose id is null, yields null, and list
     * and findMatchingId then skip it. A null name falls back to "Profil".
     */
    private fun readEntry(cursor: android.database.Cursor): ProviderEntry? {
        val type = runCatching { ConnectionType.valueOf(cursor.readString("type").orEmpty()) }.getOrNull() ?: return null
        val id = cursor.readLong("id") ?: return null
        val profile = ConnectionProfile(
            type = type,
            name = cursor.readString("name") ?: "Profil",
            serverUrl = secretBox.decrypt(cursor.readString("server_url_enc")),
            username = cursor.readString("username"),
            password = secretBox.decrypt(cursor.readString("password_enc")),
            playlistUrl = secretBox.decrypt(cursor.readString("playlist_url_enc")),
            status = cursor.readString("provider_status"),
            expiresAtEpochSeconds = cursor.readLong("expires_at"),
            maxConnections = cursor.readLong("max_connections")?.toInt(),
            activeConnections = cursor.readLong("active_connections")?.toInt()
        )
        return ProviderEntry(
            id = id,
            profile = profile,
            active = (cursor.readLong("active") ?: 0L) != 0L,
            updatedAtMillis = cursor.readLong("updated_at") ?: 0L
        )
    }

    /**
     * Scans rows by ascending id, so when several rows match, the oldest id wins.
     */
    private fun findMatchingId(wd: SQLiteDatabase, profile: ConnectionProfile): Long? {
        wd.query("connection_profile", null, null, null, null, null, "id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val entry = readEntry(cursor) ?: continue
                if (sameProvider(entry.profile, profile)) return entry.id
            }
        }
        return null
    }

    /** Identité d'un fournisseur telle que la connaît IdentitesFournisseurs :
     *  type, adresse et, pour un Xtream, nom d'utilisateur. */
    private fun identiteDe(profile: ConnectionProfile): String = when (profile.type) {
        ConnectionType.XTREAM ->
            "XTREAM|${profile.serverUrl.orEmpty().trimEnd('/')}|${profile.username.orEmpty()}"
        ConnectionType.M3U -> "M3U|${profile.playlistUrl.orEmpty()}"
    }

    private fun sameProvider(left: ConnectionProfile, right: ConnectionProfile): Boolean {
        if (left.type != right.type) return false
        return when (left.type) {
            ConnectionType.XTREAM -> left.serverUrl.orEmpty().trim().trimEnd('/').equals(right.serverUrl.orEmpty().trim().trimEnd('/'), ignoreCase = true) &&
                left.username.orEmpty().trim() == right.username.orEmpty().trim()
            ConnectionType.M3U -> left.playlistUrl.orEmpty().trim() == right.playlistUrl.orEmpty().trim()
        }
    }

    private fun values(profile: ConnectionProfile): ContentValues = ContentValues().apply {
        put("type", profile.type.name)
        put("name", profile.name)
        put("server_url_enc", secretBox.encrypt(profile.serverUrl))
        put("username", profile.username)
        put("password_enc", secretBox.encrypt(profile.password))
        put("playlist_url_enc", secretBox.encrypt(profile.playlistUrl))
        put("provider_status", profile.status)
        // Nullable numbers are written as an explicit NULL so that an update clears values left by
        // an earlier save.
        profile.expiresAtEpochSeconds?.let { put("expires_at", it) } ?: putNull("expires_at")
        profile.maxConnections?.let { put("max_connections", it) } ?: putNull("max_connections")
        profile.activeConnections?.let { put("active_connections", it) } ?: putNull("active_connections")
    }

    /**
     * getColumnIndex gives -1 for a column that is absent, and that case reads as null, the same
     * as an SQL NULL.
     */
    private fun android.database.Cursor.readString(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun android.database.Cursor.readLong(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    /**
     * activate and save call this from their finally blocks, so the reload also follows a failed
     * write. A failing reread is only logged, so it never replaces the original exception.
     */
    private fun viderEtRecharger() {
        invalidateCache()
        // Recharge immédiate de la liste mémoire après la mutation, même si personne
        // n'appelle list() juste après.
        runCatching { list() }
            .onFailure { e -> Erreurs.noter("data", "recharger la liste des fournisseurs", e) }
    }

    companion object {
        /**
         * Held in the companion, so every ProfileStore instance shares one cache.
         */
        @Volatile private var cached: List<ProviderEntry>? = null
        @Volatile private var cacheVersion: Long = 0L
        /**
         * Bumping the version makes a list() call that is already reading SQLite drop its result
         * instead of caching it.
         */
        @JvmStatic fun invalidateCache() { synchronized(Companion) { cacheVersion++; cached = null } }
    }
}
