/*
 * Extension functions on TvPage that turn the player engine's EtatFlux states into on-screen
 * status, and that handle final playback failure, network loss and recovery, and opening replay
 * from the timeline. They share the page's mutable fields: playingChannelIndex,
 * liveReconnectAttempt, reconnectStartedAt, networkRetryChannelId and streamSwitchGeneration.
 * onLiveStatus drives most of the flow: Reprise states count attempts and schedule the reconnect
 * notice, EnLecture clears them and logs the resume, and Abandon goes to onLiveFailed.
 * onLiveFailed writes refusal timestamps to prefs, which recentAccessRefusal later reads, and it
 * sets networkRetryChannelId, which onNetworkBack uses when the watcher started by
 * startNetworkWatch reports the network back. Timeline gestures reach ouvrirRetour through
 * commitTimeline, and onRetourClosed returns to live playback.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.decodeur.PropositionAutreVersion
import com.quavolix.app.decodeur.TextesDecodeur
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messages.ReglePanneReseau
import com.quavolix.app.moteur.CarnetEssais
import com.quavolix.app.moteur.DiagnosticCoupure
import com.quavolix.app.moteur.EtatFlux
import com.quavolix.app.moteur.MotifAbandon
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.sante.SanteStore
import com.quavolix.app.tv.EpgTime
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.bobine.ZapeoBobine
import com.quavolix.app.ui.common.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.media3.exoplayer.ExoPlayer

// États de flux de la page TV (ouverture, coupure, reprise, abandon), messages de statut, replay et surveillance
// du réseau.

// Tag du projecteur de chargement posé sur l'aperçu.
private const val TAG_PROJECTEUR_APERCU = "projecteur_apercu"

/** Arrête et masque le projecteur de chargement de l'aperçu, s'il existe. */
private fun TvPage.cacherProjecteurApercu() {
    // The projector is a sibling of previewStatus in the same parent and is found by its tag, so
    // nothing happens if showPreviewLoading never created it or if the parent is not a ViewGroup.
    val parent = previewStatus.parent as? ViewGroup ?: return
    val projecteur = parent.findViewWithTag<View>(TAG_PROJECTEUR_APERCU) as? ZapeoBobine ?: return
    // The animation is stopped before the view is hidden, so a hidden projector does not keep
    // animating.
    projecteur.arreter()
    projecteur.visibility = View.GONE
}

/**
 * Valide un geste sur la frise : ouvre le replay au point visé du programme. À moins de 2 min du direct, on reste
 * en direct et on rafraîchit seulement le statut.
 */
internal fun TvPage.commitTimeline(previewMillis: Long) {
    // The preview offset counts from the current program's start, so the gesture is dropped when
    // that start is unknown.
    val debut = timelineProgramStart() ?: return
    val epochMillis = debut + previewMillis
    // Example: program starts 20:00 and the preview is 30 min, giving 20:30. At 20:31 the gap is
    // 60 s, under 120 s, so playback stays live. At 20:35 replay opens at 20:30. A target in the
    // future gives a negative gap and also stays live.
    if (System.currentTimeMillis() - epochMillis < 120_000L) {
        refreshFullscreenStatus()
        return
    }
    ouvrirRetour(epochMillis)
}

// Bouton de contrôle neutre ; au focus, il passe en surbrillance et est retenu pour la navigation « DETAILS ».
internal fun TvPage.control(label: String, onClick: () -> Unit): Button = Button(activity).apply {
    text = label
    isAllCaps = false
    setTextColor(AppTheme.ink(Color.rgb(83, 96, 122)))
    pageText(this, 0.013f)
    includeFontPadding = false
    minHeight = 0
    minimumHeight = 0
    minWidth = 0
    minimumWidth = 0
    // With no state animator and no elevation the button stays flat, so focus changes show only
    // through the background swap below.
    stateListAnimator = null
    elevation = 0f
    gravity = Gravity.CENTER
    // Horizontal padding is 0.4 % of the viewport width with no vertical padding, and together
    // with the zeroed minimum sizes this lets the button fit its text.
    setPadding(ui.vw(0.004f), 0, ui.vw(0.004f), 0)
    background = ui.roundedBackground(AppTheme.fill(Color.rgb(250, 251, 253)), 14f, AppTheme.line(Color.rgb(232, 237, 244)), 1)
    setOnClickListener { onClick() }
    setOnFocusChangeListener { view, focused ->
        if (focused) {
            // The focused view is stored under the key "DETAILS" together with the current
            // channelIndex.
            focusNavigation.remember("DETAILS", view, channelIndex)
        }
        view.background = if (focused) {
            ui.roundedBackground(ui.highlightSoftColor(), 14f, ui.highlightColor(), 2)
        } else {
            // This unfocused background must match the initial one set above, or the button would
            // change look after its first focus loss.
            ui.roundedBackground(AppTheme.fill(Color.rgb(250, 251, 253)), 14f, AppTheme.line(Color.rgb(232, 237, 244)), 1)
        }
    }
}

