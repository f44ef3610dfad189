/*
 * Injects sync-mode controls into the player info panel and builds the matching row on the
 * settings page. ajouterAuxInfos has construireLigne swap the panel's Close button for a
 * horizontal row: a try-another-mode button, a per-film choice button and Close itself. The first
 * two buttons are made by bouton to look like Close. Every click and dialog answer is routed
 * through son.protegerInterface. Dialog choices are forwarded to SynchroImageSon. ligneReglage
 * works from ReglageSynchroImageSon instead and clears the tunnel markings when the mode goes back
 * to automatic.
 */
package com.quavolix.app.synchroimageson

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.PageInfosLecteur
import com.quavolix.app.ui.settings.Libelles
import com.quavolix.app.ui.settings.Pal
import com.quavolix.app.ui.settings.SettingsPage
import com.quavolix.app.ui.settings.actionRow
import com.quavolix.app.ui.settings.choiceRow
import com.quavolix.app.vod.player.MarquageTunnel
import com.quavolix.app.vod.player.SonsRefuses

object LignesSynchroImageSon {

    /** Opacité des boutons qui n'ont pas le focus. */
    private const val ATTENUE = 0.55f

    /**
     * Remplace le bouton « Fermer » du panneau d'infos du lecteur par une rangée :
     * essai d'un autre mode, choix pour ce film, puis « Fermer ». Si la construction
     * échoue, le bouton « Fermer » est remis à sa place d'origine.
     */
    internal fun ajouterAuxInfos(
        panneau: PageInfosLecteur.Panneau,
        activity: Activity,
        son: SynchroImageSon,
        ef: () -> Unit
    ) {
        // The index and layout params are read before construction, because construireLigne
        // detaches Close and a failure partway through would lose them.
        val bouttonFermer = panneau.fermer
        val rang = panneau.vue.indexOfChild(bouttonFermer)
        val params = bouttonFermer.layoutParams
        val ok = son.protegerInterface {
            construireLigne(panneau, activity, son, ef)
        }
        // A false result means construction failed, possibly after Close was already moved, so it
        // is put back.
        if (!ok) {
            son.protegerInterface {
                replacerBouton(bouttonFermer, rang, panneau, params)
            }
        }
    }

    private fun replacerBouton(
        bouttonFermer: Button,
        rang: Int,
        panneau: PageInfosLecteur.Panneau,
        params: ViewGroup.LayoutParams
    ) {
        val parent = bouttonFermer.parent as? ViewGroup
        // If Close already sits inside the new row, it must be detached first. If it is still a
        // direct child of the panel, it is left where it is.
        if (parent != null && parent !== panneau.vue) {
            parent.removeView(bouttonFermer)
        }
        // A rang of -1 means Close was never a direct child of the panel, so there is no slot to
        // restore it to.
        if (bouttonFermer.parent == null && rang >= 0) {
            panneau.vue.addView(bouttonFermer, rang, params)
        }
    }

