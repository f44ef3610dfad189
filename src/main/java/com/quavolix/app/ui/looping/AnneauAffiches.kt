/*
 * Shows a horizontal ring of posters from an adapter: one centred poster and up to six neighbours
 * on each side, each posed by RegleAnneau from its offset to the centre. recharger rebuilds
 * everything at once. aller keeps the posters still in the window, slides the leaving ones out and
 * recycles them, and brings new ones in from their pose around the former centre. Place objects
 * move between a rank-keyed active map and a capped free pool. D-pad keys, OK release, gestures
 * and taps all end in aller or surOk.
 */
package com.quavolix.app.ui.looping

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.ui.looping.commun.CadreLooping
import com.quavolix.app.ui.looping.tactile.DoigtLooping
import com.quavolix.app.ui.marvin.MarvinVues
import unnamed.ViewUtils

/**
 * Anneau de grandes affiches en profondeur : l'affiche choisie au centre,
 * les voisines de plus en plus penchées, réduites et transparentes de part
 * et d'autre. Les vues sortantes sont recyclées.
 *
 * La maths pure vit dans [RegleAnneau].
 */
class AnneauAffiches(
    context: Context,
    private val v: MarvinVues,
    private val largeurCentre: Int,
    private val hauteurCentre: Int,
    private val adaptateur: Adaptateur,
    /** Reflet léger sous les affiches latérales. */
    private val reflets: Boolean = true,
    private val rayon: Int = 16,
    /** Cadre neuf ([CadreLooping]) au lieu du [ContourLooping]. */
    private val cadreNeuf: Boolean = false,
) : FrameLayout(context) {

    /** Une affiche vivante : sa racine, son contenu, son contour et son reflet. */
    class Place(
        val racine: FrameLayout,
        val contenu: View,
        val contour: View,
        val reflet: View?,
    ) {
        /** Rang porté (-1 = libre dans le magasin de recyclage). */
        var rang: Int = -1
    }

    /**
     * creer runs once per freshly built Place, lier runs each time a Place takes a rank (including
     * reuse from the pool), and delier runs on release in retirer; delier does nothing unless
     * overridden.
     */
    interface Adaptateur {
        val nombre: Int
        fun creer(): View
        fun lier(vue: View, rang: Int)
        fun delier(vue: View) {}
    }

    companion object {
        const val DUREE_MS = 220L

        /** Fraction de la largeur du centré passée au doigt. */
        const val PAS_DOIGT = 0.5f
    }

    var choisi = 0
        private set

    /** Notifié à chaque centrage. */
    var surChoix: ((Int) -> Unit)? = null
    /** OK / clic sur l'affiche centrée. */
    var surOk: ((Int) -> Unit)? = null

    /**
     * Posters currently carried, keyed by rank; after recharger or aller its keys are exactly the
     * window around choisi.
     */
    private val actives = HashMap<Int, Place>()
    private val libres = ArrayList<Place>()
    /**
     * The gesture step is half the centred width, a delta moves the centre by that many ranks
     * (clamped in aller), and a tap is resolved from its x by toucherA.
     */
    private val doigt = DoigtLooping(
        context,
        false,
        { largeurCentre * PAS_DOIGT },
        { delta -> if (adaptateur.nombre > 0) aller(choisi + delta) },
        { x, _ -> toucherA(x) },
    )

    init {
        isFocusable = true
        isFocusableInTouchMode = false
        // Clipping is off so that rotated and scaled posters and reflections reaching past the
        // bounds still draw.
        clipChildren = false
        clipToPadding = false
        ViewUtils.retirerContour(this)
        setOnClickListener { if (adaptateur.nombre > 0) surOk?.invoke(choisi) }
    }

    /** Reconstruit entièrement autour d'un centre nouveau. */
    fun recharger(centrer: Int = choisi) {
        // Every carried poster is released to the pool, then the map is emptied so the loop below
        // can reuse them through prendre.
        actives.values.toList().forEach(::retirer)
        actives.clear()
        choisi = RegleAnneau.borner(centrer, adaptateur.nombre)
        val plage = RegleAnneau.fenetre(choisi, adaptateur.nombre)
        for (rang in plage) {
            val place = prendre()
            place.rang = rang
            adaptateur.lier(place.contenu, rang)
            actives[rang] = place
            poser(place, rang, animer = false, rangPose = null)
        }
    }

    /** Centre sur un rang, borné à la bibliothèque. */
    fun aller(rang: Int, animer: Boolean = true) {
        val nombre = adaptateur.nombre
        val borne = RegleAnneau.borner(rang, nombre)
        // Already centred: nothing to do, unless nothing is carried yet, which forces the first
        // build.
        if (borne == choisi && actives.isNotEmpty()) return
        if (actives.isEmpty() || !animer) {
            // Sans animation : reconstruction complète autour du rang.
            recharger(borne)
            surChoix?.invoke(choisi)
            return
        }
        // Glissement : les affiches hors de la nouvelle fenêtre sortent, les
        // nouvelles partent invisibles de leur pose relative à l'ancien
        // centre, puis toutes glissent vers leur pose finale.
        val ancien = choisi
        // choisi changes before sortir runs, so leaving posters pick their exit side from the new
        // centre.
        choisi = borne
        val plage = RegleAnneau.fenetre(borne, nombre)
        // Iterates over a copy because entries are removed from actives inside the loop.
        actives.toMap().forEach { (rang1, place) ->
            if (rang1 > plage.last || rang1 < plage.first) {
                actives.remove(rang1)
                sortir(place, rang1)
            }
        }
        for (rang1 in plage) {
            // A poster entering the window is first set, invisible, where it would sit relative to
            // the old centre, so the animated poser below makes it slide and fade in from there.
            val place = actives[rang1] ?: prendre().also { neuf ->
                neuf.rang = rang1
                adaptateur.lier(neuf.contenu, rang1)
                actives[rang1] = neuf
                poser(neuf, rang1, animer = false, rangPose = ancien)
                neuf.racine.alpha = 0f
            }
            poser(place, rang1, animer = true, rangPose = null)
        }
        surChoix?.invoke(choisi)
    }

    // -- Interne ---------------------------------------------------------

    /** Fabrique une affiche neuve : racine, contenu, reflet éventuel et contour. */
    private fun fabriquer(): Place {
        val racine = FrameLayout(context)
        racine.clipChildren = false
        racine.clipToPadding = false
        // A camera distance of three screen widths softens the perspective of the rotationY tilt
        // on side posters.
        racine.cameraDistance = v.ui.screenWidthPx * 3f
        val contenu = adaptateur.creer()
        racine.addView(
            contenu,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // The reflection is a child of racine, so it follows the poster's scale, tilt and fade.
        val reflet = if (reflets) {
            View(context).also { vue ->
                val r = v.px(rayon).toFloat()
                vue.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x26FFFFFF, 0x00FFFFFF),
                ).apply {
                    // Only the four bottom radii are non-zero, so the reflection is rounded at its
                    // lower corners.
                    cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
                }
                vue.isFocusable = false
                // Posé juste sous l'affiche.
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (hauteurCentre * 0.3f).toInt(),
                    Gravity.TOP,
                )
                // Placed past the bottom of racine, which is hauteurCentre tall; clipChildren off
                // lets it draw outside.
                params.topMargin = v.px(8) + hauteurCentre
                racine.addView(vue, params)
            }
        } else {
            null
        }
        val contour = if (cadreNeuf) {
            CadreLooping.poser(racine, v, rayon)
        } else {
            ContourLooping.poser(racine, v, rayon)
        }
        return Place(racine, contenu, contour, reflet)
    }

    /**
     * Pose une affiche selon son écart au centre ; [rangPose], s'il est donné,
     * remplace le centre courant et masque le contour.
     */
    private fun poser(place: Place, rang: Int, animer: Boolean, rangPose: Int?) {
        // The offset is measured from rangPose when given, otherwise from choisi; for example,
        // rank 8 with choisi 10 is offset -2, posed left at -1.90 centred widths.
        val pose = RegleAnneau.pose(rang - (rangPose ?: choisi), largeurCentre.toFloat())
        val racine = place.racine
        val centre = rang == choisi
        // The frame shows only on the centred poster in its final pose, and reflections only on
        // the posters beside it.
        place.contour.visibility = if (centre && rangPose == null) View.VISIBLE else View.INVISIBLE
        place.reflet?.visibility = if (!reflets || centre) View.INVISIBLE else View.VISIBLE
        // Depth runs from 7 at the centre down to 1 at offset 6, so translationZ 14..2 stacks
        // nearer posters over farther ones.
        racine.translationZ = pose.profondeur * 2f
        val echelle = pose.echelle * (if (cadreNeuf && centre) 1.05f else 1f)
        // Stops any slide in progress so it cannot overwrite the values set here.
        racine.animate().cancel()
        if (!animer) {
            racine.translationX = pose.decalage
            racine.rotationY = pose.rotation
            racine.scaleX = echelle
            racine.scaleY = echelle
            racine.alpha = pose.opacite
            return
        }
        racine.animate()
            .translationX(pose.decalage)
            .rotationY(pose.rotation)
            .scaleX(echelle)
            .scaleY(echelle)
            .alpha(pose.opacite)
            .setDuration(DUREE_MS)
            .withLayer()
            .start()
    }

    /** Fait glisser hors de l'anneau une affiche sortie de la fenêtre, puis la recycle. */
    private fun sortir(place: Place, rang: Int) {
        // Offset ±7 is clamped by pose to 6, sending the poster to the outermost slot (4.40
        // centred widths) on the side it leaves by while it fades out.
        val pose = RegleAnneau.pose(if (rang > choisi) 7 else -7, largeurCentre.toFloat())
        place.racine.animate().cancel()
        place.racine.animate()
            .translationX(pose.decalage)
            .alpha(0f)
            .setDuration(DUREE_MS)
            .withLayer()
            .withEndAction { retirer(place) }
            .start()
    }

    /** Recycle ou fabrique une affiche. */
    private fun prendre(): Place {
        // Reuse needs a reset: sortir left the poster at alpha 0 and retirer took it off this
        // layout, so it is made opaque and re-added at the centred size.
        val place = libres.removeLastOrNull() ?: fabriquer()
        place.racine.animate().cancel()
        place.racine.alpha = 1f
        if (place.racine.parent == null) {
            addView(
                place.racine,
                LayoutParams(largeurCentre, hauteurCentre, Gravity.CENTER),
            )
        }
        return place
    }

    private fun retirer(place: Place) {
        place.racine.animate().cancel()
        adaptateur.delier(place.contenu)
        removeView(place.racine)
        place.rang = -1
        // Once MAX_AFFICHES posters are pooled, further released ones are dropped.
        if (libres.size < RegleAnneau.MAX_AFFICHES) libres.add(place)
    }

    /** Rang de l'affiche sous un x écran — la plus en avant
     * (translationZ le plus grand) l'emporte. */
    private fun rangSous(x: Float): Int? {
        // Hit boxes use only translationX and scaleX, not the tilt. Example: view width 1000,
        // centred width 300: the centred poster covers x 350..650, and its right neighbour, at
        // translationX 306 and scale 0.66, covers 707..905.
        var meilleur: Place? = null
        actives.values.forEach { place ->
            val centreX = width / 2f + place.racine.translationX
            val moitie = largeurCentre * place.racine.scaleX / 2f
            if (x >= centreX - moitie && x <= centreX + moitie) {
                if (meilleur == null || place.racine.translationZ > meilleur!!.racine.translationZ) {
                    meilleur = place
                }
            }
        }
        return meilleur?.rang
    }

    private fun toucherA(x: Float) {
        if (adaptateur.nombre == 0) return
        // null hors de toute affiche = zone morte.
        val rang = rangSous(x) ?: return
        if (rang == choisi) surOk?.invoke(choisi) else aller(rang)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = doigt.intercepter(event)

    override fun onTouchEvent(event: MotionEvent): Boolean = doigt.toucher(event)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val n = adaptateur.nombre
        // OK, arrow and page keys are always consumed, even with an empty adapter, so they never
        // reach super.
        when (keyCode) {
            // OK : suivi de la touche, validé au relâchement seul.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> { event.startTracking(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (n > 0) aller(choisi - 1) ; return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (n > 0) aller(choisi + 1) ; return true
            }
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Page jumps move six ranks and are clamped by aller, so from rank 3 PAGE_UP lands
                // on 0.
                if (n > 0) aller(choisi - RegleAnneau.SAUT_DE_PAGE) ; return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (n > 0) aller(choisi + RegleAnneau.SAUT_DE_PAGE) ; return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val n = adaptateur.nombre
        // Validation happens only here, on release, and is skipped when the tracked press was
        // canceled.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && n > 0
            && !event.isCanceled
        ) {
            surOk?.invoke(choisi)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

}