/** Programme diffusé à l'instant [now] dans une grille. */
internal fun TvPage.currentProgramAt(programs: List<TvRepository.EpgProgram>, now: Long = System.currentTimeMillis()): TvRepository.EpgProgram? =
    emissionEnCoursPanneau(programs, now)

/** Programme diffusé à cet instant. */
internal fun emissionEnCoursPanneau(programs: List<TvRepository.EpgProgram>, now: Long): TvRepository.EpgProgram? =
    EpgTime.enCours(programs, now, TvRepository.EpgProgram::startMillis, TvRepository.EpgProgram::endMillis)

// Message plein écran effacé au bout de 8 s, s'il n'a pas été remplacé entre-temps.
internal fun TvPage.flashFullscreenStatus(message: String) {
    showFullscreenStatus(message)
    handler.postDelayed({
        // Only the text is compared, so a different message shown meanwhile survives; an identical
        // message shown again is hidden by the earlier timer.
        if (fullscreenStatusText?.text == message) hideFullscreenStatus()
    }, 8_000L)
}

internal fun TvPage.hideFullscreenStatus() {
    // Only visibility changes; the text stays in place, which is what the flash timer compares
    // against.
    fullscreenStatusText?.visibility = View.GONE
}

/** Masque d'un coup l'aperçu et son projecteur. */
internal fun TvPage.hidePreviewStatus() {
    cacherProjecteurApercu()
    previewStatus.visibility = View.GONE
    // Called after both visibility changes, so it sees the final state of the preview.
    majApercuCarte()
}

/** Note en log quand — et après combien de temps — la lecture a repris après une coupure d'au moins une tentative. */
internal fun TvPage.journalResumed() {
    // reconnectStartedAt is set only on the first reconnect attempt, so a value of 0 means there
    // was no outage and a normal start logs nothing.
    val started = reconnectStartedAt
    if (started <= 0) return
    // Reset before logging so that several EnLecture states after one outage log it only once.
    reconnectStartedAt = 0L
    // elapsedRealtime is monotonic and ignores wall-clock changes; integer division truncates, so
    // 12 500 ms reads as 12 s.
    val downSeconds = (SystemClock.elapsedRealtime() - started) / 1000
    runCatching {
        // Logging failures are swallowed. The attempt shown is at least 1, and it still holds the
        // last attempt because onLiveStatus resets the counter only after this call.
        ActivityLog(activity).record(
            ActivityLog.Event.TV_RESUMED,
            "Coupure de $downSeconds s · essai ${liveReconnectAttempt.coerceAtLeast(1)} sur $liveReconnectMax · " +
                "réseau : ${NetworkWatcher.transport()}",
        )
    }
}

private fun TvPage.journalRetour(debutEnFlux: String) {
    // Null when no stream close is known, which the log reports as "aucune".
    val msDepuisFermeture = ProviderSessionModule.msDepuisDerniereFermeture()
    // A fixed Locale.ROOT pattern with milliseconds, so the "stop" and "request" entries of one
    // replay opening can be compared precisely.
    val maintenant = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())
    val depuis = msDepuisFermeture?.let { "il y a ${it} ms" } ?: "aucune"
    val details = "⏮ Début : $debutEnFlux à $maintenant · dernière fermeture d'un flux connue de l'appli : $depuis"
    runCatching {
        ActivityLog(activity).record(ActivityLog.Event.REPLAY_CHRONO, details)
    }
}

