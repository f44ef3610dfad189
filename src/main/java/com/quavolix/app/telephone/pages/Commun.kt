/*
 * Builds the shared view pieces that phone pages assemble: a scrolling page with a fixed header,
 * headers, clickable list rows, logos, poster cards, a progress strip and an empty-state message,
 * plus date and time formatting. Every builder takes a Kit, which supplies the context, palette,
 * dp conversion and styled text. The logo and poster builders also take a CadreTelephone whose
 * image loader, when present, fills an ImageView in the background and then runs a callback that
 * hides the placeholder text. Placeholder colours and initials come only from the name through
 * couleurDe and sigle, so a name always gets the same placeholder.
 */
package com.quavolix.app.telephone.pages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.telephone.cadre.RegleTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Composants d'interface partagés par les pages du téléphone.
 */
object Commun {

    /** Page défilante générique : un en-tête fixe surmonte un contenu qui défile. */
    fun pageDefilante(kit: Kit, entete: View, contenu: View): LinearLayout {
        val page = kit.colonne().apply { setBackgroundColor(kit.p.fond) }
        page.addView(entete, kit.lp(MP, WC))
        // Fill-viewport stretches content that is shorter than the screen to at least the scroll
        // view's height.
        val scroll = ScrollView(kit.context).apply { isFillViewport = true }
        scroll.addView(contenu)
        // Height 0 with weight 1 gives the scroll view all the space left under the header, so
        // only the content moves while the header stays put.
        page.addView(scroll, kit.lp(MP, 0, 1f))
        return page
    }

    /** Titre de section en petites capitales discrètes. */
    fun section(kit: Kit, titre: String): TextView = kit.texte(titre.uppercase(Locale.getDefault()), 12f, 900, kit.p.discret).apply {
        letterSpacing = 0.05f
        setPadding(kit.dp(4), kit.dp(14), kit.dp(4), kit.dp(8))
    }

    /**
     * Ligne liste générique : libellé + sous-libellé à gauche, badge optionnel
     * et chevron à droite, toute la ligne cliquable.
     */
    fun ligne(
        kit: Kit, libelle: String, sousLibelle: String?, badge: String? = null,
        action: () -> Unit,
    ): LinearLayout {
        val ligne = kit.rangee().apply {
            // The 64dp minimum keeps rows a steady height even when the label fits on one line and
            // there is no subtitle.
            minimumHeight = kit.dp(64)
            setPadding(kit.dp(14), kit.dp(8), kit.dp(14), kit.dp(8))
            isClickable = true
        }
        val textes = kit.colonne()
        textes.addView(kit.texte(libelle, 15f, 800, max = 2))
        // A null or blank subtitle adds no view, so the row holds only the label.
        if (!sousLibelle.isNullOrBlank()) {
            textes.addView(
                kit.texte(sousLibelle, 12f, 600, kit.p.discret, max = 3).apply { setPadding(0, kit.dp(2), 0, 0) },
            )
        }
        // Zero width with weight 1 gives the texts whatever the badge and chevron leave, so long
        // labels elide instead of pushing the chevron out.
        ligne.addView(textes, kit.lp(0, WC, 1f))
        if (badge != null) {
            ligne.addView(
                kit.texte(badge, 14f, 800, kit.p.accent).apply { setPadding(kit.dp(8), 0, kit.dp(4), 0) },
            )
        }
        ligne.addView(kit.icone(Icone.Forme.CHEVRON_DROITE, kit.p.discret, 20f))
        ligne.setOnClickListener { action() }
        return ligne
    }

