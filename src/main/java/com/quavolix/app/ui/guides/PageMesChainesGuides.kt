/*
 * Builds and runs a full-screen dialog listing the user's channels with their guide state on the
 * left and the selected channel's card on the right. ouvrir builds the views, wires the list,
 * search and filter handlers, shows the dialog, then starts a background read. The loaded channels
 * are grouped into rows by poser, narrowed by filter and search text in recalculer, and shown by
 * montrerListe, which selects a row and asks chargerFiche for its card. Cards are read through
 * epg.enFond, cached in fiches, and applied on the UI thread only if their generation number is
 * still the latest. Results of background work reach the views only through runUi, which drops
 * them once fermee is set.
 */
package com.quavolix.app.ui.guides

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.ChaineGuide
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.FicheChaineGuide
import com.quavolix.app.epgcore.GuideLiveStatus
import com.quavolix.app.epgcore.PreparationPropositions
import com.quavolix.app.epgcore.RegleMesChainesGuides
import com.quavolix.app.epgcore.cheminLogo
import com.quavolix.app.epgcore.ficheDeLaChaine
import com.quavolix.app.epgcore.mesChainesEtGuides
import com.quavolix.app.epgcore.preparerPropositions
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.FullPageFrame
import com.quavolix.app.ui.common.IndicateurTravail
import com.quavolix.app.ui.common.ModalFocus
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.boutonModal
import com.quavolix.app.ui.common.ligneMascotte
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.ui.settings.OrganizationMenu
import com.quavolix.app.ui.tv.HotePageGuidePasBon
import com.quavolix.app.ui.tv.ouvrirPageGuidePasBon
import java.util.HashMap
import unnamed.ThemeColors
/**
 * « Mes chaînes et leurs guides », en page plein écran.
 *
 * Deux colonnes : à gauche la liste des chaînes filtrée par état et par
 * recherche ; à droite la fiche de la chaîne sélectionnée.
 */