/** Déplace l'aperçu de la frise ; la validation suit 1,2 s après le dernier geste. */
internal fun TvPage.nudgeTimeline(previewMillis: Long) {
    // Ignored when the fullscreen timeline is absent or disabled.
    val tl = fullscreenTimeline ?: return
    if (!tl.isEnabled) return
    showFullscreenControls(true, tl)
    // Posted so focus and the preview shift run after the controls have been shown.
    tl.post {
        tl.requestFocus()
        tl.previewBy(previewMillis)
        // Debounce: each nudge cancels the pending commit and reposts it. Three presses 0.5 s
        // apart add up their previews and commit once, 1.2 s after the last press.
        handler.removeCallbacks(timelineCommitPending)
        handler.postDelayed(timelineCommitPending, 1_200L)
    }
}

// Abandon définitif du direct : santé de la chaîne, garde de refus d'accès, message et proposition d'une autre version.
internal fun TvPage.onLiveFailed(motif: MotifAbandon) {
    // Cancelling the notice and zeroing the attempt counter means the next Ouverture shows the
    // loader again.
    handler.removeCallbacks(liveReconnectNotice)
    liveReconnectAttempt = 0
    // Captured before it is cleared below, because the refusal logs need its format.
    val streamUrl = currentStreamUrl
    // Index de la chaîne concernée : celle en lecture si elle existe, sinon celle du focus.
    val sourceIndex = if (channels.getOrNull(playingChannelIndex) != null) playingChannelIndex else channelIndex
    // Same fallback as sourceIndex: the playing channel first, then the focused one.
    val externalId = (channels.getOrNull(playingChannelIndex) ?: channels.getOrNull(channelIndex))?.externalId

    if (externalId != null) {
        runCatching {
            // The failure is recorded against the provider key; errors from the store are
            // reported, not thrown.
            SanteStore(activity).noterChaine(stateProviderKey, externalId, false)
        }.exceptionOrNull()?.let { Erreurs.noter("sante", "noter l'échec d'une chaîne", it) }
    }
    // Clearing playback state is what lets relancerSiAbandonne and the onNetworkBack guard treat
    // the live stream as gone.
    playingChannelIndex = -1
    currentStreamUrl = null

    val message = when (motif) {
        is MotifAbandon.Refus -> {
            motif.reponse?.let {
                logRefusal("$it · présentation « ${playerEngine.profilUtilise.label} » · format .${streamFormatOf(streamUrl)}")
            }
            // Turns off the automatic resume after a host pause and the switch to fullscreen once
            // playback starts.
            resumeAfterHostPause = false
            fullscreenWhenPlayingIndex = -1
            // Refus 403 d'une chaîne précise : seule cette chaîne est bloquée. Tout autre refus met le fournisseur
            // en pause.
            if (motif.code == 403 && externalId != null) {
                // Only one blocked channel is stored, so a new 403 on another channel replaces it.
                // recentAccessRefusal honours it for 30 min.
                prefs.edit()
                    .putString("access_refused_channel", externalId)
                    .putLong("access_refused_channel_at", System.currentTimeMillis())
                    .apply()
            } else {
                // Pauses startup for the whole provider, and the general refusal timestamp blocks
                // automatic relaunch of every channel.
                startupSafety.pause(repository.providerKey(profile))
                prefs.edit().putLong("access_refused_at", System.currentTimeMillis()).apply()
            }
            motif.texte
        }
        is MotifAbandon.ConnexionPerdue -> {
            // Chaîne à relancer au retour du réseau (voir onNetworkBack).
            networkRetryChannelId = externalId
            // Logs how many reconnects failed and why; the chaîne to relaunch was stored just
            // above.
            runCatching {
                ActivityLog(activity).record(
                    ActivityLog.Event.TV_RECONNECT_FAILED,
                    "${motif.essais} reprises sans succès · ${motif.cause}",
                )
            }
            motif.texte
        }
        is MotifAbandon.ChaineIllisible -> {
            motif.reponse?.let {
                logRefusal("$it · présentation « ${playerEngine.profilUtilise.label} » · format .${streamFormatOf(streamUrl)}")
            }
            // The hint pointing to Messages is added only when a server response was actually
            // logged.
            val detail = if (motif.reponse != null) Tr.t(" (détail dans Messages).") else ""
            motif.texte + detail
        }
    }
    showPreviewStatus(message)
    showFullscreenStatus(message)
    updateChannelSelection(false)
    updateFullscreenPlayLabel()
    // Receives the sourceIndex computed before playingChannelIndex was cleared.
    proposerApresPanne(motif, sourceIndex)
}

