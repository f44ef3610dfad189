/*
 * Matches the display refresh rate to the frame rate of the live channel and restores the original
 * rate on closing. The frame rate comes from the stream's H.264 or HEVC initialisation data when
 * it is there, and otherwise from measuring rendered frames. A session is expected to run in this
 * order: nouvelleChaine resets per-channel state, then avantOuverture may switch modes before
 * opening. Next, the decoder's format event may switch before the first frame, and the periodic
 * controler decides, tracks adoption and refusals, and relaunches when no frame appears. Finally,
 * rendre restores the mode and liberer detaches the player listeners. Only one RecalageEcran runs
 * at a time, and modeAvant keeps the window's mode from before the first request.
 */
package com.quavolix.app.lecturecommune.cadence

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaFormat
import android.view.View
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.PlayerView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lecturecommune.SuiviSurface
import com.quavolix.app.lofavod.CadenceEcran
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import kotlin.Pair
/**
 * Le réglage de la fréquence de l'écran d'après la cadence de la chaîne en direct : annonce, mesure,
 * changement de mode, recalage et retour à la fréquence d'origine.
 */
class CadenceCommune(
  context: Context,
  private val player: ExoPlayer,
  /** La vue vidéo du lecteur — cible des changements de fréquence et de l'interrogation de l'écran. */
  private val vue: () -> View?,
  /** Les messages à l'écran propres au lecteur (recalage en échec, relance sans image). */
  private val alerte: (String) -> Unit,
  /** Vrai quand le tunnel est actif — aucun changement de fréquence n'est alors fait. */
  private val tunnelActif: () -> Boolean = { false },
  /** Vrai quand le tunnel est effectif, pour les lignes d'informations. */
  private val tunnelEffectif: () -> Boolean = { false },
) {
  private val appContext = context.applicationContext
  // Stores the frame rate found per channel name; avantOuverture reads it back to switch before
  // the stream has even been opened.
  private val cadences = MemoireCadences(context)

  /** Les changements de fréquence demandés cette séance, pour le texte de la séance. */
  private val changements = mutableListOf<Pair<Float, RegleFrequenceTv.Moment>>()
  /** La fréquence de l'écran à la première chaîne, avant tout changement. */
  private var hzEntree: Float? = null
  /** Combien de fois la surface vidéo s'est détruite cette séance. */
  private var surfacesDetruites = 0
  /** Le dernier format vidéo lu, pour ne relire l'annonce qu'au changement de format. */
  private var formatLu: Format? = null

  /** Le recalage en cours pour la chaîne en cours, le cas échéant. */
  private var recalage: RecalageEcran? = null
  /** Vrai quand une relance sans image a déjà eu lieu ; remis à faux en fermant. */
  private var recalageEnEchec = false
  /** La fréquence en vigueur avant le premier changement, à rendre en fermant — nulle sans changement,
   *  donc sans rien à défaire. */
  private var modeAvant: Int? = null
  // Kept after rendreFrequence clears modeAvant, so hzAvantChangement still reports the rate from
  // before the last change.
  private var hzAvant: Float? = null

  /** La dernière décision de l'écran, gardée jusqu'à la chaîne suivante. */
  private var decisionEcran: ChoixEcran.Decision? = null
  /** Vrai dès que la première image est vue pour la chaîne en cours. */
  private var imageAffichee = false
  /** Le changement de fréquence qui attend encore sa première image. */
  private var attenteImage: AttenteImage? = null
  /** Quand la chaîne en cours a été ouverte. */
  private var ouverteLe = 0L
  /** L'id du mode demandé au système et l'heure où l'attente a commencé, pour noter un refus. */
  private var modeDemande: Int? = null
  private var modeDemandeLe = 0L
  /** La fréquence demandée, notée parmi les refus si le mode n'est pas adopté à temps. */
  private var hzDemande = 0f
  // Ensures a pending request is added to frequencesRefusees at most once; demanderMode clears it
  // for each new request.
  private var refusNote = false

  private val mesure = MesureCadence()
  private val annonce = AnnonceCadence(vue)
  private val infos = InfosDirect(player)
  // Public so that callers can read frame regularity, which is fed from the same frame listener as
  // the two rate measurements.
  val regularite = MesureRegularite()
  private val mesureFlux = MesureCadenceFlux()

  /** Chaque image rendue alimente les mesures de cadence et de régularité. */
  private val ecouteImages = VideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, _, _ ->
    mesure.image(presentationTimeUs)
    // All three measurements are fed with the presentation timestamp; only the regularity one also
    // gets the release time, since it judges when frames are actually shown.
    regularite.image(presentationTimeUs, releaseTimeNs)
    mesureFlux.image(presentationTimeUs)
  }

  /** Dès que le format vidéo arrive au décodeur, l'écran peut être réglé avant la première image. */
  private val ecouteDecodeur = object : AnalyticsListener {
    override fun onVideoInputFormatChanged(
      eventTime: AnalyticsListener.EventTime,
      format: Format,
      decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
      // The listener runs on the player's callbacks, so a failure is only logged and never reaches
      // playback.
      runCatching { avantPremiereImage(format) }
        .onFailure { e -> Erreurs.noter("cadence", "régler l'écran avant la première image", e) }
    }
  }

  init {
    // If registration fails, the measurements receive no frames and the rate falls back to the
    // stream's announcement alone.
    runCatching { player.setVideoFrameMetadataListener(ecouteImages) }
      .onFailure { e -> Erreurs.noter("cadence", "écouter les images", e) }
    runCatching { player.addAnalyticsListener(ecouteDecodeur) }
      .onFailure { e -> Erreurs.noter("cadence", "écouter la création du décodeur", e) }
  }

  /** Remonte les ContextWrapper jusqu'à l'Activity. */
  private fun activite(context: Context): Activity? {
    var courant: Context? = context
    // Walks the chain of base contexts; it yields null when the chain ends on a context that is
    // neither a wrapper nor an Activity, for example the application context.
    while (courant is ContextWrapper) {
      if (courant is Activity) return courant
      courant = courant.baseContext
    }
    return null
  }

  /** La cadence annoncée par le flux, lue dans les données d'initialisation H.264 ou HEVC. Nulle
   *  sinon — l'appelant se rabat alors sur la mesure. */
  private fun annonceeDe(format: Format): CadenceStandard.Retenue? {
    // Only H.264 and HEVC are parsed, so any other codec yields null and the rate comes from
    // measurement.
    val video = when (format.sampleMimeType) {
      MediaFormat.MIMETYPE_VIDEO_AVC -> CadenceSps.Video.H264
      MediaFormat.MIMETYPE_VIDEO_HEVC -> CadenceSps.Video.HEVC
      else -> return null
    }
    val fps = CadenceSps.INSTANCE.lire(video, format.initializationData) ?: return null
    // The parsed rate must map to a standard rate; a value that CadenceStandard.standard rejects
    // counts as no announcement at all.
    val cadence = CadenceStandard.standard(fps.toFloat()) ?: return null
    return CadenceStandard.Retenue(cadence, CadenceStandard.Source.ANNONCEE)
  }

  /** Avant l'affichage de la toute première image : la cadence vient de l'annonce du flux, ce qui
   *  permet de régler l'écran dès l'arrivée du format. */
  private fun avantPremiereImage(format: Format) {
    // The switch is skipped in tunnel mode or while a resync is already following an earlier
    // switch for this channel.
    if (tunnelActif.invoke()) return
    if (recalage != null) return
    val retenue = annonceeDe(format) ?: return
    val hz = retenue.valeur ?: return
    // Stores the announced rate for this channel even when no switch is allowed, so the next
    // opening can switch early.
    retenirCadence(hz)
    if (RegleFrequenceTv.peutChanger(imageAffichee, recalageEnEchec)) {
      changer(hz, false, RegleFrequenceTv.Moment.AVANT_IMAGE, false, null)
    }
  }

  /** Demande le mode convenant à `hz` et lance le recalage qui en suit l'effet. Faux si un recalage
   *  est déjà en cours ou qu'aucun mode de l'écran ne convient. */
  private fun changer(
    hz: Float,
    recommencable: Boolean,
    moment: RegleFrequenceTv.Moment,
    enAttendant: Boolean,
    enAbandon: (() -> Unit)?,
  ): Boolean {
    // Only one resync at a time: a second switch is refused until nouvelleChaine,
    // relancerSansImage or rendre clears the current one.
    if (recalage != null) return false
    val view = vue.invoke() ?: return false
    val display = view.display ?: return false
    val activity = activite(view.context) ?: return false
    // Display modes are converted into CadenceEcran.Mode so that RegleFrequenceTv can choose among
    // them without Android types.
    val modeActuel = display.mode.let { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
    val modes = display.supportedModes.map { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
    // A null result means no supported mode suits hz, and in that case nothing is requested and
    // nothing is logged.
    val mode = RegleFrequenceTv.mode(modes, modeActuel, hz) ?: return false
    // The request is made before the resync starts, so the resync follows a mode that has already
    // been set on the window.
    demanderMode(view, mode)
    changements.add(Pair(mode.hz, moment))
    decisionEcran = ChoixEcran.Decision(ChoixEcran.Raison.FREQUENCE_CONVIENT, mode)
    // The callback logs the switch together with the rate actually shown. It also arms
    // attenteImage so that suivreApresChangement can relaunch if no frame follows, and it then
    // lets a waiting opening go ahead through enAbandon.
    val ecran = RecalageEcran(activity, mode.id, enAttendant, { lu, relancer ->
      val hzPrésentés = view.display?.mode?.refreshRate
      journal(RegleFrequenceTv.texteChangement(modeActuel.hz, mode.hz, hzPrésentés, lu, hz, recommencable, moment))
      if (relancer) alerte.invoke(RegleRecalage.alerte(mode.hz))
      attenteImage = AttenteImage(modeActuel.hz, mode.hz, lu)
      enAbandon?.invoke()
    })
    ecran.demarrer()
    // Stored only after demarrer returns; if demarrer throws, recalage stays null and a later
    // switch can still be tried.
    recalage = ecran
    return true
  }

  /** Le contrôle périodique, sans garde : l'appelant note les erreurs. */
  private fun controlerSansErreur(instant: Long, actif: Boolean) {
    suivreSurface()
    annonce.controler(cadence)
    suivreApresChangement(instant, actif)
    // L'adoption est constatée en relisant le mode de l'écran : le mode demandé y est en vigueur.
    vue.invoke()?.display?.mode?.let { mode ->
      if (modeDemande != null && modeDemande == mode.modeId) {
        frequencesObtenues += mode.refreshRate
        modeDemande = null
      }
    }
    // Un mode demandé et toujours pas adopté passé le délai compte comme refusé, noté une fois.
    val mode = modeDemande
    if (mode != null) {
      // The refusal delay is counted from the first check after the request, because demanderMode
      // sets this back to zero. For example, a first check at 5000 ms gets the request noted as
      // refused at the first check after 15000 ms.
      if (modeDemandeLe == 0L) modeDemandeLe = instant
      if (!refusNote && instant - modeDemandeLe > REFUS_FREQUENCE_MS) {
        refusNote = true
        frequencesRefusees += hzDemande
      }
    }
    // Adoption and refusal are tracked even in tunnel mode, because a mode may have been requested
    // before the tunnel became active.
    if (tunnelActif.invoke()) return
    val view = vue.invoke() ?: return
    val display = view.display ?: return
    val modeActuel = display.mode.let { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
    val modes = display.supportedModes.map { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
    val cadence = cadence
    // Zero when no opening time was given, which ChoixEcran.decider sees as a channel opened just
    // now.
    val depuisOuverture = if (ouverteLe > 0L) instant - ouverteLe else 0L
    // A decision that was already kept is reused, so the screen is only decided again after
    // nouvelleChaine clears it.
    var decision = decisionEcran ?: ChoixEcran.decider(modes, modeActuel, cadence, depuisOuverture)
    // La décision n'est gardée que lorsqu'elle est définitive : ni en attente, ni sans cadence connue.
    val attendait = decisionEcran == null
    if (attendait && decision.raison != ChoixEcran.Raison.ATTENTE && decision.raison != ChoixEcran.Raison.CADENCE_INCONNUE) {
      decisionEcran = decision
    }
    if (decision.raison == ChoixEcran.Raison.CHANGEMENT && decision.mode != null) {
      if (cadence != null && RegleFrequenceTv.peutChanger(imageAffichee, recalageEnEchec)) {
        // The switch is made only while the rules still allow it, which means no frame shown yet
        // and no earlier failed relaunch.
        changer(cadence, false, RegleFrequenceTv.Moment.SANS_IMAGE_AFFICHEE, false, null)
      }
      // Quoi qu'il en soit, on ne la répète pas — la décision retenue sort de l'attente.
      decisionEcran = decision.copy(raison = ChoixEcran.Raison.FREQUENCE_CONVIENT)
    }
  }

  /** La demande au système : un id sur la fenêtre, l'adoption reste son affaire. On note avant quelle
   *  fréquence on avait, pour pouvoir la rendre en fermant. */
  private fun demanderMode(view: View, mode: CadenceEcran.Mode) {
    val activity = activite(view.context) ?: return
    val window = activity.window ?: return
    // Only the first request records the window's previous mode, so later switches in the same
    // session never overwrite the mode to restore.
    if (modeAvant == null) {
      modeAvant = window.attributes.preferredDisplayModeId
      hzAvant = view.display?.mode?.refreshRate
    }
    window.attributes = window.attributes.apply { preferredDisplayModeId = mode.id }
    frequencesDemandees += mode.hz
    modeDemande = mode.id
    // Restarts refusal tracking for this request: its timer starts again at the next check and its
    // refusal can be noted again.
    modeDemandeLe = 0L
    hzDemande = mode.hz
    refusNote = false
  }

  /** Note le changement de fréquence dans le journal d'activité ; un échec y est seulement signalé. */
  private fun journal(texte: String) {
    runCatching {
      ActivityLog(requireNotNull(appContext))
        .record(ActivityLog.Event.DIRECT_FREQUENCE, texte)
    }.onFailure { e -> Erreurs.noter("cadence", "noter le changement de fréquence", e) }
  }

  /** Retire le réglage et renonce à l'essai : relance sur la fréquence de départ, sans plus recaler. */
  private fun relancerSansImage(hzDepart: Float, hzDemande: Float, changementMs: Long, attente: Long) {
    // The resync is cancelled before the rate is restored, so it does not keep following a mode
    // that is being withdrawn.
    recalage?.annuler()
    recalage = null
    // Blocks any further switch through peutChanger until rendre clears it, so the failed switch
    // cannot repeat for the rest of the session.
    recalageEnEchec = true
    rendreFrequence()
    // Kept as final so that the periodic check does not decide to switch again for this channel.
    decisionEcran = ChoixEcran.Decision(ChoixEcran.Raison.FREQUENCE_CONVIENT)
    // Le lecteur est rebranché sur la vue pour qu'il reprenne sa surface.
    (vue.invoke() as? PlayerView)?.let { video ->
      video.player = null
      // Setting null and then the player again makes the view reattach the player to its current
      // surface.
      video.player = player
    }
    alerte.invoke(RegleFrequenceTv.texteRelance(hzDemande, hzDepart, changementMs, attente))
  }

  /** Rend la fréquence d'avant le premier changement. Sans effet s'il n'y en a pas eu. */
  private fun rendreFrequence() {
    val avant = modeAvant ?: return
    val window = activite(vue.invoke()?.context ?: return)?.window ?: return
    window.attributes = window.attributes.apply { preferredDisplayModeId = avant }
    // Cleared so that a second call, for example rendre after relancerSansImage, does nothing.
    modeAvant = null
  }

  /** Le point de contrôle périodique du direct ; toute erreur est notée sans remonter. `actif` = le
   *  lecteur est prêt à afficher. */
  fun controler(instant: Long, actif: Boolean) {
    // Errors are only logged, so a failing check never interrupts the caller's periodic loop.
    runCatching { controlerSansErreur(instant, actif) }
      .onFailure { e -> Erreurs.noter("cadence", "contrôler l'écran", e) }
  }

  /** Retient la cadence de la chaîne et, après un changement resté sans image, relance au besoin sur
   *  la fréquence de départ. */
  private fun suivreApresChangement(instant: Long, actif: Boolean) {
    // Called on every check but stored once per channel by retenirCadence, which means the first
    // known rate wins, announced or measured.
    retenue()?.valeur?.let(::retenirCadence)
    attenteImage?.let { c ->
      if (imageAffichee) {
        attenteImage = null
        return
      }
      // The wait only counts while the player is ready to display, so buffering time does not
      // trigger a relaunch.
      if (actif) {
        if (c.pretDepuis == 0L) c.pretDepuis = instant
        // The decision to relaunch rests on how long the player has been ready without a frame,
        // measured from the first active check.
        if (RegleFrequenceTv.relancer(false, instant - c.pretDepuis)) {
          attenteImage = null
          relancerSansImage(c.hzDepart, c.hzDemande, c.changementMs, instant - c.pretDepuis)
        }
      }
    }
  }

  private var vueSuivie: View? = null

  /** Suit la surface de la vue vidéo pour compter ses destructions. Ne s'attache que si la vue a
   *  changé depuis le dernier passage. */
  private fun suivreSurface() {
    (vue.invoke() as? PlayerView)?.let { video ->
      if (video !== vueSuivie) {
        vueSuivie = video
        // A fresh view gets its own tracker; a false callback value is counted as one surface
        // destruction for the session's text.
        SuiviSurface.suivre(video, "direct") { b -> if (!b) surfacesDetruites++ }
      }
    }
  }

  /** Un changement de fréquence qui attend encore sa première image. */
  class AttenteImage(
    val hzDepart: Float,
    val hzDemande: Float,
    val changementMs: Long,
    /** Le premier contrôle actif sans image : le délai de relance compte depuis là. */
    var pretDepuis: Long = 0L,
  )

  /** La ligne « écran » suivie des informations du direct. */
  fun lignes(): List<String> {
    val view = vue.invoke() ?: return emptyList()
    val mode = view.display?.mode ?: return emptyList()
    val hz = mode.refreshRate
    val cadence = cadence
    val head = when {
      // The screen line admits a mismatch only when a rate is known and the current refresh rate
      // does not suit it; an unknown rate is reported as adapted.
      cadence != null && !ChoixEcran.convient(hz, cadence) ->
        Tr.f("Écran : %1\$d Hz (l'appareil ne propose pas %2\$d Hz)",
          Math.round(hz), ChoixEcran.frequenceSouhaitee(cadence))
      else -> Tr.f("Écran : %1\$d Hz (adapté à la chaîne)", Math.round(hz))
    }
    return listOf(head) + infos.lignes(
      tunnelEffectif.invoke(),
      cadence,
      retenue()?.source == CadenceStandard.Source.ANNONCEE,
      modeAvant != null,
      vue.invoke(),
    )
  }

  /** Avant d'ouvrir la chaîne : règle l'écran sur la cadence déjà retenue pour elle et n'ouvre qu'une
   *  fois le changement fait ; ouvre tout de suite sinon. */
  fun avantOuverture(enFin: () -> Unit) {
    // True only when a switch was actually started; in that case opening waits for the resync
    // callback, which runs enFin.
    val auChangement = runCatching {
      if (tunnelActif.invoke() || !RegleFrequenceTv.peutChanger(imageAffichee, recalageEnEchec)) {
        return@runCatching false
      }
      // Looks up the rate remembered under the channel name last set by nouvelleChaine; a channel
      // without a stored rate opens at once.
      val hz = cadences.cadence(chaine)?.toFloat()
        ?: return@runCatching false
      changer(hz, true, RegleFrequenceTv.Moment.AVANT_OUVERTURE, true, enFin)
    }.onFailure { e -> Erreurs.noter("cadence", "changer la fréquence avant d'ouvrir la chaîne", e) }
    // Opens at once when no switch was started or when the attempt threw, so the channel is never
    // left unopened.
    if (auChangement.getOrNull() != true) enFin.invoke()
  }

  /** La cadence annoncée par le dernier format lu. */
  private var annoncee: CadenceStandard.Retenue? = null

  /** Vrai dès que la cadence de la chaîne en cours est retenue, une seule fois par chaîne. */
  private var cadenceRetenue = false
  private var chaine = ""

  private companion object {
    /** Le délai au bout duquel un mode demandé et non adopté compte comme refusé. */
    const val REFUS_FREQUENCE_MS = 10_000L
  }

  private fun retenirCadence(hz: Float) {
    // Per-channel guard, reset by nouvelleChaine, so the rate is written to memory at most once
    // per channel.
    if (cadenceRetenue) return
    cadenceRetenue = true
    runCatching {
      cadences.retenir(chaine, hz)
    }.onFailure { e -> Erreurs.noter("cadence", "retenir la cadence de la chaîne", e) }
  }

  /** La cadence retenue : annoncée par le flux, mesurée sinon. */
  val cadence: Float? get() = retenue()?.valeur

  /** La fréquence de l'écran avant le premier changement. */
  val hzAvantChangement: Float? get() = hzAvant

  /** La fréquence de l'écran en cet instant, nulle sans vue ni écran. */
  fun hzEcran(): Float? = vue.invoke()?.display?.mode?.refreshRate

  // Includes hzAvant only while a change is still outstanding, that is while modeAvant is not
  // null.
  fun texteCadence(): String = Tr.enFrancais {
    TextesCadence.INSTANCE.cadence(retenue()) + " · " + RegleFrequenceTv.texteSeance(
      hzEntree, changements, surfacesDetruites,
      modeAvant?.let { hzAvant },
    )
  }

  /** La cadence retenue : annoncée par le flux si elle y est, mesurée sinon. Relue à chaque appel
   *  mais recalculée seulement au changement de format. */
  fun retenue(): CadenceStandard.Retenue? {
    val format = player.videoFormat
    // Compared by identity, so the initialisation data is parsed again only when the player hands
    // out a new Format object.
    if (format != null && format !== formatLu) {
      formatLu = format
      annoncee = annonceeDe(format)
    }
    // The announcement takes precedence; the flow measurement is used only when the announcement
    // is absent.
    return annoncee ?: mesureFlux.resultat
  }

  // These lists grow over the whole object's life; neither nouvelleChaine nor rendre empties them.
  val frequencesDemandees = ArrayList<Float>()
  val frequencesObtenues = ArrayList<Float>()
  /** Les demandes que le système a laissé périmer sans adopter la fréquence souhaitée. */
  val frequencesRefusees = ArrayList<Float>()

  /** Marque la première image vue pour la chaîne en cours. */
  fun premiereImage() {
    // Tells the resync that a frame arrived before the flags change, and clearing attenteImage
    // stops any pending relaunch.
    recalage?.imageVue()
    imageAffichee = true
    attenteImage = null
  }

  /** Remet à zéro l'état propre à la chaîne avant d'en ouvrir une nouvelle. */
  fun nouvelleChaine(chaine: String, ouverteLe: Long) {
    regularite.nouvelleChaine()
    runCatching { annonce.nouvelleChaine() }
      .onFailure { e -> Erreurs.noter("cadence", "retirer l'annonce de la cadence", e) }
    // A resync still running from the previous channel is cancelled, so a switch for the new
    // channel is allowed again.
    recalage?.annuler()
    recalage = null
    imageAffichee = false
    attenteImage = null
    cadenceRetenue = false
    // Seule compte la fréquence relevée à la première chaîne, avant tout changement.
    if (hzEntree == null) {
      // Null again after rendre, so the next session records its own starting rate.
      hzEntree = vue.invoke()?.display?.mode?.refreshRate
    }
    suivreSurface()
    mesure.raz()
    mesureFlux.raz()
    // Clearing the cached format forces retenue to parse the next format again, even if it is
    // equal to the previous channel's.
    formatLu = null
    annoncee = null
    this.ouverteLe = ouverteLe
    this.chaine = chaine
    // Cleared so that the periodic check decides the screen again for the new channel.
    decisionEcran = null
  }

  /** En fermant : arrête le recalage, retire l'annonce et rend la fréquence d'avant. */
  fun rendre() {
    runCatching {
      recalage?.annuler()
      recalage = null
    }.onFailure { e -> Erreurs.noter("cadence", "arrêter le recalage en fermant", e) }
    runCatching { annonce.rendre() }
      .onFailure { e -> Erreurs.noter("cadence", "retirer l'annonce de la cadence en fermant", e) }
    // Allows switches again in the next session; each step above is guarded separately so one
    // failure does not skip the rest.
    recalageEnEchec = false
    attenteImage = null
    hzEntree = null
    changements.clear()
    runCatching { rendreFrequence() }
      .onFailure { e -> Erreurs.noter("cadence", "rendre la fréquence de l'écran", e) }
  }

  // The announcement line is built against the display's current refresh rate, or null without a
  // view or display.
  fun ligneAnnonce() = annonce.ligne(hzEcran())

  /** Cesse d'écouter le lecteur et libère les informations du direct. */
  fun liberer() {
    // Both listeners are removed so that the player no longer calls into this object after
    // liberer.
    runCatching { player.clearVideoFrameMetadataListener(ecouteImages) }
      .onFailure { e -> Erreurs.noter("cadence", "ne plus écouter les images", e) }
    runCatching { player.removeAnalyticsListener(ecouteDecodeur) }
      .onFailure { e -> Erreurs.noter("cadence", "ne plus écouter la création du décodeur", e) }
    infos.liberer()
  }

}
