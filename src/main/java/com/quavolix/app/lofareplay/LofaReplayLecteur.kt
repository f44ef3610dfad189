/*
 * Plays a replay programme in the fullscreen player. ouvrirEmission builds the provider's catch-up
 * addresses for the channel and programme, opens the first one and keeps the others for a retry.
 * The clock is a HorlogeLofa over the programme's window: a jump freezes on its target and, once
 * the presses stop, reopens the stream at that offset (rouvrir), since the catch-up stream starts
 * where its address says. Closing the player tells the page through surFermeture.
 */
package com.quavolix.app.lofareplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LofaReplayLecteur(
    internal val activity: Activity,
    internal val profile: ConnectionProfile,
    private val chargerImage: (String?, ImageView) -> Unit,
    private val surFermeture: () -> Unit,
    private val decalageHorloge: () -> Long? = { null },
    private val tache: (() -> Unit) -> Unit,
) {
    internal val lecteur = VodFullscreenPlayer(activity, VodPlayerEngine(activity), repriseFilm = false) { fermeture() }
    internal val jour = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    internal val heure = SimpleDateFormat("HH:mm", Locale.getDefault())

    internal var chaine: ReplayRepository.ReplayChannel? = null
        private set
    internal var programme: ReplayRepository.ReplayProgram? = null
        private set
    private var programmes: List<ReplayRepository.ReplayProgram> = emptyList()
    internal var fenetre: FenetreLofa? = null
        private set
    private var horloge: HorlogeLofa? = null

    // Les adresses de l'émission et celle retenue.
    private var adresses: List<String> = emptyList()
    internal var formeRetenue = 0
        private set
    internal var formesEssayees = 0
        private set
    internal var nombreOuvertures = 0
        private set
    internal var derniereFermetureMs = 0L
        private set
    // Les attentes après un refus du fournisseur, et la reprise au début déjà faite.
    internal var essaisLiberation = 0
        private set
    internal var repriseDepartFaite = false
        private set

    /** L'état partagé des tampons de l'émission. */
    internal val etatTampon = EtatTampon()

    /** Veille sur l'image de l'émission, de l'ouverture du lecteur à sa fermeture. */
    internal val sentinelle = SentinelleLofa(lecteur.engine.player, { _: Any? -> }, { _: Any? -> }, {}, { false },
        { _: Any?, _: Any? -> }, { -1L }, { null }, { 0L }, { 0L }, { _: Any? -> false }, { _: Any? -> }, { _: Any?, _: Any? -> false })

    /** Les échecs de décodage : décodeur suivant, autre qualité de la chaîne, ou échec montré. */
    private val decodeur = ReplayDecodeur(
        activity, profile, lecteur.engine, lecteur, Handler(Looper.getMainLooper()), tache,
        { JournalReplay.ligne(it) }, { lecteur.horloge.position() }, { position -> rouvrir(position) },
        { canal, position -> chaine = canal; rouvrir(position) }, {},
    )

    init {
        lecteur.erreurGeree = { erreur -> chaine?.let { decodeur.surErreur(erreur, it) } ?: false }
        lecteur.surFermeture = { sentinelle.arreter() }
    }

    val isOpen: Boolean get() = lecteur.isOpen

    /** L'écran de lecture, seulement quand il est ouvert. */
    fun lecteurOuvert(): VodFullscreenPlayer? = lecteur.takeIf { it.isOpen }

    /** Lance l'émission ; faux quand le fournisseur n'en donne aucune adresse. */
    fun ouvrirEmission(
        chaine: ReplayRepository.ReplayChannel,
        programme: ReplayRepository.ReplayProgram,
        programmes: List<ReplayRepository.ReplayProgram> = listOf(programme),
    ): Boolean {
        val liste = ReplayAdresses.pour(profile, chaine, programme, decalageHorloge())
        if (liste.isEmpty()) return false
        this.chaine = chaine
        this.programme = programme
        this.programmes = programmes
        adresses = liste
        formeRetenue = 0
        formesEssayees = 1
        nombreOuvertures = 1
        val maintenant = System.currentTimeMillis()
        fenetre = FenetreLofa(programme.startMillis, programme.stopMillis.takeIf { it <= maintenant }, programme.stopMillis)
        val h = HorlogeLofa(lecteur.engine.player, { fenetre }, { System.currentTimeMillis() }, { _: Any? -> 0L }, { cible: Any? -> rouvrir(cible as Long) })
        horloge = h
        lecteur.horloge = h
        decodeur.ouverture(chaine)
        sentinelle.demarrer()
        sentinelle.nouvelleOuverture()
        val titre = programme.title.ifBlank { NomChaine.afficheBrut(chaine.item) }
        val fiche = { LofaReplayFicheKt.fiche(this) }
        if (lecteur.isOpen) lecteur.switchTo(liste[0], 0L, titre, ligne(chaine, programme), fiche = fiche)
        else lecteur.open(liste[0], 0L, titre, ligne(chaine, programme), fiche = fiche)
        return true
    }

    /** La chaîne, le jour et les heures de l'émission. */
    internal fun ligne(chaine: ReplayRepository.ReplayChannel, programme: ReplayRepository.ReplayProgram): String =
        NomChaine.affiche(chaine.item) + "  ·  " + jour.format(Date(programme.startMillis)) + "  " +
            heure.format(Date(programme.startMillis)) + "–" + heure.format(Date(programme.stopMillis))

    /** Lit une autre émission de la même chaîne, la journée entière devenant la liste de lecture. */
    internal fun lireEmission(programme: ReplayRepository.ReplayProgram, programmes: List<ReplayRepository.ReplayProgram>) {
        val cha = chaine ?: return
        ouvrirEmission(cha, programme, programmes)
    }

    /** Rouvre le flux de l'émission à cibleMs de son début, la position restant figée jusque-là. */
    private fun rouvrir(cibleMs: Long) {
        val cha = chaine ?: return
        val prog = programme ?: return
        if (!lecteur.isOpen) return
        val liste = ReplayAdresses.pour(profile, cha, prog, decalageHorloge(), cibleMs)
        val adresse = liste.getOrNull(formeRetenue) ?: liste.firstOrNull() ?: return
        nombreOuvertures++
        horloge?.base = cibleMs
        lecteur.engine.play(adresse, 0L)
        sentinelle.nouvelleOuverture()
        horloge?.degeler()
    }

    /** Passe le travail au fil de la page. */
    internal fun enArrierePlan(travail: () -> Unit) = tache(travail)

    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!lecteur.isOpen) return false
        // La touche Guide montre le guide du jour de la chaîne.
        if (event.keyCode == KeyEvent.KEYCODE_GUIDE) {
            if (event.action == KeyEvent.ACTION_DOWN) montrerEpgDuJour(null)
            return true
        }
        return lecteur.handleKeyEvent(event)
    }

    /** Ferme le lecteur ; lancerPage prévient la page. */
    fun fermer(lancerPage: Boolean = true) {
        lecteur.close(lancerPage)
    }

    fun release() {
        if (lecteur.isOpen) lecteur.close(false)
        lecteur.engine.player.release()
    }

    private fun fermeture() {
        decodeur.fermeture()
        derniereFermetureMs = android.os.SystemClock.elapsedRealtime()
        surFermeture()
    }
}
