/*
 * Builds the "looping" dressing of the live TV page by moving the page's old children into a
 * hidden holder and stacking a full-screen scene in their place. The scene holds the preview,
 * fading veils, a wire, the channel wheel, a mascot, the programme guide, the header and two
 * chips. The wheel, chips and guide send D-pad focus to one another through their key listeners.
 * `surChangement` reacts to every list change by refreshing the wheel, the chip texts, the live
 * pill and the guide band. The band reads its guide in the background, behind a short delay and a
 * per-channel cache. While the player is full screen, the scene's visible views are hidden and a
 * complete OK press closes it.
 */
package com.quavolix.app.ui.looping.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.moteur.EtatFlux
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.IconePleinEcran
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.looping.commun.CadreLooping
import com.quavolix.app.ui.looping.commun.EnTetePage
import com.quavolix.app.ui.looping.commun.FilElectrique
import com.quavolix.app.ui.looping.commun.TraceFil
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.scene.MascotteTele
import com.quavolix.app.ui.tv.HabillagePleinEcran
import com.quavolix.app.ui.tv.TvPage
import com.quavolix.app.ui.tv.apercuFlottant
import com.quavolix.app.ui.tv.closeFullscreen
import com.quavolix.app.ui.tv.definitionLabel
import com.quavolix.app.ui.tv.okOnChannel
import com.quavolix.app.ui.tv.requestMenuFocus
import com.quavolix.app.ui.tv.showCategorySelector
import com.quavolix.app.ui.tv.showDefinitionSelector
import unnamed.ViewUtils

/**
 * Habillage « looping » de l'écran TV en direct : la roue de chaînes, le fil
 * électrique reliant l'entête à la carte centrale, les pastilles de l'entête
 * et le guide de programmes en bas à droite, posés autour de la preview.
 */
