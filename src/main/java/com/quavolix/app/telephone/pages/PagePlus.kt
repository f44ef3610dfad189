/*
 * Builds the root "Plus" page of the phone interface. It is a scrolling column with a title, a
 * card for the active profile and its licence state, a two-column grid of section tiles and a quit
 * button. creerVue builds these views once, keeps the grid container in grille and fills it
 * through remplir. montree calls remplir again each time the page is shown, so the unread-message
 * badge is recounted. Each tile holds a lambda that opens its page through cadre.ouvrir. Profile
 * and message reads are wrapped in runCatching, so a failure is logged through Erreurs.noter and
 * the page still draws.
 */
package com.quavolix.app.telephone.pages

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.licence.EtatLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.BoiteMessages
import com.quavolix.app.profils.Profils
import com.quavolix.app.profils.ProfilsGestion
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.plus.PageCeSoir
import com.quavolix.app.telephone.pages.plus.PageFavoris
import com.quavolix.app.telephone.pages.plus.PageGuide
import com.quavolix.app.telephone.pages.plus.PageHistorique
import com.quavolix.app.telephone.pages.plus.PageMessages
import com.quavolix.app.telephone.pages.plus.PageRecherche
import com.quavolix.app.telephone.pages.plus.PageReplay
import com.quavolix.app.telephone.reglages.PageReglages

/**
 * Page Plus : carte du profil actif avec bouton Changer, grille des
 * rubriques (Replay, Guide, Ce soir, ...) et bouton pour quitter
 * l'application.
 */
class PagePlus(cadre: CadreTelephone) : PageTelephone(cadre) {

    override fun getRubrique() = RegleNavigation.Rubrique.PLUS
    override fun getRacine() = true

    /**
     * Assigned inside creerVue. Until then any access throws, which is why montree checks
     * isInitialized before calling remplir.
     */
    private lateinit var grille: LinearLayout

    /**
     * Describes one grid tile. A badge of zero or less draws nothing, and ouvrir runs when the
     * tile is tapped.
     */
    data class Rubrique(
        val nom: String,
        val couleur: Int,
        val forme: Icone.Forme,
        val badge: Int,
        val ouvrir: () -> Unit,
    )

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            // Titre de page.
            addView(
                kit.texte(Tr.t("Plus"), 26f, 900)
                    .apply { setPadding(kit.dp(20), kit.dp(26), kit.dp(20), kit.dp(10)) },
            )

            // Carte du profil : avatar (initiale), nom, etat licence, bouton Changer.
            addView(carteProfil(), kit.lpMarges(-1, -2, 16, 4, 16))

            // Grille des rubriques, deux par rangée.
            grille = kit.colonne().apply { setPadding(kit.dp(16), kit.dp(14), kit.dp(16), kit.dp(16)) }
            // The grid is added empty so that it sits between the profile card and the quit
            // button. remplir fills it later without changing where it sits.
            addView(grille)