class PageMesChainesGuides(
    internal val activity: Activity,
    internal val profile: ConnectionProfile,
    internal val epg: EpgManager,
    // Id of the channel to select when the list opens.
    private val chaineDepart: String?,
    // Called once the page has closed.
    private val surFermee: () -> Unit,
) {
    /**
     * Layout helper whose vw, vh, textPx, touch and roundedBackground calls size and paint every
     * view of the page.
     */
    internal val ui = UiKit(activity)
    /**
     * When true, the Toon-style selector, field border and filter buttons are used.
     */
    internal val toon = AppTheme.fripon
    /**
     * Main text colour; encreDouce below is the muted one used for hints, the step line and
     * messages.
     */
    internal val encre = AppTheme.ink(Color.rgb(17, 28, 55))
    internal val encreDouce = AppTheme.ink(Color.rgb(83, 96, 122))
    /**
     * Main-thread handler for every delayed task: polling, focus check, debounced filtering and
     * card loading. The dismiss listener cancels them all at once with removeCallbacksAndMessages.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Dialog hosting the page; its dismissal is the single place that sets fermee and runs
     * surFermee.
     */
    private val fenetre = Dialog(activity)
    /**
     * Assigned in ouvrir; construireFiltres checks ::frame.isInitialized before reading
     * frame.back.
     */
    private lateinit var frame: FullPageFrame

    // --- Data ---
    internal var toutes: List<ChaineGuide> = emptyList()
        private set
    /**
     * Index of toutes by ligne.id; with duplicate ids the last channel wins, as associateBy keeps
     * the last.
     */
    private var parId: Map<String, ChaineGuide> = emptyMap()

    // The list shows grouped rows; parId still gives each channel by id,
    // ligneDe gives the grouped row of each id.
    private var groupees: List<RegleMesChainesGuides.Ligne> = emptyList()
    /**
     * Maps every id listed in a grouped row's ids to that row; an id listed in two rows ends on
     * the later one, as toMap keeps the last pair.
     */
    private var ligneDe: Map<String, RegleMesChainesGuides.Ligne> = emptyMap()
    /**
     * Search keys by display name, filled lazily by cleRecherche and never cleared, so rows with
     * the same name share one key.
     */
    private val clesNoms = HashMap<String, String>()

    // --- View ---
    private var filtre: RegleMesChainesGuides.Filtre = RegleMesChainesGuides.FILTRE_PAR_DEFAUT
    /**
     * Raw search text, updated on every edit but applied to the list only after the 200 ms
     * debounce.
     */
    private var recherche = ""
    /**
     * Rows currently listed; the adapter reads this field directly, so each change needs
     * notifyDataSetChanged, which montrerListe does.
     */
    private var affichees: List<RegleMesChainesGuides.Ligne> = emptyList()

    // --- Right column: card cache + load in progress ---
    internal val fiches = HashMap<String, FicheChaineGuide>()
    /**
     * Id of the card actually shown in the right column, or null while it is empty or loading.
     */
    private var idFiche: String? = null
    /**
     * Incremented by each background card read. Example: reads tagged 3 then 4 start for two rows;
     * if 3 finishes last, appliquerFiche sees 3 != 4 and discards it.
     */
    private var generation = 0

    // --- Work indicator above the columns ---
    private val indicateur = IndicateurTravail(activity, ui, encre)

    // Follows a guide re-read while it runs: polled once per second until
    // the rule says it is done or given up.
    private var suiviActif = false

    /**
     * Counters are reset on every call, but tour is posted only when no loop runs, so calling
     * twice keeps one loop whose counts start over.
     */
    internal fun suivreRelecture() {
        dejaVue = false
        sansDepart = 0
        if (suiviActif) return
        suiviActif = true
        handler.post(tour)
    }

    /**
     * One polling step. The rule gets whether a re-read is running, whether one was seen and the
     * ticks without a start; CONTINUER reads progress while running and reposts in 1000 ms, FINI
     * hides the bar, reports the guide up to date and reloads around the current row, ABANDON only
     * hides the bar.
     */
    private val tour = object : Runnable {
        override fun run() {
            if (fermee) return
            // An activity other than MainActivity, or a null flag, reads as not running.
            val enCours = (activity as? MainActivity)?.externalEpgRunning?.get() == true
            // Example: three ticks with nothing running yet give sansDepart = 3; once a running
            // tick sets dejaVue, sansDepart stops growing until the next suivreRelecture.
            if (enCours) dejaVue = true else if (!dejaVue) sansDepart++
            when (RegleMesChainesGuides.suivreRelecture(enCours, dejaVue, sansDepart)) {
                RegleMesChainesGuides.Suivi.CONTINUER -> {
                    if (enCours) lireAvancement()
                    handler.postDelayed(this, 1000)
                }
                RegleMesChainesGuides.Suivi.FINI -> {
                    suiviActif = false
                    cacherAvancement()
                    indicateur.fini(Tr.t("Guide à jour"))
                    recharger(idCourant)
                }
                RegleMesChainesGuides.Suivi.ABANDON -> {
                    suiviActif = false
                    cacherAvancement()
                }
            }
        }
    }

    /**
     * Set once a running re-read has been observed since the last suivreRelecture; sansDepart
     * counts the ticks before that.
     */
    private var dejaVue = false
    private var sansDepart = 0

    /**
     * Reads progress off the UI thread; a failure is logged and passed on as null, which
     * montrerAvancement shows as an indeterminate bar.
     */
    private fun lireAvancement() {
        epg.enFond {
            val progression = runCatching { epg.liveProgress(profile) }
                .onFailure { Erreurs.noter("guides", "lire l'avancement des guides", it) }
                .getOrNull()
            runUi { montrerAvancement(progression) }
        }
    }

    private fun montrerAvancement(progression: GuideLiveStatus.Progression?) {
        // A result arriving after the loop has ended would otherwise show the bar again.
        if (!suiviActif) return
        etape.visibility = View.VISIBLE
        barre.visibility = View.VISIBLE
        // Determinate only with a known total: faits 12 of total 40 sets max 40, progress 12 and
        // the text "label : 12 sur 40"; a zero total falls back to indeterminate.
        if (progression != null && progression.total > 0) {
            barre.isIndeterminate = false
            barre.max = progression.total
            barre.progress = progression.faits
            etape.text = Tr.f("%1\$s : %2\$d sur %3\$d", progression.label, progression.faits, progression.total)
        } else {
            barre.isIndeterminate = true
            etape.text = Tr.t("Relecture des guides…")
        }
    }

    private fun cacherAvancement() {
        etape.visibility = View.GONE
        barre.visibility = View.GONE
    }

    /**
     * Step line under the indicator, hidden until montrerAvancement shows it during a followed
     * re-read.
     */
    private val etape = TextView(activity).apply {
        setTextColor(encreDouce); ui.textPx(this, 0.015f); includeFontPadding = false
        visibility = View.GONE
    }
    /**
     * Horizontal progress bar, shown and hidden together with etape.
     */
    private val barre = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        visibility = View.GONE
    }

    /**
     * Row of one button per Filtre value, rebuilt by construireFiltres whenever the active filter
     * changes.
     */
    private val filtres = ThemeColors.linearLayout(activity, LinearLayout.HORIZONTAL)
    /**
     * Search field; its generated id lets the filter buttons point nextFocusDownId at it.
     */
    private val champ = EditText(activity).apply {
        id = View.generateViewId()
        hint = Tr.t("🔍  Chercher une chaîne…")
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // No extract UI keeps a full-screen keyboard editor from covering the page; Done is
        // handled in brancherRecherche.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        setTextColor(encre); setHintTextColor(encreDouce)
        ui.textPx(this, 0.017f); includeFontPadding = false
        setPadding(ui.vw(0.008f), 0, ui.vw(0.008f), 0)
        background = fondChamp(false)
        // Border switches to the highlight colour, and thickens outside toon style, while focused,
        // via fondChamp.
        setOnFocusChangeListener { v, has -> v.background = fondChamp(has) }
    }
    private val liste = ListView(activity).apply {
        id = View.generateViewId()
        divider = null; dividerHeight = 0
        isVerticalScrollBarEnabled = false
        // Highlight of the focused row.
        selector = if (toon) ui.roundedBackground(Toon.JAUNE, 10f, ui.highlightColor(), 3)
        else ui.roundedBackground(ui.highlightSoftColor(), 10f, ui.highlightColor(), 2)
        // The list takes focus, never its rows, so the D-pad moves the selection and the selector
        // marks it; no focus is taken in touch mode.
        isFocusable = true; isFocusableInTouchMode = false; itemsCanFocus = false
        setBackgroundColor(Color.TRANSPARENT)
    }
    /**
     * Empty-list message laid over the list; montrerListe shows it only once loading has ended.
     */
    private val vide = TextView(activity).apply {
        setTextColor(encreDouce); ui.textPx(this, 0.018f); includeFontPadding = false
        visibility = View.GONE
        setPadding(ui.vw(0.01f), ui.vh(0.02f), ui.vw(0.01f), 0)
    }
    /**
     * Waiting row centred over the list until chargee hides it.
     */
    private val attenteListe = activity.ligneMascotte(
        TextView(activity).apply {
            setTextColor(Color.WHITE); ui.textPx(this, 0.017f); includeFontPadding = false
            text = Tr.t("Chargement des chaînes…")
        },
        ui.vh(0.012f),
    )

    // Right column: the selected channel's card
    internal val fiche = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
        setPadding(ui.vw(0.012f), 0, ui.vw(0.006f), ui.vh(0.02f))
    }
    /**
     * Not focusable itself, so D-pad focus lands on the card's controls, which versLaDroite looks
     * for inside fiche.
     */
    private val defilement = ScrollView(activity).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        isFocusable = false
        addView(fiche, FrameLayout.LayoutParams(-1, -2))
    }
    /**
     * Right column: the scrolling card with attenteFiche over it; zone() treats any focus inside
     * it as DROITE.
     */
    private val droite = FrameLayout(activity)

    /**
     * Set once on dismiss and never reset; delayed tasks and runUi check it so nothing touches the
     * views of a closed page.
     */
    internal var fermee = false

    // Last focused view inside the page, given focus back by rendreLeFocus.
    private var dernierFocus: View? = null

    // Every 2 s, gives the focus back when the page has lost it.
    private val controleFocus = object : Runnable {
        override fun run() {
            if (fermee) return
            // The rule gets whether any view has focus, whether the window has focus and whether
            // touch mode is on; a true result restores focus.
            val perdue = RegleMesChainesGuides.focusARendre(
                fenetre.currentFocus != null,
                fenetre.window?.decorView?.hasWindowFocus() == true,
                frame.view.isInTouchMode,
            )
            if (perdue) rendreLeFocus()
            // Reposts every 2000 ms until fermee is set or the dismissal removes all callbacks.
            handler.postDelayed(this, 2000)
        }
    }

    // --- List ---
    private val adaptateur = object : BaseAdapter() {
        // Item ids are positions, so they change whenever affichees is recomputed.
        override fun getCount() = affichees.size
        override fun getItem(i: Int) = affichees[i]
        override fun getItemId(i: Int) = i.toLong()
        // Reuses a row holding two TextViews, the name stretched with weight 1 and ellipsized,
        // then the state word coloured by couleurEtat; they are found by child index 0 and 1, so
        // that order must stay.
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            val ligne = affichees[i]
            val ligneVue = view as? LinearLayout ?: LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.touch(ui.vh(0.062f))
                setPadding(ui.vw(0.008f), ui.vh(0.006f), ui.vw(0.008f), ui.vh(0.006f))
                addView(TextView(activity).apply {
                    setTextColor(encre); ui.textPx(this, 0.017f); includeFontPadding = false
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(activity).apply {
                    ui.textPx(this, 0.015f); setTypeface(typeface, Typeface.BOLD)
                    includeFontPadding = false
                    maxLines = 1
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.vw(0.008f) })
            }
            (ligneVue.getChildAt(0) as TextView).text = ligne.nom
            (ligneVue.getChildAt(1) as TextView).apply {
                text = RegleMesChainesGuides.mot(ligne.etat)
                setTextColor(couleurEtat(ligne.etat))
            }
            // The current row is painted only while the list does not have
            // the focus; otherwise the list's selector shows it.
            ligneVue.background = if (ligne.id == idCourant && !liste.hasFocus())
                ui.roundedBackground(ui.highlightSoftColor(), 10f) else null
            return ligneVue
        }
    }

    /**
     * Debounced search: keeps the current row if it is still listed and does not take focus from
     * the field.
     */
    private val filtrerPlusTard = Runnable {
        if (!fermee) {
            recalculer()
            montrerListe(idCourant, false)
        }
    }

    /**
     * Reads idCourant when it runs, so only the row reached by the last selection move is loaded.
     */
    private val chargerPlusTard = Runnable { idCourant?.let { chargerFiche(it, false) } }

    // --- Open / close ---
    fun ouvrir() {
        // Saved before the dialog takes focus, so the dismiss listener can hand it back.
        avantFocus = activity.currentFocus
        // Must precede setContentView, as Dialog requires for window features.
        fenetre.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Left column: filters, search field, then a frame taking the remaining height that stacks
        // the list, empty message and waiting row.
        val listeOverlay = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(filtres, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.vh(0.01f) })
            addView(champ, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(0.056f))).apply {
                bottomMargin = ui.vh(0.01f)
            })
            addView(FrameLayout(activity).apply {
                addView(liste, FrameLayout.LayoutParams(-1, -1))
                addView(vide, FrameLayout.LayoutParams(-1, -2))
                addView(attenteListe, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        droite.addView(defilement, FrameLayout.LayoutParams(-1, -1))
        // Waiting row over the card, top left.
        droite.addView(attenteFiche, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            topMargin = ui.vh(0.01f)
            marginStart = ui.vw(0.012f)
        })
        // Indicator, step and progress bar above the columns; step and bar
        // stay hidden until a re-read is followed.
        val zone = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(indicateur.view, LinearLayout.LayoutParams(-2, -2))
            addView(etape, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.vh(0.004f) })
            addView(barre, LinearLayout.LayoutParams(-1, ui.vh(0.014f)).apply { topMargin = ui.vh(0.004f) })
        }
        val corps = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(zone, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.vh(0.008f) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(listeOverlay, LinearLayout.LayoutParams(ui.vw(0.38f), -1))
                addView(droite, LinearLayout.LayoutParams(0, -1, 1f))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // The two callbacks close the page and move focus into it; frame.back serves as the last
        // focus fallback throughout the page.
        frame = FullPageFrame(activity, Tr.t("Mes chaînes et leurs guides"), corps,
            { fermer() },
            { entrerDansLaPage() })
        fenetre.setContentView(frame.view)
        // Handlers are attached only now that frame exists, since construireFiltres and the key
        // handlers refer to frame.back.
        liste.adapter = adaptateur
        brancherListe()
        brancherRecherche()
        construireFiltres(filtre)
        // Back acts on the first press only, never on repeats, and is always consumed; retour
        // picks between going to the list and closing.
        fenetre.setOnKeyListener { _, key, ev ->
            when (key) {
                KeyEvent.KEYCODE_BACK -> { if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) retour(); true }
                else -> false
            }
        }
        fenetre.setOnDismissListener { fermerALaFin() }
        // Tracks the last focused view of the page for rendreLeFocus.
        frame.view.viewTreeObserver.addOnGlobalFocusChangeListener { _, nouveau ->
            if (nouveau != null && nouveau.isAttachedToWindow) dernierFocus = nouveau
        }
        // Window settings follow showing: full size, transparent background, and the keyboard
        // neither resizes the page nor opens on its own.
        showUnique(fenetre)
        fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        fenetre.window?.setLayout(-1, -1)
        fenetre.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // Focus starts on frame.back; chargee moves it to the list only if it is still there or
        // nowhere.
        frame.back.requestFocus()
        handler.postDelayed(controleFocus, 2000)
        // Loading starts last, once every view exists to receive the result.
        lireLesChaines()
    }

    private fun entrerDansLaPage() {
        versLaListe()
    }

    /**
     * Checked in this order: right column, then search field or filters, else the list, which also
     * covers focus on frame.back.
     */
    private fun zone() = when {
        droite.hasFocus() -> RegleMesChainesGuides.Zone.DROITE
        champ.hasFocus() || filtres.hasFocus() -> RegleMesChainesGuides.Zone.FILTRES
        else -> RegleMesChainesGuides.Zone.LISTE
    }

    private fun retour() {
        when (RegleMesChainesGuides.retour(zone())) {
            RegleMesChainesGuides.Retour.A_LA_LISTE -> versLaListe()
            RegleMesChainesGuides.Retour.FERMER -> fermer()
        }
    }

    /**
     * fermee prevents a second dismiss; a failing dismiss is caught by runCatching.
     */
    internal fun fermer() { if (!fermee) runCatching { fenetre.dismiss() } }

    // Runs on the UI thread, unless the page has closed meanwhile.
    internal fun runUi(action: () -> Unit) {
        // fermee is checked when the action runs, not when it is posted, so results posted just
        // before closing are dropped too.
        activity.runOnUiThread { if (!fermee) action() }
    }

    /**
     * One background task in two steps: channels first, shown at once (an error gives an empty
     * list), then propositions. The current card waits for the second step, since chargerFiche
     * stops while prep is null.
     */
    private fun lireLesChaines() {
        indicateur.enCours(Tr.t("Chargement des chaînes…"))
        epg.enFond {
            val chaines = runCatching {
                mesChainesEtGuides(epg, profile) { fermee }
            }.onFailure { Erreurs.noter("guides", "lire les chaînes et leurs guides", it) }
                .getOrDefault(emptyList())
            runUi { chargee(chaines) }
            val prep = runCatching { epg.preparerPropositions(profile) }
                .onFailure { Erreurs.noter("guides", "préparer les propositions", it) }.getOrNull()
            // Called even when preparing fails, so the indicator is hidden; prep then stays null
            // and the card's waiting row stays up.
            runUi { appliquerPreparation(prep) }
        }
    }

    /**
     * A start channel found in ligneDe picks the filter from its row's state; otherwise the
     * default filter is used.
     */
    private fun chargee(chaines: List<ChaineGuide>) {
        poser(chaines)
        attenteListe.visibility = View.GONE
        val depart = chaineDepart?.let { ligneDe[it] }
        filtre = depart?.etat?.let { RegleMesChainesGuides.filtrePour(it) }
            ?: RegleMesChainesGuides.FILTRE_PAR_DEFAUT
        construireFiltres(filtre)
        recalculer()
        // Focus goes to the list only if it has not been moved since opening: still on frame.back,
        // or nowhere.
        montrerListe(depart?.id, frame.back.hasFocus() || fenetre.currentFocus == null)
    }

    /**
     * Every change to toutes goes through here so parId, groupees and ligneDe are rebuilt from the
     * same list.
     */
    private fun poser(chaines: List<ChaineGuide>) {
        toutes = chaines
        parId = chaines.associateBy { it.ligne.id }
        groupees = RegleMesChainesGuides.regrouper(chaines.map { it.ligne })
        // Example: a grouped row with ids a and b gives a→row and b→row, so either id finds the
        // same row.
        ligneDe = groupees.flatMap { ligne -> ligne.ids.map { it to ligne } }.toMap()
    }

    /**
     * Recomputes affichees only; callers follow with montrerListe to refresh the adapter.
     */
    private fun recalculer() {
        affichees = RegleMesChainesGuides.liste(groupees, filtre, recherche, ::cleRecherche)
    }

    // Search key of a name, memoized per name.
    private fun cleRecherche(ligne: RegleMesChainesGuides.Ligne): String =
        clesNoms.getOrPut(ligne.nom) { RegleMesChainesGuides.cleRecherche(ligne.nom) }

    /**
     * Rebuilds the buttons from scratch; if focus was in the row, the new active button takes it
     * after layout via post, since the focused button was just removed.
     */
    private fun construireFiltres(actif: RegleMesChainesGuides.Filtre) {
        val racine = filtres.hasFocus()
        filtres.removeAllViews()
        RegleMesChainesGuides.Filtre.values().forEach { choix ->
            boutonModal(activity, ui, toon, RegleMesChainesGuides.mot(choix), choix == actif) { changerFiltre(choix) }
                .apply {
                    // Up leads to frame.back, down to the search field; no up target is set before
                    // frame exists.
                    nextFocusUpId = if (::frame.isInitialized) frame.back.id else View.NO_ID
                    nextFocusDownId = champ.id
                    filtres.addView(this, LinearLayout.LayoutParams(0, ui.touch(ui.vh(0.056f)), 1f).apply {
                        marginEnd = ui.vw(0.004f)
                    })
                    if (racine && choix == actif) post { if (!fermee) requestFocus() }
                }
        }
    }

    /**
     * Picking the active filter again does nothing; otherwise buttons, list and selection are
     * rebuilt, keeping the current row if still listed.
     */
    private fun changerFiltre(choix: RegleMesChainesGuides.Filtre) {
        if (choix == filtre) return
        filtre = choix
        construireFiltres(choix)
        recalculer()
        montrerListe(idCourant, false)
    }

    /**
     * Colour of the state word in each row; BON uses the normal ink.
     */
    private fun couleurEtat(etat: RegleMesChainesGuides.Etat) = when (etat) {
        RegleMesChainesGuides.Etat.SUR -> AppTheme.ink(Color.rgb(29, 158, 117))
        RegleMesChainesGuides.Etat.BON -> encre
        RegleMesChainesGuides.Etat.A_VERIFIER -> AppTheme.ink(Color.rgb(196, 112, 12))
        RegleMesChainesGuides.Etat.SANS_GUIDE -> AppTheme.ink(Color.rgb(192, 57, 43))
    }

    /**
     * Toon style keeps a 3-wide border and only changes its colour on focus; the other style also
     * widens the border from 1 to 3.
     */
    private fun fondChamp(focus: Boolean): GradientDrawable {
        if (toon) {
            return ui.roundedBackground(Color.WHITE, 10f, if (focus) ui.highlightColor() else Toon.ENCRE, 3)
        }
        return ui.roundedBackground(
            AppTheme.fill(Color.WHITE), 10f,
            if (focus) ui.highlightColor() else AppTheme.fill(Color.rgb(205, 212, 226)),
            if (focus) 3 else 1,
        )
    }

    /**
     * Refreshes the list, picks its selection and loads the matching card; donnerFocus decides
     * whether focus moves.
     */
    private fun montrerListe(idARetenir: String?, donnerFocus: Boolean) {
        adaptateur.notifyDataSetChanged()
        vide.text = Tr.t(
            if (recherche.isBlank()) "Aucune chaîne dans cette liste."
            else "Aucune chaîne ne correspond à la recherche."
        )
        // Hidden while attenteListe is visible, so the empty message never shows during the first
        // load.
        vide.visibility = if (affichees.isEmpty() && attenteListe.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        // Un id se résout vers la ligne groupée qui le contient.
        val cible = idARetenir?.let { ligneDe[it]?.id ?: it }
        var position = affichees.indexOfFirst { it.id == cible }
        // Example: a wanted row filtered out, or a null id, falls back to the first row; only an
        // empty list leaves -1.
        if (position < 0 && affichees.isNotEmpty()) position = 0
        if (position < 0) {
            // Clearing idFiche makes the next chargerFiche treat any card as not shown.
            idCourant = null; idFiche = null
            montrerMessage(Tr.t("Choisissez une chaîne pour la corriger"))
            if (donnerFocus) (filtres.getChildAt(0) ?: frame.back).requestFocus()
        } else {
            liste.setSelection(position)
            idCourant = affichees[position].id
            // Not forced, so a card already cached or shown is reused.
            chargerFiche(affichees[position].id, false)
            if (donnerFocus) liste.requestFocus()
        }
    }

    private fun montrerMessage(message: String) {
        fiche.removeAllViews()
        fiche.addView(TextView(activity).apply {
            text = message
            setTextColor(encreDouce); ui.textPx(this, 0.018f); includeFontPadding = false
        })
        attenteFiche.visibility = View.GONE
    }

    /**
     * Selected row: painted by the adapter and the one cards load for; set on selection and click,
     * cleared when the list is empty.
     */
    internal var idCourant: String? = null

    /**
     * With no rows, focus goes to the first filter button, or frame.back when there is none.
     */
    internal fun versLaListe() {
        if (affichees.isNotEmpty()) liste.requestFocus() else (filtres.getChildAt(0) ?: frame.back).requestFocus()
    }

    /**
     * Returns false when the card has nothing to focus, for example while it is still empty.
     */
    internal fun versLaDroite(): Boolean = ModalFocus.targets(fiche).firstOrNull()?.requestFocus() == true

    /**
     * Set by remettre and attribuer; read once on dismiss to start the re-read after the page has
     * closed.
     */
    private var guidesARelire = false

    private fun masquerClavier() {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(champ.windowToken, 0)
    }

    private fun brancherListe() {
        liste.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull guards positions beyond affichees after a recompute.
                val ligne = affichees.getOrNull(position) ?: return
                idCourant = ligne.id
                // Repaints rows so the current-row background follows while the list lacks focus.
                adaptateur.notifyDataSetChanged()
                // Short delay: the card is not loaded at every step of the selection.
                handler.removeCallbacks(chargerPlusTard)
                handler.postDelayed(chargerPlusTard, 150)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // A click loads at once, without the selection delay.
        liste.setOnItemClickListener { _, _, position, _ ->
            val ligne = affichees.getOrNull(position) ?: return@setOnItemClickListener
            idCourant = ligne.id
            chargerFiche(ligne.id, false)
        }
        // Repaints on focus change because getView paints the current row only while the list is
        // unfocused.
        liste.setOnFocusChangeListener { _, _ -> adaptateur.notifyDataSetChanged() }
        liste.setOnKeyListener { _, key, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                // These keys move into the card on the first press only, and are consumed even
                // when the card has nothing to focus.
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (ev.repeatCount == 0) versLaDroite()
                    true
                }
                // Up from the first row goes to the search field.
                KeyEvent.KEYCODE_DPAD_UP -> if (liste.selectedItemPosition <= 0) {
                    champ.requestFocus(); true
                } else false
                else -> false
            }
        }
    }

    private fun brancherRecherche() {
        champ.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Stored now, applied by filtrerPlusTard; each edit cancels the pending run, so
                // typing "fr" quickly filters once, 200 ms after the "r".
                recherche = editable?.toString() ?: ""
                handler.removeCallbacks(filtrerPlusTard)
                handler.postDelayed(filtrerPlusTard, 200)
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        champ.setOnEditorActionListener { _, action, ev ->
            if (action == EditorInfo.IME_ACTION_DONE || ev?.keyCode == KeyEvent.KEYCODE_ENTER) {
                masquerClavier()
                if (affichees.isNotEmpty()) liste.requestFocus()
                true
            } else false
        }
        champ.setOnKeyListener { _, key, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                // Up goes to the active filter's button, found by its index in Filtre.values(),
                // the order construireFiltres adds them in; frame.back if missing.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    masquerClavier()
                    (filtres.getChildAt(RegleMesChainesGuides.Filtre.values().indexOf(filtre))
                        ?: frame.back).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    masquerClavier()
                    if (affichees.isNotEmpty()) liste.requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Propositions prepared once after loading; null until then, or after a failure, in which case
     * no card is read.
     */
    private var prep: PreparationPropositions? = null

    private fun appliquerPreparation(p: PreparationPropositions?) {
        // Forced reload of the current row so its card is read now that propositions exist.
        prep = p
        indicateur.cacher()
        idCourant?.let { chargerFiche(it, true) }
    }

    // --- Right column: detail and actions ---
    private fun chaineDeLaLigne(id: String): ChaineGuide? {
        val chaine = parId[id] ?: return null
        return ligneDe[id]?.let { chaine.copy(ligne = it) } ?: chaine
    }

    /**
     * Shows a cached card at once, or reads it in the background. force skips only the
     * already-shown check and a cached card is still reused, so callers wanting a fresh read
     * remove the entry first, as attribuer and remettre do.
     */
    internal fun chargerFiche(id: String, force: Boolean) {
        val chaine = chaineDeLaLigne(id) ?: return
        // The card already shown stays as it is unless forced.
        if (!force && idFiche == id && fiches.containsKey(id)) return
        val fait = fiches[id]
        if (fait != null) {
            idFiche = id
            attenteFiche.visibility = View.GONE
            montrerFiche(chaine, fait)
            return
        }
        val p = prep
        // Reloading the same id keeps the old card under the waiting row; another id empties the
        // column first.
        if (idFiche != id) {
            fiche.removeAllViews()
            idFiche = null
        }
        attenteFiche.visibility = View.VISIBLE
        // Without propositions the waiting row stays until appliquerPreparation calls again.
        if (p == null) return
        val mine = ++generation
        epg.enFond {
            val lue = runCatching { ficheDeLaChaine(epg, profile, chaine, p) }
                .onFailure { Erreurs.noter("guides", "lire la fiche d'une chaîne", it) }
                .getOrNull()
                ?: FicheChaineGuide(null, chaine.origine, null, chaine.choisi, emptyList())
            runUi { appliquerFiche(mine, id, lue, chaine) }
        }
    }

    // Waiting row over the card.
    private val attenteFiche = activity.ligneMascotte(
        TextView(activity).apply {
            setTextColor(Color.WHITE); ui.textPx(this, 0.017f); includeFontPadding = false
            text = Tr.t("Chargement…")
        },
        ui.vh(0.012f),
    )

    /**
     * Drops a stale result, such as one tagged 5 when generation is 6, or one for a row the user
     * left; otherwise caches and shows it.
     */
    private fun appliquerFiche(forme: Int, id: String, lue: FicheChaineGuide, chaine: ChaineGuide) {
        if (forme != generation || idCourant != id) return
        fiches[id] = lue
        idFiche = id
        attenteFiche.visibility = View.GONE
        montrerFiche(chaine, lue)
    }

    // --- Actions ---
    internal fun renommer(chaine: ChaineGuide) {
        // On confirmation the list is reloaded around this row and the guide re-read is followed.
        OrganizationMenu.askRenameChannel(
            activity,
            epg.catalogStore.providerKey(profile),
            chaine.item.externalId,
            NomChaine.afficheBrut(chaine.item),
        ) {
            recharger(chaine.ligne.id)
            suivreRelecture()
        }
    }

    /**
     * Returns the channel to its automatic guide with messages sent to dit, marks guides for
     * re-read on close, drops its cached card, reloads around this row and puts focus back on the
     * list.
     */
    internal fun remettre(chaine: ChaineGuide) {
        remettreGuideAutomatique(activity, epg, profile, chaine.item, { message -> dit(message) }, false)
        guidesARelire = true
        fiches.remove(chaine.ligne.id)
        recharger(chaine.ligne.id)
        versLaListe()
    }

    /**
     * Patches local data at once instead of re-reading; the completion callback later drops the
     * cached card and reloads it if this row is still selected.
     */
    internal fun attribuer(chaine: ChaineGuide, essai: EpgManager.GuideEssai) {
        val idLigne = chaine.ligne.id
        val calculee = RegleMesChainesGuides.attribuer(toutes.map { it.ligne }, filtre, idLigne, recherche)
        appliquerChoixGuide(activity, epg, profile, chaine.item, essai,
            { message -> dit(message) },
            {
                runUi {
                    fiches.remove(idLigne)
                    // Forces a reload only when the user is still on this row.
                    if (idCourant == idLigne) chargerFiche(idLigne, true)
                }
            },
            false)
        guidesARelire = true
        // The choice applies to every channel of the grouped row.
        val ids = ligneDe[idLigne]?.ids ?: listOf(idLigne)
        val memesLignes = ids.toSet()
        // Example: row with ids a and b, guide chosen on a: both get the post-attribution line,
        // the trial's source as origin and choisi true, then the indexes are rebuilt.
        poser(toutes.map { etat ->
            if (etat.ligne.id in memesLignes) etat.copy(
                ligne = RegleMesChainesGuides.apresAttribution(etat.ligne),
                source = essai.source, choisi = true
            ) else etat
        })
        fiches.remove(idLigne)
        // The list and focus computed before the change are the ones shown.
        affichees = calculee.affichees
        montrerListe(calculee.focus, true)
    }

    /**
     * A guide picked on the opened page is applied only for the same channel, a reset there calls
     * remettre, and focus returns here once that page reports it is open.
     */
    internal fun chercherUnAutreGuide(chaine: ChaineGuide) {
        ouvrirPageGuidePasBon(
            HotePageGuidePasBon(
                activity,
                profile,
                { item: CatalogItem, suite: () -> Boolean -> epg.guidePasBon(profile, item, suite) },
                { chemin: String? -> cheminLogo(epg, chemin) },
                { fermee },
                { item: CatalogItem, essai: EpgManager.GuideEssai -> attribuerGuideSiMemeChaine(chaine, item, essai) },
                { _ -> remettre(chaine) },
                null,
                HotePageGuidePasBon::avantOuvertureParDefaut,
                { _: Any? -> runUi { rendreLeFocus() } },
                HotePageGuidePasBon::surFermeeParDefaut,
            ),
            chaine.item,
        )
    }

    private fun attribuerGuideSiMemeChaine(
        chaine: ChaineGuide,
        item: CatalogItem,
        essai: EpgManager.GuideEssai,
    ) {
        // Compared by externalId, so a choice made for another item is ignored.
        if (item.externalId == chaine.item.externalId) {
            attribuer(chaine, essai)
        }
    }

    /**
     * An error or empty result leaves the list as it is; otherwise data is replaced, cards cleared
     * and the list redrawn around idLigne without moving focus.
     */
    internal fun recharger(idLigne: String?) {
        epg.enFond {
            val chaines = runCatching {
                mesChainesEtGuides(epg, profile) { fermee }
            }.onFailure { Erreurs.noter("guides", "relire les chaînes et leurs guides", it) }.getOrNull()
            if (chaines != null && chaines.isNotEmpty()) runUi {
                appliquerChainesRechargees(chaines, idLigne)
            }
        }
    }

    private fun appliquerChainesRechargees(chaines: List<ChaineGuide>, idLigne: String?) {
        poser(chaines)
        fiches.clear()
        recalculer()
        montrerListe(idLigne, false)
    }

    internal fun dit(message: String) {
        indicateur.fini(message, FEEDBACK_MS)
    }

    // Focus held before the page opened, given back when it closes.
    private var avantFocus: View? = null

    /**
     * Fallback order: last focused view if still attached, shown and focusable; else the list when
     * it has rows; else the first filter button; else frame.back.
     */
    internal fun rendreLeFocus() {
        val cible = dernierFocus?.takeIf { it.isAttachedToWindow && it.isShown && it.isFocusable }
            ?: (liste.takeIf { affichees.isNotEmpty() } ?: filtres.getChildAt(0) ?: frame.back)
        cible.requestFocus()
    }

    companion object {
        /**
         * Milliseconds value passed to indicateur.fini with every dit message.
         */
        private const val FEEDBACK_MS = 12_000L
    }

    internal fun fermerALaFin() {
        fermee = true
        // Guides changed here are re-read once the page has closed.
        if (guidesARelire) {
            relireApresChoix(activity)
        }
        // Drops polling, focus check and debounced tasks, so none runs after closing.
        handler.removeCallbacksAndMessages(null)
        // Focus goes back to the view that had it before opening.
        val cible = avantFocus?.takeIf { it.isAttachedToWindow }
        cible?.requestFocus()
        surFermee()
    }
}

/** Ouvre « Mes chaînes et leurs guides », sur [chaineDepart] s'il est donné ; [surFermee] à la fermeture. */
fun ouvrirMesChainesGuides(
    activity: Activity,
    profile: ConnectionProfile,
    epg: EpgManager,
    chaineDepart: String?,
    surFermee: () -> Unit,
) {
    PageMesChainesGuides(activity, profile, epg, chaineDepart, surFermee).ouvrir()
}
