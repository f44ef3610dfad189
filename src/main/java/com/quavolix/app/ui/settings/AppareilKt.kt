/*
 * Builds several sections of the settings page by appending views to body: the detected device
 * profile, backup actions, provider connection counts and storage maintenance. Most actions use
 * actionRowStatus rows, whose callback gets an ActionStatus that can show running, ok, warn or
 * fail. Blocking work (device re-detection, the account check, cache clearing) runs on a new
 * Thread and posts its result back with runOnUiThread, checking released first. Failures are
 * logged through Erreurs.noter and shown as a status message instead of being thrown.
 */
@file:JvmName("AppareilKt")
package com.quavolix.app.ui.settings

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.backup.BackupEtat
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DeviceProfile
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.MessagesDemande
import com.quavolix.app.net.SpeedHistory
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.serverinfo.InfoServeurEnCoursPanel
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.live.LiveAccountCheck
import com.quavolix.app.ui.common.DialogButtons

import java.text.SimpleDateFormat
import java.util.Date

// Section « Mon appareil » : marque, modèle, puissance, réglages automatiques
// et rappel des limites connues. Purement local : aucun appel au fournisseur.
internal fun SettingsPage.deviceSection() {
    groupTitle(Tr.t("MON APPAREIL"))
    // runCatching logs any detection exception and turns it into null, so the section falls back
    // to a single note and returns without building any cards.
    val profile = runCatching { DeviceProfile.get(activity) }
        .onFailure { Erreurs.noter("settings", "détecter l'appareil", it) }
        .getOrNull()
    if (profile == null) {
        body.addView(note(Tr.t("Détection impossible sur cet appareil.")))
        return
    }
    // In AUTO mode the shown quality follows the profile: a lowEnd device gives "Légère" and any
    // other device gives "Haute", each followed by the translated " · auto" suffix. An explicit
    // HIGH or LIGHT choice is shown as is, whatever lowEnd says.
    val qualite = when (store.imageQuality()) {
        SettingsStore.ImageQuality.AUTO ->
            Tr.t(if (profile.lowEnd) "Légère" else "Haute") + Tr.t(" · auto")
        SettingsStore.ImageQuality.HIGH -> Tr.t("Haute · choisi par vous")
        SettingsStore.ImageQuality.LIGHT -> Tr.t("Légère · choisi par vous")
    }
    infoCard(
        Tr.t("Appareil"),
        buildList {
            add(Tr.t("Modèle") to "${profile.brand} ${profile.model}")
            add(Tr.t("Famille") to profile.family.label)
            add("Android" to profile.android)
            // Fills three placeholders: memory with one decimal, core count, and heap in Mo. For
            // example, 1.5, 4 and 256 produce "1.5 Go · 4 cœurs · quavoLix 256 Mo", with the decimal
            // form depending on Tr.f.
            add(Tr.t("Mémoire") to Tr.f("%1\$.1f Go · %2\$d cœurs · quavoLix %3\$d Mo",
                profile.ramGb, profile.cores, profile.heapMb))
            add(Tr.t("Puissance") to Tr.t(if (profile.lowEnd) "peu puissant : mode économe" else "normale"))
            // This row exists only when the family has a note, and that text passes through
            // Marque.appliquer before it is shown.
            profile.family.note?.let { add(Tr.t("À savoir") to Marque.appliquer(it)) }
        },
    )
    infoCard(
        Tr.t("Image et son"),
        buildList {
            // " · HDR" is appended to the screen string only when profile.hdr is true.
            add(Tr.t("Écran") to (profile.screen +
                if (profile.hdr) " · HDR" else ""))
            add(Tr.t("Vidéo 4K matérielle") to yesOrNo(profile.uhdDecoder))
            add("HEVC (H.265)" to yesOrNo(profile.hevc))
            // Three outcomes, checked in order: the device decoder comes first; without one, an
            // ARM device reports quavoLix's built-in decoder; any other device gets a plain "non".
            add("AC3 / E-AC3" to Tr.t(
                if (profile.ac3) "oui (appareil)"
                else if (profile.arm) "non : décodeur intégré d’quavoLix"
                else "non"))
            // serverKbps stays null until a measurement exists, and until then the "not yet
            // measured" text replaces SpeedHistory.format.
            add(Tr.t("Serveur (listes)") to (profile.serverKbps?.let { SpeedHistory.format(it) }
                ?: Tr.t("pas encore mesuré")))
        },
    )
    infoCard(
        Tr.t("Réglages automatiques"),
        listOf(
            Tr.t("Qualité des images") to qualite,
            Tr.t("Travail en arrière-plan") to Tr.t(
                if (profile.lowEnd) "réduit (fiches une à une, recherche préparée plus tard)"
                else "normal",
            ),
        ),
    )
    body.addView(note(Tr.t("Détection locale, sans appel au fournisseur. Un réglage que vous avez choisi n’est jamais changé.")))
    // The row hands its status straight to refaireDetection, so the default completion message is
    // used.
    actionRowStatus(
        Tr.t("Refaire la détection"),
        Tr.t("Après un changement (nouvelle TV, mise à jour d’Android…)."),
        Tr.t("Détecter"),
    ) { status ->
        refaireDetection(status)
    }
}

