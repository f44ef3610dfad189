/*
 * Builds the screen for one actor: a round portrait and a card listing the subscription titles he
 * appears in. The view is built at once with placeholders. The photo lookup and the title search
 * then run in blocks passed to cadre.enFond, and their results are placed on screen in blocks
 * passed to cadre.surEcran. The liberee flag is set by liberer and is checked before those late
 * results touch the views, so a closed page is never filled in.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.SessionRecherche
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie

/**
 * Fiche d'un acteur : photo, puis la liste des titres de l'abonnement où il
 * joue. Un clic sur un titre ouvre sa fiche. Si [titresConnus] est fourni, la
 * liste n'est pas recherchée.
 */
class PageActeur(
    telephone: CadreTelephone,
    private val nom: String,
    private val photo: String?,
    private val titresConnus: List<Trouve>? = null,
) : PageTelephone(telephone) {

    /**
     * Read once from the page on top when this one is built, so the actor page keeps the section
     * of the page that opened it. It is null when there is no top page.
     */
    private val rubriqueDepart = telephone.pageDuHaut?.rubrique
    override fun getRubrique() = rubriqueDepart
    /**
     * Volatile because liberer writes it and the surEcran blocks read it, possibly from another
     * thread.
     */
    @Volatile private var liberee = false

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // --- Le portrait, rond : l'icône de profil s'affiche dès l'ouverture
        // et la photo la recouvre ensuite. ---
        val portrait = android.widget.FrameLayout(kit.context).apply {
            background = kit.rond(kit.p.ligne)
            clipToOutline = true
            addView(kit.icone(Icone.Forme.PERSONNE, kit.p.discret, 48f), FrameLayout.LayoutParams(
                kit.dp(48), kit.dp(48), Gravity.CENTER))
        }
        val image = android.widget.ImageView(kit.context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        }
        // The image is added after the person icon and fills the whole frame, so a loaded photo
        // covers the icon while an absent one leaves it visible.
        portrait.addView(image, FrameLayout.LayoutParams(-1, -1))
        val donnees = cadre.donnees
        // A non-blank photo given by the caller is loaded directly. Only when it is missing or
        // blank is a photo looked up by name, and only if cadre.donnees exists.
        if (photo != null && !photo.isBlank()) {
            donnees?.images?.load(photo, image)
        } else if (donnees != null) {
            cadre.enFond {
                val url = runCatching {
                    SessionRecherche(cadre.activity).use { it.photo(nom) }
                }.onFailure { Erreurs.noter("telephone", "lire la photo de l'acteur", it) }.getOrNull()
                // A failed lookup is logged and gives a null url, so the person icon stays in
                // place.
                cadre.surEcran { if (!liberee && url != null) donnees.images.load(url, image) }
            }
        }
        contenu.addView(portrait, kit.lpMarges(kit.dp(110), kit.dp(110), 0, 0, 0, 12, 0f)
            .also { it.gravity = Gravity.CENTER_HORIZONTAL })

        // --- Les titres de l'abonnement où il joue. ---
        val liste = kit.carte(0f)
        contenu.addView(liste, kit.lp(-1, -2, 0f))
        // This placeholder stays in the card until the surEcran block clears it. If cadre.donnees
        // is null, no search is started and the placeholder is never replaced.
        liste.addView(kit.indicateur(0f))
        cadre.donnees?.let { donneesTitres ->
            cadre.enFond {
                // Any non-null titresConnus, even an empty one, skips the search. A failed search
                // becomes an empty list, which shows the "no title" message.
                val titres = titresConnus ?: runCatching {
                    SessionRecherche(cadre.activity).use { it.titresActeur(donneesTitres.fournisseur, nom) }
                }.onFailure { Erreurs.noter("telephone", "lire les titres de l'acteur", it) }.getOrNull().orEmpty()
                cadre.surEcran {
                    if (liberee) return@surEcran
                    liste.removeAllViews()
                    if (titres.isEmpty()) liste.addView(Commun.vide(kit, Tr.t("Aucun titre de cet acteur dans votre abonnement.")))
                    // The summary drops a null year through listOfNotNull, giving for example
                    // "Série · 2019" or just "Film". A click opens the series or film page by id.
                    for (titre in titres) liste.addView(Commun.ligne(kit,
                        libelle = titre.titre,
                        sousLibelle = listOfNotNull(Tr.t(if (titre.genre == CatalogKind.SERIES) "Série" else "Film"), titre.annee).joinToString(" · "),
                        action = {
                            cadre.ouvrir(if (titre.genre == CatalogKind.SERIES) PageFicheSerie(cadre, titre.id)
                                else PageFicheFilm(cadre, titre.id))
                        },
                    ), kit.lp(-1, -2, 0f))
                }
            }
        }
        return Commun.pageDefilante(kit, Commun.enTeteRetour(kit, cadre, nom), contenu)
    }

    override fun liberer() {
        liberee = true
    }
}
