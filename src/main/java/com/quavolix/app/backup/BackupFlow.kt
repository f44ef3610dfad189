/*
 * Runs the backup, USB-copy and restore dialogs for a TV activity, and does all file work on one
 * background thread. Each operation starts on the UI thread, runs its I/O on `worker`, records to
 * the activity log there, and then returns to the UI thread through runOnUiThread to show the
 * outcome. The `busy` flag keeps save, copy and restore from overlapping. The `released` flag
 * stops any screen work once release() has run. Permission prompts and system file pickers store
 * their continuation in the pending fields, and onRequestPermissionsResult and onActivityResult
 * pick it up again, so the activity must forward both callbacks here.
 */
package com.quavolix.app.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.MessagesDemande
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import java.util.concurrent.Executors

/**
 * Les dialogues autour des sauvegardes : barre de progression de la
 * restauration, réponse de la sauvegarde, réponse de la copie sur clé USB,
 * liste des sauvegardes / carte de bienvenue, choix d'un fichier (clé USB,
 * dossier), enregistrement de la copie.
 *
 * Les demandes de permission et le retour du sélecteur de fichier système sont
 * renvoyés ici via [onRequestPermissionsResult] et [onActivityResult] : c'est
 * ici que vit la suite (la permission accordée relance l'enregistrement, etc.).
 */