private fun yesOrNo(value: Boolean): String = Tr.t(if (value) "oui" else "non")

// Relance la détection de l'appareil en arrière-plan, puis réaffiche la section.
internal fun SettingsPage.refaireDetection(
    status: ActionStatus,
    message: String = Tr.t("Détection terminée : la TV a été examinée de nouveau."),
) {
    // The running state is set on the UI thread before the worker starts, so progress shows at
    // once.
    status.running(Tr.t("Détection de la TV en cours…"))
    Thread {
        // refresh runs off the UI thread, and result keeps either the success or the exception so
        // the UI callback can pick the matching status.
        val result = runCatching { DeviceProfile.refresh(activity) }
        result.onFailure { Erreurs.noter("settings", "refaire la détection de l'appareil", it) }
        activity.runOnUiThread {
            // released marks a page that has gone away; returning early keeps the callback from
            // updating or rebuilding views that are no longer shown.
            if (released) return@runOnUiThread
            if (result.isSuccess) {
                status.ok(message)
            } else {
                status.fail(Tr.t("Détection impossible sur cet appareil."))
            }
            // This runs after success and after failure alike. It rebuilds the current section so
            // the cards show the refreshed profile, then puts focus back on the options.
            showSection(section)
            focusOptions()
        }
    }.start()
}

// Carte de lignes libellé → valeur.
internal fun SettingsPage.infoCard(title: String, rows: List<Pair<String, String>>) {
    val card = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The card is focusable so a remote can land on it, and the listener switches between the
        // unfocused and focused Pal.card backgrounds.
        isFocusable = true
        setPadding(ui.vw(0.014f), ui.vh(0.012f), ui.vw(0.014f),
            ui.vh(0.012f) + if (toon) ui.dp(4f) else 0)
        background = Pal.card(ui, false)
        setOnFocusChangeListener { v, hasFocus ->
            v.background = Pal.card(ui, hasFocus)
        }
    }
    card.addView(label(title, 0.020f, true, Pal.CTEXT))
    // Each row uses zero widths with weights, so the key takes 42% of the line and the value 58%,
    // whatever the text lengths.
    for ((key, value) in rows) {
        val line = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ui.vh(0.005f), 0, 0)
        }
        line.addView(
            label(key, 0.017f, false, Pal.CMUTED),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.42f),
        )
        line.addView(
            label(value, 0.017f, true, Pal.CTEXT),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.58f),
        )
        card.addView(line)
    }
    body.addView(card, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = ui.vh(0.01f) })
}

// Sauvegarde, restauration et copie de la config : l'état d'exécution
// s'affiche dans la ligne déclenchée via ActionStatus.
internal fun SettingsPage.backupSection() {
    // The status note is built first from backupStatus() but added only after the three action
    // rows, so it appears below them.
    val statut = this.note(backupStatus())
    actionRowStatus(
        Tr.t("Sauvegarder ma config"),
        Tr.t("Fournisseurs, réglages, favoris, historique, positions de lecture, organisation et clé TMDB. Aucune question."),
        Tr.t("Sauvegarder"),
        true,
    ) { status -> onBackupSave(etatOf(status)) }
    actionRowStatus(
        Tr.t("Restaurer une config"),
        Tr.t("Choisissez une sauvegarde dans la liste, ou un fichier (clé USB…). Elle remplace la configuration actuelle."),
        Tr.t("Restaurer"),
    ) { status -> onBackupRestore(etatOf(status)) }
    actionRowStatus(
        Tr.t("Copier sur clé USB"),
        Tr.t("Crée une sauvegarde à jour et la copie sur la clé USB branchée, dans le dossier Documents/quavoLix : utile pour une autre TV ou après une réinstallation."),
        Tr.t("Copier"),
    ) { status -> onBackupCopy(etatOf(status)) }
    body.addView(statut)
    body.addView(this@backupSection.note(
        Tr.t("Le catalogue et le guide TV ne sont pas sauvegardés : ils se rechargent."),
    ))
}

