/*
 * Shows live TV full screen on a phone, as an overlay laid over the activity's content view.
 * ouvrir sets the open flag and builds the controls. It then moves the player's full-screen view
 * beneath them, forces landscape and immersive mode, and starts a clock that refreshes every 30 s.
 * While open, the host pushes stream state through etat and channel and programme data through
 * majInfos. Both are ignored when closed. Every interaction calls montrerCommandes, which makes
 * the controls opaque and hides them again 8 s later. fermer undoes each step and then notifies
 * Actions.ferme, so ouvrir must come before any update.
 */
package com.quavolix.app.telephone.pages.tv

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.moteur.EtatFlux
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.telephone.lecture.LecteurDirect
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.boutonsjeu.BoutonJeu
import com.quavolix.app.ui.boutonsjeu.HabillageLecteurTelephone
import com.quavolix.app.ui.boutonsjeu.MesuresLecteurTelephone
import com.quavolix.app.ui.boutonsjeu.StyleBarreJeu
import com.quavolix.app.ui.marvin.tv.RegleBandeTv
import com.quavolix.app.voixclaires.VoixClaires

// Le direct en plein écran sur téléphone : chaîne, heure, avancement, chaîne précédente/suivante,
// replay et réglages.
//
// Les barres reprennent l'habillage partagé (HabillageLecteurTelephone).