/** Propose les autres versions de la chaîne abandonnée, sous le message de l'abandon ; sans autre version, rien. */
private fun TvPage.proposerApresPanne(motif: MotifAbandon, sourceIndex: Int) {
    // Une connexion perdue relance la chaîne au retour du réseau (onNetworkBack) : rien à proposer.
    if (motif is MotifAbandon.ConnexionPerdue) return
    val choix = autresVersionsDe(sourceIndex, false).map { (i, item) ->
        PropositionAutreVersion.Choix(NomChaine.afficheBrut(item)) { zapToIndex(i) }
    }
    PropositionAutreVersion.montrer(activity, motif.texte, TextesDecodeur.INSTANCE.quitter(), choix) {}
}

// États de lecture dérivés du moteur (ouverture, lecture, reprise, attente, fin, abandon) : reflet à l'écran.
internal fun TvPage.onLiveStatus(status: EtatFlux) {
    // States arriving after the page is released are ignored entirely, including the habillage
    // update.
    if (released) return
    habillage?.etat(status)
    when (status) {
        is EtatFlux.Ouverture -> {
            if (!status.apresLecture) {
                // Carte d'ouverture, au prochain passage du fil principal.
                handler.post {
                    // released is checked again because the page may be released before the posted
                    // block runs; the card is skipped when the player check on this line returns
                    // true.
                    if (!released && !(playerEngine.player as ExoPlayer).isPlaying) {
                        carteOuverture()
                    }
                }
            }
            // Pas de projecteur pendant les deux premières reprises.
            if (liveReconnectAttempt == 0 || liveReconnectAttempt >= 3) {
                showPreviewLoading()
            }
        }
        EtatFlux.EnLecture -> {
            // Runs before journalResumed and the counter reset, since the resume log still reads
            // liveReconnectAttempt.
            cartePremiereImage()
            handler.removeCallbacks(liveReconnectNotice)
            journalResumed()
            liveReconnectAttempt = 0
            // Lecture qui repart : la chaîne n'est plus « cassée ».
            channels.getOrNull(playingChannelIndex)?.let { chaine ->
                runCatching {
                    // Marks the channel healthy again, mirroring the false recorded in
                    // onLiveFailed.
                    SanteStore(activity).noterChaine(stateProviderKey, chaine.externalId, true)
                }.exceptionOrNull()?.let { Erreurs.noter("sante", "noter l'ouverture d'une chaîne", it) }
            }
            hidePreviewStatus()
            hideFullscreenStatus()
            updateFullscreenPlayLabel()
            updateFullscreenInfo()
            updateFullscreenTrackButtons()
        }
        is EtatFlux.Reprise -> {
            // Both values feed the resume log line and the reconnect notice.
            liveReconnectAttempt = status.essai
            liveReconnectMax = status.maximum
            if (status.essai == 1) {
                // Set only on attempt 1, so the downtime logged on resume spans all attempts.
                reconnectStartedAt = SystemClock.elapsedRealtime()
                // Without a diagnostic detail this becomes an empty string, and the log holds only
                // the cause.
                val detail = status.detail?.let {
                    "\n" + DiagnosticCoupure.lignes(it, CarnetEssais.reseauDeLaTv(activity))
                }.orEmpty()
                runCatching {
                    ActivityLog(activity).record(
                        ActivityLog.Event.TV_RECONNECTED,
                        "${status.cause}$detail",
                    )
                }
                // Removing first keeps at most one notice pending.
                handler.removeCallbacks(liveReconnectNotice)
                // Avis de reconnexion si la coupure dure plus de 10 s.
                handler.postDelayed(liveReconnectNotice, 10_000L)
            }
            // From attempt 3 the notice runs synchronously on every attempt; the 10 s post from
            // attempt 1 stays queued and may run again.
            if (status.essai >= 3) {
                // À partir de la 3e reprise, l'avis est montré tout de suite.
                liveReconnectNotice.run()
            }
        }
        is EtatFlux.Patience -> {
            // A null result means there is no text to show, so the loader appears instead.
            val patience = status.aMontrer()
            if (patience != null) showPreviewStatus(patience) else showPreviewLoading()
            // The pending reconnect notice is cancelled only when a waiting text is actually
            // displayed.
            if (patience != null) handler.removeCallbacks(liveReconnectNotice)
            showFullscreenStatus(patience ?: Tr.t("Chargement…"))
        }
        EtatFlux.Termine -> {
            showPreviewStatus(Tr.t("Flux terminé"))
            showFullscreenStatus(Tr.t("Flux terminé"))
            updateFullscreenPlayLabel()
        }
        is EtatFlux.Abandon -> {
            // The first-image card is handled before failure processing, as in EnLecture.
            cartePremiereImage()
            onLiveFailed(status.motif)
        }
    }
}