            // Quitter l'application.
            addView(
                kit.bouton(Tr.t("Quitter l’application"), false) { cadre.quitter() },
                kit.lpMarges(-1, -2, 16, 8, 16, 24),
            )
            // Must come after grille is assigned above. Calling remplir earlier would throw
            // UninitializedPropertyAccessException on the lateinit field.
            remplir()
        }
        /**
         * The column is wrapped in a ScrollView so it can be taller than the screen. A ScrollView
         * takes a single child, which is why everything goes into contenu.
         */
        return ScrollView(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            addView(contenu)
        }
    }

    override fun montree() {
        // Rafraichit le badge Messages au retour sur la page.
        if (::grille.isInitialized) remplir()
    }

    private fun carteProfil(): LinearLayout = kit.carte(20f, false).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(kit.dp(14), kit.dp(14), kit.dp(14), kit.dp(14))
        // Picks the profile whose id matches the active id. The result is null if no profile
        // matches, or if reading throws, in which case the error is logged.
        val profil = runCatching {
            Profils.liste(kit.context).firstOrNull { it.id == Profils.idActif(kit.context) }
        }
            .onFailure { Erreurs.noter("telephone", "lire le profil actif", it) }
            .getOrNull()
        // With no profile the name is empty and the avatar shows "?". A profile named "salon"
        // shows "S".
        val nom = profil?.let { Profils.nomAffiche(it) }.orEmpty()
        // Avatar : pastille colorée avec l'initiale du profil.
        addView(
            kit.texte(
                nom.take(1).uppercase().ifBlank { "?" },
                22f, 900, RegleTheme.rgb(0x1A1206),
            ).apply {
                gravity = Gravity.CENTER
                background = kit.rond(RegleTheme.Rubrique.PROFIL)
            },
            kit.lp(kit.dp(50), kit.dp(50)),
        )
        // Nom + état de la licence (pastille colorée).
        val etat = LicenceApp.etatConnu(kit.context)
        // Green (kit.p.ok) is used only for ACTIVE or ESSAI. A null state or any other situation
        // falls to amber, with a lighter shade on the dark theme.
        val couleurEtat = if (etat?.situation == EtatLicence.Situation.ACTIVE ||
            etat?.situation == EtatLicence.Situation.ESSAI
        ) {
            kit.p.ok
        } else {
            RegleTheme.rgb(if (kit.p.sombre) 0xF5A524 else 0xB45309)
        }
        // The zero width with weight 1 lets the name column take the remaining space, which pushes
        // the Changer button to the end of the card.
        addView(
            kit.colonne().apply {
                addView(kit.texte(nom, 17f, 900))
                addView(
                    kit.rangee().apply {
                        addView(
                            View(kit.context).apply { background = kit.rond(couleurEtat) },
                            kit.lp(kit.dp(8), kit.dp(8)),
                        )
                        addView(
                            kit.texte(
                                EcransLicence.texteEtat(etat),
                                12f, 700, couleurEtat,
                            ),
                            kit.lpMarges(-2, -2, 6),
                        )
                    },
                    kit.lpMarges(-2, -2, 0, 2),
                )
            },
            kit.lpMarges(0, -2, 12, pondere = 1f),
        )
        // Bouton Changer : choix du profil.
        addView(
            kit.texte(Tr.t("Changer"), 13f, 800).apply {
                gravity = Gravity.CENTER
                minHeight = kit.dp(40)
                setPadding(kit.dp(14), 0, kit.dp(14), 0)
                background = kit.fond(Color.TRANSPARENT, 20f, kit.p.ligne)
                isClickable = true
                // The tap hands profile choice to ProfilsGestion with the activity. The card is
                // built only in creerVue; montree refreshes only the grid.
                setOnClickListener { ProfilsGestion.choisirProfil(cadre.activity) }
            },
        )
    }

    /**
     * A FrameLayout is used so the badge can overlay the top-end corner of the tile's column.
     * contentDescription gives the tile its name for accessibility services.
     */
    private fun caseRubrique(r: Rubrique): FrameLayout = FrameLayout(kit.context).apply {
        background = kit.fond(kit.p.surface, 20f)
        elevation = kit.dp(2).toFloat()
        minimumHeight = kit.dp(92)
        isClickable = true
        contentDescription = r.nom
        setOnClickListener { r.ouvrir() }
        addView(
            kit.colonne().apply {
                setPadding(kit.dp(14), kit.dp(14), kit.dp(14), kit.dp(14))
                // Icône dans une pastille colorée.
                addView(
                    FrameLayout(kit.context).apply {
                        background = kit.rond(r.couleur)
                        addView(
                            kit.icone(r.forme, Color.WHITE, 22f),
                            FrameLayout.LayoutParams(
                                kit.dp(22),
                                kit.dp(22),
                                Gravity.CENTER,
                            ),
                        )
                    },
                    kit.lp(kit.dp(44), kit.dp(44)),
                )
                addView(
                    kit.texte(r.nom, 16f, 900)
                        .apply { setPadding(0, kit.dp(10), 0, 0) },
                )
            },
            FrameLayout.LayoutParams(-1, -2),
        )
        // The badge appears only for a positive count. With 3 unread it shows "3" in an accent
        // pill at least 24dp wide, and the pill widens for longer numbers.
        if (r.badge > 0) {
            addView(
                kit.texte(r.badge.toString(), 12f, 900, Color.WHITE).apply {
                    gravity = Gravity.CENTER
                    minWidth = kit.dp(24)
                    setPadding(kit.dp(6), 0, kit.dp(6), 0)
                    background = kit.fond(kit.p.accent, 12f)
                },
                FrameLayout.LayoutParams(-2, kit.dp(24), Gravity.TOP or Gravity.END).apply {
                    setMargins(0, kit.dp(12), kit.dp(12), 0)
                },
            )
        }
    }

    private fun remplir() {
        // On failure the count defaults to 0, so the Messages badge is hidden rather than the page
        // failing.
        val nonLus = runCatching { BoiteMessages.nonLus(kit.context) }
            .onFailure { Erreurs.noter("telephone", "compter les nouveaux messages", it) }
            .getOrDefault(0)
        val rubriques = listOf(
            Rubrique(Tr.t("Replay"), RegleTheme.Rubrique.REPLAY, Icone.Forme.REPLAY, 0) { cadre.ouvrir(PageReplay(cadre)) },
            Rubrique(Tr.t("Guide TV"), RegleTheme.Rubrique.GUIDE, Icone.Forme.GUIDE, 0) { cadre.ouvrir(PageGuide(cadre)) },
            Rubrique(Tr.t("Ce soir"), RegleTheme.Rubrique.CE_SOIR, Icone.Forme.CE_SOIR, 0) { cadre.ouvrir(PageCeSoir(cadre)) },
            Rubrique(Tr.t("Recherche"), RegleTheme.Rubrique.RECHERCHE, Icone.Forme.RECHERCHE, 0) { cadre.ouvrir(PageRecherche(cadre)) },
            Rubrique(Tr.t("Favoris"), RegleTheme.Rubrique.FAVORIS, Icone.Forme.FAVORIS, 0) { cadre.ouvrir(PageFavoris(cadre)) },
            Rubrique(Tr.t("Historique"), RegleTheme.Rubrique.HISTORIQUE, Icone.Forme.HISTORIQUE, 0) { cadre.ouvrir(PageHistorique(cadre)) },
            Rubrique(Tr.t("Messages"), RegleTheme.Rubrique.MESSAGES, Icone.Forme.MESSAGES, nonLus) { cadre.ouvrir(PageMessages(cadre)) },
            Rubrique(Tr.t("Réglages"), RegleTheme.Rubrique.REGLAGES, Icone.Forme.REGLAGES, 0) { cadre.ouvrir(PageReglages(cadre)) },
        )
        // Needed because remplir runs again on every montree. Without it the rows would pile up
        // under the old ones.
        grille.removeAllViews()
        // chunked(2) turns the 8 tiles into 4 rows. Only rows after the first get a 12dp top
        // margin, and only the second tile in a row gets a 12dp start margin. If the count were
        // odd, the last tile would fill its row alone because of weight 1.
        rubriques.chunked(2).forEachIndexed { i, rangeeR ->
            grille.addView(
                kit.rangee().apply {
                    rangeeR.forEachIndexed { j, r ->
                        addView(
                            caseRubrique(r),
                            kit.lpMarges(0, -2, if (j == 0) 0 else 12, pondere = 1f),
                        )
                    }
                },
                kit.lpMarges(-1, -2, 0, if (i == 0) 0 else 12),
            )
        }
    }
}