class HabillageTvLooping(
    private val page: TvPage,
    // Appelé avec false à l'ouverture du plein écran, true à sa fermeture.
    private val menuArc: (Boolean) -> Unit,
) : HabillagePleinEcran {
    /**
     * `vues` turns design units into pixels through `px`, and `u` is its raw unit, which scales
     * the wire's curve in `tracerFil`.
     */
    private val activity: Activity = page.activity
    private val vues = MarvinVues(activity)
    private val u = vues.unite

    /**
     * These view references stay null until `brancher` runs, so every later use goes through `?.`
     * or an early return and does nothing before then.
     */
    private var scene: FrameLayout? = null
    private var roue: RoueChaines? = null
    private var chip: TextView? = null
    private var chipDef: TextView? = null
    private var zapeo: MascotteTele? = null
    private var guide: FrameLayout? = null
    private var bande: BandeProgrammes? = null
    private var enDirect: TextView? = null
    private var entete: EnTetePage? = null
    private var fil: FilElectrique? = null

    // Programmes en cache par chaîne (externalId → heure de lecture +
    // entrées), en mémoire seulement.
    private val programmes = HashMap<String, Pair<Long, List<TvRepository.EpgProgram>>>()
    /**
     * Token for the delayed guide reads posted on `page.handler`, so `majBande` can cancel only
     * its own pending read without touching other messages on that handler.
     */
    private val jetonBande = Any()

    // Vues masquées à l'ouverture du plein écran, réaffichées à la fermeture.
    private val cachees = arrayListOf<View>()

    // Un « OK » enfoncé en plein écran, qui fermera le plein écran au relâché.
    private var okEnAttente = false

    /**
     * Must run once, after the page view exists; it returns without doing anything if that view's
     * first child is not a LinearLayout. Children are added in drawing order, so the stash, preview and veils sit
     * at the bottom and the chip panel at the top. The page's list view, dressing and list-change
     * callback are set before the first `surChangement`, so the first refresh already sees the
     * wheel.
     */
    fun brancher() {
        // Le LinearLayout de base de la page : on y substitue une scène plein
        // écran, ses anciens enfants étant gardés cachés.
        val base = page.view.getChildAt(0) as? LinearLayout ?: return
        val preview = page.previewFocus
        // The preview is detached from its current parent before the base is emptied, because a
        // view with a parent cannot be added to the stage.
        apercuFlottant(page)?.setDerriereLaPage(true)
        (preview.parent as? ViewGroup)?.removeView(preview)
        val enfants = (0 until base.childCount).map { base.getChildAt(it) }
        base.removeAllViews()
        // Re-adding the old children with their own layout params keeps them in the hierarchy but
        // hidden, since their holder is GONE.
        val controlsStash = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        enfants.forEach { controlsStash.addView(it, it.layoutParams) }

        base.orientation = LinearLayout.VERTICAL
        base.setPadding(0, 0, 0, 0)
        base.background = null

        val stage = FrameLayout(activity).apply { clipChildren = false }
        scene = stage
        base.addView(stage, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        ))

        // Added first, so every later child draws above it.
        stage.addView(controlsStash, FrameLayout.LayoutParams(-1, -1))

        habillerApercu(preview)
        stage.addView(preview, FrameLayout.LayoutParams(-1, -1))

        // Voiles partiels : à gauche, en haut et en bas.
        stage.addView(
            voile(GradientDrawable.Orientation.LEFT_RIGHT, 205),
            FrameLayout.LayoutParams(vues.px(1050), -1, Gravity.START),
        )
        stage.addView(
            voile(GradientDrawable.Orientation.TOP_BOTTOM, 185),
            FrameLayout.LayoutParams(-1, vues.px(230), Gravity.TOP),
        )
        stage.addView(
            voile(GradientDrawable.Orientation.BOTTOM_TOP, 215),
            FrameLayout.LayoutParams(-1, vues.px(470), Gravity.BOTTOM),
        )

        val filView = FilElectrique(activity, vues, false)
        fil = filView
        stage.addView(filView, FrameLayout.LayoutParams(-1, -1))

        val chipListeView = chipListe()
        chip = chipListeView
        val guideFocusable = guideFocalisable()
        guide = guideFocusable
        // The two callbacks let the wheel hand focus to the list chip or to the guide without
        // knowing those views.
        val wheel = RoueChaines(
            page, vues,
            { chipListeView.requestFocus() },
            { guideFocusable.requestFocus() },
        )
        roue = wheel
        stage.addView(wheel, FrameLayout.LayoutParams(vues.px(700), vues.px(690)).apply {
            topMargin = vues.px(190)
        })

        // Kept out of focus and accessibility, so it is decoration only and D-pad navigation skips
        // it.
        val mascotte = MascotteTele(activity).apply {
            setCouleursLooping(true)
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        zapeo = mascotte
        stage.addView(mascotte, FrameLayout.LayoutParams(
            vues.px(LARGEUR_ZAPEO), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START,
        ).apply {
            leftMargin = vues.px(626)
            // The offset takes the mascot's height as its width times 140/130 and centres that
            // height on y = 468. With a unit of 1 px: 76 × 140 / 130 = 81 in integer maths, halved
            // to 40, giving a top margin of 428.
            topMargin = vues.px(468) - vues.px(LARGEUR_ZAPEO) * 140 / 130 / 2
        })

        val guideLp = FrameLayout.LayoutParams(
            vues.px(1168),
            vues.px(172),
            Gravity.BOTTOM or Gravity.END,
        ).apply { rightMargin = vues.px(60); bottomMargin = vues.px(BAS_GUIDE) }
        // Anchored bottom-right, 60 px from the right edge and `BAS_GUIDE` from the bottom.
        stage.addView(guideFocusable, guideLp)

        val th = EnTetePage(activity, vues, Tr.t("TV en direct"))
        th.surVideo()
        entete = th
        // The live pill starts INVISIBLE (see `pastilleEnDirect`); `surChangement` and `etat`
        // decide when to show it.
        enDirect = pastilleEnDirect().also {
            th.droite.addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, vues.px(48)))
        }
        th.droite.addView(
            pastilleTexte(Tr.t("OK : plein écran")),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, vues.px(48),
            ).apply { marginStart = vues.px(14) },
        )
        EnTetePage.poser(stage, th, vues)

        val chipDefView = chipDefinition()
        chipDef = chipDefView
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        panel.addView(chipListeView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, vues.px(54)))
        panel.addView(chipDefView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, vues.px(54)).apply {
            marginStart = vues.px(14)
        })
        // The list chip sits at x 640 with the definition chip 14 px to its right; their key
        // listeners assume this left-to-right order.
        stage.addView(panel, FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, vues.px(54),
        ).apply { leftMargin = vues.px(640); topMargin = vues.px(47) })

        // Le fil suit chaque nouvelle mise en page de la scène.
        stage.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            stage.post { tracerFil() }
        }
        page.vueListe = wheel
        page.habillage = this
        page.surListeChangee = { surChangement() }
        surChangement()
    }

    /**
     * A focusable frame around the programme band; its outline from `CadreLooping` is shown only
     * while the frame holds focus. Click and OK both open the current channel, with the index
     * clamped to the list.
     */
    private fun guideFocalisable(): FrameLayout {
        val cadre = FrameLayout(activity).apply {
            isFocusable = true
            isFocusableInTouchMode = false
            ViewUtils.retirerContour(this)
            clipChildren = false
            contentDescription = Tr.t("Guide")
        }
        val band = BandeProgrammes(activity, vues)
        // Masquée tant qu'aucun programme n'est posé.
        band.visibility = View.INVISIBLE
        bande = band
        cadre.addView(band, FrameLayout.LayoutParams(-1, -1))
        val contour = CadreLooping.poser(cadre, vues, 22)
        cadre.setOnFocusChangeListener { view, hasFocus ->
            CadreLooping.montrer(view, contour, hasFocus, vues)
        }
        cadre.setOnClickListener {
            if (page.channels.isNotEmpty()) {
                // The clamp keeps the index in range: −1 becomes 0, and an index past the end
                // becomes the last channel. The empty-list check above avoids the invalid range
                // 0..−1.
                page.okOnChannel(page.channelIndex.coerceIn(0, page.channels.size - 1))
            }
        }
        cadre.setOnKeyListener { view, keyCode, event -> onGuideKey(view, keyCode, event) }
        return cadre
    }

    // ◀ repasse à la roue, ▲ au chip de liste, OK ouvre la chaîne courante.
    private fun onGuideKey(v: View, keyCode: Int, ev: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> {
            if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) chip?.requestFocus()
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> true
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (ev.action == KeyEvent.ACTION_DOWN) roue?.requestFocus()
            true
        }
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> {
            if (ev.action == KeyEvent.ACTION_UP && !ev.isCanceled && page.channels.isNotEmpty()) {
                page.okOnChannel(page.channelIndex.coerceIn(0, page.channels.size - 1))
            }
            true
        }
        else -> false
    }

    // Capsule de la définition sélectionnée ; OK ouvre le sélecteur de définition.
    private fun chipDefinition(): TextView = TextView(activity).apply {
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(24).toFloat())
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // Longer labels are cut with an ellipsis at this width.
        maxWidth = vues.px(MAX_CHIP_DEFINITION)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(vues.px(26), 0, vues.px(26), 0)
        isFocusable = true
        isFocusableInTouchMode = false
        setTextColor(Color.WHITE)
        text = page.definitionLabel()
        background = StyleLooping.fondUni(
            Color.argb(170, 14, 18, 30),
            vues.px(27).toFloat(),
            Color.argb(90, 255, 255, 255),
            vues.px(1).coerceAtLeast(1),
        )
        setOnClickListener { page.showDefinitionSelector() }
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                false
            } else {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        roue?.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        chip?.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }
        // Focus swaps in a darker fill with an accent border at least 2 px wide and scales the
        // chip to 105 % over 120 ms; losing focus restores the thin white border and normal scale.
        setOnFocusChangeListener { _, hasFocus ->
            background = if (hasFocus) {
                StyleLooping.fondUni(
                    Color.argb(200, 14, 18, 30),
                    vues.px(27).toFloat(),
                    StyleLooping.accent(activity),
                    vues.px(4).coerceAtLeast(2),
                )
            } else {
                StyleLooping.fondUni(
                    Color.argb(170, 14, 18, 30),
                    vues.px(27).toFloat(),
                    Color.argb(90, 255, 255, 255),
                    vues.px(1).coerceAtLeast(1),
                )
            }
            val echelle = if (hasFocus) 1.05f else 1.0f
            animate().scaleX(echelle).scaleY(echelle).setDuration(120L).start()
        }
    }

    // Capsule profil | catégorie ; OK ouvre le sélecteur de catégories.
    private fun chipListe(): TextView = TextView(activity).apply {
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(24).toFloat())
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        maxWidth = vues.px(MAX_CHIP_LISTE)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(vues.px(26), 0, vues.px(26), 0)
        isFocusable = true
        isFocusableInTouchMode = false
        setTextColor(Color.WHITE)
        background = StyleLooping.fondUni(
            Color.argb(170, 14, 18, 30),
            vues.px(27).toFloat(),
            Color.argb(90, 255, 255, 255),
            vues.px(1).coerceAtLeast(1),
        )
        setOnClickListener { page.showCategorySelector() }
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                false
            } else {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> true
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        roue?.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        chipDef?.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }
        setOnFocusChangeListener { _, hasFocus ->
            background = if (hasFocus) {
                StyleLooping.fondUni(
                    Color.argb(200, 14, 18, 30),
                    vues.px(27).toFloat(),
                    StyleLooping.accent(activity),
                    vues.px(4).coerceAtLeast(2),
                )
            } else {
                StyleLooping.fondUni(
                    Color.argb(170, 14, 18, 30),
                    vues.px(27).toFloat(),
                    Color.argb(90, 255, 255, 255),
                    vues.px(1).coerceAtLeast(1),
                )
            }
            val echelle = if (hasFocus) 1.05f else 1.0f
            animate().scaleX(echelle).scaleY(echelle).setDuration(120L).start()
        }
    }

    // Retire le cadre de la preview et efface l'icône et les libellés qu'elle
    // porte ; un focus reçu par la preview est renvoyé à la roue.
    private fun habillerApercu(preview: View) {
        preview.background = null
        preview.setPadding(0, 0, 0, 0)
        // Posting the hand-off lets the preview finish taking focus before the wheel requests it,
        // so the preview never keeps focus.
        preview.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) preview.post { roue?.requestFocus() }
        }
        val host = page.previewHost
        page.etiquetteDirect?.alpha = 0f
        for (i in 0 until host.childCount) {
            val v = host.getChildAt(i)
            if (v is IconePleinEcran) v.visibility = View.GONE
            else if (v is TextView && (v.text.toString() == Tr.t("OK : plein écran") || v.text.toString() == Tr.t("Touchez pour agrandir"))) v.alpha = 0f
        }
    }

    /**
     * Uppercased with the app's locale, and headed by a 14-unit dot in the accent colour.
     */
    private fun pastilleEnDirect(): TextView = pastilleTexte(Tr.t("En direct").uppercase(Tr.locale())).apply {
        typeface = StyleLooping.policeTitreDemi(activity)
        letterSpacing = 0.1f
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(StyleLooping.accent(activity))
                setSize(vues.px(14), vues.px(14))
            },
            null, null, null,
        )
        compoundDrawablePadding = vues.px(12)
        visibility = View.INVISIBLE
    }

    private fun pastilleTexte(label: String): TextView = TextView(activity).apply {
        text = label
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(22).toFloat())
        setTextColor(Color.WHITE)
        includeFontPadding = false
        maxLines = 1
        gravity = Gravity.CENTER_VERTICAL
        setPadding(vues.px(20), 0, vues.px(22), 0)
        background = StyleLooping.fondUni(Color.argb(190, 14, 18, 30), vues.px(24).toFloat())
        isFocusable = false
    }

    /**
     * Neither focusable nor announced by accessibility, so veils never catch D-pad focus.
     */
    private fun voile(orientation: GradientDrawable.Orientation, alpha: Int): View = View(activity).apply {
        background = GradientDrawable(orientation, intArrayOf(
            Color.argb(alpha, 0, 0, 0), Color.argb(alpha / 2, 0, 0, 0), Color.argb(0, 0, 0, 0)))
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // Lit le guide de la chaîne sur le worker du catalogue, puis le pose sur
    // le thread UI si la chaîne est toujours la courante.
    private fun lireBande(chaine: CatalogItem) {
        if (page.released) return
        runCatching {
            page.catalogWorker.execute {
                val list = runCatching { page.repository.cachedEpg(page.profile, chaine) }
                    .onFailure { Erreurs.noter("looping", "lire le guide de la bande TV", it) }
                    .getOrDefault(emptyList())
                page.activity.runOnUiThread {
                    if (!page.released) {
                        // The time stored here is what `majBande` compares against `RELECTURE_MS`.
                        programmes[chaine.externalId] = Pair(System.currentTimeMillis(), list)
                        val courante = page.channels.getOrNull(page.channelIndex)
                        if (courante?.externalId == chaine.externalId) {
                            bande?.visibility = View.VISIBLE
                            bande?.montrer(list)
                        }
                    }
                }
            }
        }.onFailure { Erreurs.noter("looping", "lancer la lecture du guide de la bande TV", it) }
    }

    // Montre le cache de la chaîne courante et relance une lecture différée
    // s'il manque ou a vieilli.
    private fun majBande() {
        val b = bande ?: return
        val chaine = page.channels.getOrNull(page.channelIndex) ?: run {
            b.visibility = View.VISIBLE
            b.aucun()
            return
        }
        val cache = programmes[chaine.externalId]
        val now = System.currentTimeMillis()
        if (cache != null) {
            b.visibility = View.VISIBLE
            b.montrer(cache.second, now)
        } else {
            b.visibility = View.INVISIBLE
        }
        if (cache == null || now - cache.first >= RELECTURE_MS) {
            page.handler.removeCallbacksAndMessages(jetonBande)
            page.handler.postAtTime(
                { lireBande(chaine) }, jetonBande, SystemClock.uptimeMillis() + ATTENTE_LECTURE_MS,
            )
        }
    }

    /**
     * Runs at the end of `brancher`, after leaving full screen and on every list change reported
     * by the page. The live pill is shown only while a channel is playing with a non-blank stream
     * URL.
     */
    private fun surChangement() {
        if (page.released) return
        roue?.rafraichir()
        chip?.text = texteChip()
        chipDef?.text = page.definitionLabel()
        enDirect?.visibility =
            if (page.playingChannelIndex >= 0 && !page.currentStreamUrl.isNullOrBlank()) View.VISIBLE
            else View.INVISIBLE
        majBande()
    }

    /**
     * A profile "Kids" with category "Sport" gives "Kids  |  Sport"; a blank profile gives just
     * "Sport"; a null category text becomes an empty string.
     */
    private fun texteChip(): String {
        val profil = page.profile.name.trim()
        val categorie = page.categorySelect.text?.toString()?.trim() ?: ""
        if (profil.isEmpty()) return categorie
        return "$profil  |  $categorie"
    }

    /**
     * Skipped until both the scene and the wheel have a width, which is zero before the first
     * layout pass. The wire starts where the header says and ends 2 px inside the left edge of the
     * card that `placeCarte` reports, at the height halfway between `carte[1]` and `carte[3]`.
     */
    private fun tracerFil() {
        val s = scene ?: return
        val table = roue ?: return
        val e = entete ?: return
        if (page.released || s.width == 0 || table.width == 0) return

        val depart = EnTetePage.departDuFil(e, s)
        val carte = table.placeCarte(s)
        val xFin = carte[0] + vues.px(2)
        val yFin = (carte[1] + carte[3]) / 2.0f
        val path = Path()
        path.moveTo(depart[0], depart[1])
        TraceFil.INSTANCE.avecBoucle(path, depart[0], depart[1], xFin, yFin, u * 44.0f, 1.0f, 22.0f, u)
        fil?.poser(path)
    }

    /**
     * Only ever shows the pill; hiding it is left to `surChangement`.
     */
    override fun etat(etat: EtatFlux) {
        if (etat is EtatFlux.EnLecture || etat is EtatFlux.Ouverture) {
            enDirect?.visibility = View.VISIBLE
        }
    }

    override fun fenetreFermee() {}

    override fun focusBoutonTunnel() {}

    /**
     * Only children that are visible at this moment are hidden and recorded, so views that were
     * already hidden stay hidden on return. Clearing `okEnAttente` means an OK press that began
     * before opening cannot close the new full screen. Returning false leaves the rest of
     * full-screen handling to the caller.
     */
    override fun pleinEcranOuvert(root: FrameLayout): Boolean {
        okEnAttente = false
        menuArc.invoke(false)
        cachees.clear()
        scene?.let { s ->
            for (i in 0 until s.childCount) {
                val v = s.getChildAt(i)
                if (v !== page.previewFocus && v.visibility == View.VISIBLE) {
                    v.visibility = View.INVISIBLE
                    cachees.add(v)
                }
            }
        }
        return false
    }

    /**
     * The focus step is posted so that it runs after the restored views have laid out. It is
     * skipped if a full-screen overlay has opened again in the meantime.
     */
    override fun pleinEcranFerme() {
        if (page.released) return
        cachees.forEach { it.visibility = View.VISIBLE }
        cachees.clear()
        surChangement()
        menuArc.invoke(true)
        // Rend le focus à la roue, sauf si le guide ou un chip l'a déjà.
        roue?.post {
            if (!page.released && page.fullscreenOverlay == null) {
                val current = activity.currentFocus
                if (current != guide && current != chip && current != chipDef) roue?.requestFocus()
            }
        }
    }

    /**
     * Back, outside full screen and in D-pad mode, moves focus to the menu on its first down event
     * and swallows its repeats. Its key-up, long presses and any key in touch mode return false so
     * other handlers can act on them.
     */
    override fun touche(event: KeyEvent): Boolean {
        if (page.fullscreenOverlay != null) return toucheEnPleinEcran(event)
        if (event.keyCode == KeyEvent.KEYCODE_BACK && !event.isLongPress) {
            if (roue?.isInTouchMode == true) return false
            if (event.action != KeyEvent.ACTION_DOWN) return false
            if (event.repeatCount == 0) {
                val r = roue ?: return false
                page.requestMenuFocus(r)
            }
            return true
        }
        return false
    }

    // En plein écran, un « OK » complet (enfoncé puis relâché) ferme le plein écran.
    private fun toucheEnPleinEcran(event: KeyEvent): Boolean {
        val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (!isOk || page.fullscreenModalOverlay != null || page.fullscreenControlsShown ||
            page.onLeaveFullscreen != null
        ) {
            return false
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) okEnAttente = true
        if (event.action == KeyEvent.ACTION_UP && okEnAttente) {
            okEnAttente = false
            page.closeFullscreen(true)
        }
        return true
    }

    private companion object {
        /** Âge au-delà duquel le cache programme d'une chaîne est relu (ms). */
        const val RELECTURE_MS = 60_000L

        /** Délai avant la lecture du guide de la chaîne focalisée (ms). */
        const val ATTENTE_LECTURE_MS = 200L

        const val X_CHIP = 640
        const val BAS_GUIDE = 205
        const val LARGEUR_ROUE = 700
        const val ZONE_HAUT = 190
        /**
         * Also sets the mascot's height-based offset in `brancher`.
         */
        const val LARGEUR_ZAPEO = 76

        /**
         * Maximum widths of the two chips before their text is cut with an ellipsis.
         */
        const val MAX_CHIP_DEFINITION = 240
        const val MAX_CHIP_LISTE = 520
    }
}