/** Au retour du réseau : journal de la coupure, réveil du moteur et relance de la chaîne abandonnée pour coupure. */
internal fun TvPage.onNetworkBack(downMs: Long) {
    // Rien à reprendre : ni lecture, ni reprise en cours, ni chaîne en attente.
    if (playingChannelIndex < 0 && liveReconnectAttempt <= 0 && networkRetryChannelId == null) return
    // Trace de la coupure et du rétablissement, avec le type de réseau.
    runCatching {
        val log = ActivityLog(activity)
        // downMs / 1000 truncates to whole seconds.
        val detail = "Coupure de ${downMs / 1000} s · réseau : ${NetworkWatcher.transport()}"
        log.record(ActivityLog.Event.NET_RESTORED, detail)
        // Coupure assez longue pour être une panne : loguée à part.
        if (ReglePanneReseau.estUnePanne(downMs)) log.record(ActivityLog.Event.NET_PANNE, detail)
    }
    // Reached whenever the guard passes, even when no channel will be relaunched.
    playerEngine.reseauRevenu()
    val retryId = networkRetryChannelId ?: return
    val current = channels.getOrNull(channelIndex) ?: return
    // If the user moved to another channel, the id is kept and nothing is relaunched now.
    if (current.externalId != retryId) return
    // Pas de relance après un refus d'accès récent.
    if (recentAccessRefusal(retryId)) return
    if (!automaticPlaybackAllowed()) return
    if (streamSwitchPending) return
    // Cleared just before playing, so one abandonment leads to at most one relaunch.
    networkRetryChannelId = null
    playCurrentChannel()
}

// Fermeture du replay : le direct de la chaîne reprend au prochain passage du fil principal.
internal fun TvPage.onRetourClosed() {
    // released is checked before posting and again inside the post, because release can happen in
    // between.
    if (released) return
    view.post {
        if (!released) {
            playCurrentChannel()
            refreshFullscreenStatus()
        }
    }
}

/**
 * Arrête le direct et ouvre le replay à [epochMillis]. L'ouverture attend le délai donné par [RegleRetourDirect]
 * et n'a lieu que si aucun autre changement de flux n'est intervenu entre-temps.
 */
internal fun TvPage.ouvrirRetour(epochMillis: Long, titre: String? = null, description: String? = null) {
    if (released || retour.isOpen() || !retourDisponible()) return
    // Bumping the generation makes any earlier pending replay opening fail its check; only the
    // latest call can open.
    streamSwitchGeneration += 1
    val generation = streamSwitchGeneration
    streamSwitchPending = false
    // Live playback stops right away, before the delay is known.
    playerEngine.stop()
    journalRetour("direct arrêté")
    currentStreamUrl = null
    // Captured now, so title and description come from the program at request time even if
    // currentProgram changes during the wait.
    val programme = currentProgram
    flashFullscreenStatus(Tr.t("Replay : préparation…"))
    // The clock check and wait computation run on catalogWorker; control then returns to the UI
    // thread for the delayed opening.
    catalogWorker.execute {
        retour.assurerHorloge()
        val attente = RegleRetourDirect.attenteAvantReplay(ProviderSessionModule.msDepuisDerniereFermeture())
        activity.runOnUiThread {
            view.postDelayed({
                // Aborts if the page was released, another stream switch happened (generation
                // changed) or replay is already open.
                if (!released && generation == streamSwitchGeneration && !retour.isOpen()) {
                    journalRetour("replay demandé après $attente ms de pause en plus")
                    val lu = retour.lire(
                        epochMillis,
                        titre ?: programme?.title ?: "",
                        description ?: programme?.description ?: "",
                    )
                    // When lire reports failure, the user sees a message and live playback
                    // restarts.
                    if (!lu) {
                        flashFullscreenStatus(Tr.t("Replay indisponible pour cette chaîne"))
                        playCurrentChannel()
                    }
                }
            }, attente)
        }
    }
}