// Vue BackupEtat → l'ActionStatus de la ligne déclenchée (encours → ok/echec).
internal fun SettingsPage.etatOf(status: ActionStatus): BackupEtat = object : BackupEtat {
    override fun encours(message: String, fraction: Float?) = status.running(message, fraction)
    override fun ok(message: String) = status.ok(message)
    override fun attention(message: String) = status.warn(message)
    override fun echec(message: String) = status.fail(message)
}

// Section CONNEXIONS : aucun appel au fournisseur à l'ouverture, les
// connexions déjà connues sont relues.
internal fun SettingsPage.connexionsFournisseur() {
    groupTitle(Tr.t("CONNEXIONS"))
    // Vérification volontaire (profils Xtream) : une seule question au
    // fournisseur, dont le résultat remplace la ligne ci-dessus.
    val verifiable = organizationProfile?.takeIf { it.type == ConnectionType.XTREAM }
    if (verifiable != null) {
        // The line starts empty, is filled from stored values by showConnections, and only then is
        // added to the page.
        val verification = this.note("")
        showConnections(verifiable, verification)
        body.addView(verification)
        actionRowStatus(
            Tr.t("Vérifier maintenant"),
            Tr.t("Une seule question au fournisseur (pas une lecture). Uniquement quand rien n’est en lecture."),
            Tr.t("Vérifier"),
        ) { status ->
            val active = ProviderNetworkGate.isPlaybackReserved()
            when {
                active -> status.warn(Tr.t("Une lecture est en cours : vérification impossible pour ne pas gêner la connexion."))
                else -> {
                    status.running(Tr.t("Vérification des connexions auprès du fournisseur en cours…"))
                    Thread {
                        // Any exception from the check is logged, and getOrNull then leaves
                        // verdict as null.
                        val verdict = runCatching {
                            LiveAccountCheck.check(verifiable)
                        }.onFailure {
                            Erreurs.noter("settings", "vérifier les connexions du fournisseur", it)
                        }.getOrNull()
                        activity.runOnUiThread {
                            if (released) return@runOnUiThread
                            when (verdict) {
                                is LiveAccountCheck.Verdict.Refused -> {
                                    // Refused writes its message into the verification line itself
                                    // and fails the status. Unknown only warns with the reason and
                                    // leaves the line as it was.
                                    verification.text = verdict.message
                                    status.fail(verdict.message)
                                }
                                is LiveAccountCheck.Verdict.Unknown ->
                                    status.warn(Tr.f("Vérification impossible (%1\$s).", verdict.reason))
                                null ->
                                    status.fail(Tr.t("Vérification impossible pour le moment. Réessayez."))
                                else -> {
                                    // The other outcomes re-read the stored values through
                                    // showConnections, so the line shows the latest known counts
                                    // and check time.
                                    showConnections(verifiable, verification)
                                    status.ok(Tr.t("Vérification terminée : connexions mises à jour ci-dessus."))
                                }
                            }
                        }
                    }.start()
                }
            }
        }
    }
    body.addView(note(
        Tr.t("Informations déjà enregistrées : aucun appel au fournisseur en ouvrant cette rubrique."),
    ))
    // A local copy lets the null check smart-cast before the value is passed to the panel.
    val serverInfo = serverInfo
    if (serverInfo == null) {
        body.addView(note(Tr.t("Aucun fournisseur actif.")))
        return
    }
    body.addView(
        InfoServeurEnCoursPanel(activity, serverInfo).view,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = ui.vh(0.012f) },
    )
}