class BackupFlow(
    private val activity: Activity,
    /** Signale qu'une restauration commence (true) ou se termine (false). */
    private val onBusy: (Boolean) -> Unit,
    /** Appelé après une restauration réussie, avec le nombre de fournisseurs remis. */
    private val onRestored: (providerCount: Int) -> Unit,
) {
    /**
     * Handles every read and write of restore points, and is called from both the worker thread
     * and the UI thread.
     */
    private val points = RestorePoints(activity)
    /**
     * Events are recorded from the worker thread, so the log entry exists even if the activity is
     * released before the UI continuation runs.
     */
    private val log = ActivityLog(activity)

    /** Le thread d'E/S des sauvegardes, copies sur clé USB et restaurations. */
    private val worker = Executors.newSingleThreadExecutor()

    /** Évite de lancer deux copies ou deux restaurations en même temps. */
    private var busy = false

    /** Vrai si l'activité est fermée en cours d'opération : on ne touche plus à l'écran. */
    @Volatile private var released = false

    /** Prévient l'opérateur pendant qu'on travaille sur sa sauvegarde. */
    private fun startNotice(text: String): AlertDialog? {
        // Returning null is expected: endNotice accepts a null dialog and simply skips the
        // dismissal.
        if (released || activity.isFinishing) return null
        val dialog = DialogButtons.builder(activity)
            .setTitle(Tr.t("Configuration quavoLix"))
            .setMessage(text)
            .setPositiveButton(Tr.t("OK"), null)
            .create()
        // An AlertDialog builds its message, title and buttons only when shown, so readable() must
        // come after show() to find them.
        dialog.show()
        readable(dialog)
        return dialog
    }

    /** Ferme l'avis d'attente puis donne la réponse, si l'écran est encore là. */
    private fun endNotice(dialog: AlertDialog?, then: () -> Unit) {
        if (dialog != null) {
            // The notice may already be gone with its window, so any throwable from dismiss is
            // swallowed and the continuation still runs.
            try {
                dialog.dismiss()
            } catch (_: Throwable) {
            }
        }
        // Callers put their busy reset and their result display inside `then`, so after release()
        // neither one happens.
        if (!released) then()
    }

    /**
     * The status sink passed to the latest restore, copyToUsb or save call; each call overwrites
     * it, and restoreBytes and doSave read it later.
     */
    private var etat: BackupEtat? = null

    /** Liste du premier lancement, en attente de la permission de lecture. */
    private var pendingFirstLaunch = false
    /**
     * Fil conducteur d'une permission : ce qu'il reste à faire UNE FOIS le droit accordé.
     * On le met de côté avant de demander, et on le reprend à la réponse
     * (onRequestPermissionsResult).
     */
    private var pendingSave: ((String) -> Unit)? = null

    /**
     * Bytes waiting for the document picker's REQUEST_COPY result; set only on the pre-Android 10
     * copy path and cleared when that result arrives or the picker cannot start.
     */
    private var pendingCopy: ByteArray? = null
    /**
     * Used only for the log line and the final message of the picker copy; onActivityResult falls
     * back to an empty string if it is null.
     */
    private var pendingCopyName: String? = null
    /** Fenêtre de progression de la restauration, fermée à la fin. */
    private var progress: AlertDialog? = null

    /** Affiche un court message à l'opérateur (dialogue lisible sur une TV). */
    private fun message(text: String) {
        // Same guard as startNotice: no dialog once released or while the activity is finishing.
        if (released || activity.isFinishing) return
        val dialog = DialogButtons.builder(activity)
            .setTitle(Tr.t("Configuration quavoLix"))
            .setMessage(text)
            .setPositiveButton(Tr.t("OK"), null)
            .create()
        dialog.show()
        readable(dialog)
    }

    /** Ouvre la fenêtre de progression d'une restauration. */
    private fun openProgress(
        title: String,
        steps: List<BackupProgress.Step>,
        consigne: String,
    ): ProgressWindow {
        val onSurface = AppTheme.ink(Color.rgb(17, 28, 55))
        val barText = TextView(activity).apply {
            setTextColor(onSurface)
            textSize = 18f
            setPadding(0, 16, 0, 0)
        }
        // Les étapes sont reportées depuis le thread d'E/S : ce callback ne fait que redessiner.
        lateinit var progress: BackupProgress
        progress = BackupProgress(steps) {
            // Steps are reported from the worker thread, so the TextView is only touched on the UI
            // thread, and not at all after release.
            activity.runOnUiThread {
                if (!released) barText.text = progress.text()
            }
        }
        // Shows the initial state of every step before any step has been reported.
        barText.text = progress.text()
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
            // The spinner is indeterminate; the actual step-by-step state is carried by barText
            // below it.
            addView(
                ProgressBar(activity).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(96, 96),
            )
            addView(barText)
            addView(
                TextView(activity).apply {
                    text = consigne
                    setTextColor(AppTheme.ink(Color.rgb(83, 96, 122)))
                    textSize = 16f
                    setPadding(0, 24, 0, 0)
                },
            )
        }
        // Not cancelable, so Back cannot hide the window while a restore is running; only
        // closeProgress or release() dismisses it.
        val dialog = DialogButtons.builder(activity)
            .setTitle(title)
            .setView(body)
            .setCancelable(false)
            .create()
        dialog.show()
        readable(dialog)
        return ProgressWindow(dialog, progress)
    }

    /** Ferme la fenêtre de progression un court instant après la FIN de l'étape. */
    private fun closeProgress(window: ProgressWindow, then: () -> Unit) {
        // The delay keeps the final state, done or failed, visible for PROGRESS_HOLD_MS (900 ms)
        // before the window closes and the continuation runs.
        Handler(Looper.getMainLooper()).postDelayed({ dismissProgressThen(this, then, window) }, PROGRESS_HOLD_MS)
    }

    /** Rend un dialogue lisible avec la couleur d'encre du thème. */
    private fun readable(dialog: AlertDialog) {
        val onSurface = AppTheme.ink(Color.rgb(17, 28, 55))
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(onSurface)
        // alertTitle is looked up at runtime by name in the android package; a result of 0 means
        // it was not found, and the title keeps its default colour.
        val titleId = activity.resources.getIdentifier("alertTitle", "id", "android")
        if (titleId != 0) {
            dialog.findViewById<TextView>(titleId)?.setTextColor(onSurface)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(onSurface)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(onSurface)
    }

    /** Menu de choix lisible avec la couleur d'encre du thème. */
    private fun readableAdapter(items: List<String>): ArrayAdapter<String> {
        val onSurface = AppTheme.ink(Color.rgb(17, 28, 55))
        // Each row is recoloured and padded in getView; the cast holds because simple_list_item_1
        // has a TextView as its root view.
        return object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(onSurface)
                    setPadding(40, 24, 40, 24)
                }
        }
    }

    /** Propose la liste des configurations quavoLix à restaurer. */
    fun restore(onStatus: BackupEtat? = null) {
        // Returns silently while another operation runs or after release, without changing `etat`.
        if (busy || released) return
        etat = onStatus
        // Without read permission, the list is postponed; onRequestPermissionsResult with
        // REQUEST_READ_LIST opens it afterwards.
        if (points.missingReadPermission()) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_LIST)
            return
        }
        showRestoreList()
    }

    /**
     * Restaure une configuration lue par [read] (point de restauration, ou
     * fichier choisi via « Depuis un fichier… »), avec la fenêtre de progression.
     */
    private fun restoreBytes(read: () -> ByteArray) {
        // Checked again because this is reached later, from a list click or a picker result, and
        // another operation may have started in between.
        if (busy || released) return
        // Both are set on the UI thread before the worker starts, and are reset only in the
        // closeProgress continuation, after the hold delay.
        busy = true
        onBusy(true)
        val progress = openProgress(
            Tr.t("Restauration en cours"),
            listOf(BackupProgress.Step.READ_FILE, BackupProgress.Step.CHECK, BackupProgress.Step.APPLY),
            Tr.t("Ne quittez pas quavoLix : la configuration est en cours de remise."),
        )
        // Kept so release() can dismiss the window if the activity leaves during the restore.
        this.progress = progress.dialog
        etat?.encours(Tr.t("Restauration en cours… ne quittez pas quavoLix."))
        worker.execute { restoreInWorker(this, read, progress) }
    }

    /**
     * La fenêtre où l'on remet une configuration : UNE liste des sauvegardes,
     * plus « Depuis un fichier… ». Le premier lancement et le bouton de
     * restauration mènent à cette même liste.
     */
    private fun chooseConfiguration(firstLaunch: Boolean) {
        if (released) return
        // This non-cancelable loading dialog covers the time the worker spends listing the points.
        val load = DialogButtons.builder(activity)
            .setTitle(Tr.t("Configuration quavoLix"))
            .setMessage(Tr.t("Recherche des sauvegardes…"))
            .setCancelable(false)
            .create()
        load.show()
        readable(load)
        worker.execute {
            // Une erreur de lecture des sauvegardes est notée ; la liste reste alors vide.
            val found = runCatching { points.list() }
                .onFailure {
                    Erreurs.noter(
                        "sauvegarde",
                        "lister les sauvegardes",
                        it,
                    )
                }.getOrDefault(emptyList())
            // Les fournisseurs de chaque sauvegarde, affichés sur sa ligne.
            val fournisseurs = found.map { points.providersOf(it) }
            activity.runOnUiThread {
                // The loading dialog is dismissed before the released check, so it never stays on
                // screen.
                load.dismiss()
                if (released) return@runOnUiThread
                showConfigurationList(found, fournisseurs, firstLaunch)
            }
        }
    }

    /** Affiche la liste des sauvegardes (vide au premier lancement : carte de bienvenue). */
    private fun showConfigurationList(
        found: List<RestorePoints.Point>,
        fournisseurs: List<List<String>?>,
        firstLaunch: Boolean,
    ) {
        // An empty list from the restore button does not show the welcome card; it shows a list
        // titled "no restore point" that holds only the file entry.
        if (found.isEmpty() && firstLaunch) {
            showWelcomeWithoutBackup()
            return
        }
        // Pastille sur la première sauvegarde qui n'est pas un point d'avant restauration,
        // seulement quand la liste en compte plusieurs.
        val recommande = found.indices.firstOrNull {
            found[it].place != RestorePoints.Place.AVANT_RESTAURATION
        }
        // labels has found.size + 1 entries; the extra last entry, at index found.size, is the
        // file option.
        val labels = found.mapIndexed { i, point ->
            BackupReport.pointLine(RestorePoints.label(point), fournisseurs[i], i == recommande && found.size > 1)
        } + Tr.t("Depuis un fichier (clé USB…)")
        val titre = when {
            found.isEmpty() -> Tr.t("Aucun point de restauration sur cette TV")
            firstLaunch ->
                Tr.t("Quelle configuration remettre ? Pour celle d’une clé USB : « Depuis un fichier ».")
            else -> Tr.t("Choisissez la configuration à remettre")
        }
        // A click at an index past `found` (the last row) makes getOrNull return null, which opens
        // pickFile. On first launch the dialog cannot be cancelled, and the negative button only
        // closes it.
        val dialog = DialogButtons.builder(activity)
            .setCancelable(!firstLaunch)
            .setTitle(titre)
            .setAdapter(readableAdapter(labels)) { _, which ->
                found.getOrNull(which)
                    ?.let { point -> restoreBytes { points.read(point) } }
                    ?: pickFile()
            }
            .setNegativeButton(
                Tr.t(if (firstLaunch) "Nouvelle configuration" else "Annuler"),
                null,
            )
            .create()
        dialog.showUnique()
        readable(dialog)
    }

    /** Premier lancement : une liste de sauvegardes s'il y en a, sinon la carte de bienvenue. */
    fun offerAtFirstLaunch(): Boolean {
        // Returns false when nothing is offered. Returns true once either a permission request or
        // the list has been started.
        if (released) return false
        if (BackupCoordinator.firstLaunchAsked(activity)) return false
        // Marked before any prompt, so the offer is made only once, whatever the operator answers
        // next.
        BackupCoordinator.markFirstLaunchAsked(activity)
        if (points.missingReadPermission()) {
            // This flag lets onRequestPermissionsResult resume the first-launch list only for the
            // request made here.
            pendingFirstLaunch = true
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_FIRST)
            return true
        }
        showFirstLaunch()
        return true
    }

    /** L'opérateur n'avait aucune sauvegarde au premier lancement : on lui explique sans détour. */
    private fun showWelcomeWithoutBackup() {
        val dialog = DialogButtons.builder(activity)
            .setCancelable(false)
            .setTitle(Tr.t("Bienvenue dans quavoLix"))
            .setMessage(Tr.t("Vous aviez déjà quavoLix ? Remettez votre configuration en choisissant le fichier de sauvegarde (clé USB, dossier Documents/quavoLix…)."))
            .setPositiveButton(Tr.t("Choisir le fichier de sauvegarde")) { _, _ -> pickFile() }
            .setNegativeButton(Tr.t("Nouvelle configuration"), null)
            .create()
        // The listener runs once the buttons exist, so styling and focus are applied there;
        // focusing the positive button lets the remote's OK open the file picker.
        dialog.setOnShowListener {
            // Le bouton principal arrive déjà sélectionné : OK suffit pour passer.
            DialogButtons.style(activity, dialog)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        }
        dialog.showUnique()
        readable(dialog)
    }

    private fun showFirstLaunch() = chooseConfiguration(firstLaunch = true)

    /** Point d'entrée du bouton « Restaurer » : même liste que le premier lancement. */
    private fun showRestoreList() = chooseConfiguration(firstLaunch = false)

    /** Dialogue de progression et le suivi de ses étapes. */
    class ProgressWindow(
        val dialog: AlertDialog,
        val progress: BackupProgress,
    )

    private companion object {
        /** Ferme la fenêtre de progression, puis lance la suite si le flux n'est pas libéré. */
        @JvmStatic
        fun dismissProgressThen(flow: BackupFlow, then: () -> Unit, window: ProgressWindow) {
            // The dialog may already have been dismissed by release() or lost with its window, so
            // a failure here is ignored.
            runCatching { window.dialog.dismiss() }
            if (!flow.released) then()
        }

        /** Le travail d'une restauration sur le fil d'E/S, puis son issue sur l'écran. */
        @JvmStatic
        fun restoreInWorker(flow: BackupFlow, read: () -> ByteArray, progress: ProgressWindow) = with(flow) {
            // Retenu pour le rapport : la sauvegarde contient-elle des fiches films et séries ?
            var avecFiches = false
            // Any exception from read(), the format check or points.restore ends up here. On
            // success the value carries providerCount, providerNames and motsDePasseARetaper.
            val resultat = runCatching {
                progress.progress.running(BackupProgress.Step.READ_FILE)
                val data = read()
                // Size in megabytes with one decimal: for example, 3_145_728 bytes / 1_048_576.0 =
                // 3.0.
                progress.progress.done(
                    BackupProgress.Step.READ_FILE,
                    Tr.f("%1\$.1f Mo", data.size / 1_048_576.0),
                )
                progress.progress.running(BackupProgress.Step.CHECK)
                // require throws with the diagnose() text as its message, so an unrecognised file
                // never reaches points.restore, and the operator sees that text in the failure
                // message.
                require(RestorePointCipher.isRestorePoint(data)) {
                    Tr.f("Ce fichier n’est pas lisible : %1\$s.", RestorePointCipher.diagnose(data))
                }
                // Read only after the check passes; on any earlier failure it stays false, and it
                // is used only in the success report.
                avecFiches = RestorePointCipher.hasSheets(data)
                // The progress tracker is passed in so the restore itself can report the APPLY
                // step.
                points.restore(data, progress.progress)
            }
            activity.runOnUiThread {
                if (resultat.isFailure) {
                    // La dernière étape ouverte tombe en échec (l'exception la nomme).
                    val erreur = resultat.exceptionOrNull()
                    // Marks whichever step is still running as failed. The label is the exception
                    // message, or its class name, or an empty string.
                    progress.progress.failRunning(
                        erreur?.message ?: erreur?.javaClass?.simpleName ?: "")
                }
                closeProgress(progress) {
                this.progress = null
                busy = false
                onBusy(false)
                // The success order matters for callers: the coordinator mark and the log come
                // first, then onRestored with the provider count, then the status line and the
                // report dialog.
                resultat
                    .onSuccess {
                        BackupCoordinator.markRestoreCompleted(activity, it.providerCount)
                        log.record(ActivityLog.Event.BACKUP_RESTORED, "${it.providerCount} fournisseur(s)")
                        MessagesDemande.configurationRemise(activity)
                        onRestored(it.providerCount)
                        etat?.ok(Tr.f("Configuration restaurée : %1\$d fournisseur(s).", it.providerCount))
                        message(BackupReport.restored(it.providerNames, avecFiches, it.motsDePasseARetaper))
                    }
                    .onFailure {
                        // The same failure text goes to the log, to the status sink and to the
                        // dialog, and states that the current configuration is kept.
                        log.record(ActivityLog.Event.BACKUP_FAILED, "Restauration : ${it.message ?: it.javaClass.simpleName}")
                        etat?.echec(Tr.f(
                            "Restauration impossible : %1\$s. La configuration actuelle est conservée.", it.message ?: Tr.t("fichier illisible")))
                        message(Tr.f(
                            "Restauration impossible : %1\$s. La configuration actuelle est conservée.", it.message ?: Tr.t("fichier illisible")))
                    }
                }
            }
        }

        /** Temps laissé pour lire la fenêtre de progression avant de la fermer. */
        const val PROGRESS_HOLD_MS = 900L
        // These request codes are distinct so the two result callbacks can route by code.
        // REQUEST_PICK and REQUEST_COPY are activity results; the last three are permission
        // requests.
        const val REQUEST_PICK = 921
        const val REQUEST_COPY = 922
        const val REQUEST_WRITE = 923
        const val REQUEST_READ_LIST = 924
        const val REQUEST_READ_FIRST = 925
    }

    /** Envoie une copie de la configuration vers une clé USB (réponse détaillée). */
    fun copyToUsb(onStatus: BackupEtat? = null) {
        if (busy || released) return
        etat = onStatus
        // Set on the UI thread before the worker starts and cleared in the endNotice continuation.
        // Unlike restore, this path does not call onBusy.
        busy = true
        onStatus?.encours(Tr.t(
            "Copie sur la clé USB en cours : sauvegarde fraîche, écriture, relecture…"))
        val attente = startNotice(Tr.t(
                "Je m’occupe de votre copie sur la clé USB. Je vous avertis dès qu’elle est faite. " +
                "Vous pouvez retourner regarder la TV, un film ou une série."))
        worker.execute {
            val resultat = runCatching {
                // A fresh restore point is saved first, then read back, so the USB copy holds
                // exactly the bytes just stored.
                val rapport = points.save()
                val bytes = points.read(rapport.point)
                // From Android 10, writeToUsb writes straight to the keys. On older versions usb
                // stays null and the copy goes through the document picker instead.
                val usb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    points.writeToUsb(rapport.point.name, bytes) else null
                Triple(rapport, bytes, usb)
            }
            if (resultat.isSuccess) {
                // The bytes are not needed for the log, only the report and the USB outcome.
                val (rapport, _, usb) = resultat.getOrThrow()
                val name = rapport.point.name
                // There are three outcomes: written to at least one key; no volume seen and no
                // failure; or otherwise (for example, a key was seen but nothing was written),
                // which is logged as a failure.
                if (usb != null) {
                    if (usb.written.isNotEmpty()) {
                        log.record(ActivityLog.Event.BACKUP_SAVED,
                            Marque.appliquer("$name · clé USB ${usb.written.joinToString()} · Documents/quavoLix · relu et vérifié · ${rapport.providers.size} fournisseur(s)"))
                    } else if (usb.volumesSeen == 0 && usb.failures.isEmpty()) {
                        log.record(ActivityLog.Event.BACKUP_FAILED,
                            "Copie sur clé USB : aucune clé détectée")
                    } else {
                        log.record(ActivityLog.Event.BACKUP_FAILED,
                            "Copie sur clé USB : ${usb.failures.joinToString(" · ")}")
                    }
                }
            }
            if (resultat.isFailure) {
                log.record(ActivityLog.Event.BACKUP_FAILED,
                    "Copie sur clé USB : ${resultat.exceptionOrNull()?.message ?: resultat.exceptionOrNull()?.javaClass?.simpleName}")
            }
            // The worker has already logged the outcome; this part only updates the screen, inside
            // endNotice.
            activity.runOnUiThread {
                endNotice(attente) {
                    busy = false
                    resultat.onSuccess { (rapport, bytes, usb) ->
                        val name = rapport.point.name
                        // Marked saved whenever points.save succeeded, even if the USB part then
                        // failed or found no key.
                        BackupCoordinator.markSaved(activity)
                        if (usb != null) {
                            when {
                                usb.written.isNotEmpty() -> {
                                    onStatus?.ok(Tr.f(
                                        "Copié sur la clé USB %1\$s (Documents/quavoLix), relu et vérifié.",
                                        usb.written.joinToString()))
                                    message(BackupReport.usbCopied(rapport.providers, usb.written, name,
                                        RestorePointCipher.hasSheets(bytes),
                                        rapport.unreadable,
                                        rapport.sheetsTruncated))
                                }
                                usb.volumesSeen == 0 && usb.failures.isEmpty() -> {
                                    onStatus?.attention(Tr.t("Aucune clé USB détectée : branchez-la puis recommencez."))
                                    message(BackupReport.usbNone(usb.volumesSeen))
                                }
                                else -> {
                                    onStatus?.echec(Tr.f("Copie sur la clé USB impossible : %1\$s", usb.failures.joinToString(" · ")))
                                    message(BackupReport.usbFailed(usb.failures))
                                }
                            }
                        } else {
                            // Avant Android 10, l'opérateur choisit sa clé dans le sélecteur de fichiers.
                            onStatus?.attention(Tr.t(
                                "Sauvegarde prête : choisissez la clé USB dans le gestionnaire de fichiers."))
                            // Stored before the picker opens; onActivityResult with REQUEST_COPY
                            // writes these bytes to the chosen document.
                            pendingCopy = bytes
                            pendingCopyName = name
                            try {
                                // ACTION_CREATE_DOCUMENT lets the operator choose the destination;
                                // EXTRA_TITLE proposes the restore point's name as the file name.
                                activity.startActivityForResult(
                                    Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType("application/octet-stream")
                                        .putExtra(Intent.EXTRA_TITLE, name),
                                    REQUEST_COPY,
                                )
                            } catch (_: ActivityNotFoundException) {
                                // Cleared so that a later REQUEST_COPY result does not write
                                // anything.
                                pendingCopy = null
                                message(Tr.t("Aucun gestionnaire de fichiers n’est installé sur cette TV pour choisir la clé USB."))
                            }
                        }
                    }
                    // A failure of the save or of the read-back ends here; in that case nothing is
                    // marked saved.
                    resultat.onFailure {
                        onStatus?.echec(Tr.f("Copie impossible : %1\$s", it.message ?: it.javaClass.simpleName))
                        message(Tr.f("Copie impossible : %1\$s", it.message ?: it.javaClass.simpleName))
                    }
                }
            }
        }
    }

    /** Enregistre une sauvegarde, sauf si une opération est déjà en cours. */
    fun save(status: (String) -> Unit, onStatus: BackupEtat? = null) {
        if (busy || released) return
        etat = onStatus
        // Both storage permissions are requested together. The status callback is stored, and
        // doSave resumes on REQUEST_WRITE.
        if (points.missingWritePermission()) {
            pendingSave = status
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_WRITE,
            )
            return
        }
        doSave(status)
    }

    /** Enregistre une sauvegarde et en rend compte. */
    private fun doSave(status: (String) -> Unit) {
        // doSave sets busy itself, so both the direct path and the permission path mark the flow
        // busy before the worker starts.
        busy = true
        status(Tr.t("Sauvegarde en cours (configuration et fiches films et séries)…"))
        etat?.encours(Tr.t("Sauvegarde en cours (configuration et fiches films et séries)…"))
        val attente = startNotice(Tr.t(
                "Je m’occupe de votre sauvegarde. Je vous avertis dès qu’elle est faite. " +
                "Vous pouvez retourner regarder la TV, un film ou une série."))
        worker.execute {
            // The save report carries the point (name, sheets), onTv, providers, unreadable and
            // sheetsTruncated, which are used for the log and the report.
            val resultat = runCatching { points.save() }
            if (resultat.isSuccess) {
                val r = resultat.getOrThrow()
                // The log line uses the French text passed through Marque.appliquer, while the
                // screen text below goes through Tr.t.
                val emplacement = Marque.appliquer(
                    if (r.onTv) "dans quavoLix et sur la TV (Documents/quavoLix)"
                    else "dans quavoLix (copie sur la TV impossible)",
                )
                // Example: sheets = 42 gives " avec 42 fiches films et séries"; with 0 sheets the
                // part is empty.
                val contenu = if (r.point.sheets > 0) " avec ${r.point.sheets} fiches films et séries" else ""
                // Example: 2 unreadable entries with truncated sheets give " · identifiants
                // illisibles : 2 · fiches en partie jointes".
                val incident = (if (r.unreadable.isNotEmpty())
                    " · identifiants illisibles : ${r.unreadable.size}" else "") +
                    (if (r.sheetsTruncated) " · fiches en partie jointes" else "")
                log.record(ActivityLog.Event.BACKUP_SAVED,
                    "${r.point.name} · $emplacement$contenu · " +
                    "${r.providers.size} fournisseur(s)$incident")
                MessagesDemande.configurationSauvegardee(activity)
            }
            if (resultat.isFailure) {
                log.record(ActivityLog.Event.BACKUP_FAILED,
                    "Sauvegarde : ${resultat.exceptionOrNull()?.message ?: resultat.exceptionOrNull()?.javaClass?.simpleName}")
            }
            activity.runOnUiThread {
                endNotice(attente) {
                    busy = false
                    resultat.onSuccess { r ->
                        BackupCoordinator.markSaved(activity)
                        val emplacement = Tr.t(
                            if (r.onTv) "dans quavoLix et sur la TV (Documents/quavoLix)"
                            else "dans quavoLix (copie sur la TV impossible)",
                        )
                        val contenu = if (r.point.sheets > 0) Tr.f(" avec %1\$d fiches films et séries", r.point.sheets)
                            else ""
                        // The status line adds the coordinator's current status text after the
                        // result, separated by a middle dot.
                        status(Tr.f("Configuration sauvegardée%1\$s %2\$s.  ·  %3\$s", contenu, emplacement,
                            BackupCoordinator.statusText(activity)))
                        etat?.ok(Tr.f("Configuration sauvegardée%1\$s %2\$s.", contenu, emplacement))
                        message(BackupReport.saved(r.providers, r.point.sheets, r.onTv,
                            r.unreadable, r.sheetsTruncated))
                    }
                    // The same failure text goes to the caller's status callback, to the status
                    // sink and to a dialog.
                    resultat.onFailure {
                        status(Tr.f("Sauvegarde impossible : %1\$s", it.message ?: it.javaClass.simpleName))
                        etat?.echec(Tr.f("Sauvegarde impossible : %1\$s", it.message ?: it.javaClass.simpleName))
                        message(Tr.f("Sauvegarde impossible : %1\$s", it.message ?: it.javaClass.simpleName))
                    }
                }
            }
        }
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult, which has to pass the
     * request code to this class.
     */
    private fun requestPermissions(ss: Array<String>, requestCode: Int) {
        activity.requestPermissions(ss, requestCode)
    }

    /** Ouvre le sélecteur de fichiers système pour choisir une sauvegarde à restaurer. */
    fun pickFile() {
        if (released) return
        // ACTION_GET_CONTENT is tried first and ACTION_OPEN_DOCUMENT second, both with any MIME
        // type, since a backup file has no MIME type to filter on.
        val candidates = listOf(
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        )
        for (intent in candidates) {
            try {
                activity.startActivityForResult(intent, REQUEST_PICK)
                return
            } catch (_: ActivityNotFoundException) {
                // Sélecteur absent : on essaie le suivant.
            }
        }
        // Reached only when neither picker intent found an activity.
        message(Tr.t("Aucun gestionnaire de fichiers n’est installé sur cette TV. Installez-en un (ex. celui qui sert à installer quavoLix), puis réessayez."))
    }

    /** L'activité a quitté l'écran : on ferme la fenêtre de progression et on arrête le thread. */
    fun release() {
        // Set first, so UI callbacks already queued by the worker see it and do nothing.
        // shutdownNow then interrupts the running task and drops the queued ones.
        released = true
        progress?.dismiss()
        worker.shutdownNow()
    }

    /**
     * Dispatch du retour du sélecteur de fichier. Retourne true si le
     * résultat concernait un Intent de ce flux (copie clé USB / choix du
     * fichier à restaurer).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other request code is left to the activity by returning false.
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_COPY) return false
        val uri = data?.data
        // Only RESULT_OK with a uri starts a restore; a cancelled pick is consumed silently but
        // still returns true.
        if (requestCode == REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK && uri != null) {
                restoreBytes { points.readUri(uri) }
            }
            return true
        }
        // The bytes are cleared before the result is checked, so a cancelled picker drops them.
        // With no stored bytes, nothing happens.
        pendingCopy?.let { bytes ->
            pendingCopy = null
            if (resultCode == Activity.RESULT_OK && uri != null) {
                worker.execute {
                    // Read on the worker thread; the name is not cleared, and a later copy
                    // overwrites it.
                    val nom = pendingCopyName.orEmpty()
                    val resultat = runCatching {
                        // Mode "w" writes the document; a null stream becomes an error carrying
                        // the "Écriture impossible" message.
                        val out = activity.contentResolver.openOutputStream(uri, "w")
                            ?: error(Tr.t("Écriture impossible"))
                        // use() closes the stream even if the write throws, so the read-back below
                        // sees the flushed content.
                        out.use {
                            it.write(bytes)
                            it.flush()
                        }
                        // Vérification systématique : un fichier jamais
                        // relu n'est pas une sauvegarde prouvée.
                        points.verifyUri(uri, bytes)?.let { error(it) }
                    }
                    // Logged on the worker thread, whatever happens to the activity afterwards.
                    if (resultat.isSuccess) {
                        log.record(ActivityLog.Event.BACKUP_SAVED,
                            "$nom · copie choisie avec le gestionnaire de fichiers · relue et vérifiée")
                        MessagesDemande.copieEnregistree(activity)
                    } else {
                        log.record(ActivityLog.Event.BACKUP_FAILED,
                            "Copie par le gestionnaire de fichiers : ${resultat.exceptionOrNull()?.message ?: "écriture refusée"}")
                    }
                    activity.runOnUiThread {
                        // Nothing is shown once released; the log entry above is already written.
                        if (released) return@runOnUiThread
                        if (resultat.isSuccess) {
                            message(
                                Tr.f(
                                    "Copie enregistrée et relue : %1\$s.\nAttendez quelques secondes avant de retirer la clé.\nPour la remettre : %2\$s › Restaurer une config › Depuis un fichier.",
                                    nom,
                                    CheminReglages.ici(DestinationReglage.SAUVEGARDE),
                                ),
                            )
                        } else {
                            // Falls back to "écriture refusée" when the exception has no message.
                            val raison = resultat.exceptionOrNull()?.message ?: Tr.t("écriture refusée")
                            message(Tr.f("Copie impossible : %1\$s", raison))
                        }
                    }
                }
            }
        }
        // REQUEST_COPY is consumed even when no copy was pending or the picker was cancelled.
        return true
    }

    /**
     * Reprend l'opération mise de côté en attendant la permission. Retourne
     * true si la requête venait de ce flux.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        // Only the request code is received here, and it alone chooses which continuation runs.
        when (requestCode) {
            // With no stored save, nothing runs, but the request is still reported as handled.
            REQUEST_WRITE -> pendingSave?.let { status ->
                pendingSave = null
                doSave(status)
            }
            // Opens the same list as the restore button, using the `etat` stored by restore().
            REQUEST_READ_LIST -> showRestoreList()
            REQUEST_READ_FIRST -> {
                // Resumes only once, and only for the request started by offerAtFirstLaunch,
                // because the flag is cleared before the list opens.
                if (pendingFirstLaunch) {
                    pendingFirstLaunch = false
                    showFirstLaunch()
                }
            }
            else -> return false
        }
        // Reached for all three permission codes, whether or not a continuation ran.
        return true
    }
}