    /**
     * Logo : un carré coloré avec le sigle, ou l'image réelle une fois
     * chargée (le fond devient alors neutre et le sigle est masqué).
     */
    fun logo(kit: Kit, t: CadreTelephone, nom: String, urlLogo: String?, taille: Float, rayon: Float = 12f): FrameLayout {
        val boite = FrameLayout(kit.context)
        val couleur = couleurDe(nom)
        boite.background = kit.fond(couleur, rayon)
        // Clipping to the outline makes a loaded image follow the background's rounded corners.
        boite.clipToOutline = true
        val initiale = sigle(nom)
        // Initials scale as a third of the box with a 10 floor: a size of 48 gives about 13.3,
        // while 30 would give 8.3 and is raised to 10.
        val texte = kit.texte(initiale, if (taille / 3.6f < 10f) 10f else taille / 3.6f, 900, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }
        boite.addView(texte, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The image is added after the text so it draws on top; the initials stay visible until
        // the load callback runs.
        if (!urlLogo.isNullOrBlank()) {
            val image = ImageView(kit.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(kit.dp(4), kit.dp(4), kit.dp(4), kit.dp(4)) }
            boite.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // With no data source or no image loader, nothing is loaded and the coloured square
            // with initials remains.
            t.donnees?.images?.load(urlLogo, image) {
                // Once the image arrives, the coloured fill is swapped for a neutral one, creux in
                // the dark theme and white otherwise, keeping the same radius.
                boite.background = kit.fond(if (kit.p.sombre) kit.p.creux else Color.WHITE, rayon)
                texte.visibility = View.GONE
            }
        }
        // Width and height are both taille in dp, set as LinearLayout params so the box can go
        // straight into a row or column.
        boite.layoutParams = LinearLayout.LayoutParams(kit.dp(taille), kit.dp(taille))
        return boite
    }

    /**
     * Affiche « à la une » : fond en dégradé déduit du nom, nom en
     * surimpression (facultatif), image chargée de façon asynchrone si elle
     * existe ; le nom est masqué une fois l'image chargée.
     */
    fun affiche(
        kit: Kit, t: CadreTelephone, chaine: String, urlImage: String?,
        taille: Float = 12f, nom: Boolean = true,
    ): FrameLayout {
        val carte = FrameLayout(kit.context)
        // The gradient runs from the name's colour to its reversed name's colour; a palindrome
        // such as "TVT" yields one flat colour.
        carte.background = kit.degrade(couleurDe(chaine), couleurDe(chaine.reversed()))
        carte.clipToOutline = true
        // Corners are rounded only when the background is a GradientDrawable; the outline then
        // clips the cropped image to them.
        carte.outlineProvider = ViewOutlineProvider.BACKGROUND
        (carte.background as? GradientDrawable)?.cornerRadius = kit.dp(taille).toFloat()
        // Kept nullable so the load callback can hide the label only when one was drawn.
        var etiquette: TextView? = null
        if (nom) {
            etiquette = kit.texte(chaine, 13f, 900, Color.WHITE, max = 3).apply {
                setPadding(kit.dp(8), 0, kit.dp(8), kit.dp(10))
                // The semi-transparent shadow keeps white text readable over pale parts of the
                // gradient or image.
                setShadowLayer(4f, 0f, 1f, Color.argb(128, 0, 0, 0))
            }
            carte.addView(etiquette, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        if (!urlImage.isNullOrBlank()) {
            val image = ImageView(kit.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            // Inserting the image at index 0 keeps the label above it until the load callback
            // hides it.
            carte.addView(image, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            t.donnees?.images?.load(urlImage, image) { etiquette?.visibility = View.GONE }
        }
        return carte
    }

    /** En-tête avec disque coloré optionnel, titre et bouton de recherche optionnel. */
    fun enTete(
        kit: Kit, titre: String, disque: Int?, icone: Icone.Forme?,
        rechercher: (() -> Unit)? = null,
    ): LinearLayout {
        val entete = kit.rangee().apply { setPadding(kit.dp(20), kit.dp(26), kit.dp(20), kit.dp(10)) }
        // The disc appears only when both a colour and an icon are given; one alone shows nothing.
        if (disque != null && icone != null) {
            val bulle = FrameLayout(kit.context).apply { background = kit.rond(disque); elevation = kit.dp(3).toFloat() }
            bulle.addView(
                ImageView(kit.context).apply { setImageDrawable(Icone(icone, Color.WHITE, 2f)) },
                FrameLayout.LayoutParams(kit.dp(22), kit.dp(22), Gravity.CENTER),
            )
            entete.addView(bulle, kit.lpMarges(kit.dp(38), kit.dp(38), droite = 10))
        }
        entete.addView(kit.texte(titre, 26f, 900), kit.lp(0, WC, 1f))
        // The search button is added only when a callback is supplied.
        if (rechercher != null) entete.addView(kit.boutonRond(Icone.Forme.RECHERCHE, description = Tr.t("Rechercher"), ef = rechercher))
        return entete
    }

    /** En-tête de page avec retour, disque optionnel et titre. */
    fun enTeteRetour(
        kit: Kit, t: CadreTelephone, titre: String, disque: Int? = null, icone: Icone.Forme? = null,
    ): LinearLayout {
        val entete = kit.rangee().apply { setPadding(kit.dp(16), kit.dp(26), kit.dp(20), kit.dp(12)) }
        // The back button closes the current page through the frame.
        entete.addView(
            kit.boutonRond(Icone.Forme.RETOUR, description = Tr.t("Retour")) { t.fermerPage() },
        )
        if (disque != null && icone != null) {
            val bulle = FrameLayout(kit.context).apply { background = kit.rond(disque) }
            bulle.addView(
                ImageView(kit.context).apply { setImageDrawable(Icone(icone, Color.WHITE, 2f)) },
                FrameLayout.LayoutParams(kit.dp(22), kit.dp(22), Gravity.CENTER),
            )
            entete.addView(bulle, kit.lpMarges(kit.dp(38), kit.dp(38), gauche = 12))
        }
        // The title takes all remaining width, with a 12dp gap from the back button or disc.
        entete.addView(kit.texte(titre, 26f, 900), kit.lpMarges(0, WC, gauche = 12, pondere = 1f))
        return entete
    }

    /** Fine barre de progression, placée en bas d'une affiche. */
    fun progressionAffiche(kit: Kit, fraction: Float): View = kit.progression(
        fraction, hauteur = 4f, couleurPlein = Color.WHITE, couleurVide = Color.argb(90, 255, 255, 255),
    ).apply {
        // The strip sits at the bottom of the poster's FrameLayout, matching the 4dp bar height.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, kit.dp(4), Gravity.BOTTOM)
        background = kit.fond(Color.argb(90, 255, 255, 255), 0f)
    }

    /** Message vide centré. */
    fun vide(kit: Kit, texte: String): TextView = kit.texte(texte, 14f, 700, kit.p.discret, max = 4).apply {
        gravity = Gravity.CENTER
        setPadding(kit.dp(24), kit.dp(32), kit.dp(24), kit.dp(32))
    }

    /** Sigle d'un nom : trois premières lettres d'un mot seul, sinon première lettre des trois premiers mots. */
    fun sigle(nom: String): String {
        // Characters that are neither letters nor digits become spaces before splitting, so
        // "M6-Plus" gives ["M6", "Plus"] and "Canal+" gives ["Canal"].
        val n = nom.replace(Regex("[^\\p{L}\\p{N} ]"), " ").split(' ').filter { it.isNotBlank() }
        return when {
            // An empty name, or one with only punctuation, falls back to "TV".
            n.isEmpty() -> "TV"
            // A single word gives its first three characters, for example "Canal" to "CAN";
            // several words give up to three initials, for example "la chaîne info" to "LCI".
            n.size == 1 -> n[0].take(3).uppercase(Locale.ROOT)
            else -> n.take(3).joinToString("") { it.take(1) }.uppercase(Locale.ROOT)
        }
    }

    /**
     * Couleur stable déduite du nom, parmi une palette vive : le logo garde
     * ainsi la même couleur à chaque affichage sans rien stocker.
     */
    fun couleurDe(nom: String): Int {
        val palette = intArrayOf(
            0x1E3A8A, 0xB45309, 0x065F46, 0x7C2D12, 0x4C1D95,
            0x9D174D, 0x155E75, 0x3F6212, 0x7F1D1D, 0x334155,
        )
        // hashCode can be negative, so the double modulo maps it into 0..9: -13 % 10 is -3, plus
        // 10 is 7, and 7 % 10 is 7.
        return RegleTheme.rgb(palette[(nom.hashCode() % palette.size + palette.size) % palette.size])
    }

    /**
     * The pattern is fixed with Locale.ROOT; SimpleDateFormat converts the instant in the device's
     * default time zone.
     */
    fun date(ms: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(Date(ms))
    /**
     * A null, zero or negative time gives an empty string rather than the 1970 epoch.
     */
    fun heure(ms: Long?): String = if (ms != null && ms > 0) SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms)) else ""
    /**
     * Short aliases for the layout size constants used by pageDefilante and ligne.
     */
    private val WC = ViewGroup.LayoutParams.WRAP_CONTENT
    private val MP = ViewGroup.LayoutParams.MATCH_PARENT
}