// Alimente la ligne de vérification avec les dernières connexions connues et,
// si une vérification a eu lieu, son heure.
private fun SettingsPage.showConnections(profile: ConnectionProfile, view: TextView) {
    val known = LiveAccountCheck.lastKnown(activity, profile)
    // Each count prefers the last check's value and falls back to the profile's. When both are
    // null, "inconnu" is shown.
    val maximum = known.maxConnections ?: profile.maxConnections
    val active = known.activeConnections ?: profile.activeConnections
    // A time suffix is added only when checkedAtMs is set, formatted as HH:mm in Tr.locale(), for
    // example " · vérifié à 14:05". Otherwise orEmpty gives an empty suffix.
    val age = known.checkedAtMs?.let {
        Tr.t(" · vérifié à ") +
            SimpleDateFormat("HH:mm", Tr.locale()).format(Date(it))
    }.orEmpty()
    view.text = Tr.f(
        "Connexions autorisées : %1\$s   ·   en cours : %2\$s%3\$s",
        maximum ?: Tr.t("inconnu"), active ?: Tr.t("inconnu"), age,
    )
    view.setTextColor(Pal.TEXT)
    view.setTypeface(null, Typeface.BOLD)
}

// Ligne de reconstruction de la base locale, après confirmation.
internal fun SettingsPage.ligneReconstruire() {
    // The rebuild row is added only when an organizationProfile exists; otherwise nothing is
    // appended.
    if (organizationProfile != null) {
        actionRowStatus(
            Libelles.reconstruireBase(),
            Tr.t("TV, films, séries, saisons et épisodes rechargés depuis le fournisseur. Le guide est gardé."),
            Tr.t("Reconstruire"),
        ) { status ->
            DialogButtons.builder(activity)
                .setTitle(Libelles.reconstruireBase())
                .setMessage(Tr.t("TV, Films, Séries, saisons et épisodes seront d’abord vidés puis rechargés depuis le fournisseur actif. L’EPG sera conservé."))
                .setNegativeButton(Tr.t("Annuler"), null)
                .setPositiveButton(Tr.t("Reconstruire")) { _, _ ->
                    status.running(Tr.t("Reconstruction de la base locale lancée : suivez l’avancement à l’écran."))
                    // The rebuild starts only from the positive button. Cancelling closes the
                    // dialog and leaves the status untouched.
                    onRebuildCatalog()
                }
                .show()
        }
    }
}

// Section stockage : cache, ménage, détail du stockage et, au besoin,
// reconstruction de la base.
internal fun SettingsPage.storageSection(withRebuild: Boolean = true) {
    val statut = note("")
    actionRowStatus(
        Libelles.viderCache(),
        Tr.t("Images et fichiers temporaires."),
        Tr.t("Vider"),
    ) { status ->
        status.running(Tr.t("Nettoyage du cache en cours…"))
        // A named daemon thread runs the clearing, so it does not keep the process alive on exit.
        val thread = Thread({
            val result = runCatching { store.clearTemporaryCache() }
            activity.runOnUiThread {
                result.onSuccess { cleared ->
                    if (!released) status.ok(Tr.f("Cache nettoyé : %1\$d Mo libérés.", cleared.freedBytes / 1024L / 1024L))
                    ActivityLog(activity).record(ActivityLog.Event.CACHE_CLEARED)
                    // The same Mo figure is passed as an Int after the CACHE_CLEARED event has
                    // been recorded.
                    MessagesDemande.cacheNettoye(activity, (cleared.freedBytes / 1024L / 1024L).toInt())
                }.onFailure {
                    Erreurs.noter("settings", "vider le cache temporaire", it)
                    if (!released) status.fail(Tr.t("Nettoyage impossible pour le moment. Réessayez."))
                }
            }
        }, "quavolix-cache-clear")
        thread.isDaemon = true
        thread.start()
    }
    // onMenage is read once into a local, and its row appears only when it is not null.
    val menage = onMenage
    if (menage != null) {
        actionRowStatus(
            Tr.t("Faire le ménage maintenant"),
            Tr.t("Efface les fichiers inutiles et compresse la base de l’appli : la place rendue à la TV s’affiche à la fin. Une minute au plus."),
            Tr.t("Lancer"),
        ) { status ->
            if (ProviderNetworkGate.isPlaybackReserved()) {
                status.warn(Tr.t("Une lecture est en cours : ménage impossible pour ne pas la gêner."))
            } else {
                // The menage callback is called without the row's status, so this row's status
                // changes only in the playback-reserved case.
                menage()
            }
        }
    }
    ligneDetailStockage()
    // Callers can pass false to leave out the rebuild row; by default it is included.
    if (withRebuild) {
        ligneReconstruire()
    }
    body.addView(statut)
}