class PleinEcranDirect(
    private val cadre: CadreTelephone,
    private val lecteur: LecteurDirect,
    private val d: Donnees,
    private val actions: Actions,
) {
    /**
     * Callbacks into the host page: voisine is called from the previous and next buttons, and
     * ferme is called last in fermer.
     */
    interface Actions {
        /** Sens : -1 précédente, +1 suivante. */
        fun voisine(sens: Int)
        fun guide(): List<TvRepository.EpgProgram>
        fun ferme()
    }

    /**
     * A separate Kit built from the frame's activity and palette; the palette accent colours every
     * button, the track and the thumb.
     */
    private val kit = Kit(cadre.activity, cadre.kit.p)
    private val racine = FrameLayout(cadre.activity).apply { setBackgroundColor(Color.BLACK) }

    /**
     * These views are created only in construire, so reading them before ouvrir throws; etat and
     * majInfos check ouvert first for this reason.
     */
    private lateinit var etat: TextView
    private lateinit var logo: FrameLayout
    private lateinit var titre: TextView
    private lateinit var horaires: TextView
    private lateinit var heure: TextView
    private lateinit var progression: SeekBar
    private lateinit var debut: TextView
    private lateinit var fin: TextView
    private lateinit var pause: BoutonJeu

    /**
     * A single replay helper for the whole life of this object; retour asks it first, and fermer
     * closes it.
     */
    private val replay = ReplayDepuisDirect(cadre, d, lecteur)

    private val commandes = FrameLayout(cadre.activity)
    /**
     * After the 450 ms fade the controls become GONE rather than just transparent, so later taps
     * reach racine and show them again.
     */
    private val masquer = Runnable {
        commandes.animate().alpha(0f).setDuration(450).withEndAction { commandes.visibility = View.GONE }.start()
    }
    /**
     * Re-posts itself every 30 s, so the displayed time lags by at most 30 s; the loop stops when
     * ouvert is false or when fermer removes it.
     */
    private val horloge = object : Runnable {
        override fun run() {
            if (!ouvert) return
            heure.text = Commun.heure(System.currentTimeMillis())
            cadre.handler.postDelayed(this, 30_000)
        }
    }

    private var ouvert = false
    /**
     * Kept only so the Infos button can show the current programme.
     */
    private var enCours: TvRepository.EpgProgram? = null

    /** Bouton d'envoi repris depuis la page : détaché de son parent et placé dans la barre du haut. */
    var vueEnvoi: View? = null

    /**
     * Called from ouvrir after ouvert is set; racine gets the tap toggle, the centred state
     * message and then the commandes layer on top.
     */
    private fun construire() {
        // Un toucher montre les commandes, ou les masque si elles sont visibles.
        racine.setOnClickListener { if (commandes.visibility == View.VISIBLE) masquer.run() else montrerCommandes() }
        commandes.removeAllViews()

        etat = HabillageLecteurTelephone.texte(cadre.activity, 15f, true, lignes = 3)
        // Caps the message width at 70% of the screen width, e.g. 1080 px wide gives 756 px.
        HabillageLecteurTelephone.messageCentre(etat, (cadre.activity.resources.displayMetrics.widthPixels * 0.7f).toInt())
        racine.addView(etat, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        ))

        // Barre du haut : retour, logo de la chaîne, nom + programme, envoi, heure.
        val haut = kit.rangee()
        haut.background = HabillageLecteurTelephone.degradeHaut()
        HabillageLecteurTelephone.margesHorsEncoche(haut, 16, 8, 16, 8)
        // The on-screen back arrow closes directly, whereas retour lets an open replay take the
        // back press first.
        haut.addView(bouton("←", Tr.t("Retour"), annexe = false) { fermer() }, caseBouton(compact = false))

        logo = FrameLayout(cadre.activity)
        haut.addView(logo, kit.lpMarges(kit.dp(32), kit.dp(32), gauche = 8))

        val textes = kit.colonne()
        titre = HabillageLecteurTelephone.texte(cadre.activity, 18f, true)
        textes.addView(titre)
        horaires = HabillageLecteurTelephone.texte(cadre.activity, 14f, false, 217)
        textes.addView(horaires, kit.lpMarges(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, haut2 = 3))
        // Width 0 with weight 1 lets the title column take the space left between the logo and the
        // right-hand items.
        haut.addView(textes, kit.lpMarges(0, LinearLayout.LayoutParams.WRAP_CONTENT, gauche = 12, pondere = 1f))

        // Included only if vueEnvoi is set before ouvrir; a view can have one parent, so it is
        // removed from the page before being added here.
        vueEnvoi?.let { vue ->
            (vue.parent as? ViewGroup)?.removeView(vue)
            haut.addView(vue, kit.lpMarges(kit.dp(48), kit.dp(48), gauche = 12))
        }

        heure = HabillageLecteurTelephone.texte(cadre.activity, 16f, true)
        haut.addView(heure, kit.lpMarges(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, gauche = 12))
        commandes.addView(haut, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP,
        ))

        // Milieu : chaîne précédente, pause, chaîne suivante.
        val milieu = kit.rangee()
        // Switching channel also restarts the 8 s hide timer, so the controls stay up to show the
        // new channel.
        milieu.addView(bouton("⏮", Tr.t("Chaîne précédente"), annexe = false) { actions.voisine(-1); montrerCommandes() }, caseBouton(compact = false))
        pause = bouton("❚❚", Tr.t("Pause"), annexe = true) { basculerPause() }
        // The pause button uses the compact cell, with different gaps on its two sides taken from
        // MesuresLecteurTelephone.
        milieu.addView(pause, caseBouton(compact = true).apply {
            marginStart = kit.dp(MesuresLecteurTelephone.margeEntreDp(false, true))
            marginEnd = kit.dp(MesuresLecteurTelephone.margeEntreDp(true, false))
        })
        milieu.addView(bouton("⏭", Tr.t("Chaîne suivante"), annexe = false) { actions.voisine(+1); montrerCommandes() }, caseBouton(compact = false))
        commandes.addView(milieu, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        ))

        commandes.addView(barreDuBas(), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM,
        ))

        racine.addView(commandes, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    /** Barre du bas : avancement du programme, heures de début et de fin, puis réglages. */
    private fun barreDuBas(): LinearLayout {
        val bas = kit.colonne()
        bas.background = HabillageLecteurTelephone.degradeBas()
        HabillageLecteurTelephone.margesHorsEncoche(bas, 16, 0, 16, 6)
        bas.isClickable = true // n'envoie pas le toucher à la racine et n'efface pas la barre

        progression = SeekBar(cadre.activity).apply {
            // Progress is counted in thousandths, matching the × 1000 in majInfos.
            max = 1000
            progressDrawable = StyleBarreJeu.pisteTelephone(kit.p.accent, kit.dp(4))
            // Clearing the tint keeps the custom thumb's own colour.
            thumbTintList = null
            thumb = StyleBarreJeu.curseurTelephone(kit.p.accent, kit.dp(14))
            splitTrack = false
            isFocusable = false
            // Lecture seule : les touchers sont consommés sans déplacer le curseur.
            setOnTouchListener { _, _ -> true }
        }
        bas.addView(progression, kit.lp(LinearLayout.LayoutParams.MATCH_PARENT, kit.dp(32)))

        val temps = kit.rangee()
        // Copying the seek bar's side padding lines the start and end times up with the ends of
        // the track.
        temps.setPadding(progression.paddingLeft, 0, progression.paddingRight, 0)
        debut = HabillageLecteurTelephone.texte(cadre.activity, 13f, true, 217)
        temps.addView(debut, kit.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        fin = HabillageLecteurTelephone.texte(cadre.activity, 13f, true, 217).apply { gravity = Gravity.END }
        temps.addView(fin, kit.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bas.addView(temps, kit.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // The negative margin pulls the times 8 dp up, under the 32 dp tall bar.
            topMargin = -kit.dp(8)
        })

        val touches = kit.rangee()
        // Captured by the voice action and assigned in the loop below, so that the action can
        // update its own button's label and lit state.
        var dictee: BoutonJeu? = null
        // The voice entry exists only when VoixClaires is available; when it does, it is spread in
        // after Son, giving the order −1, Infos, Son, voice, Sous-titres.
        val voix: Pair<Pair<String, String>, () -> Unit>? = if (VoixClaires.disponible()) {
            Pair("🗣", VoixClaires.libelle(cadre.activity)) to {
                VoixClaires.basculer(cadre.activity)
                val nouveau = VoixClaires.libelle(cadre.activity)
                dictee?.apply { tag = nouveau; contentDescription = nouveau; setAllume(VoixClaires.actif(cadre.activity)) }
                cadre.message(nouveau)
                montrerCommandes()
            }
        } else {
            null
        }
        val accompagnement = listOf<Pair<Pair<String, String>, () -> Unit>>(
            Pair("−1", Tr.t("− 1 min")) to { replay.reculer(); montrerCommandes() },
            Pair("ⓘ", Tr.t("Infos")) to { PanneauxLecteur.infos(cadre, kit, lecteur.chaine, enCours); montrerCommandes() },
            Pair("🎚", Tr.t("Son")) to { PanneauxLecteur.son(cadre, kit, lecteur.moteur); montrerCommandes() },
            *listOfNotNull(voix).toTypedArray(),
            Pair("💬", Tr.t("Sous-titres")) to { PanneauxLecteur.sousTitres(cadre, kit, lecteur.moteur); montrerCommandes() },
        )
        for ((libelle, action) in accompagnement) {
            val cellule = bouton(libelle.first, libelle.second) { action() }
            // The voice button is recognised by its icon, so no other entry may use that icon.
            if (libelle.first == "🗣") {
                dictee = cellule
                cellule.setAllume(VoixClaires.actif(cadre.activity))
            }

            // La moitié de l'écart de part et d'autre de chaque touche.
            val marge = kit.dp(MesuresLecteurTelephone.margeEntreDp(false, false)) / 2
            touches.addView(cellule, caseBouton(compact = false).apply {
                marginStart = marge
                marginEnd = marge
            })
        }
        bas.addView(touches, kit.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        return bas
    }

    private fun basculerPause() {
        // Rien à mettre en pause avant d'avoir une chaîne ; à défaut, la touche relance.
        val chaine = lecteur.chaine
        // With no channel, the button restarts the player instead of toggling the engine's pause.
        if (chaine == null) lecteur.relancer() else lecteur.moteur.basculerPause()
        // The label is re-read from the player right away instead of waiting for the next etat
        // call.
        majPause()
        montrerCommandes()
    }

    private fun bouton(icone: String, nom: String, annexe: Boolean = false, ef: () -> Unit) =
        HabillageLecteurTelephone.bouton(cadre.activity, kit.p.accent, icone, nom, annexe) { ef() }

    private fun caseBouton(compact: Boolean) = LinearLayout.LayoutParams(
        kit.dp(MesuresLecteurTelephone.caseDp(compact)), kit.dp(MesuresLecteurTelephone.caseDp(compact)),
    )

    /**
     * Cancels a pending hide and any fade still running, because the fade's end action would
     * otherwise set GONE after the controls are shown; it then schedules a fresh 8 s hide.
     */
    private fun montrerCommandes() {
        cadre.handler.removeCallbacks(masquer)
        commandes.animate().cancel(); commandes.visibility = View.VISIBLE; commandes.alpha = 1f
        cadre.handler.postDelayed(masquer, 8000)
    }

    /** Libellé d'état du flux : ouverture, reprise, attente ou abandon ; vide sinon. */
    fun etat(flux: EtatFlux) {
        if (!ouvert) return
        // Any other state clears the message, leaving only the picture.
        etat.text = when (flux) {
            is EtatFlux.Ouverture -> Tr.t("Ouverture…")
            is EtatFlux.Reprise -> Tr.t("Reprise de la chaîne…")
            is EtatFlux.Patience -> flux.texte
            is EtatFlux.Abandon -> flux.motif.texte
            else -> ""
        }
        // A change in stream state can start or stop playback, so the pause icon is refreshed here
        // too.
        majPause()
    }

    private fun majPause() {
        val enLecture = lecteur.moteur.player.isPlaying
        pause.text = if (enLecture) "❚❚" else "▶"
        pause.contentDescription = Tr.t(if (enLecture) "Pause" else "Lecture")
        // The tag mirrors the accessible label, as the voice button's tag also does.
        pause.tag = pause.contentDescription
    }

    /** Chaîne, programme en cours, puis le suivant. */
    fun majInfos(chaine: CatalogItem, numero: Int?, enCours: TvRepository.EpgProgram?, ensuite: TvRepository.EpgProgram?) {
        if (!ouvert) return
        this.enCours = enCours
        val nom = NomChaine.affiche(chaine)
        // Numero 5 gives "5 · ", and null gives nothing.
        val num = numero?.let { "$it · " }.orEmpty()
        // For example "5 · Name — Title"; the part after the dash appears only when a current
        // programme is known.
        titre.text = "$num$nom${enCours?.title?.let { " — $it" }.orEmpty()}"
        // Only the parts present are joined; with no programme and nothing next, the line is
        // empty.
        horaires.text = listOf(
            enCours?.let { "${Commun.heure(it.startMillis)} – ${Commun.heure(it.endMillis)}" },
            ensuite?.let { Tr.f("Ensuite : %1\$s", it.title) },
        ).filterNotNull().joinToString(" · ")
        // The old logo is dropped so that each call shows only the current channel's logo.
        logo.removeAllViews()
        logo.addView(
            Commun.logo(kit, cadre, nom, chaine.imageUrl, 32f),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        debut.text = Commun.heure(enCours?.startMillis)
        fin.text = Commun.heure(enCours?.endMillis)
        // The fraction is scaled to the bar's 0–1000 range and truncated, e.g. 0.4237 gives 423;
        // it is computed only when majInfos runs, not by the clock.
        progression.progress = (RegleBandeTv.avancement(enCours?.startMillis, enCours?.endMillis, System.currentTimeMillis()) * 1000f).toInt()
        // Lets the replay helper re-check its state for the channel just shown.
        replay.verifier(chaine)
    }

    /**
     * Order matters: ouvert comes first so the update guards pass, and construire runs before
     * racine is attached.
     */
    fun ouvrir() {
        ouvert = true
        construire()
        cadre.paysage(true)
        val content = cadre.activity.findViewById<ViewGroup>(android.R.id.content)
        content!!.addView(racine, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        (lecteur.vuePleinEcran.parent as? ViewGroup)?.removeView(lecteur.vuePleinEcran)
        // Index 0 puts the video under the state message and the controls.
        racine.addView(lecteur.vuePleinEcran, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        lecteur.basculer(true)
        immersif(true)
        montrerCommandes()
        // Sets the time at once and starts the 30 s loop.
        horloge.run()
        // À la fermeture du replay, les commandes reviennent si le plein écran est encore ouvert.
        replay.surFermeture = { if (ouvert) montrerCommandes() }
        // Checks replay for the channel already playing, if any, without waiting for majInfos.
        lecteur.chaine?.let { replay.verifier(it) }
    }

    /**
     * Does nothing on a second call. The pending hide and the clock are removed so neither fires
     * after closing. Emptying racine releases the player view so the host can re-attach it, and
     * the host is told last.
     */
    fun fermer() {
        if (!ouvert) return
        ouvert = false
        replay.fermer()
        cadre.handler.removeCallbacks(masquer)
        cadre.handler.removeCallbacks(horloge)
        lecteur.basculer(false)
        immersif(false)
        (racine.parent as? ViewGroup)?.removeView(racine)
        racine.removeAllViews()
        cadre.paysage(false)
        actions.ferme()
    }

    /**
     * Always returns true: back is consumed either by the replay helper or by closing the full
     * screen.
     */
    fun retour(): Boolean {
        if (replay.retour()) return true
        fermer()
        return true
    }

    // Plein écran immersif : la barre de statut et les boutons système s'effacent,
    // et reviennent temporairement par un balayage du bord.
    @Suppress("DEPRECATION")
    private fun immersif(on: Boolean) {
        // The flags are set on racine, and 0 restores the normal system bars.
        racine.systemUiVisibility = if (on) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            0
        }
    }
}
