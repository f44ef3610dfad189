/*
 * Keeps encrypted restore points in three places: the app's private folder, the shared Documents
 * folder, and mounted removable volumes reached through MediaStore. save builds a snapshot,
 * encrypts it with any sheets, writes the private copy atomically, prunes and strips older points,
 * then tries the Documents copy and asks BackupManager for a backup. list merges private files
 * with public ones by file name, and the private entry wins. restore decrypts, hands the bytes to
 * BackupSnapshotStore with a callback that keeps a pre-restore net, then stores the sheets as
 * pending. Each file name carries its creation time, so sorting and expiry use the name and fall
 * back to the file time.
 */
package com.quavolix.app.backup

import android.Manifest
import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.util.AtomicFile
import android.util.Log
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Points de restauration : où les lire et où les écrire.
 *
 * - dans l'application elle-même (fichiers privés) ;
 * - dans Documents/TvZapeo (et l'ancien Documents/quavoLix, en lecture), visible et copiable à la main ;
 * - sur les clés USB montées.
 *
 * L'échec d'une copie Documents n'empêche pas la sauvegarde elle-même : seule la copie interne est
 * indispensable.
 */
class RestorePoints(context: Context) {

    /**
     * Keeping the application context rather than the given one lets this object outlive the
     * caller's screen; every resolver, permission check and filesDir access goes through it.
     */
    private val app = context.applicationContext

    /** Un point de restauration visible dans la liste, d'où qu'il vienne. */
    data class Point(
        val name: String,
        val createdAt: Long,
        /** D'où vient le point, comme l'utilisateur le reconnaît. */
        val place: Place,
        /** Fichier, quand le point est lu directement sur le disque. */
        val file: File?,
        /** Fichier Documents ou clé USB, lu par le MediaStore. */
        val uri: Uri?,
        /** Nombre de fiches jointes (0 sinon/inconnu). */
        val sheets: Int = 0,
    )

    /** D'où vient un point de restauration. */
    enum class Place {
        /** Enregistré par l'application. */
        APP,

        /** Trouvé dans Documents sur la TV. */
        TV,

        /** Reçu par la sauvegarde Android. */
        ANDROID,

        /** Trouvé sur une clé USB. */
        USB,

        /** Filet créé automatiquement juste avant de remplacer les réglages ; jetable après 7 jours. */
        AVANT_RESTAURATION;

        /**
         * Computed on each read, not stored, so every access calls Tr.t again; the when covers all
         * five entries, so a new Place needs a branch here before it compiles.
         */
        val label: String
            get() = when (this) {
                APP -> Tr.t("dans quavoLix")
                TV -> Tr.t("sur la TV")
                ANDROID -> Tr.t("sauvegarde Android")
                USB -> Tr.t("sur la clé USB")
                AVANT_RESTAURATION -> Tr.t("avant restauration")
            }
    }

    /**
     * Copie écrite sur une clé USB : quels stockages ont été utilisés, et pourquoi les autres n'ont pas
     * pu l'être (pour le compte rendu détaillé).
     */
    data class UsbResult(
        val written: List<String>,
        val volumesSeen: Int,
        val failures: List<String>,
    )

    /** Résultat d'une sauvegarde, pour afficher ce qui s'est vraiment passé. */
    data class SaveResult(
        val point: Point,
        /** La copie Documents/TvZapeo a-t-elle réussi ? */
        val onTv: Boolean,
        /** Fournisseurs enregistrés. */
        val providers: List<String>,
        /** Fournisseurs dont les identifiants étaient illisibles. */
        val unreadable: List<String> = emptyList(),
        /** Fiches tronquées ou laissées de côté pour que le fichier reste lisible. */
        val sheetsTruncated: Boolean = false,
    )

    /** Points enregistrés par l'application (dossier privé). */
    private val internalDir: File
        get() = File(app.filesDir, "restore_points").also { it.mkdirs() }

    /**
     * Only the current folder is used here, for the file write below Android 10; reading goes
     * through dossiersDeLecture, which also covers the old folder.
     */
    private fun legacyDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FOLDER)

    /** Points trouvés dans Documents et sur les stockages amovibles. */
    private fun listPublic(): List<Point> {
        // Can hold the same name twice, once from the direct listing and once from MediaStore on
        // Android 10; list() keeps only the first of each name.
        val out = mutableListOf<Point>()
        // Direct file listing runs only up to Android 10 inclusive and only when read permission
        // is granted, because missingReadPermission always returns false above that level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !missingReadPermission()) {
            dossiersDeLecture().forEach { dir ->
                dir.listFiles()?.filter { it.isFile && isPointName(it.name) }?.forEach { file ->
                    out += Point(file.name, dateOf(file.name) ?: file.lastModified(), Place.TV, file, null)
                }
            }
        }
        // From Android 10 on, each folder is queried on the primary volume and on every removable
        // one: with one key that is 2 folders × 2 volumes = 4 queries, each inside its own
        // runCatching, so one failing volume doesn't hide the others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (listOf(MediaStore.VOLUME_EXTERNAL_PRIMARY) + usbVolumes()).forEach { volume ->
                listOf(
                    RELATIVE_PATH to PREFIX,
                    ANCIEN_RELATIVE_PATH to ANCIEN_PREFIX,
                ).forEach { (dossier, prefixe) ->
                    runCatching {
                        // The primary volume counts as the TV itself; any other volume name comes
                        // from usbVolumes and is shown as a key.
                        val place = if (volume == MediaStore.VOLUME_EXTERNAL_PRIMARY) Place.TV else Place.USB
                        val collection = MediaStore.Files.getContentUri(volume)
                        app.contentResolver.query(
                            collection,
                            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED),
                            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                            arrayOf(dossier, "$prefixe%"),
                            null,
                        )?.use { cursor ->
                            while (cursor.moveToNext()) {
                                // The LIKE selection only checks the prefix, so rows with a null
                                // name are skipped and isPointName rechecks the extension.
                                val nom = cursor.getString(1) ?: continue
                                if (!isPointName(nom)) continue
                                // DATE_ADDED is in seconds, hence ×1000; it is used only when the
                                // name holds no readable date.
                                val date = dateOf(nom) ?: (cursor.getLong(2) * 1000L)
                                out += Point(
                                    nom,
                                    date,
                                    place,
                                    null,
                                    Uri.withAppendedPath(collection, cursor.getLong(0).toString()),
                                )
                            }
                        }
                    }.onFailure { Erreurs.noter("sauvegarde", "lire les sauvegardes d'un stockage", it) }
                }
            }
        }
        // Order is not meaningful here; list() sorts the merged result.
        return out
    }

    /**
     * Enlève les anciens filets d'avant restauration.
     */
    private fun pruneAvantRestauration() {
        // Age is measured from this instant in avantRestaurationPerime; nets whose name holds no
        // readable date are deleted too.
        val limite = System.currentTimeMillis()
        internalDir.listFiles()?.filter { it.isFile && avantRestaurationPerime(it.name, limite) }?.forEach { it.delete() }
    }

    /** Ne garde que les points internes les plus récents (les filets ne comptent pas). */
    private fun pruneInternal() {
        // Sorted newest first by the date in the name, falling back to file time, then the first
        // MAX_INTERNAL_POINTS are kept: with 23 points, the 3 oldest are deleted. Android-marked
        // points count toward the limit; nets never do.
        internalDir.listFiles()
            ?.filter { it.isFile && isPointName(it.name) && !estAvantRestauration(it.name) }
            ?.sortedByDescending { dateOf(it.name) ?: it.lastModified() }
            ?.drop(MAX_INTERNAL_POINTS)
            ?.forEach { it.delete() }
    }

    /**
     * Garde une copie chiffrée de l'état juste avant de remplacer les réglages actuels, puis enlève les
     * filets périmés.
     */
    private fun garderAvantRestauration(snapshot: ByteArray) {
        // The net is encrypted without sheets and named with the net mark; pruning right after
        // never removes it, because its age is zero.
        writeAtomically(File(internalDir, nameFor(System.currentTimeMillis(), avant = true)), RestorePointCipher.encrypt(snapshot))
        pruneAvantRestauration()
    }

    /**
     * Dossiers où lire les sauvegardes de la copie Documents.
     *
     * L'ancien dossier est lu même s'il n'est plus utilisé pour l'écriture.
     */
    private fun dossiersDeLecture(): List<File> =
        listOf(FOLDER, ANCIEN_FOLDER).map { dossier ->
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), dossier)
        }

    /**
     * Dernier point interne (hors filets d'avant restauration), SANS les fiches ; null s'il n'y en a pas
     * ou s'il est illisible.
     */
    fun latestInternalBytes(): ByteArray? {
        // Same filter as pruneInternal, so a net is never chosen; an Android-marked point can be,
        // if its name date is the latest.
        val point = internalDir.listFiles()
            ?.filter { it.isFile && isPointName(it.name) && !estAvantRestauration(it.name) }
            ?.maxByOrNull { dateOf(it.name) ?: it.lastModified() } ?: return null
        // readLimited closes the stream; a read error, the size cap or a configOnly failure is
        // logged and yields null.
        return runCatching { RestorePointCipher.configOnly(readLimited(FileInputStream(point))) }
            .onFailure { Erreurs.noter("sauvegarde", "lire la dernière sauvegarde interne", it) }
            .getOrNull()
    }

    /**
     * Liste tous les points de restauration, les plus récents en tête.
     */
    fun list(): List<Point> {
        // Keyed by file name with insertion order; private files go in first, so a public copy
        // with the same name never replaces them.
        val points = LinkedHashMap<String, Point>()
        // Expired nets are deleted before listing, so they never appear.
        pruneAvantRestauration()
        internalDir.listFiles()
            ?.filter { it.isFile && isPointName(it.name) }
            ?.forEach { file ->
                points[file.name] = Point(
                    name = file.name,
                    createdAt = dateOf(file.name) ?: file.lastModified(),
                    place = when {
                        // The net mark is tested before the Android mark, so a name carrying both
                        // is shown as a net.
                        estAvantRestauration(file.name) -> Place.AVANT_RESTAURATION
                        ANDROID_MARK in file.name -> Place.ANDROID
                        else -> Place.APP
                    },
                    file = file,
                    uri = null,
                )
            }

        // If the public listing fails as a whole, it counts as empty and the private points are
        // still returned.
        runCatching { listPublic() }
            .onFailure { Erreurs.noter("sauvegarde", "lister les sauvegardes de la TV", it) }
            .getOrDefault(emptyList())
            .forEach { points.putIfAbsent(it.name, it) }

        // The final order depends only on createdAt, whatever the source.
        return points.values.sortedByDescending { it.createdAt }
    }

    /**
     * True only up to Android 10 inclusive; from then on the MediaStore path in listPublic needs
     * no permission check.
     */
    fun missingReadPermission(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
            app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /**
     * Checked only below Android 10, the only case where writePublic writes a plain file.
     */
    fun missingWritePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /**
     * Gets the raw encrypted bytes from read; any read or parse failure is logged and gives null
     * instead of a list.
     */
    fun providersOf(point: Point): List<String>? = runCatching {
        BackupReport.namesOfFile(read(point))
    }.onFailure { Erreurs.noter("sauvegarde", "lire le contenu d'une sauvegarde", it) }.getOrNull()

    /**
     * Lit le contenu d'un point (pour le restaurer).
     */
    fun read(point: Point): ByteArray {
        // A point with a file is read from disk; otherwise its MediaStore uri is opened; with
        // neither, error throws.
        point.file?.let { return readLimited(FileInputStream(it)) }
        val uri = point.uri ?: return error(Tr.t("Point de restauration introuvable"))
        return app.contentResolver.openInputStream(uri)?.let(::readLimited) ?: error(Tr.t("Fichier illisible"))
    }

    /** Même lecture sécurisée pour un fichier choisi hors sauvegarde locale. */
    fun readUri(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)?.let(::readLimited) ?: error(Tr.t("Fichier illisible"))

    /** Lit tout le flux (96 Mio au plus), puis le ferme. */
    private fun readLimited(stream: InputStream): ByteArray = stream.use { input ->
        val output = ByteArrayOutputStream()
        // Reads in buffer-sized chunks and counts bytes before copying them, so oversize input
        // stops without being fully loaded.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // The check runs before the chunk is written: at 100663296 bytes the read is accepted,
            // and one byte more throws; use still closes the stream.
            if (total > 100663296L) throw IllegalArgumentException(Tr.t("Fichier trop volumineux"))
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }

    /**
     * Restaure un point : la configuration d'abord (après un filet d'avant restauration), puis les fiches,
     * gardées en attente.
     */
    fun restore(data: ByteArray, reporter: ProgressReporter? = null): BackupSnapshotStore.RestoreSummary {
        // Only the configuration is decrypted here; the sheets are taken later from the original
        // encrypted data.
        val snapshot = RestorePointCipher.decrypt(data)
        reporter?.done(BackupProgress.Step.CHECK, BackupReport.providers(BackupReport.providerNames(snapshot)))
        reporter?.running(BackupProgress.Step.APPLY)
        val summary = try {
            // garderAvantRestauration is passed as a callback; when it runs is up to the store.
            BackupSnapshotStore(app).restoreSnapshotBytes(snapshot, ::garderAvantRestauration)
        } finally {
            // Le contenu déchiffré est effacé dès qu'il a servi.
            snapshot.fill(0)
        }
        reporter?.done(BackupProgress.Step.APPLY)
        // Runs only after the configuration has been applied; a failure to keep the sheets is
        // logged and leaves the summary unchanged.
        RestorePointCipher.sheets(data)?.let { sheets ->
            runCatching { SheetsArchive.storePending(app, sheets) }
                .onFailure { Erreurs.noter("sauvegarde", "garder les fiches en attente", it) }
        }
        return summary
    }

    /**
     * Enregistre un nouveau point de restauration.
     */
    fun save(reporter: ProgressReporter? = null): SaveResult {
        // One timestamp serves both the file name and the returned Point, so the two agree.
        val now = System.currentTimeMillis()

        reporter?.running(BackupProgress.Step.CONFIG)
        val store = BackupSnapshotStore(app)
        val snapshot = store.createSnapshotBytes()
        // Taken from the same store instance that built the snapshot just above.
        val broken = store.unreadableProviders
        val providers = BackupReport.providerNames(snapshot)
        reporter?.done(
            BackupProgress.Step.CONFIG,
            BackupReport.providers(providers) +
                if (broken.isEmpty()) "" else " " + Tr.t("(identifiants de certains fournisseurs illisibles)"),
        )

        reporter?.running(BackupProgress.Step.SHEETS)
        // A failure here is not fatal: null sheets give a configuration-only point.
        val sheets = runCatching { SheetsArchive.export(app) }
            .onFailure { Erreurs.noter("sauvegarde", "joindre les fiches films et séries", it) }
            .getOrNull()
        reporter?.done(BackupProgress.Step.SHEETS, if ((sheets?.count ?: 0) > 0) Tr.f("%1\$d fiches jointes", sheets?.count ?: 0) else Tr.t("aucune fiche à joindre"))

        reporter?.running(BackupProgress.Step.SAVE_APP)
        // If the encrypted result fails BackupChecks.fitsReadLimit, it is encrypted again without
        // sheets; the point then reports 0 sheets and sheetsTruncated becomes true.
        var payload = RestorePointCipher.encrypt(snapshot, sheets?.bytes)
        var encodedSheets = sheets
        var sheetsTruncated = sheets?.truncated == true
        if (!BackupChecks.fitsReadLimit(payload.size)) {
            payload = RestorePointCipher.encrypt(snapshot, null)
            encodedSheets = null
            sheetsTruncated = true
        }
        val name = nameFor(now)
        // Written before pruning, so the new point is the newest and always survives
        // pruneInternal.
        val file = File(internalDir, name).also { writeAtomically(it, payload) }
        pruneInternal()
        // Seul le nouveau point garde les fiches.
        stripOlderSheets(name)
        reporter?.done(BackupProgress.Step.SAVE_APP)

        reporter?.running(BackupProgress.Step.SAVE_TV)
        // The Documents copy uses the same name and the same payload as the private copy; any
        // exception counts as false.
        val onTv = runCatching {
            writePublic(name, payload)
        }.onFailure {
            // La copie Documents n'est pas obligatoire : la copie interne est déjà écrite.
            Erreurs.noter("sauvegarde", "copier sur la TV", it)
        }.getOrDefault(false)
        if (onTv) reporter?.done(BackupProgress.Step.SAVE_TV) else reporter?.failed(BackupProgress.Step.SAVE_TV, Tr.t("impossible (autorisation ou espace)"))

        // La sauvegarde Android est seulement demandée : on ne l'attend pas.
        reporter?.running(BackupProgress.Step.ANDROID)
        // dataChanged only asks for a backup; nothing waits for it.
        runCatching { BackupManager(app).dataChanged() }.onFailure { Erreurs.noter("sauvegarde", "demander la sauvegarde Android", it) }
        reporter?.done(BackupProgress.Step.ANDROID, Tr.t("demandée (envoi à Google plus tard)"))

        return SaveResult(
            point = Point(name, now, Place.APP, file, null, encodedSheets?.count ?: 0),
            onTv = onTv,
            providers = providers,
            unreadable = broken,
            sheetsTruncated = sheetsTruncated,
        )
    }

    /**
     * Range dans l'application un point reçu par la sauvegarde Android, daté de sa création si elle est
     * lisible.
     */
    fun storeFromAndroidBackup(data: ByteArray) {
        // Reads createdAt from the decrypted JSON; a missing field (optLong gives 0), a
        // non-positive value or a decryption failure all fall back to the current time. The data
        // is stored still encrypted, as received.
        val now = runCatching { JSONObject(String(RestorePointCipher.decrypt(data), Charsets.UTF_8)).optLong("createdAt") }
            .getOrDefault(0L)
            .takeIf { it > 0L } ?: System.currentTimeMillis()
        writeAtomically(File(internalDir, nameFor(now, android = true)), data)
    }

    /**
     * Stockages amovibles montés : un nom de volume MediaStore par clé, sans le stockage principal de la TV.
     */
    fun usbVolumes(): List<String> {
        // MediaStore.getExternalVolumeNames exists only from Android 10, so older systems report
        // no keys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return runCatching {
            // Removes the primary volume and the combined external name, leaving one name per
            // removable volume.
            MediaStore.getExternalVolumeNames(app)
                .filterNot { it == MediaStore.VOLUME_EXTERNAL_PRIMARY || it == MediaStore.VOLUME_EXTERNAL }
        }.onFailure {
            // Saved for writeToUsb, which reads it just after calling this method.
            volumeError = reason(it)
            Log.w(ANCIEN_NOM, "Liste des stockages amovibles : ${reason(it)}")
        }.getOrDefault(emptyList())
    }

    /** Dernière erreur en listant les stockages amovibles. */
    @Volatile private var volumeError: String? = null

    /**
     * Écrit une copie complète d'un point sur chaque clé USB montée.
     *
     * Le fichier apparaît sous 'Documents/TvZapeo' du lecteur. Il n'y reste que s'il est relu à l'identique.
     *
     * @return les stockages écrits, le nombre de stockages vus et les raisons des échecs.
     */
    fun writeToUsb(name: String, data: ByteArray, reporter: ProgressReporter? = null): UsbResult {
        // Below Android 10 no volume can be named, so this returns an empty result without
        // touching the reporter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return UsbResult(emptyList(), 0, emptyList())

        reporter?.running(BackupProgress.Step.FIND_USB)
        // Remet la dernière erreur à zéro AVANT de lister : c'est elle que 'usbVolumes' remplit si ça casse maintenant.
        volumeError = null
        // Must run after volumeError is reset, and volumeError must be read right after it, or an
        // older failure would be reported.
        val volumes = usbVolumes()
        val listingError = volumeError
        if (volumes.isEmpty()) {
            // On dit POURQUOI : « aucune clé détectée » serait faux quand c'est la liste qui a échoué.
            val detail = if (listingError != null) Tr.f("la TV n’a pas pu lister les clés : %1\$s", listingError) else Tr.t("aucune clé détectée par la TV")
            reporter?.failed(BackupProgress.Step.FIND_USB, detail)
            // A failed listing appears in failures; "no key" does not count as a failure.
            return UsbResult(emptyList(), 0, if (listingError != null) listOf(detail) else emptyList())
        }
        reporter?.done(BackupProgress.Step.FIND_USB, Tr.f("%1\$d stockage(s) amovible(s)", volumes.size))

        reporter?.running(BackupProgress.Step.WRITE_USB)
        val resolver = app.contentResolver
        val storage = app.getSystemService(StorageManager::class.java)
        val done = mutableListOf<String>()
        val problems = mutableListOf<String>()

        // Each volume is handled on its own: a failure is recorded and the loop moves on to the
        // next.
        volumes.forEach { volume ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, MIME)
                put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
                // IS_PENDING = 1 hides the new row until writeVerified sets it back to 0.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            var failure: String? = null
            // insert can throw or return null; the exception's reason is kept, and a null result
            // gets the generic refusal text.
            val uri = try {
                resolver.insert(MediaStore.Files.getContentUri(volume), values)
            } catch (e: Exception) {
                failure = reason(e)
                null
            }
            // Nothing was created, so there is nothing to delete.
            if (uri == null) {
                problems += failure
                    ?: Tr.t("la TV a refusé de créer le fichier sur ce stockage")
                return@forEach
            }
            try {
                // A non-null reason is turned into an exception by error(), so the catch below
                // deletes the incomplete file.
                writeVerified(uri, data)?.let { raison -> error(raison) }
                // The volume's own description is used when StorageManager provides a non-blank
                // one; otherwise a generic key label.
                val label = storage?.runCatching { getStorageVolume(uri)?.getDescription(app) }
                    ?.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: Tr.t("clé USB")
                done += label
                Log.i(ANCIEN_NOM, "Copie clé USB ($volume) : ecrite et relue, ${data.size} octets")
            } catch (e: Exception) {
                problems += reason(e)
                Log.w(ANCIEN_NOM, "Copie clé USB ($volume) : ${reason(e)}")
                // A failed delete is ignored; the reason has already been recorded.
                runCatching { resolver.delete(uri, null, null) }
            }
        }

        // Compte rendu : les stockages écrits, sinon les raisons des échecs.
        if (done.isNotEmpty()) {
            reporter?.done(BackupProgress.Step.WRITE_USB, done.joinToString(", "))
        } else {
            // Reasons are joined with " · "; the fixed text is used only if the joined text is
            // blank.
            reporter?.failed(BackupProgress.Step.WRITE_USB, problems.joinToString(" · ").ifBlank { Tr.t("écriture refusée") })
        }
        // volumesSeen counts every listed volume, including those that failed.
        return UsbResult(done, volumes.size, problems)
    }

    /**
     * Écrit les octets, publie le fichier dans le MediaStore, puis le relit.
     */
    private fun writeVerified(uri: Uri, data: ByteArray): String? {
        val resolver = app.contentResolver
        // Mode "wt" truncates any existing content before writing.
        val descriptor = resolver.openFileDescriptor(uri, "wt")
            ?: return Tr.t("Écriture impossible")
        descriptor.use { opened ->
            val output = FileOutputStream(opened.fileDescriptor)
            output.write(data)
            output.flush()
            // A failed sync is ignored; the bytes have already been flushed to the descriptor.
            runCatching { opened.fileDescriptor.sync() }
        }

        val published = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
        // An update count below 1 means the row was not published, so the file stays hidden.
        if (resolver.update(uri, published, null, null) < 1) {
            return Tr.t("la TV n’a pas rendu le fichier visible")
        }
        // Verification runs after publishing, so it reads back through the published entry.
        return verifyUri(uri, data)
    }

    /** Relecture commune aux deux supports : d'abord la taille, puis chaque octet. */
    fun verifyUri(uri: Uri, expected: ByteArray): String? {
        val resolver = app.contentResolver
        // If the query fails or the column is null, size stays null and only the byte comparison
        // is done.
        val size = runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
        }.getOrNull()
        // A reported size of 1000 against 1024 expected returns the size message without reading
        // the bytes.
        if (size != null && size != expected.size.toLong()) {
            return Tr.f("taille sur la clé : %1\$d octets au lieu de %2\$d", size, expected.size)
        }
        val input = resolver.openInputStream(uri)
            ?: return Tr.t("fichier introuvable à la relecture")
        // The result is returned as is; writeVerified and its callers treat any non-null value as
        // a failure.
        return input.use { BackupChecks.compare(expected, it) }
    }

    /** Raison lisible d'un échec, sur une ligne, 120 caractères au plus. */
    private fun reason(error: Throwable): String =
        (error.message?.takeUnless { it.isBlank() } ?: error::class.java.simpleName)
            .replace(Regex("\\s+"), " ")
            .take(120)

    /**
     * Retire les fiches des autres points internes, en gardant leur configuration.
     */
    private fun stripOlderSheets(current: String) {
        // Every private point except the current one is examined, one at a time.
        internalDir.listFiles()
            ?.filter { it.isFile && isPointName(it.name) && it.name != current }
            ?.forEach { file ->
                runCatching {
                    // The whole file is read within the size cap; a failure on one file is logged
                    // and the others are still processed.
                    val bytes = readLimited(FileInputStream(file))
                    // Only files that still hold sheets are rewritten, so a repeated save doesn't
                    // rewrite every point.
                    if (RestorePointCipher.hasSheets(bytes)) {
                        writeAtomically(file, RestorePointCipher.configOnly(bytes))
                    }
                }.onFailure { Erreurs.noter("sauvegarde", "retirer les fiches d'une ancienne sauvegarde", it) }
            }
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite; on failure failWrite
     * discards it and the previous content stays.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val storage = AtomicFile(target)
        // The exception is rethrown after cleanup, so callers such as save and writePublic still
        // see the failure.
        val output = storage.startWrite()
        try {
            output.write(bytes)
            storage.finishWrite(output)
        } catch (e: Exception) {
            storage.failWrite(output)
            throw e
        }
    }

    /** Écrit dans Documents/TvZapeo via MediaStore — ce qui ne demande aucune permission sous Android 10+. */
    private fun writePublic(name: String, data: ByteArray): Boolean {
        // From Android 10 the file goes through MediaStore on the primary volume, using the same
        // pending, write, publish and verify sequence as the key copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = app.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, MIME)
                put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            // A refused insert returns false without an exception, so save reports the step as
            // failed.
            val uri = resolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: return false
            return try {
                writeVerified(uri, data)?.let { raison -> error(raison) }
                true
            } catch (error: Exception) {
                // The reason is logged, the hidden entry is deleted, and false is returned instead
                // of throwing.
                Log.w(ANCIEN_NOM, "Copie Documents/quavoLix : ${reason(error)}")
                runCatching { resolver.delete(uri, null, null) }
                false
            }
        } else {
            // Below Android 10, missing permission gives false; otherwise write errors propagate
            // to the runCatching in save.
            if (missingWritePermission()) return false
            val dir = legacyDir().also { it.mkdirs() }
            writeAtomically(File(dir, name), data)
            return true
        }
    }

    /**
     * Names, folders and dates live here, so the listing, pruning and expiry rules all read the
     * same definitions.
     */
    companion object {
        const val FOLDER = "TvZapeo"
        /**
         * listPublic selects on RELATIVE_PATH with '=', so this exact string, trailing slash
         * included, is what it matches.
         */
        private val RELATIVE_PATH = Environment.DIRECTORY_DOCUMENTS + "/$FOLDER/"

        // Historique : ces points restent restaurables après le changement de nom public.
        const val ANCIEN_FOLDER = "quavoLix"
        private val ANCIEN_RELATIVE_PATH = Environment.DIRECTORY_DOCUMENTS + "/$ANCIEN_FOLDER/"
        const val PREFIX = "TvZapeo-sauvegarde-"
        const val ANCIEN_PREFIX = "quavoLix-sauvegarde-"
        const val EXTENSION = ".etv"
        const val MIME = "application/octet-stream"

        /** Durée de vie du filet d'avant restauration. */
        const val DUREE_AVANT_RESTAURATION = 7L * 24L * 3600L * 1000L

        /** Nombre de points internes gardés (hors filets d'avant restauration). */
        private const val MAX_INTERNAL_POINTS = 20
        /**
         * Used only as the log tag.
         */
        private const val ANCIEN_NOM = "quavoLix"

        /** Porté dans le nom de la copie Android, pour la retrouver dans la liste. */
        private const val ANDROID_MARK = "-android"

        /** Porté dans le nom du filet d'avant restauration. */
        private const val AVANT_MARK = "-avant-restauration"

        /** Date du point, lue dans son nom. */
        private val nameDate = Regex("""(?:TvZapeo|easyTv)-sauvegarde-(\d{8}-\d{6})""")

        /**
         * The mark counts only on a valid point name, so a stray file containing the mark is never
         * treated as a net.
         */
        fun estAvantRestauration(name: String) = isPointName(name) && AVANT_MARK in name

        /**
         * Nom de fichier d'un point : préfixe, date, marques éventuelles, extension.
         */
        fun nameFor(now: Long, android: Boolean = false, avant: Boolean = false) =
            PREFIX + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(now)) +
                // Placé à droite du motif de date avec lequel on récupère la date du point.
                (if (android) ANDROID_MARK else "") +
                (if (avant) AVANT_MARK else "") + EXTENSION

        /** Le filet a-t-il plus d'une semaine (sa date est dans son nom) ? */
        fun avantRestaurationPerime(name: String, now: Long): Boolean {
            // Names without the net mark never expire here; pruneInternal handles them instead.
            if (!estAvantRestauration(name)) return false
            // A net whose date cannot be read is treated as expired and deleted.
            val date = dateOf(name) ?: return true
            // DUREE_AVANT_RESTAURATION is 7 × 24 × 3600 × 1000 = 604800000 ms; a net 8 days old
            // gives 691200000, which is greater, so it is expired.
            return (now - date) > DUREE_AVANT_RESTAURATION
        }

        /**
         * Both prefixes are accepted so points from the old folder name still list and restore;
         * the extension is required.
         */
        fun isPointName(name: String) =
            (name.startsWith(PREFIX) || name.startsWith(ANCIEN_PREFIX)) && name.endsWith(EXTENSION)

        /** Date écrite dans le NOM du fichier, pas celle du système de fichiers. */
        fun dateOf(name: String): Long? {
            // The stamp sits right after either prefix, so marks placed after it don't affect the
            // capture; no match gives null.
            val stamp = nameDate.find(name)?.groups?.get(1)?.value ?: return null
            // Parsed with the same pattern and default time zone that nameFor formats with; a
            // parse failure gives null, and callers fall back to the file or MediaStore time.
            return runCatching { SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).parse(stamp)?.time }.getOrNull()
        }

        /**
         * Builds the list text: the formatted date with its first letter capitalized, then the
         * place label in parentheses.
         */
        fun label(point: Point): String {
            // The pattern and the locale both come from Tr, so day and month names follow whatever
            // Tr.locale returns.
            val formatted = SimpleDateFormat(Tr.t("EEEE d MMMM yyyy · HH:mm"), Tr.locale()).format(Date(point.createdAt))
            return formatted.replaceFirstChar { it.uppercase(Tr.locale()) } + "  (" + point.place.label + ")"
        }
    }
}