/** Avancement du programme en millièmes (0 à 1000), 0 si l’EPG n'en donne pas la plage. */
internal fun TvPage.programProgress(program: TvRepository.EpgProgram?): Int {
    // Example: start 20:00, end 21:00, now 20:15 gives 0.25, so 250. Before the start it clamps to
    // 0, after the end to 1000.
    if (program == null) return 0
    val debut = program.startMillis ?: return 0
    val fin = program.endMillis ?: return 0
    // fin <= debut returns 0, which also avoids dividing by zero.
    return if (fin <= debut) 0 else {
        val ecoule = System.currentTimeMillis() - debut
        ((ecoule.toDouble() / (fin - debut).toDouble()).coerceIn(0.0, 1.0) * 1000).toInt()
    }
}

// Vrai si un refus d'accès a été reçu il y a moins de 30 min : refus général, ou refus de cette chaîne.
internal fun TvPage.recentAccessRefusal(
    channelId: String? = channels.getOrNull(channelIndex)?.externalId,
): Boolean {
    // The window 0 until 30 min excludes future timestamps; a negative gap, such as after the
    // clock moves back, does not count.
    fun recent(timestamp: Long): Boolean =
        timestamp > 0 && (System.currentTimeMillis() - timestamp) in 0L until 1_800_000L

    // The general refusal alone is enough; the channel refusal must match both the stored id and a
    // recent time.
    return recent(prefs.getLong("access_refused_at", 0)) ||
        (channelId != null &&
            prefs.getString("access_refused_channel", null) == channelId &&
            recent(prefs.getLong("access_refused_channel_at", 0)))
}

/** Relance la chaîne du focus en plein écran quand le direct a été abandonné sans autre flux en cours. */
internal fun TvPage.relancerSiAbandonne(): Boolean {
    // Returns true only when it actually starts playback.
    if (released || fullscreenOverlay == null || retour.isOpen()) return false
    // Any sign of a current or pending stream blocks the relaunch.
    if (playingChannelIndex >= 0 || !currentStreamUrl.isNullOrBlank() || streamSwitchPending) return false
    channels.getOrNull(channelIndex) ?: return false
    playCurrentChannel()
    return true
}

// Replay possible pour la chaîne en lecture (à défaut, celle du focus) dont le programme en cours est connu.
internal fun TvPage.retourDisponible(): Boolean {
    // Same index rule as onLiveFailed: the playing channel if any, otherwise the focused one.
    val index = playingChannelIndex.takeIf { it >= 0 } ?: channelIndex
    return retour.disponiblePour(channels.getOrNull(index)?.externalId) && timelineProgramStart() != null
}

internal fun TvPage.showFullscreenStatus(message: String) {
    // Does nothing when fullscreen status text is absent; the text stays until
    // hideFullscreenStatus or flashFullscreenStatus hides it.
    fullscreenStatusText?.apply {
        text = message
        visibility = View.VISIBLE
    }
}

/**
 * Projecteur de chargement de l'aperçu ([ZapeoBobine]) à la place du texte de statut, centré sur l'aperçu.
 * Créé au premier besoin dans le conteneur de l'aperçu, puis réutilisé.
 */
internal fun TvPage.showPreviewLoading() {
    // The text is cleared as well as hidden, so a later showPreviewStatus always sets fresh text.
    previewStatus.text = ""
    previewStatus.visibility = View.GONE
    val scene = previewStatus.parent as? ViewGroup ?: return
    // The projector is created once and then found again by its tag, so repeated calls never add a
    // second view.
    val projecteur = scene.findViewWithTag<View>(TAG_PROJECTEUR_APERCU) as? ZapeoBobine
        ?: ZapeoBobine(activity).also { v ->
            v.tag = TAG_PROJECTEUR_APERCU
            // Not focusable, so D-pad focus never lands on the projector.
            v.isFocusable = false
            // A square 20 % of the viewport height, centred in the preview container.
            scene.addView(v, FrameLayout.LayoutParams(ui.vh(0.20f), ui.vh(0.20f), Gravity.CENTER))
        }
    projecteur.visibility = View.VISIBLE
    // demarrer is called on every show, including when the projector was already visible.
    projecteur.demarrer()
    majApercuCarte()
}