    private fun construireLigne(
        panneau: PageInfosLecteur.Panneau,
        activity: Activity,
        son: SynchroImageSon,
        ef: () -> Unit
    ) {
        // With no mode to display, the function returns before touching the panel, and Close stays
        // where it was.
        val synchro = son.choixAffiche() ?: return
        val bouttonFermer = panneau.fermer
        val rang = panneau.vue.indexOfChild(bouttonFermer)
        if (rang < 0) return
        val params = bouttonFermer.layoutParams
        // Close must leave the panel before being added to the row, since an Android view can have
        // only one parent.
        panneau.vue.removeView(bouttonFermer)
        val rangee = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val bouttonEssaye = bouton(activity, son, bouttonFermer, TextesSynchroImageSon.boutonEssai()) {
            // ef runs first. essayerAutreMode is then given a callback that opens the keep-it
            // question, and its answer is passed back through gf.
            ef(); son.essayerAutreMode { gf -> demanderGarder(activity, son, gf) }
        }
        val bouttonChoisir = bouton(
            activity, son, bouttonFermer, TextesSynchroImageSon.ligneFilm(synchro)
        ) {
            choisirModeFilm(activity, synchro, son, ef)
        }
        // Zero width with weight 1 on all three buttons splits the row into equal thirds.
        rangee.addView(bouttonEssaye, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        rangee.addView(bouttonChoisir, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            // The gap is half of Close's left padding, e.g. a padding of 24 px gives a 12 px gap.
            marginStart = bouttonFermer.paddingLeft / 2
        })
        rangee.addView(bouttonFermer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = bouttonFermer.paddingLeft / 2
        })
        // The row takes Close's former index and layout params, so the panel keeps its
        // arrangement.
        panneau.vue.addView(rangee, rang, params)
        for (v in listOf(bouttonEssaye, bouttonChoisir, bouttonFermer)) {
            // Alpha is set from the current focus first, because the listener only reacts to later
            // focus changes. This also replaces any focus listener Close already had.
            v.alpha = if (v.isFocused) 1f else ATTENUE
            v.setOnFocusChangeListener { vue, aFocus -> setFocusAlpha(vue, aFocus) }
        }
    }

    /** Bouton au même rendu que « Fermer » : fond, typo, couleurs, marges. */
    private fun bouton(
        activity: Activity,
        son: SynchroImageSon,
        bouttonFermer: Button,
        texte: String,
        ef: () -> Unit
    ): Button = Button(activity).apply {
        text = texte
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        // textSize is already in pixels, so passing it as PX avoids scaling it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, bouttonFermer.textSize)
        typeface = bouttonFermer.typeface
        setTextColor(bouttonFermer.textColors)
        gravity = bouttonFermer.gravity
        // Both the TextView and View minimums are cleared, so the height comes from the row.
        minHeight = 0
        minimumHeight = 0
        stateListAnimator = null
        elevation = 0f
        maxLines = 2
        // mutate() on a new drawable keeps this button's state changes from affecting Close's
        // background. A missing constantState leaves the button with no background.
        background = bouttonFermer.getBackground()?.constantState?.newDrawable()?.mutate()
        setPadding(
            bouttonFermer.paddingLeft,
            bouttonFermer.paddingTop,
            bouttonFermer.paddingRight,
            bouttonFermer.paddingBottom
        )
        setOnClickListener { son.protegerInterface(ef) }
    }

    /** Efface les marquages tunnel (titres en échec, sons refusés) au retour au mode automatique. */
    private fun effacerMarquageTunnel(page: SettingsPage) {
        val store = page.store
        // Each stored value is replaced by the result of apresReglage applied to the current
        // value.
        store.setTunnelTitresEnEchec(MarquageTunnel.INSTANCE.apresReglage(store.tunnelTitresEnEchec(), true))
        store.setTunnelSonsRefuses(SonsRefuses.INSTANCE.apresReglage(store.tunnelSonsRefuses(), true))
    }

    fun fenetreExplication(activity: Activity) {
        // Explanation paragraphs are separated by a blank line.
        DialogButtons.builder(activity)
            .setTitle(TextesSynchroImageSon.titreExplication())
            .setMessage(TextesSynchroImageSon.explication().joinToString("\n\n"))
            .setPositiveButton(TextesSynchroImageSon.fermer(), null)
            .show()
    }

    private fun demanderGarder(
        activity: Activity,
        son: SynchroImageSon,
        gf: (Boolean) -> Unit
    ) {
        // Both answers go through protegerInterface before reaching gf: true means keep, false
        // means not.
        DialogButtons.builder(activity)
            .setTitle(TextesSynchroImageSon.questionGarder())
            .setPositiveButton(TextesSynchroImageSon.oui()) { _, _ ->
                son.protegerInterface { gf(true) }
            }
            .setNegativeButton(TextesSynchroImageSon.non()) { _, _ ->
                son.protegerInterface { gf(false) }
            }
            .show()
    }

    private fun choisirModeFilm(
        activity: Activity,
        synchro: ModeSynchro,
        son: SynchroImageSon,
        ef: () -> Unit
    ) {
        // The order matters, because the tapped index from setItems is looked up in this list.
        val choix = listOf(ModeSynchro.TUNNEL, ModeSynchro.INTELLIGENT, ModeSynchro.AUTOMATIQUE)
        val etiquettes = choix.map { m ->
            if (m === ModeSynchro.AUTOMATIQUE) {
                // The automatic entry uses a "put back" label instead of its short name.
                TextesSynchroImageSon.remettreAutomatique()
            } else {
                TextesSynchroImageSon.nomCourt(m)
            }
        }
        DialogButtons.builder(activity)
            .setTitle(TextesSynchroImageSon.ligneFilm(synchro))
            .setItems(etiquettes.toTypedArray()) { _, index ->
                son.protegerInterface { ef(); son.choisirPourCeFilm(choix[index]) }
            }
            .setNegativeButton(TextesSynchroImageSon.fermer(), null)
            .show()
    }

    private fun setFocusAlpha(vue: View, aFocus: Boolean) {
        vue.alpha = if (aFocus) 1f else ATTENUE
    }

    fun ligneReglage(page: SettingsPage) {
        // The current mode is read through ReglageSynchroImageSon for the activity, not through a
        // player instance.
        val son = ReglageSynchroImageSon.pour(page.activity)
        // The text under the choice row describes the selected mode and is refreshed at each
        // change.
        val texteChoix = page.label(
            TextesSynchroImageSon.descriptionChoix(son.mode()),
            0.017f,
            false,
            Pal.MUTED
        ).apply { setPadding(0, page.ui.vh(0.006f), 0, 0) }
        page.choiceRow(
            TextesSynchroImageSon.titreReglage(),
            TextesSynchroImageSon.descriptionReglage(),
            ModeSynchro.values().map { m ->
                Pair(m, TextesSynchroImageSon.choix(m))
            },
            { son.mode() },
            { m ->
                son.choisir(m)
                // Only a return to automatic clears the tunnel markings. Choosing the other modes
                // leaves them in place.
                if (m == ModeSynchro.AUTOMATIQUE) {
                    effacerMarquageTunnel(page)
                }
                texteChoix.text = TextesSynchroImageSon.descriptionChoix(m)
            },
            Libelles.defaut(ReglageSynchroImageSon.origine(true)),
        )
        // The description is added after choiceRow so that it appears below it.
        page.body.addView(texteChoix)

        // Indique si le son est envoyé tel quel ou décodé, quand ce réglage peut être lu.
        (runCatching { page.store.ampDecoding() }).getOrNull()?.let { desactive ->
            val texte = if (desactive) {
                // A true value shows the "sent as is" text, and false shows the decoded text.
                TextesSynchroImageSon.sonEnvoyeTelQuel()
            } else {
                TextesSynchroImageSon.sonDecode()
            }
            page.body.addView(page.label(texte, 0.017f, true, Pal.CMUTED).apply {
                setPadding(0, page.ui.vh(0.006f), 0, 0)
            })
        }
        // The last row opens the same explanation dialog as fenetreExplication.
        page.actionRow(
            TextesSynchroImageSon.titreExplication(),
            null,
            TextesSynchroImageSon.ouvrir(),
        ) {
            fenetreExplication(page.activity)
        }
    }
}
