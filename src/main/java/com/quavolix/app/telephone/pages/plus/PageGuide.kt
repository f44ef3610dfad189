/*
 * Builds the phone's TV guide page: one list that shows either every channel with the show it is
 * airing now, or the guide of one opened channel. creerVue builds the views, then charger fetches
 * the channels and their current shows in the background. Opening a channel loads its guide the
 * same way; the list then scrolls to the show on air through a posted call to
 * scrollToNow. A tap on the "Regarder" row plays the channel in the TV section. A null
 * chaine means the channel list is current, and Back from a channel's guide returns to it.
 * Background results that arrive after liberer are dropped.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.PageTv
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository

import java.util.Locale


/**
 * Guide TV : les chaînes et leur émission en cours, puis le programme de la chaîne ouverte, placé
 * sur l'émission du moment. « Regarder » lance la chaîne dans l'onglet TV.
 */
class PageGuide(cadre: CadreTelephone) : PageTelephone(cadre) {
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    private val donnees = cadre.donnees

    private lateinit var contenu: LinearLayout
    private lateinit var liste: LinearLayout
    private lateinit var titreListe: TextView

    /** Volatile because liberer sets it while callbacks posted by background loads read it. */
    @Volatile private var liberee = false
    private var chaines: List<CatalogItem> = emptyList()
    /** Current show per channel externalId, for the channel list. */
    private var enCours: Map<String, TvRepository.EpgProgram> = emptyMap()
    private var chaine: CatalogItem? = null

