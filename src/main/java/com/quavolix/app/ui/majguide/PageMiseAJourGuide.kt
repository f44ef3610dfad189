/*
 * Shows a full-screen progress page for guide updates, laid over whatever the activity's content
 * view holds. The singleton finds the page among the content view's direct children, so opening,
 * the Back key and a remote finish all act on that one instance. Once opened, the page reads guide
 * states every 2 seconds on a background thread and passes the results back to the main thread.
 * RegleMiseAJourGuide.affichage turns them into the title, the subtitle, the bar fraction and the
 * per-source rows. The flags ferme and fini stop the polling, and closing gives focus back to the
 * tagged screens the page blocked.
 */
package com.quavolix.app.ui.majguide

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.quavolix.app.MainActivity
import com.quavolix.app.R
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.epgcore.GuideLiveStatus
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.son.MusiqueAttente
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.menage.BarreRayee
import com.quavolix.app.ui.menage.Echelle1280

/**
 * Page « mise à jour du guide » : posée par-dessus l'écran courant pendant la mise à jour des guides,
 * elle montre l'avancement source par source. Le son d'attente de [MusiqueAttente] est démarré à
 * l'ouverture et coupé à la fermeture.
 *
 * Les vues plein cadre taguées qui sont dessous restent visibles mais ne reçoivent plus le focus tant
 * que la page est ouverte ; leur état est rendu à la fermeture.
 */
object PageMiseAJourGuide {

    /**
     * Only direct children of the content view are checked, and the first page found wins. Null,
     * whether the content view is missing or no page is shown, means "not open" to every caller.
     */
    private fun trouver(activity: MainActivity): Page? {
        val decor = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<Page>().firstOrNull()
    }

    /**
     * Ouvre la page de mise à jour par-dessus l'écran, en refermant d'abord une page déjà ouverte.
     * [apresFermeture] est appelé quand l'utilisateur quitte la page par le bouton avant la fin de la
     * mise à jour.
     */
    fun ouvrir(activity: MainActivity, apresFermeture: () -> Unit) {
        // If there is no content view, nothing is added and apresFermeture can never run.
        val decor = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The old page carries the same tag that bloquerDessous looks for. Closing it first
        // restores the focusability it changed and removes it, so the new page neither blocks it
        // nor records an already-blocked state as the original one.
        trouver(activity)?.fermer()
        // The scale factor is derived from the content view's size at this moment, which
        // Echelle1280 turns into echelle.
        val page = Page(activity, decor.width, decor.height, apresFermeture)
        // Both -1 values are MATCH_PARENT, so the page covers the whole content view.
        decor.addView(page, ViewGroup.LayoutParams(-1, -1))
        // The page is attached before ouvrir, because bloquerDessous walks the content view's
        // children and skips only the page itself.
        page.ouvrir(decor)
    }

    /** Touche Retour : agit comme le bouton de la page si elle est présente ; vrai si elle a été trouvée. */
    fun retour(activity: MainActivity): Boolean {
        val page = trouver(activity) ?: return false
        // Back takes the same path as the button: before the end it closes and runs the
        // continuation, after the end it only closes.
        page.appuyer()
        return true
    }

    /** Termine la page à distance : si elle est ouverte, elle affiche l'état final au lieu de se fermer
     * (l'utilisateur la ferme au bouton) ; faux si la page n'est pas ouverte. */
    fun terminer(activity: MainActivity, impact: String): Boolean {
        val page = trouver(activity) ?: return false
        // Still true when the page had already been closed by the button, because a closed page is
        // removed and is then not found.
        page.terminer(impact)
        return true
    }

    // Une ligne par source : icône + nom + détail, suivie d'un filet. On les CONSERVE (et leurs icônes)
    // pour ne mettre à jour que les états à chaque relevé.
    class LigneVue(val vue: LinearLayout, val icone: IconeGuide, val nom: TextView, val detail: TextView)

