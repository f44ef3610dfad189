/*
 * Shows a Cast route button inside a translucent circle, visible only when a CastEnvoi exists and
 * RegleBoutonCast accepts both its availability and the screen's envoyable flag. The screen
 * supplies the request through the quoi lambda and pushes envoyable and raison. Each envoyable
 * change and each availability callback from CastEnvoi re-runs majVisibilite. Attaching to a
 * window subscribes to those callbacks and schedules a one-off diagnostic five seconds later;
 * detaching cancels it and unsubscribes, so the two must stay paired. A click on the inner Route
 * either keeps the request and opens the device picker, or, once connected, sends it or reopens
 * the remote.
 */
package com.quavolix.app.cast

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.SoundEffectConstants
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.R
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * Bouton « Envoyer » pour l'overlay de lecture locale.
 *
 * Un cercle translucide contient le bouton de route Cast ; le fond garde l'icône lisible sur
 * n'importe quelle image. Le bouton reste masqué tant que [RegleBoutonCast] ne le juge pas visible.
 */
@SuppressLint("ViewConstructor")
class BoutonCast(
    private val activite: Activity,
    taillePetitePx: Int,
    private val quoi: () -> DemandeEnvoi?,
) : FrameLayout(activite) {

    /** La raison concrète de l'indisponibilité, montée par l'écran. */
    var raison: String? = null

    /** Dernier état d'éligibilité reçu de l'écran — source de vérité pour la visibilité. */
    var envoyable: Boolean = false
        set(value) {
            field = value
            majVisibilite()
        }

    /**
     * Held as a single lambda instance so that oublier on detach can remove the same reference
     * that ecouter received on attach; a fresh lambda each time would not match.
     */
    private val maj: () -> Unit = { majVisibilite() }
    private var diagnosticFait = false

    /** Rapport diagnostic, écrit une seule fois par bouton. */
    private val diagnostic = Runnable {
        val envoi = this.envoi ?: return@Runnable
        // The flag survives detach and reattach, so a button that is reattached later never logs
        // again.
        if (diagnosticFait) return@Runnable
        diagnosticFait = true
        // Le diagnostic ne doit jamais faire tomber l'écran : ses erreurs sont ignorées.
        runCatching {
            ActivityLog(context).record(
                ActivityLog.Event.ENVOI_TELE,
                RegleDiagnosticCast.bouton(
                    activite.javaClass.simpleName,
                    envoi.disponible() || envoi.etatCast() != null,
                    RegleDiagnosticCast.etatCast(envoi.etatCast()),
                    envoyable,
                    raison,
                ),
            )
        }
    }

    /**
     * When CastEnvoi.de returns null, init builds no route and majVisibilite always yields GONE.
     */
    private val envoi = CastEnvoi.de(activite)

    init {
        // Starts hidden; only majVisibilite can show it.
        visibility = View.GONE
        contentDescription = TextesCast.envoyer()
        if (envoi != null) {
            val density = resources.displayMetrics.density

            // Fond translucide derrière l'icône : sans lui, l'icône blanche s'efface sur des images claires.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(0x66, 0, 0, 0))  // ~40 % d'opacité
            }

            val route = Route(
                ContextThemeWrapper(activite, R.style.CastBoutonTheme),
                envoi,
            )
            runCatching {
                CastButtonFactory.setUpMediaRouteButton(activite.applicationContext, route)
            }.exceptionOrNull()?.let { Erreurs.noter("cast", "préparer le bouton d'envoi", it) }
            // Libellé accessible propre au bouton de route.
            route.contentDescription = TextesCast.envoyer()

            // For example, taillePetitePx 40 at density 2.0 gives 40 × 0.8 × 2 = 64 pixels for
            // each side of the route, centred in the circle.
            val size = (taillePetitePx * 0.8f * density).toInt()
            addView(route, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
            envoi.autorisationReseauLocal()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        envoi?.ecouter(maj)
        majVisibilite()
        // Rapport diagnostic après 5 s passées à l'écran.
        postDelayed(diagnostic, 5000)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(diagnostic)
        envoi?.oublier(maj)
        super.onDetachedFromWindow()
    }

    private fun majVisibilite() {
        // Shown only when envoi exists and RegleBoutonCast.visible accepts its current
        // availability together with the last envoyable value.
        val disponible = envoi != null && RegleBoutonCast.visible(envoi.disponible(), envoyable)
        visibility = if (disponible) View.VISIBLE else View.GONE
    }

    /**
     * Le bouton de route enveloppé : click = ouvrir le choix de la télé si aucune n'est connectée,
     * sinon envoyer ou rouvrir la télécommande ([RegleSortieTelecommande]).
     */
    inner class Route(context: Context, private val envoi: CastEnvoi) : MediaRouteButton(context) {
        @SuppressLint("ClickableViewAccessibility")
        override fun performClick(): Boolean {
            playSoundEffect(SoundEffectConstants.CLICK)
            // Not connected: the request is kept first so that it can go out once a device is
            // chosen; a failure while showing the picker is only logged, and the click still
            // counts as handled.
            if (!envoi.connectee()) {
                // On retient la demande AVANT d'ouvrir le choix de la télé.
                envoi.retenir(quoi)
                val selecteur = envoi.selecteur()
                if (selecteur != null) {
                    runCatching {
                        // Dialogue de choix de la télé, réglé sur le sélecteur de l'envoi.
                        val dialogue = MediaRouteChooserDialog(context)
                        val rappel = dialogue.o
                        val routeur = dialogue.e
                        // The dialog is reconfigured only when its current selector differs from
                        // the envoi's.
                        if (dialogue.p != selecteur) {
                            dialogue.p = selecteur
                            if (dialogue.C) {
                                routeur.removeCallback(rappel)
                                routeur.addCallback(selecteur, rappel, 1)
                            }
                            dialogue.refreshRoutes()
                        }
                        dialogue.show()
                    }.exceptionOrNull()?.let { Erreurs.noter("cast", "ouvrir le choix de la télé", it) }
                }
                return true
            }
            val demande = quoi.invoke()
            val nouvelEnvoi = RegleSortieTelecommande.effet(
                RegleSortieTelecommande.Action.NOUVEL_ENVOI, envoi.envoiEnCours(),
            )
            // Connected: the request is sent unless quoi yields null or RegleSortieTelecommande
            // returns ROUVRIR for a new send given envoiEnCours(); in both of those cases the
            // remote opens instead.
            if (demande != null && nouvelEnvoi != RegleSortieTelecommande.Effet.ROUVRIR) {
                envoi.envoyer(demande)
            } else {
                envoi.ouvrirTelecommande()
            }
            return true
        }
    }
}
