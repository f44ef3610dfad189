/*
 * Turns the app's local state into a versioned JSON snapshot and restores such snapshots. The
 * state is the connection_profile rows with their secrets decrypted, selected SharedPreferences
 * files and the TMDB key. A restore first checks the incoming snapshot, replays any pending
 * journal, captures the current state as a rollback snapshot and writes it encrypted to an
 * AtomicFile journal. It then hands both snapshots to RegleFusionRestauration, whose callbacks
 * validate and apply a snapshot, record completion and delete the journal. If the process dies
 * mid-restore, recoverInterruptedRestore replays that journal, and RESTORE_LOCK keeps restore and
 * recovery from running at the same time within the process.
 */
package com.quavolix.app.backup

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.IdentitesFournisseurs
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.data.commencerMesure
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.security.SecretBox
import com.quavolix.app.settings.RemiseLofa2
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.reglages.ReglagesTelephone
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class BackupSnapshotStore(context: Context) {
    /**
     * Only the application context is kept, so an instance never holds on to an Activity.
     */
    private val appContext = context.applicationContext
    private val helper = AppDatabase.getInstance(appContext)
    private val secretBox = SecretBox()
    /**
     * Names of providers whose stored secrets failed to decrypt during the latest exportProfiles
     * call; it is cleared at each export, including the one restoreProfiles runs, and a linked set
     * drops duplicate names while keeping first-seen order.
     */
    private val unreadable = linkedSetOf<String>()

    /**
     * providerCount is the number of entries in the incoming profiles array; motsDePasseARetaper
     * lists imported providers whose secrets SnapshotSansSecrets.aRetaper says must be entered
     * again.
     */
    data class RestoreSummary(val providerCount: Int, val providerNames: List<String> = emptyList(),
                              val motsDePasseARetaper: List<String> = emptyList())

    /**
     * The bytes hold the decrypted server URLs, passwords and playlist URLs in clear, because
     * exportProfiles decrypts them.
     */
    fun createSnapshotBytes(): ByteArray = createSnapshot().toString().toByteArray(Charsets.UTF_8)

    /**
     * Returns a copy, so callers cannot change the set that the next export fills.
     */
    val unreadableProviders: List<String> get() = unreadable.toList()

    fun restoreSnapshotBytes(bytes: ByteArray, brouillonSauvegarde: ((ByteArray) -> Unit)? = null): RestoreSummary =
        synchronized(RESTORE_LOCK) {
            // The 4 MiB cap (4,194,304 bytes) is checked before parsing, so an oversized input is
            // never turned into a String.
            require(bytes.size <= 4 * 1024 * 1024) { Tr.t("Sauvegarde trop volumineuse") }
            val snapshotACommettre = JSONObject(String(bytes, Charsets.UTF_8))
            // The incoming snapshot is validated before anything is written, so malformed input
            // throws with local state untouched.
            validate(snapshotACommettre)
            // A leftover journal is replayed first, so the rollback snapshot below captures a
            // whole state rather than a half-applied one.
            recoverInterruptedRestore()
            val snapshotAnnulation = createSnapshot()
            // If the current local state would itself fail validation (for example two active
            // rows), the restore stops here, before any journal exists.
            validate(snapshotAnnulation)
            // The callback gets a plain copy of the rollback snapshot that is zeroed as soon as it
            // returns, so it must copy the bytes if it needs them later.
            brouillonSauvegarde?.let { rappel ->
                val copie = snapshotAnnulation.toString().toByteArray(Charsets.UTF_8)
                try {
                    rappel(copie)
                } finally {
                    // La copie en clair ne reste pas en mémoire.
                    copie.fill(0)
                }
            }
            // The journal is only ever written encrypted; a null result from encrypt throws
            // IllegalStateException and nothing is written.
            val chiffre = secretBox.encrypt(snapshotAnnulation.toString()) ?: error("Required value was null.")
            val journal = journal()
            val flux = journal.startWrite()
            // failWrite drops the partial file before rethrowing, so a failed journal write leaves
            // no journal and applies nothing.
            try {
                flux.write(chiffre.toByteArray(Charsets.UTF_8))
                journal.finishWrite(flux)
            } catch (cause: Exception) {
                journal.failWrite(flux); throw cause
            }
            val store = CatalogStore(appContext)
            // The count comes from the incoming snapshot; validate has already made every entry
            // have a positive id and a known type.
            val fournisseurs = snapshotACommettre.getJSONArray("profiles").length()
            // Receives the rollback and incoming snapshots, the catalog's active generation, and
            // callbacks to apply a snapshot, finish up and delete the journal.
            val fusion = RegleFusionRestauration.restaurer(
                snapshotAnnulation, snapshotACommettre,
                { store.activeGeneration(it).orEmpty() },
                { snapshot ->
                    validate(snapshot)
                    // Every snapshot handed back is validated again, so a malformed one throws
                    // before applySnapshot writes anything.
                    applySnapshot(snapshot)
                },
                { resultat ->
                    resultat.cleActive?.let { cle ->
                        runCatching { Profils.retenirFournisseur(appContext, cle) }
                            .onFailure { Erreurs.noter("sauvegarde", "retenir le fournisseur actif apr\u00e8s restauration", it) }
                    }
                    // Failing to remember the active provider is only logged, so completion is
                    // still recorded with the incoming provider count.
                    BackupCoordinator.markRestoreCompleted(appContext, fournisseurs)
                },
                { journal.delete() })
            // Deleting again means the journal is gone on any normal return, whatever path the
            // callbacks took.
            journal.delete()
            RestoreSummary(fournisseurs, BackupReport.providerNames(bytes), aRetaperApres(fusion))
        }

    /**
     * Keeps rows of the merged image whose id appears among the association's values and that
     * aRetaper flags, then names them. For example, a flagged M3U row id 7 whose name is blank
     * becomes "Fournisseur".
     */
    private fun aRetaperApres(r: RegleFusionRestauration.Resultat): List<String> {
        val importes = r.association.ids.values.toSet()
        fun lignesUtiles(snapshot: JSONObject): List<JSONObject> {
            val tableau = snapshot.getJSONArray("profiles")
            val lignes = (0 until tableau.length()).map { tableau.getJSONObject(it) }
            return lignes.filter { it.getLong("id") in importes }
        }
        return lignesUtiles(r.image)
            .filter { ligne -> ligne.getString("type").let { type ->
                SnapshotSansSecrets.aRetaper(type, ligne.nullableString("password"), ligne.nullableString("playlistUrl")) } }
            .map { (it.optString("name").trim()).ifEmpty { "Fournisseur" } }
    }

    /**
     * createdAt is wall-clock time. The TMDB key goes at the top level because its preference
     * entry is left out of the preferences export.
     */
    private fun createSnapshot(): JSONObject = JSONObject().apply {
        put(KEY_SCHEMA, SCHEMA_VERSION)
        put(KEY_CREATED_AT, System.currentTimeMillis())
        put(KEY_PREFERENCES, exportPreferences())
        put(KEY_PROFILES, exportProfiles())
        SettingsStore(appContext).tmdbApiKey()?.let { put(KEY_TMDB, it) }
    }

    /**
     * File names and keys are iterated sorted, so the same state puts its keys into the JSON in
     * the same order.
     */
    private fun exportPreferences(): JSONObject {
        val parPreference = JSONObject()
        preferenceNames().toSortedSet().forEach { name ->
            val entries = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).all
            val valeurs = JSONObject()
            entries.toSortedMap()
                .filterKeys { it != TMDB_PREFERENCE && it != "tunnel_titres_echec"
                    && it != "tunnel_sons_refuses" && it != "tunnel_direct_bouton"
                    && it !in ReglagesTelephone.CLES && !RemiseLofa2.exclue(it) }
                .forEach { (cle, valeur) ->
                    encodePreferenceValue(valeur)?.let { valeurs.put(cle, it) }
                }
            // Every allowed file gets an entry, even an empty one, which on restore marks the file
            // as present rather than one to wipe.
            parPreference.put(name, valeurs)
        }
        return parPreference
    }

    private fun preferenceNames(): Set<String> {
        // The fixed names are included even when no file exists yet; such a name exports as an
        // empty object.
        val names = linkedSetOf(
            "quavolix_settings", "quavolix_history", "quavolix_tv_ui",
            "quavolix_films", "quavolix_series",
            "quavolix_favorites", "quavolix_epg", "quavolix_tv_organization",
            "quavolix_resume", "quavolix_synchro_image_son",
            "search_last_query")
        // Adds every XML file on disk whose name passes allowedPreferenceName; if the directory
        // cannot be listed, only the fixed names remain.
        File(appContext.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty().forEach { file ->
            val name = file.name.removeSuffix(".xml")
            if (file.name.endsWith(".xml") && allowedPreferenceName(name)) names += name
        }
        return names
    }

    /**
     * Accepts quavolix_ followed by letters, digits or underscores, search_last_query with an
     * optional __p and one to three digits (search_last_query__p12 passes, __p1234 does not), and
     * two fixed names. The runtime preferences file is always refused. The same test guards
     * export, validation and restore.
     */
    private fun allowedPreferenceName(name: String): Boolean =
        (name.matches(APP_PREFERENCE_NAME) || name.matches(Regex("search_last_query(__p[0-9]{1,3})?")) ||
            name == "identites_fournisseurs" || name == "profils_fournisseur") &&
            name != BackupCoordinator.runtimePreferencesName()

    /**
     * A Float is widened to a double, so 0.1f is written as 0.10000000149011612. Sets keep only
     * their strings, sorted, and a null value is written as a string entry holding JSON null.
     */
    private fun encodePreferenceValue(value: Any?): JSONObject? = when (value) {
        null -> JSONObject().put("type", "string").put("value", JSONObject.NULL)
        is String -> JSONObject().put("type", "string").put("value", value)
        is Int -> JSONObject().put("type", "int").put("value", value)
        is Long -> JSONObject().put("type", "long").put("value", value)
        is Float -> JSONObject().put("type", "float").put("value", value.toDouble())
        is Boolean -> JSONObject().put("type", "boolean").put("value", value)
        is Set<*> -> JSONObject().put("type", "strings").put("value", JSONArray(value.filterIsInstance<String>().sorted()))
        else -> null
    }

    private fun exportProfiles(): JSONArray {
        val tableau = JSONArray()
        unreadable.clear()
        // Rows are read in id order. A column missing from the table reads as null through
        // getColumnIndex returning -1, so defaults apply: id 0, type empty, name "Fournisseur".
        helper.readableDatabase.query("connection_profile", null, null, null, null, null, "id ASC").use { cursor ->
            while (cursor.moveToNext()) tableau.put(JSONObject().apply {
                put("id", cursor.getLongColumn("id") ?: 0L)
                put("type", cursor.getStringColumn("type").orEmpty())
                put("name", cursor.getStringColumn("name") ?: "Fournisseur")
                putNullable("serverUrl", cursor.decryptColumnOrUnreadable("server_url_enc"))
                putNullable("username", cursor.getStringColumn("username"))
                putNullable("password", cursor.decryptColumnOrUnreadable("password_enc"))
                putNullable("playlistUrl", cursor.decryptColumnOrUnreadable("playlist_url_enc"))
                putNullable("status", cursor.getStringColumn("provider_status"))
                putNullable("expiresAt", cursor.getLongColumn("expires_at"))
                // The integer flag is exported as a boolean: any non-zero value becomes true.
                put("active", (cursor.getLongColumn("active") ?: 0L) != 0L)
                put("updatedAt", cursor.getLongColumn("updated_at") ?: 0L)
            })
        }
        return tableau
    }

    private fun Cursor.getLongColumn(column: String): Long? {
        val index = getColumnIndex(column)
        // Returns null for both an absent column and an SQL NULL value.
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    private fun Cursor.getStringColumn(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    // Un secret indéchiffrable est exporté vide et son fournisseur est retenu dans la liste des illisibles.
    private fun Cursor.decryptColumnOrUnreadable(column: String): String? {
        // A null or blank stored value exports as null without marking the provider unreadable;
        // only a failed decryption adds its name.
        val raw = getStringColumn(column)?.takeIf { it.isNotBlank() } ?: return null
        val decoded = secretBox.decrypt(raw)
        if (decoded == null) unreadable += getStringColumn("name")?.trim()?.ifEmpty { "Fournisseur" } ?: "Fournisseur"
        return decoded
    }

    private fun restorePreferences(parPreference: JSONObject) {
        parPreference.keys().forEach { name ->
            if (!allowedPreferenceName(name)) return@forEach
            val valeurs = parPreference.optJSONObject(name) ?: return@forEach
            val preferences = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
            // The editor starts with every replaceable key queued for removal; a later put on the
            // same key in this editor replaces that removal, so keys missing from the snapshot
            // disappear on commit.
            val editeur = sansDonneesRemplacables(preferences)
            valeurs.keys().forEach { cle ->
                if (RemiseLofa2.exclue(cle)) return@forEach
                val entree = valeurs.optJSONObject(cle) ?: return@forEach
                // Entries with an unknown type are ignored; optInt and similar calls fall back to
                // zero or false on bad values.
                when (entree.optString("type")) {
                    "string" -> editeur.putString(cle, entree.nullableString("value"))
                    "int" -> editeur.putInt(cle, entree.optInt("value"))
                    "long" -> editeur.putLong(cle, entree.optLong("value"))
                    "float" -> editeur.putFloat(cle, entree.optDouble("value").toFloat())
                    "boolean" -> editeur.putBoolean(cle, entree.optBoolean("value"))
                    "strings" -> {
                        val tableau = entree.optJSONArray("value") ?: JSONArray()
                        // Blank strings are dropped from restored sets.
                        editeur.putStringSet(cle, (0 until tableau.length()).mapNotNull { index ->
                            tableau.optString(index).takeIf { it.isNotBlank() }
                        }.toSet())
                    }
                }
            }
            // commit is synchronous; a false result throws IllegalStateException naming the file,
            // which stops the rest of the restore.
            check(editeur.commit()) { Tr.f("Impossible de restaurer %1${'$'}s", name) }
        }
    }

    private fun sansDonneesRemplacables(prefs: SharedPreferences): SharedPreferences.Editor {
        val editeur = prefs.edit()
        // Keys in RegleFusionRestauration.LOCAUX and RemiseLofa2 exclusions survive both wiping
        // and restoring.
        prefs.all.keys.filterNot { it in RegleFusionRestauration.LOCAUX || RemiseLofa2.exclue(it) }
            .forEach(editeur::remove)
        return editeur
    }

    private fun restoreProfiles(tableau: JSONArray): Int {
        val database = helper.writableDatabase
        val mesure = database.commencerMesure("Restauration : abonnements")
        try {
            // Local secrets are read before any write, so reuse below always compares against the
            // pre-restore rows.
            val secrets = existingPasswords(database)
            // Holds the current rows by id; this export also resets the unreadable set.
            val existants = exportProfiles().objects().associateBy { it.getLong("id") }
            val idsRestaures = mutableSetOf<Long>()
            var restaures = 0
            for (index in 0 until tableau.length()) {
                val objet = tableau.optJSONObject(index) ?: continue
                val id = objet.optLong("id", 0L)
                val type = objet.optString("type").trim()
                val name = objet.optString("name").trim().ifEmpty { "Fournisseur" }
                // Entries with a non-positive id or blank type are neither counted nor kept, so an
                // existing row with that id is deleted below.
                if (id <= 0L || type.isEmpty()) continue
                idsRestaures += id
                restaures++
                if (existants[id]?.let { existant -> RegleFusionRestauration.memeLigne(existant, objet) } == true) continue
                val valeurs = ContentValues().apply {
                    put("id", id); put("type", type); put("name", name)
                    putEncrypted("server_url_enc", objet.nullableString("serverUrl"))
                    putNullableString("username", objet.nullableString("username"))
                    // Un secret local n'est gardé que pour le même type, serveur et identifiant.
                    val existant = secrets[id]?.takeIf {
                        it.matches(type, objet.nullableString("serverUrl"), objet.nullableString("username"))
                    }
                    val password = objet.nullableString("password")
                    if (password != null || existant?.passwordEnc == null) putEncrypted("password_enc", password)
                    else put("password_enc", existant.passwordEnc)
                    val playlist = objet.nullableString("playlistUrl")
                    if (playlist != null || existant?.playlistEnc == null) putEncrypted("playlist_url_enc", playlist)
                    else put("playlist_url_enc", existant.playlistEnc)
                    putNullableString("provider_status", objet.nullableString("status"))
                    // A missing or null expiresAt clears the column rather than keeping the local
                    // value.
                    if (objet.has("expiresAt") && !objet.isNull("expiresAt")) put("expires_at", objet.optLong("expiresAt"))
                    else putNull("expires_at")
                    put("active", if (objet.optBoolean("active", false)) 1 else 0)
                    // A missing updatedAt is stamped with the current time.
                    put("updated_at", objet.optLong("updatedAt", System.currentTimeMillis()))
                }
                // An update must touch exactly one row, otherwise it throws and the transaction is
                // not marked successful.
                if (id in existants) check(database.update("connection_profile", valeurs, "id=?", arrayOf(id.toString())) == 1) {
                    Tr.t("Champ fournisseur invalide")
                } else database.insertOrThrow("connection_profile", null, valeurs)
            }
            // Rows absent from the snapshot are deleted, so the table ends up matching the
            // snapshot's valid entries.
            existants.keys.filterNot(idsRestaures::contains).forEach {
                database.delete("connection_profile", "id=?", arrayOf(it.toString())) }
            // Reached only when every row was written; any exception above skips it.
            database.setTransactionSuccessful()
            return restaures
        } finally {
            // Runs even on failure, so the measurement always ends and cached profiles are always
            // dropped.
            mesure.terminer()
            ProfileStore.invalidateCache()
        }
    }

    /**
     * A secret is kept only if it decrypts now, and a row is kept if either its password or its
     * playlist does; the encrypted text is reused as is, while the server URL is decrypted for
     * matching. Indexes follow the projection order.
     */
    private fun existingPasswords(database: SQLiteDatabase): Map<Long, KeptPassword> =
        buildMap {
            database.query("connection_profile", arrayOf("id", "type", "server_url_enc", "username",
                "password_enc", "playlist_url_enc"), null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val password = cursor.getString(4)?.takeIf { secretBox.decrypt(it) != null }
                    val playlist = cursor.getString(5)?.takeIf { secretBox.decrypt(it) != null }
                    if (password != null || playlist != null) put(cursor.getLong(0), KeptPassword(
                        cursor.getString(1) ?: "",
                        if (cursor.isNull(2)) null else secretBox.decrypt(cursor.getString(2)),
                        cursor.getString(3), password, playlist))
                }
            }
        }
    class KeptPassword(val type: String, val serverUrl: String?, val username: String?,
        val passwordEnc: String?, val playlistEnc: String?) {
        /**
         * Exact, case-sensitive equality; null matches only null.
         */
        fun matches(type: String, serverUrl: String?, username: String?): Boolean =
            this.type == type && this.serverUrl == serverUrl && this.username == username
    }
    private fun validate(snapshot: JSONObject): Int {
        // Only schemas 1 through SCHEMA_VERSION pass; missing or mistyped fields throw
        // JSONException, the other checks IllegalArgumentException.
        val schema = snapshot.getInt(KEY_SCHEMA)
        require(schema in 1..SCHEMA_VERSION) { Tr.t("Format de sauvegarde incompatible") }
        val profiles = snapshot.getJSONArray(KEY_PROFILES)
        require(profiles.length() <= 1000) { Tr.t("Trop de fournisseurs") }
        val ids = linkedSetOf<Long>(); var active = 0
        for (index in 0 until profiles.length()) {
            val objet = profiles.getJSONObject(index)
            // Ids must be positive and unique within the snapshot.
            require(objet.getLong("id") > 0L && ids.add(objet.getLong("id"))) { Tr.t("Identifiant fournisseur invalide") }
            require(objet.getString("type") in setOf("XTREAM", "M3U")) { Tr.t("Type fournisseur invalide") }
            // Read only so that a missing name throws.
            objet.getString("name")
            for (champ in listOf("serverUrl", "username", "password", "playlistUrl", "status")) {
                // Optional text fields may be absent, JSON null or a string; a number is rejected.
                require(!objet.has(champ) || objet.isNull(champ) || objet.get(champ) is String) { Tr.t("Champ fournisseur invalide") }
            }
            if (objet.getBoolean("active")) active++
        }
        // Zero or one active provider is allowed.
        require(active <= 1) { Tr.t("Plusieurs fournisseurs actifs") }
        val preferences = snapshot.getJSONObject(KEY_PREFERENCES)
        preferences.keys().forEach { name ->
            require(allowedPreferenceName(name)) { Tr.t("Pr\u00e9f\u00e9rences non reconnues") }
            val valeurs = preferences.getJSONObject(name)
            valeurs.keys().forEach { cle ->
                val entree = valeurs.getJSONObject(cle)
                // An int must fit in 32 bits, so 2147483648 is rejected. A float must stay finite
                // once narrowed, so 1e39, which becomes Infinity, is rejected. A long only has to
                // be present.
                when (entree.getString("type")) {
                    "string" -> require(entree.isNull("value") || entree.get("value") is String)
                    "int" -> require(entree.getLong("value") in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
                    "long" -> entree.getLong("value")
                    "float" -> require(entree.getDouble("value").toFloat().isFinite())
                    "boolean" -> require(entree.get("value") is Boolean)
                    "strings" -> {
                        val set = entree.getJSONArray("value")
                        for (position in 0 until set.length()) require(set.get(position) is String)
                    }
                    else -> throw IllegalArgumentException(Tr.t("Type de pr\u00e9f\u00e9rence invalide"))
                }
            }
        }
        return profiles.length()
    }

    // Instantané chiffré de l'état local, rejoué si une restauration a été interrompue.
    private fun journal(): AtomicFile = AtomicFile(File(appContext.noBackupFilesDir, JOURNAL_NAME))

    /**
     * Returns true only when a journal was found, decrypted, validated and applied. The lock is
     * reentrant, so the call from restoreSnapshotBytes, which already holds it, does not deadlock.
     */
    fun recoverInterruptedRestore(): Boolean {
        synchronized(RESTORE_LOCK) {
            val file = journal()
            val encrypted = try { file.openRead().use { it.readBytes() } }
            catch (e: FileNotFoundException) { return false }
            catch (cause: IOException) {
                // An unreadable journal is moved aside rather than left in place, so it is not
                // retried at every start.
                setAsideJournal(file)
                return false
            }
            val snapshot = runCatching {
                val text = secretBox.decrypt(String(encrypted, Charsets.UTF_8))
                    ?: error("journal illisible")
                val snapshot = JSONObject(text)
                validate(snapshot)
                snapshot
            }.onFailure {
                Erreurs.noter("sauvegarde", "lire le journal de restauration", it)
            }.getOrNull()
            if (snapshot == null) {
                setAsideJournal(file)
                return false
            }
            // If applying throws, the journal is kept and the next call tries again.
            applySnapshot(snapshot)
            file.delete()
            return true
        }
    }

    private fun applySnapshot(snapshot: JSONObject): Int {
        // Profiles are restored before preferences, so a preference failure leaves profiles
        // already rewritten.
        val restaures = restoreProfiles(snapshot.getJSONArray(KEY_PROFILES))
        val parPreference = snapshot.getJSONObject(KEY_PREFERENCES)
        // Allowed files found locally but absent from the snapshot are wiped, except for their
        // local and excluded keys.
        val preferencesASupprimer = preferenceNames().filterNot(parPreference::has)
        preferencesASupprimer.forEach { name ->
            check(sansDonneesRemplacables(
                appContext.getSharedPreferences(name, Context.MODE_PRIVATE)).commit())
        }
        restorePreferences(parPreference)
        // An absent or null key leaves the current TMDB key unchanged.
        if (snapshot.has(KEY_TMDB) && !snapshot.isNull(KEY_TMDB)) SettingsStore(appContext).setTmdbApiKey(snapshot.getString(KEY_TMDB))
        IdentitesFournisseurs.recharger(appContext)
        return restaures
    }

    private fun setAsideJournal(file: AtomicFile) {
        // The result of renameTo is ignored; delete then removes whatever journal files remain.
        runCatching { file.baseFile.renameTo(
            File(appContext.noBackupFilesDir, "restore-rollback.unreadable.enc")) }
            .onFailure { Erreurs.noter("sauvegarde", "mettre de c\u00f4t\u00e9 le journal illisible", it) }
        runCatching { file.delete() }.onFailure { Erreurs.noter("sauvegarde", "supprimer le journal illisible", it) }
        BackupCoordinator.markJournalSetAside(appContext)
        // Failures while recording the event are swallowed, so setting the journal aside never
        // throws.
        runCatching { ActivityLog(appContext).record(ActivityLog.Event.BACKUP_FAILED,
            Marque.appliquer("Restauration interrompue : le filet de s\u00e9curit\u00e9 \u00e9tait illisible, il a \u00e9t\u00e9 mis de c\u00f4t\u00e9 et quavoLix a d\u00e9marr\u00e9 normalement.")) }
    }

    private fun JSONObject.putNullable(nom: String, valeur: Any?) {
        if (valeur == null) put(nom, JSONObject.NULL) else put(nom, valeur)
    }
    /**
     * Absent and JSON-null fields both read as null.
     */
    private fun JSONObject.nullableString(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null
    private fun ContentValues.putNullableString(name: String, value: String?) {
        if (value == null) putNull(name) else put(name, value)
    }
    private fun ContentValues.putEncrypted(column: String, value: String?) {
        // Writes SQL NULL whenever encrypt returns null.
        secretBox.encrypt(value)?.let { put(column, it) } ?: putNull(column)
    }
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    companion object {
        private const val KEY_PREFERENCES = "preferences"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_TMDB = "tmdbKey"
        private const val KEY_CREATED_AT = "createdAt"
        private const val TMDB_PREFERENCE = "tmdb_api_key_enc"
        private val APP_PREFERENCE_NAME = Regex("quavolix_[A-Za-z0-9_]+")
        private const val KEY_SCHEMA = "schema"
        /**
         * validate accepts schemas from 1 up to this value.
         */
        private const val SCHEMA_VERSION = 1
        private const val JOURNAL_NAME = "restore-rollback.enc"
        /**
         * Shared by every instance in the process; it does not coordinate across processes.
         */
        private val RESTORE_LOCK = Any()
    }
}