    /**
     * The page's state and views, and its timed reading of guide states; continuer is the action
     * run when the user leaves before the end.
     */
    class Page(
        private val activity: MainActivity,
        ecranLargeur: Int,
        ecranHauteur: Int,
        private val continuer: () -> Unit
    ) : FrameLayout(activity) {

        private val ui = UiKit(activity)
        /**
         * Colours are chosen once when the page is built, so a theme change while it is open is
         * not reflected.
         */
        private val clair = !AppTheme.dark
        private val couleurTexte = if (clair) Color.rgb(20, 26, 42) else Color.rgb(238, 241, 248)
        private val couleurSecondaire = if (clair) Color.rgb(91, 100, 120) else Color.rgb(169, 178, 200)
        private val couleurLigne = if (clair) Color.rgb(221, 226, 238) else Color.rgb(38, 44, 69)
        private val accent = SettingsStore(activity).highlightColorInt()
        /**
         * Every px() and text size below is multiplied by this factor.
         */
        private val echelle = Echelle1280.de(activity, ecranLargeur, ecranHauteur)

        // État des guides issu du dernier relevé, et état de la page.
        private var sources: List<GuideLiveStatus.Source> = emptyList()
        /**
         * Second element of the pair returned by etatsDesGuides, kept so the final display in
         * terminer can reuse it.
         */
        private var fusionEnAttente = false
        /**
         * Set only by fermer and never reset, so a closed page cannot be reopened; a new page is
         * built each time.
         */
        private var ferme = false
        /**
         * Set by terminer: the polling stops and the button switches to closing without running
         * the continuation.
         */
        private var fini = false
        private val dessous = ArrayList<Pair<ViewGroup, Int>>()  // vues de dessous et leur focusabilité d'origine
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Holds the elapsedRealtime time at which a poll first saw startupBlocking false, and is
         * reset to 0 whenever blocking is seen again.
         */
        private var finBlocageMs = 0L                             // 0 = encore bloquant (démarrage)
        private val releve = object : Runnable {
            override fun run() {
                // Returning here without posting again is what ends the 2-second loop.
                if (ferme || fini || !isAttachedToWindow) return
                // L'état des guides est lu hors du fil principal.
                Thread {
                    // Any exception becomes null, and the page then keeps showing the last state
                    // it read.
                    val sourceSure = runCatching { activity.epgManager.etatsDesGuides(activity.activeProfile) }.getOrNull()
                    activity.runOnUiThread {
                        // Checked again because the page may have been closed, finished or
                        // detached while the thread was reading.
                        if (ferme || fini || !isAttachedToWindow) return@runOnUiThread
                        if (sourceSure != null) {
                            sources = sourceSure.first
                            fusionEnAttente = sourceSure.second
                            // Never the final state here: impact is empty and the finished flag is
                            // false.
                            afficher(RegleMiseAJourGuide.affichage(sources, fusionEnAttente, false), "")
                        }
                        // Example: a first non-blocking poll at 10000 ms sets finBlocageMs to
                        // 10000, and a poll at 14000 ms gives bloqueDepuis = 4000. While
                        // startupBlocking is true, bloqueDepuis stays 0.
                        val maintenant = SystemClock.elapsedRealtime()
                        if (activity.startupBlocking) {
                            finBlocageMs = 0L
                        } else if (finBlocageMs == 0L) finBlocageMs = maintenant
                        val bloqueDepuis = if (finBlocageMs != 0L) maintenant - finBlocageMs else 0L
                        if (RegleMiseAJourGuide.fermerSansFin(activity.startupBlocking, bloqueDepuis)) {
                            // This closing path never calls continuer, unlike the button before
                            // the end.
                            fermer()
                        }
                    }
                }.start()
                // Posted again from the main thread every 2000 ms, whether or not the background
                // read has returned.
                handler.postDelayed(this, 2000L)
            }
        }

        // Mesures sur une maquette 1280×720, mises à l'échelle de l'écran.
        private fun px(dp: Float) = (dp * echelle).toInt()
        private fun texte(sp: Float, couleur: Int) = TextView(activity).apply {
            // Sizes are given as a share of a 720-pixel height, so 40 becomes 40/720 and scales
            // with the screen.
            setTextColor(couleur); ui.textPx(this, sp / 720f)
            setTypeface(typeface, Typeface.BOLD)              // tous les textes en gras
            includeFontPadding = false
            ellipsize = TextUtils.TruncateAt.END
        }

        private val scene = SceneGuideVue(activity, clair)
        /**
         * With maxLines, the END ellipsize cuts text that runs too long.
         */
        private val titre = texte(40f, couleurTexte).apply { maxLines = 2 }
        private val sousTitre = texte(20f, couleurSecondaire).apply { maxLines = 2 }
        private val numero = texte(17f, couleurSecondaire).apply { maxLines = 1 }
        private val barre = BarreRayee(activity, couleurLigne, accent, 8f * echelle)
        private val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Capped at 270 model pixels; beyond that height the rows scroll.
         */
        private val defilement = ListeBornee(activity, px(270f)).apply {
            isFocusable = false          // la liste n'est PAS une cible : le bouton reste seul focusable
            // Together with isFocusable false, the D-pad cannot move into the rows, and the button
            // stays the only focus target.
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            isVerticalScrollBarEnabled = false
            addView(liste, ViewGroup.LayoutParams(-1, -2))
        }
        private val lignes = ArrayList<LigneVue>()
        private val bouton = texte(21f, Color.WHITE).apply {
            maxLines = 1; gravity = Gravity.CENTER
            isFocusable = true; isFocusableInTouchMode = true; isClickable = true
            setPadding(px(38f), px(22f), px(38f), px(22f))
            background = fondBouton(false)
            // A new background is built on each focus change, switching between the plain pill and
            // the ringed one.
            setOnFocusChangeListener { v, f -> v.background = fondBouton(f) }
            // Les flèches sont consommées : le focus reste sur le bouton.
            setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            }
            // Touch or OK goes through appuyer, the same path as Back.
            setOnClickListener { appuyer() }
        }
        private val note = texte(16f, couleurSecondaire).apply {
            maxLines = 2
            text = Tr.t("Le guide continue de se mettre à jour pendant que vous regardez la TV.")
        }