    override fun creerVue(): View {
        contenu = kit.colonne()
        contenu.addView(
            Commun.section(kit, Tr.t("Chaînes")).also { titreListe = it },
            kit.lpMarges(-1, -2, 16, 0, 16, 0)
        )
        liste = kit.colonne().apply { setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16)) }
        contenu.addView(liste)
        charger()
        return Commun.pageDefilante(
            kit,
            Commun.enTeteRetour(kit, cadre, Tr.t("Guide TV"), RegleTheme.Rubrique.GUIDE, Icone.Forme.GUIDE),
            contenu
        )
    }

    /** charge en fond les chaînes et, pour les 60 premières, l'émission en cours */
    private fun charger() {
        val donnees = donnees ?: return
        liste.removeAllViews()
        liste.addView(kit.indicateur())
        cadre.enFond {
            // A failed load is logged and treated as an empty list, which montrerChaines shows as
            // the "no channel" message; a failed guide read only leaves the current shows out.
            val lues = runCatching { donnees.tv.channels(donnees.profile, null) }
                .onFailure { Erreurs.noter("telephone", "lire les chaînes du guide", it) }
                .getOrDefault(emptyList())
            val programmes = runCatching { donnees.tv.programmesEnCoursDeLaListe(donnees.profile, lues, lues.take(60)) }
                .onFailure { Erreurs.noter("telephone", "lire les émissions en cours", it) }
                .getOrDefault(emptyMap())
            cadre.surEcran {
                if (liberee) return@surEcran
                chaines = lues
                enCours = programmes
                montrerChaines()
            }
        }
    }

    private fun montrerChaines() {
        chaine = null
        titreListe.text = Tr.t("Chaînes").uppercase(Locale.getDefault())
        liste.removeAllViews()
        if (chaines.isEmpty()) {
            liste.addView(Commun.vide(kit, Tr.t("Aucune chaîne pour le moment.")))
            return
        }
        for (c in chaines) {
            val ligne = kit.rangee().apply {
                background = kit.fond(kit.p.surface, 16f)
                setPadding(kit.dp(10), kit.dp(8), kit.dp(10), kit.dp(8))
                minimumHeight = kit.dp(56)
                isClickable = true
            }
            ligne.addView(Commun.logo(kit, cadre, NomChaine.affiche(c), c.imageUrl, 40f))
            val textes = kit.colonne()
            textes.addView(kit.texte(NomChaine.affiche(c), 15f, 800))
            enCours[c.externalId]?.let {
                textes.addView(kit.texte("${Commun.heure(it.startMillis)}  ${it.title}", 12f, 600, kit.p.discret))
            }
            ligne.addView(textes, kit.lpMarges(0, -2, 12, 0, 0, 0, 1f))
            ligne.addView(kit.icone(Icone.Forme.CHEVRON_DROITE, kit.p.discret, 20f))
            ligne.setOnClickListener { ouvrirChaine(c) }
            liste.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 6))
        }
    }

    private fun ouvrirChaine(c: CatalogItem) {
        val donnees = donnees ?: return
        chaine = c
        titreListe.text = NomChaine.affiche(c).uppercase(Locale.getDefault())
        liste.removeAllViews()
        liste.addView(kit.indicateur())
        cadre.enFond {
            val progs = runCatching { donnees.tv.cachedEpg(donnees.profile, c) }
                .onFailure { Erreurs.noter("telephone", "lire le guide de la chaîne", it) }
                .getOrDefault(emptyList())
            cadre.surEcran {
                // A result for a channel that was closed or replaced meanwhile is dropped.
                if (liberee || chaine !== c) return@surEcran
                montrerGuide(c, progs)
            }
        }
    }

    /** le programme de la chaîne, dans l'ordre, l'émission en cours en accent */
    private fun montrerGuide(c: CatalogItem, progs: List<TvRepository.EpgProgram>) {
        liste.removeAllViews()
        liste.addView(
            kit.texte("‹ ${Tr.t("Toutes les chaînes")}", 14f, 800, kit.p.accent).apply {
                minHeight = kit.dp(44)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setOnClickListener { montrerChaines() }
            }
        )
        val regarder = kit.rangee().apply {
            background = kit.fond(kit.p.surface, 16f)
            setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
            isClickable = true
            addView(kit.icone(Icone.Forme.LECTURE, kit.p.accent, 18f))
            addView(kit.texte(Tr.t("Regarder"), 15f, 800), kit.lpMarges(0, -2, 10, 0, 0, 0, 1f))
            // ouvrirRubrique puts the TV page on top before pageDuHaut is read.
            setOnClickListener {
                cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
                (cadre.pageDuHaut as? PageTv)?.jouerAuDepart(c.externalId)
            }
        }
        liste.addView(regarder, kit.lpMarges(-1, -2, 0, 0, 0, 6))
        if (progs.isEmpty()) {
            liste.addView(Commun.vide(kit, Tr.t("Pas de guide pour cette chaîne.")))
            return
        }
        val triees = progs.sortedBy { it.startMillis ?: 0L }
        for (e in triees) {
            val ligne = kit.rangee().apply {
                background = kit.fond(kit.p.surface, 16f)
                setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
            }
            ligne.addView(
                kit.texte(Commun.heure(e.startMillis), 14f, 900, if (e.current) kit.p.accent else kit.p.discret),
                kit.lp(kit.dp(52), -2)
            )
            val corps = kit.colonne()
            corps.addView(kit.texte(e.title, 14f, 800, if (e.current) kit.p.accent else kit.p.texte, 2))
            if (e.description.isNotBlank()) {
                corps.addView(
                    kit.texte(e.description, 12f, 600, kit.p.discret, 2).apply { setPadding(0, kit.dp(2), 0, 0) }
                )
            }
            ligne.addView(corps, kit.lp(0, -2, 1f))
            liste.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 6))
        }
        // The two rows above the shows are counted so the index is that of the row in liste.
        val maintenant = triees.indexOfFirst { it.current }
        if (maintenant >= 0) liste.post { scrollToNow(this, maintenant + 2) }
    }

    /** le « retour » Android ramène du programme d'une chaîne à la liste des chaînes */
    override fun retour(): Boolean {
        if (chaine != null) { montrerChaines(); return true }
        return false
    }

    override fun liberer() {
        liberee = true
    }

    companion object {
        /** Fait défiler la page jusqu'à la ligne [index] de la liste : l'émission en cours. */
        @JvmStatic
        fun scrollToNow(page: PageGuide, index: Int) {
            if (page.liberee || page.chaine == null) return
            val ligne = page.liste.getChildAt(index) ?: return
            val defilement = page.contenu.parent as? ScrollView ?: return
            defilement.smoothScrollTo(0, page.liste.top + ligne.top)
        }
    }
}
