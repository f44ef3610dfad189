package com.quavolix.app.ui.menu

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messagesclient.BoiteMessages
import com.quavolix.app.messagesclient.RegleMessagesClient
import com.quavolix.app.profils.ProfilBadge
import com.quavolix.app.ui.calyne.rail.RailCalyneKt
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.looping.menu.MenuEnArc
import com.quavolix.app.ui.looping.menu.construireArc
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Menu principal commun aux écrans : barre, rail ou menu en arc selon le thème.
 */
class AppMenu(
    internal val activity: Activity,
    internal val onExit: () -> Unit,
    internal val onFilms: () -> Unit,
    internal val onTv: () -> Unit,
    internal val onSeries: () -> Unit,
    internal val onEpg: () -> Unit,
    internal val onReplay: () -> Unit,
    internal val onFavorites: () -> Unit,
    internal val onHistory: () -> Unit,
    internal val onSettings: () -> Unit,
    internal val onMessages: () -> Unit,
    /** Renvoie true si la flèche du bas a été prise en charge par l'écran. */
    internal val onSectionDown: (Active) -> Boolean = { false },
    internal val onSearch: () -> Unit = {},
    internal val onTonight: () -> Unit = {},
    internal val onHome: () -> Unit = {},
    internal val onHelp: () -> Unit = {},
    internal val onRemote: () -> Unit = {},
) {

    enum class Active { HOME, TONIGHT, CONNECTION, FILMS, TV, SERIES, EPG, REPLAY, FAVORITES, HISTORY, SETTINGS, MESSAGES, SEARCH, ACTOR, HELP, REMOTE, NONE }

    enum class Icon { HOME, TONIGHT, TV, REPLAY, EPG, FILMS, SERIES, FAVORITES, HISTORY, SEARCH, MESSAGES, SETTINGS, HELP, REMOTE, EXIT }

    class Section(
        val key: Active,
        val label: String,
        val icon: Icon,
        val action: () -> Unit,
        val groupStart: Boolean,
    )

    private var ajustagesRail = 0
    internal var arc: MenuEnArc? = null
    internal lateinit var brandView: TextView
    internal lateinit var clock: TextView
    internal lateinit var exitButton: View
    internal lateinit var exitIcon: IconView
    internal var exitLabel: TextView? = null
    internal lateinit var menuBar: LinearLayout
    internal lateinit var providerNameView: TextView
    internal var railOpen = false

    @Volatile
    var versAccueilMarvin = false

    internal val ui = UiKit(activity, true, maxTextScale = 1.1f)
    private val handler = Handler(Looper.getMainLooper())
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)

    internal val sectionButtons = LinkedHashMap<Active, LinearLayout>()
    internal val sectionIcons = LinkedHashMap<Active, IconView>()
    internal val sectionLabels = LinkedHashMap<Active, TextView>()
    internal val sectionIndicators = LinkedHashMap<Active, View>()
    internal val sectionColors = LinkedHashMap<Active, Icon>()

    internal val actionButtons = LinkedHashMap<Active, View>()
    internal val actionIcons = LinkedHashMap<Active, IconView>()

    internal val separators = ArrayList<View>()

    internal var lastActive: Active = Active.NONE

    internal val rail: Boolean = AppTheme.rail
    internal val calyne: Boolean = AppTheme.grille
    internal val toon: Boolean = AppTheme.fripon

    internal val toolLabels = LinkedHashMap<Active, TextView>()
    internal val railRows = ArrayList<LinearLayout>()
    internal val profilBadges = ArrayList<View>()

    // Met l'horloge à jour au début de chaque minute.
    private val clockTick = object : Runnable {
        override fun run() {
            clock.text = clockFormat.format(Date())
            val delay = 60_000L - (System.currentTimeMillis() % 60_000L)
            handler.postDelayed(this, if (delay < 1000L) 1000L else delay)
        }
    }

    val view: View = if (AppTheme.looping) construireArc(this) else if (rail) AppMenuRailKt.buildRail(this) else buildBar(this)

    init {
        if (arc == null) {
            repaintAll()
            profilBadges.forEach { ProfilBadge.rafraichir(activity, it) }
            clockTick.run()
        }
        majPastilleMessages()
        actionIcons[Active.REMOTE]?.let {
            it.nouveau = !activity.getSharedPreferences(PREFS_MENU, Context.MODE_PRIVATE)
                .getBoolean(CLE_TELECOMMANDE_VUE, false)
        }
    }

    fun release() { handler.removeCallbacksAndMessages(null) }

    fun refreshHighlightColor() {
        repaintAll()
        arc?.rafraichirCouleurs()
    }

    internal val dark: Boolean get() = AppTheme.dark

    internal fun ink() = if (toon) Toon.ENCRE else if (dark) AppTheme.Dark.TEXT else if (calyne) Color.rgb(22, 26, 33) else Color.rgb(17, 28, 55)
    internal fun soft() = if (toon) Toon.ENCRE_DOUCE else if (dark) AppTheme.Dark.SOFT else if (calyne) Color.rgb(62, 70, 84) else Color.rgb(51, 64, 92)
    internal fun line() = if (toon) Toon.ENCRE else if (dark) AppTheme.Dark.LINE else if (calyne) Color.rgb(212, 217, 225) else Color.rgb(214, 221, 232)
    internal fun surface() = if (dark) AppTheme.Dark.SURFACE_HIGH else Color.WHITE
    // Fond de la barre : crème en toon, panneau en sombre, blanc en clair.
    private fun barFill() = if (toon) Toon.CREME else if (dark) AppTheme.Dark.PANEL else Color.WHITE
    internal fun focusRing() = if (toon) ui.highlightColor() else if (calyne) AppTheme.focusRing() else if (dark) Color.WHITE else ui.highlightDarkColor()
    internal fun focusFill() = if (toon) Toon.CREME2 else if (dark) Color.argb(90, Color.red(ui.highlightColor()), Color.green(ui.highlightColor()), Color.blue(ui.highlightColor())) else ui.highlightSoftColor()

    fun activate(active: Active) {
        val key = if (active == Active.CONNECTION) Active.SETTINGS else active
        arc?.let {
            it.activer(active)
            it.afficher(active == Active.HOME || active == Active.TV || active == Active.FILMS || active == Active.SERIES)
        }
        if (arc == null) view.visibility = View.VISIBLE
        lastActive = key
        paintSections()
        paintTools()
        profilBadges.forEach { ProfilBadge.rafraichir(activity, it) }
        majPastilleMessages()
    }

    /**
     * Donne le focus au menu : section active, puis outil actif, puis TV. Renvoie true si un élément l'a pris.
     */
    fun focusRail(): Boolean {
        arc?.let { return it.visibility == View.VISIBLE && it.requestFocus() }
        val active = currentActive()
        return focusSection(active) || focusAction(active) || focusSection(Active.TV)
    }

    fun focusSection(active: Active): Boolean {
        if (marvinSansMenu()) return true.also { versAccueilMarvin = true }
        arc?.let { return it.requestFocus().also { pris -> if (!pris) versAccueilMarvin = true } }
        val t = sectionButtons[active] ?: return false
        t.requestFocus()
        return true
    }

    fun focusAction(active: Active): Boolean {
        if (marvinSansMenu()) return true.also { versAccueilMarvin = true }
        arc?.let { return it.requestFocus().also { pris -> if (!pris) versAccueilMarvin = true } }
        val t = actionButtons[highlightKey(active)] ?: return false
        t.requestFocus()
        return true
    }

    // CONNECTION s'éclaire sur Réglages, ACTOR sur Recherche.
    private fun highlightKey(active: Active): Active = when (active) {
        Active.CONNECTION -> Active.SETTINGS
        Active.ACTOR -> Active.SEARCH
        else -> active
    }

    internal fun currentActive(): Active = highlightKey(lastActive)

    private fun repaintAll() {
        if (!::menuBar.isInitialized) return
        menuBar.background = when {
            toon -> Toon.carte(ui, Toon.CREME, 34f, 5, 6)
            calyne -> ui.roundedBackground(barFill(), 0f, line(), 1)
            rail -> ui.roundedBackground(barFill(), 28f, line(), 1)
            else -> ui.roundedBackground(barFill(), 24f, if (dark) AppTheme.Dark.LINE else ui.highlightColor(), 1)
        }
        for (separator in separators) {
            separator.background = ui.roundedBackground(if (toon) Color.argb(90, 11, 6, 20) else line(), 2f)
        }
        refreshBrandAccent()
        clock.setTextColor(ink())
        providerNameView.setTextColor(if (toon) Toon.ENCRE else if (dark) AppTheme.Dark.TEXT else ui.highlightDarkColor())
        providerNameView.background = when {
            toon -> Toon.autocollant(ui, Toon.JAUNE)
            dark -> ui.roundedBackground(AppTheme.Dark.SURFACE_HIGH, 12f)
            else -> ui.roundedBackground(Color.WHITE, 12f, ui.highlightColor(), 1)
        }
        paintSections()
        paintTools()
        paintExit()
        if (AppTheme.calyne) RailCalyneKt.peindreCapsuleCalyne(this)
    }

    private fun refreshBrandAccent() {
        if (!::brandView.isInitialized) return
        val text = SpannableString("TeleNova")
        text.setSpan(ForegroundColorSpan(ui.highlightColor()), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        brandView.setTextColor(ink())
        brandView.text = text
    }

    internal fun iconColor(icon: Icon): Int {
        if (toon) return if (icon == Icon.EXIT) Color.rgb(224, 36, 94) else Toon.ENCRE
        if (calyne && icon != Icon.EXIT) return if (dark) AppTheme.Dark.SOFT else Color.rgb(58, 66, 80)
        return if (dark) when (icon) {
            Icon.TV -> Color.rgb(255, 180, 60)
            Icon.REPLAY -> Color.rgb(167, 123, 243)
            Icon.EPG -> Color.rgb(74, 168, 255)
            Icon.FILMS -> Color.rgb(255, 107, 107)
            Icon.SERIES -> Color.rgb(79, 209, 139)
            Icon.FAVORITES -> Color.rgb(255, 127, 181)
            Icon.HISTORY -> Color.rgb(159, 176, 200)
            Icon.EXIT -> Color.rgb(255, 138, 138)
            else -> AppTheme.Dark.TEXT
        } else when (icon) {
            Icon.TV -> Color.rgb(194, 116, 0)
            Icon.REPLAY -> Color.rgb(116, 70, 207)
            Icon.EPG -> Color.rgb(31, 111, 196)
            Icon.FILMS -> Color.rgb(217, 54, 54)
            Icon.SERIES -> Color.rgb(23, 138, 80)
            Icon.FAVORITES -> Color.rgb(201, 59, 119)
            Icon.HISTORY -> Color.rgb(95, 111, 136)
            Icon.EXIT -> Color.rgb(180, 35, 24)
            else -> Color.rgb(17, 28, 55)
        }
    }

    internal fun paintExit() {
        if (!::exitButton.isInitialized) return
        if (AppTheme.calyne) { RailCalyneKt.peindreQuitterCalyne(this); return }
        val focused = exitButton.isFocused
        if (rail) {
            grossir(this, exitButton, focused)
            if (toon) {
                peindreLigneToon(this, exitButton, false, focused)
                exitIcon.setColor(iconColor(Icon.EXIT))
                exitLabel?.setTextColor(iconColor(Icon.EXIT))
            } else {
                exitButton.background = if (focused) {
                    ui.roundedBackground(if (dark) Color.rgb(90, 30, 36) else Color.rgb(253, 224, 224), rayon(16f), focusRing(), 3)
                } else null
                exitIcon.setColor(iconColor(Icon.EXIT))
                exitLabel?.setTextColor(iconColor(Icon.EXIT))
            }
            return
        }
        exitButton.background = if (focused) {
            ui.roundedBackground(if (dark) Color.rgb(90, 30, 36) else Color.rgb(253, 224, 224), 16f, focusRing(), 3)
        } else {
            if (dark) ui.roundedBackground(Color.rgb(42, 27, 31), 16f, Color.rgb(90, 47, 47), 1)
            else ui.roundedBackground(Color.rgb(253, 236, 236), 16f, Color.rgb(240, 188, 188), 1)
        }
        exitIcon.setColor(iconColor(Icon.EXIT))
    }

    /**
     * Rail Toon : réduit la hauteur des boutons visibles tant que le contenu déborde du rail (au plus 12 passes).
     */
    internal fun ajusterRailToon() {
        if (!toon || !::menuBar.isInitialized || menuBar.height <= 0 || !::exitButton.isInitialized || ajustagesRail >= 12) return
        val visibles = (sectionButtons.values + actionButtons.values + listOf(exitButton))
            .filter { it.visibility == View.VISIBLE }
        var besoin = menuBar.paddingTop + menuBar.paddingBottom
        for (i in 0 until menuBar.childCount) {
            val child = menuBar.getChildAt(i)
            if (child.visibility == View.GONE) continue
            val params = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            val hauteur = if (params.weight > 0f) 0 else if (params.height > 0) params.height else child.measuredHeight
            besoin += hauteur + params.topMargin + params.bottomMargin
        }
        val debordQuitter = if (exitButton.bottom > 0) {
            exitButton.bottom + menuBar.paddingBottom + ui.dp(10f) - menuBar.height
        } else 0
        val exces = max(besoin + ui.dp(8f) - menuBar.height, debordQuitter)
        if (exces <= 0) return
        val total = visibles.sumOf { (it.layoutParams as? LinearLayout.LayoutParams)?.height ?: 0 }
        if (total <= 0) return
        val facteur = ((total - exces).toFloat() / total).coerceIn(0.55f, 0.995f)
        ajustagesRail++
        for (v in visibles) {
            val params = v.layoutParams as? LinearLayout.LayoutParams ?: continue
            params.height = (params.height * facteur).toInt().coerceAtLeast(ui.dp(24f))
            v.layoutParams = params
        }
    }

    /** Masque le premier élément encore visible de [views] tant que le bouton Quitter sort de [layout]. */
    internal fun garderQuitterVisible(layout: LinearLayout, vararg views: View) {
        layout.viewTreeObserver.addOnGlobalLayoutListener {
            if (layout.width > 0 && exitButton.right > layout.width - layout.paddingRight) {
                views.firstOrNull { it.visibility != View.GONE }?.visibility = View.GONE
            }
        }
    }

    internal fun logoAvecProfil(view: ImageView, size: Int): View {
        val badge = ProfilBadge.creer(activity)
        profilBadges.add(badge)
        return FrameLayout(activity).apply {
            clipChildren = false
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val cote = (size * 0.55f).toInt()
            addView(badge, FrameLayout.LayoutParams(cote, cote, Gravity.BOTTOM or Gravity.END))
        }
    }

    fun majPastilleMessages() {
        val nonLus = BoiteMessages.nonLus(activity)
        arc?.pastille(nonLus)
        val icon = actionIcons[Active.MESSAGES] ?: return
        icon.bordure = if (toon) Toon.CREME else barFill()
        icon.pastille = nonLus
        val description = RegleMessagesClient.descriptionMenu(nonLus)
        icon.contentDescription = description
        (icon.parent as? View)?.contentDescription = description
        if (AppTheme.calyne) RailCalyneKt.pastilleRailCalyne(this, nonLus)
    }

    internal fun ouvrirTelecommande() {
        activity.getSharedPreferences(PREFS_MENU, Context.MODE_PRIVATE).edit().putBoolean(CLE_TELECOMMANDE_VUE, true).apply()
        actionIcons[Active.REMOTE]?.nouveau = false
        onRemote()
    }

    internal fun sectionButton(section: Section): LinearLayout {
        val icon = IconView(activity, section.icon)
        val label = TextView(activity).apply {
            text = section.label
            ui.textPx(this, 0.018f)
            includeFontPadding = false
            gravity = Gravity.CENTER
            maxLines = 1
        }
        val indicator = View(activity).apply { visibility = View.INVISIBLE }
        val button = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            contentDescription = section.label
            setPadding(0, ui.vh(0.006f), 0, ui.vh(0.004f))
            addView(icon, LinearLayout.LayoutParams(ui.vh(0.044f), ui.vh(0.044f)))
            addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.vh(0.005f)
            })
            addView(indicator, LinearLayout.LayoutParams(ui.vw(0.026f), ui.vh(0.005f)).apply {
                topMargin = ui.vh(0.005f)
            })
            setOnClickListener { if (!onSectionDown(section.key)) section.action() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    onSectionDown(lastActive)
                    true
                } else false
            }
            setOnFocusChangeListener { _, _ -> paintSections() }
        }
        sectionButtons[section.key] = button
        if (section.key == Active.TONIGHT) button.visibility = View.GONE
        sectionIcons[section.key] = icon
        sectionLabels[section.key] = label
        sectionIndicators[section.key] = indicator
        sectionColors[section.key] = section.icon
        return button
    }

    fun setProviderName(name: String?) {
        if (!::providerNameView.isInitialized) return
        val nom = name?.trim() ?: ""
        if (nom.isBlank()) {
            providerNameView.text = ""
            providerNameView.visibility = View.GONE
            return
        }
        providerNameView.text = nom
        providerNameView.contentDescription = Tr.f("Profil actif : %1\$s", nom)
        providerNameView.visibility = if (!rail || railOpen) View.VISIBLE else View.GONE
    }

    fun setTonightVisible(visible: Boolean) {
        arc?.montrerCeSoir(visible)
        sectionButtons[Active.TONIGHT]?.visibility = if (visible) View.VISIBLE else View.GONE
        if (rail && !calyne) {
            for (button in sectionButtons.values) {
                val params = button.layoutParams as? LinearLayout.LayoutParams ?: continue
                params.height = ui.vh(if (visible) 0.058f else 0.066f)
                params.topMargin = ui.vh(if (visible) 0.003f else 0.004f)
                button.layoutParams = params
            }
        }
    }

    internal fun toolButton(icon: Icon, active: Active, action: () -> Unit, description: String): FrameLayout {
        val iconView = IconView(activity, icon)
        val button = FrameLayout(activity).apply {
            contentDescription = description
            isFocusable = true
            isClickable = true
            addView(iconView, FrameLayout.LayoutParams(ui.vh(0.036f), ui.vh(0.036f), Gravity.CENTER))
            setOnClickListener { if (!onSectionDown(active)) action() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Recherche et Aide laissent d'abord l'écran prendre la flèche du bas.
                    val descendu = (active == Active.SEARCH || active == Active.HELP) && onSectionDown(lastActive)
                    if (!descendu && !focusSection(lastActive)) focusSection(Active.TV)
                    true
                } else false
            }
            setOnFocusChangeListener { _, _ -> paintTools() }
        }
        actionButtons[active] = button
        actionIcons[active] = iconView
        return button
    }

    internal fun toolParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ui.vh(0.062f), ui.vh(0.062f)).apply {
            marginStart = ui.vw(0.005f)
        }

    class IconView(context: Context, private val icon: Icon) : View(context) {
        var epaisseur: Float = 2.0f
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }
        /** Nombre de messages non lus, affiché en pastille sur l'icône Messages. */
        var pastille: Int = 0
                set(value) { if (field != value) { field = value; invalidate() } }
        /** Couleur de l'anneau autour de la pastille. */
        var bordure: Int = Color.WHITE
                set(value) { if (field != value) { field = value; invalidate() } }
        /** Point violet signalant une nouveauté. */
        var nouveau: Boolean = false
                set(value) { if (field != value) { field = value; invalidate() } }
        private val pastillePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()
        private val oval = RectF()

        init {
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        fun setColor(color: Int) {
            if (paint.color != color) {
                paint.color = color
                invalidate()
            }
        }

        private fun drawRectStroke(
            canvas: Canvas,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            radius: Float,
        ) {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
        }

        private fun drawCircleStroke(
            canvas: Canvas,
            centerX: Float,
            centerY: Float,
            radius: Float,
        ) {
            canvas.drawCircle(centerX, centerY, radius, paint)
        }

        private fun drawLineStroke(
            canvas: Canvas,
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
        ) {
            canvas.drawLine(startX, startY, endX, endY, paint)
        }

        private fun drawArcStroke(
            canvas: Canvas,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            startAngle: Float,
            sweepAngle: Float,
        ) {
            oval.set(left, top, right, bottom)
            canvas.drawArc(oval, startAngle, sweepAngle, false, paint)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val size = min(width, height).toFloat()
            if (size <= 0f) return
            // Les icônes sont dessinées sur une grille de 24 x 24.
            val scale = size / 24f
            canvas.save()
            canvas.translate((width - size) / 2f, (height - size) / 2f)
            canvas.scale(scale, scale)
            paint.strokeWidth = epaisseur

            when (icon) {
                Icon.HOME -> {
                    path.reset()
                    path.moveTo(3.5f, 11f)
                    path.lineTo(12f, 3.8f)
                    path.lineTo(20.5f, 11f)
                    canvas.drawPath(path, paint)
                    path.reset()
                    path.moveTo(5.5f, 9.6f)
                    path.lineTo(5.5f, 20f)
                    path.lineTo(18.5f, 20f)
                    path.lineTo(18.5f, 9.6f)
                    canvas.drawPath(path, paint)
                    path.reset()
                    path.moveTo(10f, 20f)
                    path.lineTo(10f, 14f)
                    path.lineTo(14f, 14f)
                    path.lineTo(14f, 20f)
                    canvas.drawPath(path, paint)
                }

                Icon.TV -> {
                    drawRectStroke(canvas, 3f, 7f, 21f, 19f, 2.5f)
                    drawLineStroke(canvas, 9f, 3f, 12f, 7f)
                    drawLineStroke(canvas, 12f, 7f, 15f, 3f)
                }

                Icon.REPLAY -> {
                    drawArcStroke(canvas, 4.0f, 4.0f, 20.0f, 20.0f, 200.0f, 290.0f)
                    drawLineStroke(canvas, 4.2f, 5.0f, 4.6f, 10.0f)
                    drawLineStroke(canvas, 4.6f, 10.0f, 9.4f, 9.2f)
                }

                Icon.EPG -> {
                    drawRectStroke(canvas, 3.5f, 4.5f, 20.5f, 19.5f, 2.0f)
                    drawLineStroke(canvas, 3.5f, 10f, 20.5f, 10f)
                    drawLineStroke(canvas, 10f, 10f, 10f, 19.5f)
                }

                Icon.FILMS -> {
                    drawRectStroke(canvas, 4f, 5f, 20f, 19f, 2f)
                    drawLineStroke(canvas, 8f, 5f, 8f, 19f)
                    drawLineStroke(canvas, 16f, 5f, 16f, 19f)
                    drawLineStroke(canvas, 4f, 12f, 8f, 12f)
                    drawLineStroke(canvas, 16f, 12f, 20f, 12f)
                }

                Icon.SERIES -> {
                    drawLineStroke(canvas, 7f, 3f, 17f, 3f)
                    drawLineStroke(canvas, 5f, 6f, 19f, 6f)
                    drawRectStroke(canvas, 3f, 9f, 21f, 20f, 2f)
                }

                Icon.FAVORITES -> {
                    path.reset()
                    path.moveTo(12f, 20f)
                    path.cubicTo(5f, 15.5f, 3f, 11.5f, 4.6f, 8.2f)
                    path.cubicTo(6.2f, 5f, 10.3f, 5.2f, 12f, 8f)
                    path.cubicTo(13.7f, 5.2f, 17.8f, 5f, 19.4f, 8.2f)
                    path.cubicTo(21f, 11.5f, 19f, 15.5f, 12f, 20f)
                    path.close()
                    canvas.drawPath(path, paint)
                }

                Icon.HISTORY -> {
                    drawCircleStroke(canvas, 12f, 12f, 9f)
                    drawLineStroke(canvas, 12f, 7f, 12f, 12f)
                    drawLineStroke(canvas, 12f, 12f, 15f, 14f)
                }

                Icon.TONIGHT -> {
                    drawArcStroke(canvas, 4f, 4f, 20f, 20f, 70f, 250f)
                    drawArcStroke(canvas, 9f, 2f, 23f, 16f, 110f, 160f)
                    drawLineStroke(canvas, 18f, 17f, 18f, 21f)
                    drawLineStroke(canvas, 16f, 19f, 20f, 19f)
                }

                Icon.SEARCH -> {
                    drawCircleStroke(canvas, 11f, 11f, 7f)
                    drawLineStroke(canvas, 16.2f, 16.2f, 21f, 21f)
                }

                Icon.MESSAGES -> {
                    path.reset()
                    path.moveTo(6f, 16f)
                    path.lineTo(6f, 11f)
                    path.cubicTo(6f, 7.7f, 8.7f, 5f, 12f, 5f)
                    path.cubicTo(15.3f, 5f, 18f, 7.7f, 18f, 11f)
                    path.lineTo(18f, 16f)
                    path.lineTo(20f, 18f)
                    path.lineTo(4f, 18f)
                    path.close()
                    canvas.drawPath(path, paint)
                    drawArcStroke(canvas, 10f, 18f, 14f, 22f, 0f, 180f)
                }

                Icon.SETTINGS -> {
                    drawCircleStroke(canvas, 12f, 12f, 3.2f)
                    drawLineStroke(canvas, 12f, 2.5f, 12f, 5.5f)
                    drawLineStroke(canvas, 12f, 18.5f, 12f, 21.5f)
                    drawLineStroke(canvas, 2.5f, 12f, 5.5f, 12f)
                    drawLineStroke(canvas, 18.5f, 12f, 21.5f, 12f)
                    drawLineStroke(canvas, 5.3f, 5.3f, 7.4f, 7.4f)
                    drawLineStroke(canvas, 16.6f, 16.6f, 18.7f, 18.7f)
                    drawLineStroke(canvas, 5.3f, 18.7f, 7.4f, 16.6f)
                    drawLineStroke(canvas, 16.6f, 7.4f, 18.7f, 5.3f)
                }

                Icon.HELP -> {
                    drawCircleStroke(canvas, 12f, 12f, 9f)
                    drawArcStroke(canvas, 8.8f, 7.2f, 15.2f, 13.4f, 180f, 230f)
                    drawLineStroke(canvas, 12f, 13.4f, 12f, 14.8f)
                    drawCircleStroke(canvas, 12f, 17.6f, 0.4f)
                }

                Icon.REMOTE -> {
                    drawRectStroke(canvas, 7.5f, 2.5f, 16.5f, 21.5f, 2.5f)
                    drawCircleStroke(canvas, 12f, 8.0f, 2.2f)
                    drawCircleStroke(canvas, 10f, 13.5f, 0.3f); drawCircleStroke(canvas, 14f, 13.5f, 0.3f)
                    drawCircleStroke(canvas, 10f, 17.0f, 0.3f); drawCircleStroke(canvas, 14f, 17.0f, 0.3f)
                }

                Icon.EXIT -> {
                    drawLineStroke(canvas, 12f, 3f, 12f, 11f)
                    drawArcStroke(canvas, 4f, 5f, 20f, 21f, -50f, 280f)
                }
            }

            val label = RegleMessagesClient.pastille(pastille)
            if (icon == Icon.MESSAGES && label != null) {
                pastillePaint.style = Paint.Style.FILL
                pastillePaint.color = bordure
                canvas.drawCircle(18.5f, 5.5f, 3.0f / scale + 5.5f, pastillePaint)
                pastillePaint.color = Color.rgb(219, 39, 119)
                canvas.drawCircle(18.5f, 5.5f, 5.5f, pastillePaint)
                pastillePaint.color = Color.WHITE
                pastillePaint.textAlign = Paint.Align.CENTER
                pastillePaint.textSize = if (label.length > 1) 6.6f else 8.0f
                pastillePaint.typeface = Typeface.DEFAULT_BOLD
                canvas.drawText(label, 18.5f, if (label.length > 1) 7.9f else 8.3f, pastillePaint)
            }
            if (nouveau) {
                pastillePaint.style = Paint.Style.FILL
                pastillePaint.color = Color.rgb(139, 92, 246)
                canvas.drawCircle(19.5f, 4.5f, 4f, pastillePaint)
            }

            canvas.restore()
        }
    }

    private companion object {
        const val PREFS_MENU = "quavolix_menu"
        const val CLE_TELECOMMANDE_VUE = "telecommande_vue"
    }
}