internal fun TvPage.showPreviewStatus(message: String) {
    // Sans cela, le projecteur resterait superposé au message.
    cacherProjecteurApercu()
    previewStatus.text = message
    previewStatus.visibility = View.VISIBLE
    majApercuCarte()
}

/** Petite ligne d'heure, centrée verticalement et alignée au début. */
internal fun TvPage.smallTimeText(): TextView = TextView(activity).apply {
    setTextColor(AppTheme.ink(Color.rgb(102, 118, 150)))
    pageText(this, 0.0145f)
    includeFontPadding = false
    // Text starts at the leading edge and is centred vertically in its line.
    gravity = Gravity.START or Gravity.CENTER_VERTICAL
}

// Abonnement au NetworkWatcher : journal des pertes de réseau pendant une lecture, reprise au retour du réseau.
internal fun TvPage.startNetworkWatch() {
    val l = object : NetworkWatcher.Listener {
        override fun onLost() {
            if (released) return
            // Losses while idle are not logged; only an active stream or a running reconnect
            // counts.
            if (playingChannelIndex >= 0 || liveReconnectAttempt != 0) {
                runCatching { ActivityLog(activity).record(ActivityLog.Event.NET_LOST, null) }
            }
        }
        override fun onRestored(downMs: Long) {
            // A restore while the host is paused is ignored, so that outage is neither logged nor
            // resumed here.
            if (released || hostPaused) return
            onNetworkBack(downMs)
        }
    }
    // Kept in networkListener so the page holds a reference to the registered listener.
    networkListener = l
    NetworkWatcher.addListener(l)
}

// Texte expliquant pourquoi le replay manque pour la chaîne en lecture (à défaut, celle du focus) ; null si le
// replay est disponible ou si la chaîne n'a pas encore été vérifiée.
internal fun TvPage.texteReplayIndisponible(): String? {
    val index = playingChannelIndex.takeIf { it >= 0 } ?: channelIndex
    val externalId = channels.getOrNull(index)?.externalId
    // Returns null both when replay is available and when the channel has not been checked yet, so
    // no hint is shown before the check.
    if (retourDisponible() || !retour.verifieePour(externalId)) return null
    // Checked in order: unknown replay list, then channel without replay, otherwise a channel with
    // replay but no known current program.
    return when {
        !retour.listeConnue() ->
            Tr.t("Replay : la liste des chaînes avec replay n’est pas encore connue. Ouvrez la page Replay une fois.")
        !retour.disponiblePour(externalId) -> Tr.t("Pas de replay sur cette chaîne")
        else -> Tr.t("Replay : l’émission en cours n’est pas connue du guide")
    }
}

// Temps écoulé depuis le début du programme en cours, jamais négatif.
internal fun TvPage.timelinePositionMs(): Long {
    val start = timelineProgramStart() ?: return 0L
    // Before the program start, clamping gives 0.
    return (System.currentTimeMillis() - start).coerceAtLeast(0L)
}

// Début du programme courant, base de la frise et du replay.
internal fun TvPage.timelineProgramStart(): Long? = currentProgram?.startMillis

// Fin du programme courant.
internal fun TvPage.timelineProgramEnd(): Long? = currentProgram?.endMillis

// Met à jour le bouton « depuis le début », l'indication de replay indisponible et la frise du plein écran.
internal fun TvPage.updateRetourControls() {
    if (released) return
    // The start-over button shows only when retourDisponible holds, the same condition
    // ouvrirRetour requires.
    fullscreenStartOverButton?.visibility = if (retourDisponible()) View.VISIBLE else View.GONE
    majBoutonReculMinute(this)
    fullscreenReplayHint?.let { hint ->
        val texte = texteReplayIndisponible()
        // An empty text and GONE keep the hint hidden when replay is available or not yet checked.
        hint.text = texte ?: ""
        hint.visibility = if (texte != null) View.VISIBLE else View.GONE
    }
    fullscreenTimeline?.refresh()
    // Runs last, after the visibility changes above.
    wireFullscreenControlFocus()
}
