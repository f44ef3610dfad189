/*
 * Builds the top block of a media detail page once and then updates it in place. The constructor
 * assembles a backdrop (image, bottom fade, round back, favourite and send slots) above a row
 * holding the poster and the title, edit pencil and info lines. The owning page then calls montrer
 * to fill in media data, favori to reflect the favourite state, and crayon and poserEnvoi to
 * enable the optional actions. The containers created in init are kept, and each call replaces
 * only their children. The companion builds a separate, horizontally scrolling cast strip.
 */
package com.quavolix.app.telephone.pages.fiches

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.plus.PageActeur

/**
 * La partie haute commune des fiches : l'arrière-plan avec les boutons retour, favori et envoi, puis
 * l'affiche à gauche et, à droite, le titre, le crayon d'édition et les lignes d'infos.
 */
class HautFiche(
    private val cadre: CadreTelephone,
    private val kit: Kit,
    private val ratioLarge: Float,
    private val ratioHaut: Float,
    private val surFavori: () -> Unit,
) {
    /** La colonne du haut : arrière-plan, image + boutons, puis la zone des infos. */
    val vue: LinearLayout

    /**
     * Backdrop container whose child is replaced by every montrer call.
     */
    private val image = FrameLayout(kit.context)
    val titre: TextView = kit.texte("", 23f, 900, max = 3)
    /** Crayon d'édition, à droite du titre — caché par défaut. */
    private val crayon: TextView
    /** L'encadré des lignes d'infos. */
    val lignes: LinearLayout
    private val afficheZone = FrameLayout(kit.context)
    private val etoile: FrameLayout = kit.boutonRond(Icone.Forme.COEUR, Color.argb(0x66, 0, 0, 0), Color.WHITE,
        description = TextesFiche.ajouterAuxFavoris(), ef = surFavori)
    /**
     * The poster is 1.5 times as tall as it is wide, a 2:3 portrait. For example, ratioHaut = 100
     * gives a poster of kit.dp(100) by kit.dp(150).
     */
    private val hautAffiche: Int = kit.dp(ratioHaut * 1.5f)
    /** L'emplacement de l'envoi — juste à côté de l'étoile ; la page y pose le sien ([poserEnvoi]). */
    private val zoneEnvoi = FrameLayout(kit.context)

    init {
        val fond = FrameLayout(kit.context)
        fond.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val bas = android.view.View(kit.context).apply {
            background = kit.degrade(0, kit.p.fond)     // fondu vers la couleur de page
        }
        // The fade is 90 dp tall and pinned to the bottom edge, so only the lower part of the
        // backdrop blends into the page colour.
        fond.addView(bas, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(90), Gravity.BOTTOM))
        // Bouton retour dans l'image.
        fond.addView(kit.boutonRond(Icone.Forme.RETOUR, Color.argb(0x66, 0, 0, 0), Color.WHITE,
                description = TextesFiche.retour(), ef = { cadre.fermerPage() }),
            FrameLayout.LayoutParams(kit.dp(44), kit.dp(44), Gravity.TOP or Gravity.START).apply { setMargins(kit.dp(16), kit.dp(24), 0, 0) })
        // The star sits 16 dp from the end edge. The send slot added next uses an end margin of 68
        // = 16 + 44 + 8, so it lands just before the star with an 8 dp gap.
        fond.addView(etoile, FrameLayout.LayoutParams(kit.dp(44), kit.dp(44), Gravity.TOP or Gravity.END).apply { setMargins(0, kit.dp(24), kit.dp(16), 0) })
        // Emplacement de l'envoi, juste à côté de l'étoile (vide tant que la page n'y a rien posé).
        fond.addView(zoneEnvoi, FrameLayout.LayoutParams(kit.dp(44), kit.dp(44), Gravity.TOP or Gravity.END).apply { setMargins(0, kit.dp(24), kit.dp(68), 0) })
        val colonne = kit.colonne()
        // The backdrop spans the full width and is kit.dp(ratioLarge) tall.
        colonne.addView(fond, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(ratioLarge)))

        // ZONE DES INFOS : l'affiche à gauche, et la colonne des infos prend la place restante.
        val rangee = kit.rangee(); rangee.gravity = Gravity.BOTTOM
        rangee.setPadding(kit.dp(20), 0, kit.dp(20), 0)
        rangee.addView(afficheZone, kit.lp(kit.dp(ratioHaut), hautAffiche))
        val droiteInfos = kit.colonne()
        // TITRE + CRAYON d'édition (à droite) sur la même ligne, alignés en haut.
        val ligneTitre = kit.rangee(); ligneTitre.gravity = Gravity.TOP
        // Width 0 with weight 1 lets the title take all the space left of the 40 dp pencil, so a
        // long title wraps (up to 3 lines) instead of pushing the pencil out.
        ligneTitre.addView(titre, kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // GONE rather than INVISIBLE, so the pencil takes no room in the title line until
        // crayon(true, …) is called.
        crayon = kit.texte("✎", 20f, 900, kit.p.accent).apply {
            gravity = Gravity.CENTER; isClickable = true; visibility = View.GONE
        }
        ligneTitre.addView(crayon, kit.lpMarges(kit.dp(40), kit.dp(40), gauche = 6))
        droiteInfos.addView(ligneTitre)
        // Les lignes d'infos, remplies par [montrer].
        lignes = kit.colonne()
        droiteInfos.addView(lignes)
        // Width 0 with weight 1 makes the info column fill what remains to the right of the
        // poster, after a 14 margin.
        rangee.addView(droiteInfos, kit.lpMarges(0, ViewGroup.LayoutParams.WRAP_CONTENT, gauche = 14, pondere = 1f))
        // Marge haute négative : l'affiche remonte sur l'arrière-plan.
        colonne.addView(rangee, kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, haut2 = -(0.78f * ratioHaut).toInt()))
        // With ratioHaut = 100, the info row was given a top margin of -78 against a poster height
        // of kit.dp(150), so the upper part of the poster overlaps the backdrop.
        vue = colonne
    }

    /** Crayon d'édition : affiché ou caché, et son action au clic. */
    fun crayon(visible: Boolean, surClic: () -> Unit) {
        crayon.visibility = if (visible) View.VISIBLE else View.GONE
        // Each call replaces the previous listener, so only the latest surClic runs. The listener
        // is set even when the pencil is hidden.
        crayon.setOnClickListener { surClic() }
    }

    /**
     * Redraws the heart in the star button, coloured RegleTheme.Rubrique.FAVORIS when estFavori
     * and white otherwise. This happens only if the button's first child is an ImageView;
     * otherwise the icon is left unchanged.
     */
    fun favori(estFavori: Boolean) {
        (etoile.getChildAt(0) as? android.widget.ImageView)?.setImageDrawable(
            Icone(Icone.Forme.COEUR, if (estFavori) RegleTheme.Rubrique.FAVORIS else Color.WHITE, 2.2f, estFavori)
        )
        // The star's click still runs the same surFavori, so the page must call favori after
        // toggling for the icon and the spoken action (add or remove) to stay in step.
        etoile.contentDescription = if (estFavori) TextesFiche.retirerDesFavoris() else TextesFiche.ajouterAuxFavoris()
    }

    /** Les données du média : le titre, l'image de l'arrière-plan, l'affiche et les lignes d'infos. */
    fun montrer(typeMedia: String, image: String?, affiche: String?, lignesBas: List<String>) {
        // The title text is the typeMedia argument, which is also passed to Commun.affiche below.
        titre.text = typeMedia
        // Clearing first makes repeated montrer calls replace the backdrop instead of stacking
        // views.
        this.image.removeAllViews()
        // The backdrop falls back to affiche only when image is null; a blank but non-null image
        // string is still used.
        this.image.addView(Commun.affiche(kit, cadre, typeMedia, image ?: affiche, 0f, false),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // L'affiche qui déborde sur l'arrière-plan (élevée pour passer au-dessus de l'image).
        afficheZone.removeAllViews()
        val vueAffiche = Commun.affiche(kit, cadre, typeMedia, affiche)
        // The 8 dp elevation draws the poster above the backdrop it overlaps through the negative
        // margin.
        vueAffiche.elevation = kit.dp(8).toFloat()
        afficheZone.addView(vueAffiche, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // LIGNES D'INFOS : les lignes vides sont ignorées, la première est plus grande et plus grasse.
        lignes.removeAllViews()
        // Only non-blank lines survive. For example, ["2021", " ", "Drame"] becomes ["2021",
        // "Drame"].
        val toutesLesLignes = mutableListOf<String>()
        lignesBas.forEach {
            if (!it.isBlank()) toutesLesLignes.add(it)
        }
        // Index 0 ("2021" above) is drawn at 13 sp, weight 700; later lines ("Drame") at 11 sp,
        // weight 600. All are capped at 2 lines.
        toutesLesLignes.forEachIndexed { i, morceau ->
            lignes.addView(kit.texte(morceau, if (i == 0) 13f else 11f, if (i == 0) 700 else 600, kit.p.discret, max = 2).apply {
                setPadding(0, kit.dp(3), 0, 0)
            })
        }
    }

    /** La page pose ICI l'envoi, juste à côté de l'étoile dans l'image. */
    fun poserEnvoi(vue: View) {
        // Any previously posed send view is dropped. The next line detaches the new view from its
        // old parent, since Android throws if a view that still has a parent is added elsewhere.
        zoneEnvoi.removeAllViews()
        (vue.parent as? ViewGroup)?.removeView(vue)
        zoneEnvoi.addView(vue, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    companion object {
        /** Une bande “ACTEURS” en défilement horizontal ; un clic ouvre la page de l'acteur.
         *  @param envoi un bouton “Envoyer…”, posé à côté du titre de la bande. */
        fun acteurs(cadre: CadreTelephone, kit: Kit, acteurs: List<PersonneFiche>, envoi: View? = null): View {
            // There is no end padding here, so the strip scrolls to the screen edge; the list row
            // carries the 20 dp end padding instead.
            val bande = kit.colonne().apply { setPadding(kit.dp(20), kit.dp(6), 0, kit.dp(12)) }
            // Titre “ACTEURS” à gauche, le bouton d'ENVOI juste à côté.
            val ligneTitre = kit.rangee()
            ligneTitre.addView(kit.texte(TextesFiche.acteurs(), 16f, 900))
            // The send view is detached from any previous parent before being added, because a
            // View can have only one parent.
            if (envoi != null) {
                (envoi.parent as? ViewGroup)?.removeView(envoi)
                ligneTitre.addView(envoi, kit.lpMarges(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gauche = 20))
            }
            bande.addView(ligneTitre, kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, bas = 8))
            // An empty cast returns early with a placeholder text and no scroll view.
            if (acteurs.isEmpty()) { bande.addView(kit.texte(TextesFiche.pasDActeurs(), 13f, 600, kit.p.discret)); return bande }
            val defile = HorizontalScrollView(kit.context).apply { isHorizontalScrollBarEnabled = false }
            val liste = kit.rangee().apply { gravity = Gravity.TOP; setPadding(0, 0, kit.dp(20), 0) }
            // Each card opens a PageActeur built from that actor's name and photo.
            acteurs.forEach { a ->
                val carte = kit.colonne().apply { gravity = Gravity.CENTER_HORIZONTAL; isClickable = true; setOnClickListener { cadre.ouvrir(PageActeur(cadre, a.nom, a.photo)) } }
                // La vraie PHOTO si fournie, sinon le portrait (silhouette).
                val portrat = FrameLayout(kit.context).apply { background = kit.rond(kit.p.ligne); clipToOutline = true }
                // The silhouette is added first, so it stays beneath the photo view and remains
                // visible when no image gets drawn.
                portrat.addView(kit.icone(Icone.Forme.PERSONNE, kit.p.discret, taille = 28f), FrameLayout.LayoutParams(kit.dp(28), kit.dp(28), Gravity.CENTER))
                // A null or blank photo skips the ImageView entirely and keeps just the
                // silhouette.
                if (!a.photo.isNullOrBlank()) {
                    val vuePhoto = android.widget.ImageView(kit.context).apply { scaleType = android.widget.ImageView.ScaleType.CENTER_CROP }
                    portrat.addView(vuePhoto, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // If donnees or images is null, nothing is loaded and the empty ImageView
                    // leaves the silhouette showing.
                    cadre.donnees?.images?.load(a.photo, vuePhoto)
                }
                carte.addView(portrat, kit.lp(kit.dp(60), kit.dp(60)))
                // Le nom, sur 2 lignes au plus.
                val nom = kit.texte(a.nom, 11f, 700, max = 2).apply { gravity = Gravity.CENTER; setPadding(0, kit.dp(5), 0, 0) }
                carte.addView(nom, kit.lp(kit.dp(62), ViewGroup.LayoutParams.WRAP_CONTENT))
                // The card is 62 wide (portrait 60, name 62), with a 14 gap before the next card.
                liste.addView(carte, kit.lpMarges(kit.dp(62), ViewGroup.LayoutParams.WRAP_CONTENT, droite = 14))
            }
            // HorizontalScrollView accepts a single child, hence the one row that holds every
            // card.
            defile.addView(liste)
            bande.addView(defile, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return bande
        }
    }
}