        init {
            // The same tag bloquerDessous searches for, so a later page would treat this one as a
            // screen to block.
            tag = "quavolix_ecran_devant"
            keepScreenOn = true                          // aucune veille ni économiseur pendant la mise à jour
            // A clickable full-frame view takes touches itself, so they do not reach the views
            // underneath.
            isClickable = true
            // Lets the button take focus before the frame itself.
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            setBackgroundColor(if (clair) Color.rgb(0xF4, 0xF6, 0xFB) else Color.rgb(0x0E, 0x11, 0x20))
            // Added first, so it is drawn behind the canvas with the texts.
            addView(scene, LayoutParams(-1, -1))

            // Voile plein cadre : logo en haut-gauche, hint de configuration en haut-droite.
            val voile = FrameLayout(activity)
            voile.addView(logo(), LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply {
                leftMargin = px(48f); topMargin = px(30f)
            })
            voile.addView(texte(17f, couleurSecondaire).apply {
                // The settings path hint for the guide destination, shown at the top right.
                maxLines = 1; text = CheminReglages.ici(DestinationReglage.GUIDE)
            }, LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { rightMargin = px(48f); topMargin = px(40f) })

            // Panneau sur la moitié droite du canevas.
            val panneau = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titre, LinearLayout.LayoutParams(-1, -2))
                addView(sousTitre, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(12f) })
                addView(numero, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(26f); bottomMargin = px(8f) })
                addView(barre, LinearLayout.LayoutParams(-1, px(16f)))
                addView(defilement, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(24f) })
                addView(bouton, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(20f) })
                addView(note, LinearLayout.LayoutParams(px(470f), -2).apply { topMargin = px(6f) })
            }
            // On the 1280×720 model the panel starts at x = 720 and is 500 wide, so it ends at
            // 1220, 60 from the right edge.
            voile.addView(panneau, LayoutParams(px(500f), -2, Gravity.START or Gravity.TOP).apply {
                leftMargin = px(720f); topMargin = px(140f)
            })

            // Canevas 1280×720 centré.
            addView(voile, LayoutParams(px(1280f), px(720f), Gravity.CENTER))
        }

        // États & textes de la page : calcul pur dans RegleMiseAJourGuide.affichage.
        private fun afficher(affichage: RegleMiseAJourGuide.Affichage, impact: String) {
            // Called from polls with impact empty, and from terminer with the real impact.
            scene.etape = affichage.etape
            val fusionnes = Tr.t("Les guides sont fusionnés.")
            titre.text = when (affichage.etape) {
                RegleMiseAJourGuide.Etape.TELECHARGEMENT -> Tr.t("Je mets le guide à jour…")
                RegleMiseAJourGuide.Etape.FUSION -> Tr.t("Je relie les programmes aux chaînes…")
                RegleMiseAJourGuide.Etape.FIN -> fusionnes
            }
            sousTitre.text = when (affichage.etape) {
                // Without a source in progress, which includes the first display with an empty
                // list, the subtitle reads "Préparation…".
                RegleMiseAJourGuide.Etape.TELECHARGEMENT -> if (affichage.enCoursNom != null)
                    Tr.f("%1\$s : %2\$s", affichage.enCoursNom, affichage.enCoursTexte)
                else Tr.t("Préparation…")
                RegleMiseAJourGuide.Etape.FUSION -> Tr.t("Les guides sont téléchargés.")
                // RegleMiseAJourGuide.sousTitreFin chooses the final subtitle from impact and the
                // two fallback texts.
                RegleMiseAJourGuide.Etape.FIN -> RegleMiseAJourGuide.sousTitreFin(impact, fusionnes,
                    Tr.t("Le programme de vos chaînes est à jour."))
            }
            // En fin : barre + numéro + note disparaissent (il n'y a plus rien de décompté), le texte et
            // le bouton s'imposent.
            val finie = affichage.etape == RegleMiseAJourGuide.Etape.FIN
            numero.visibility = if (finie) View.GONE else View.VISIBLE
            barre.visibility = if (finie) View.GONE else View.VISIBLE
            note.visibility = if (finie) View.GONE else View.VISIBLE
            // The counter text and fraction are still set at the end, even though they are hidden
            // then.
            numero.text = Tr.f("Guide %1\$d sur %2\$d", affichage.numero, affichage.total)
            // Converting to float before dividing keeps the fraction: 3 of 8 done gives 0.375
            // instead of 0.
            barre.setFraction(affichage.faits.toFloat() / affichage.total)
            bouton.text = Tr.t(if (finie) "OK" else "Continuer en arrière-plan")
            // The second argument is false at the end, which blanks the "en attente" detail on
            // waiting rows.
            montrerListe(affichage.lignes, !finie)
        }

        /** Bouton de la page : ferme la page ; avant la fin de la mise à jour, lance aussi l'action
         * différée. */
        fun appuyer() {
            // After the end, the button only closes, and continuer is not called.
            if (fini) {
                fermer()
                return
            }
            // Closing first removes the page and gives focus back to the views underneath before
            // the continuation runs.
            fermer()
            continuer()
        }

        /** Fin de la mise à jour : arrête le relevé, affiche l'état final et donne le focus au bouton.
         * Sans effet si la page est déjà fermée. */
        fun terminer(impact: String) {
            // After closing, the call has no effect; on a page that is already finished, it only
            // redraws with the new impact.
            if (ferme) return
            fini = true
            // Only the pending tick is cancelled; a read already running sees fini and drops its
            // result.
            handler.removeCallbacks(releve)
            // The final state is built from the last sources the polling read.
            afficher(RegleMiseAJourGuide.affichage(sources, fusionEnAttente, true), impact)
            bouton.requestFocus()
        }

        /** Ouvre la page : met l'écran de dessous hors focus, lance le son d'attente, affiche l'état
         * connu puis démarre le relevé périodique. */
        fun ouvrir(decor: ViewGroup) {
            // Underlying screens are blocked before the button asks for focus, so focus cannot
            // stay underneath.
            bloquerDessous(decor)
            // The "guide" key matches the one fermer passes to arreter.
            MusiqueAttente.demarrer(activity, "guide")
            // sources is still empty here, so this first display comes from an empty list.
            afficher(RegleMiseAJourGuide.affichage(sources, fusionEnAttente, false), "")
            bouton.requestFocus()
            // post rather than postDelayed, so the first read starts at once and later reads
            // follow every 2 seconds.
            handler.post(releve)   // premier relevé tout de suite
        }

        /** Ferme la page (coupe le son d'attente, arrête le relevé, rend le focus aux vues de dessous,
         * retire la vue). Idempotent. */
        fun fermer() {
            // The flag makes repeated calls harmless and also makes pending or running polls
            // return early.
            if (ferme) return
            ferme = true
            MusiqueAttente.arreter("guide")
            handler.removeCallbacks(releve)
            // Each blocked view gets back the exact focusability it had before ouvrir.
            for ((v, focus) in dessous) {
                v.descendantFocusability = focus
            }
            dessous.clear()
            (parent as? ViewGroup)?.removeView(this)
        }

        /** Met hors focus les autres vues plein cadre taguées du décor pendant que la page est ouverte.
         * Chaque vue mémorise son état pour le rendre à la fermeture. */
        private fun bloquerDessous(decor: ViewGroup) {
            // Only direct children of the content view are visited.
            for (i in 0 until decor.childCount) {
                val v = decor.getChildAt(i); if (v === this) continue
                // Only ViewGroups that carry the full-screen tag are blocked; other views keep
                // their focus.
                if (v !is ViewGroup || v.tag != "quavolix_ecran_devant") continue
                // The original value is saved before it is overwritten, so fermer can restore it.
                dessous.add(Pair(v, v.descendantFocusability))
                v.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        }

        /** Fond du bouton : pilule accent ; avec le focus, entourée d'un anneau blanc puis d'un anneau
         *  accent. */
        private fun fondBouton(selectionne: Boolean): LayerDrawable {
            // Layers from the outside in: when selected, accent, then white inset by 4, then
            // accent inset by 8, which gives a 4-pixel accent ring, a 4-pixel white ring and the
            // pill. Unselected, the two outer layers are transparent, so the pill keeps its size
            // and the button does not move.
            val ld = LayerDrawable(if (selectionne)
                arrayOf(pilule(accent), pilule(Color.WHITE), pilule(accent))
            else
                arrayOf(pilule(Color.TRANSPARENT), pilule(Color.TRANSPARENT), pilule(accent)))
            ld.setLayerInset(1, px(4f), px(4f), px(4f), px(4f))
            ld.setLayerInset(2, px(8f), px(8f), px(8f), px(8f))
            return ld
        }

        /**
         * A corner radius of 60 model pixels is larger than half the button's height, so the ends
         * are fully rounded.
         */
        private fun pilule(couleur: Int) = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = px(60f).toFloat(); setColor(couleur)
        }

        private fun logo(): View = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_quavolix); scaleType = ImageView.ScaleType.CENTER_INSIDE
            }, LinearLayout.LayoutParams(px(40f), px(40f)))
            addView(TextView(activity).apply {
                text = "TvZapeo"; setTextColor(couleurTexte)
                ui.textPx(this, 24f / 720f); setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = px(12f) })
        }

        /** (Re)construit ou met à jour la liste : une ligne par source avec son icône d'état, son nom et
         * son détail. Fait défiler la liste jusqu'à la ligne en cours. */
        private fun montrerListe(items: List<RegleMiseAJourGuide.Ligne>, enCoursDeMiseAJour: Boolean) {
            // Rows are rebuilt only when the count changes; otherwise the existing rows and their
            // icons are reused, and only their states and texts change.
            if (lignes.size != items.size) {                     // (re)création seulement si le nombre change
                liste.removeAllViews(); lignes.clear()
                items.forEach { _ ->
                    val v = nouvelleLigne(); lignes.add(v); liste.addView(v.vue)
                }
            }
            // If several rows are in progress, the last one wins the scroll target.
            var enCours: View? = null
            items.forEachIndexed { i, ligne ->
                val v = lignes[i]
                v.icone.setEtat(ligne.etat)
                v.nom.text = ligne.nom
                // En attente : « en attente » pendant la mise à jour, masqué à la fin.
                v.detail.text = when (ligne.etat) {
                    // Only waiting rows get a text of their own; every other state shows the
                    // rule's detail.
                    RegleMiseAJourGuide.EtatLigne.EN_ATTENTE -> if (enCoursDeMiseAJour) Tr.t("en attente") else ""
                    else -> ligne.detail
                }
                // An empty detail is hidden, so the row shrinks to the name alone.
                v.detail.visibility = if (v.detail.text.isEmpty()) View.GONE else View.VISIBLE
                // The scroll is posted after the loop because a row's top is known only after
                // layout.
                if (ligne.etat == RegleMiseAJourGuide.EtatLigne.EN_COURS) enCours = v.vue
            }
            // Défilement posté : la ligne n'a sa position qu'après la mise en page.
            enCours?.let { vue -> defilement.post { defilement.smoothScrollTo(0, vue.top) } }
        }

        /** Une ligne : icône d'état + nom / détail en dessous, suivie d'un filet. */
        private fun nouvelleLigne(): LigneVue {
            // Each row gets its own icon, which montrerListe later updates through setEtat.
            val icone = IconeGuide(activity, couleurLigne, accent)
            val nom = texte(21f, couleurTexte).apply { maxLines = 1 }
            val detail = texte(16f, couleurSecondaire).apply { maxLines = 1 }
            val milieu = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(nom, LinearLayout.LayoutParams(-1, -2))
                addView(detail, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(2f) })
            }
            val ligne = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, px(12f), 0, px(12f))
                addView(icone, LinearLayout.LayoutParams(px(28f), px(28f)))
                // Width 0 with weight 1 lets the text column take all the width left after the
                // icon.
                addView(milieu, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = px(16f) })
            }
            val vue = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(ligne, LinearLayout.LayoutParams(-1, -2))
                addView(View(activity).apply { setBackgroundColor(couleurLigne) },
                    LinearLayout.LayoutParams(-1, maxOf(px(2f), 1)))
            }
            return LigneVue(vue, icone, nom, detail)
        }
    }

    /** ScrollView dont la hauteur est bornée à [affichage] pixels : au-delà, la liste défile. */
    class ListeBornee(context: Context, private val affichage: Int)
        : ScrollView(context) {
        /**
         * The parent's height spec is replaced by AT_MOST affichage, so shorter content wraps and
         * taller content scrolls.
         */
        public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(affichage, View.MeasureSpec.AT_MOST))
    }
}
