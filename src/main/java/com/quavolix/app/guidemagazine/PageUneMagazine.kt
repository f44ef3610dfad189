/*
 * Builds the magazine's front-page view: a channel header, a full-frame photo with a label, the
 * programme's title, times, progress bar, summary and message, then a strip of action buttons. The
 * whole view tree is built once in init, and after that the host only pushes state through chaine,
 * emission, message, reglerPhoto and vide, which change text, visibility and backgrounds. Remote
 * loads go through RemoteImageLoader and are skipped when the URL has not changed, which
 * logoAffiche and imageAffichee track. A placeholder panel holds the photo frame until an image
 * load succeeds, and a failed load brings the placeholder back.
 */
package com.quavolix.app.guidemagazine

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.guidemagazine.PageUneMagazineKt.accentLisible
import com.quavolix.app.guidemagazine.PageUneMagazineKt.touche

// La page « À la une » du magazine : cartouche de la chaîne, photo avec son étiquette, texte du
// programme et bandeau d'actions. L'état est poussé par méthode (chaîne/émission/message/photo).
class PageUneMagazine(
    private val magazineTools: OutilsMagazine,
    private val images: RemoteImageLoader,
    photoHeight: Int,
    actions: Actions
) {
    // Les actions du bandeau, fournies par l'hôte.
    class Actions(val ok: () -> Unit, val vod: () -> Unit, val precedente: () -> Unit)

    /**
     * The palette is read once here, so every colour below stays fixed for the lifetime of the
     * page.
     */
    private val palette = magazineTools.couleurs

    /**
     * This is the root the host attaches; init adds the children in top-to-bottom order, which is
     * the order they appear on screen.
     */
    val view: LinearLayout = LinearLayout(magazineTools.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(magazineTools.px(30), magazineTools.px(24), magazineTools.px(28), magazineTools.px(18))
    }

    private val logo = ImageView(magazineTools.context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(magazineTools.px(5), magazineTools.px(5), magazineTools.px(5), magazineTools.px(5))
    }
    private val nom = magazineTools.texte(22f, palette.encre, bold = true)
    private val numero = magazineTools.texte(13f, palette.encreDouce)

    /**
     * Clipping to the background outline lets the rounded background set in init also round the
     * corners of the image and placeholder drawn inside the frame.
     */
    private val photo = FrameLayout(magazineTools.context).apply {
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
    }
    /**
     * The placeholder row shows the channel logo next to a genre icon, centred in the frame,
     * whenever no photo is displayed.
     */
    private val sansPhoto = LinearLayout(magazineTools.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }
    private val logoSansPhoto = ImageView(magazineTools.context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(magazineTools.px(14), magazineTools.px(14), magazineTools.px(14), magazineTools.px(14))
    }
    private val iconeSansPhoto = View(magazineTools.context)
    /**
     * Its surEchec callback is wired in init so that a failed load falls back to the placeholder.
     */
    private val image = PhotoMagazine(magazineTools.context)
    private val etiquette = magazineTools.texte(13f, Color.WHITE, bold = true).apply {
        letterSpacing = 0.04f
        setPadding(magazineTools.px(12), 0, magazineTools.px(12), 0)
    }
    private val titre = magazineTools.texte(28f, palette.encre, bold = true, maxLines = 2).apply {
        setLineSpacing(0f, 1.05f)
        gravity = Gravity.TOP
    }
    private val horaires = magazineTools.texte(15f, palette.encreDouce)
    // La barre d'avancement du programme.
    private val barre = BarreAvancement(magazineTools)
    // Le résumé prend autant de lignes qu'il y a de place (obtenues à la mise en page).
    private val resume = magazineTools.texte(15f, palette.encreCorps, maxLines = 4).apply {
        setLineSpacing(0f, 1.3f)
        gravity = Gravity.TOP
    }
    private val message = magazineTools.texte(14f, accentLisible(palette), bold = true, maxLines = 2)

    private val bouton = LinearLayout(magazineTools.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val boutonTexte = magazineTools.texte(15f, palette.surAccent, bold = true)
    private val vod = magazineTools.texte(15f, palette.vodTexte, bold = true).apply {
        setPadding(magazineTools.px(14), 0, magazineTools.px(14), 0)
    }
    private val precedente = magazineTools.texte(14f, palette.encreDouce, bold = true).apply {
        setPadding(magazineTools.px(14), 0, magazineTools.px(14), 0)
    }

    init {
        // --- Le cartouche : logo, nom et numéro de la chaîne ---
        val cartouche = LinearLayout(magazineTools.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // An alpha of 30 out of 255 gives a faint tile in the palette's ink colour, so the logo
        // background follows the text colour of whatever palette is active.
        val logoFond = Color.argb(
            30,
            Color.red(palette.encre), Color.green(palette.encre), Color.blue(palette.encre)
        )
        logo.background = magazineTools.fond(logoFond, 12f)
        cartouche.addView(logo, LinearLayout.LayoutParams(magazineTools.px(46), magazineTools.px(46)))
        val identite = LinearLayout(magazineTools.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(nom)
            addView(
                numero,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = magazineTools.px(3)
                }
            )
        }
        cartouche.addView(
            identite,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = magazineTools.px(12)
            }
        )
        cartouche.addView(magazineTools.texte(12f, palette.surtitre, bold = true).apply {
            text = Tr.t("À la une").uppercase(Tr.locale())
            letterSpacing = 0.14f
        })
        view.addView(cartouche)

        // --- La photo, plein cadre ---
        photo.background = magazineTools.fond(Color.DKGRAY, 14f)
        // A translucent dark fill with a semi-transparent white 2f outline frames the logo when it
        // sits over the genre drawing.
        logoSansPhoto.background = magazineTools.fond(Color.argb(56, 0, 0, 0), 26f, Color.argb(90, 255, 255, 255), 2f)
        sansPhoto.addView(logoSansPhoto, LinearLayout.LayoutParams(magazineTools.px(110), magazineTools.px(110)))
        sansPhoto.addView(
            iconeSansPhoto,
            LinearLayout.LayoutParams(magazineTools.px(70), magazineTools.px(70)).apply {
                marginStart = magazineTools.px(22)
            }
        )
        photo.addView(
            sansPhoto,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        // A load failure shows the placeholder again, so a broken URL never leaves an empty dark
        // frame.
        image.surEchec = { show(true) }
        photo.addView(
            image,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // L'étiquette se pose dans la photo, en haut à gauche.
        photo.addView(
            etiquette,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, magazineTools.px(28),
                Gravity.TOP or Gravity.START).apply {
                leftMargin = magazineTools.px(12)
                topMargin = magazineTools.px(12)
            }
        )
        view.addView(
            photo,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoHeight).apply {
                topMargin = magazineTools.px(12)
            }
        )

        // --- Le texte sous la photo ---
        view.addView(
            titre,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = magazineTools.px(12)
            }
        )
        view.addView(
            horaires,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = magazineTools.px(6)
            }
        )
        view.addView(
            barre,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, magazineTools.px(6)).apply {
                topMargin = magazineTools.px(8)
            }
        )
        view.addView(
            resume,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = magazineTools.px(10)
            }
        )
        // Adapter le nombre de lignes (1 à 4) à la hauteur réellement disponible.
        resume.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val usable = bottom - top
            // The line height is kept at least 1 so the division below can never be by zero.
            val line = (resume.lineHeight).coerceAtLeast(1)
            // For example, 100 px of usable height with a 26 px line height gives 3 lines, and a
            // zero height still gives 1 line.
            val lignes = (usable / line).coerceIn(1, 4)
            if (resume.maxLines != lignes) {
                // The change is posted rather than applied inside the layout callback, so the new
                // layout it triggers runs after the current pass ends; the inequality check stops
                // a repeated relayout once the count settles.
                resume.post { applyResumeMaxLines(this, lignes) }
            }
        }
        view.addView(
            message,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = magazineTools.px(4)
            }
        )

        // --- Le bandeau d'actions ---
        val bandeau = LinearLayout(magazineTools.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // With the toon palette, a radius of 999f makes the ring fully rounded; otherwise a pill
        // shape is used.
        bouton.background = if (palette.toon) {
            magazineTools.anneau(palette.accent, 999f, contour = null, lumiere = false)
        } else {
            magazineTools.gelule(palette.accent)
        }
        // Only the toon style gets the extra 4 px bottom padding.
        bouton.setPadding(
            magazineTools.px(6), 0, magazineTools.px(16),
            if (palette.toon) magazineTools.px(4) else 0
        )
        // The OK badge uses dark text on nearly opaque white (alpha 242), so it stays readable on
        // any accent colour.
        val ok = magazineTools.texte(13f, Color.rgb(17, 28, 55), bold = true).apply {
            text = "OK"
            gravity = Gravity.CENTER
            background = magazineTools.gelule(Color.argb(242, 255, 255, 255))
            setPadding(magazineTools.px(6), 0, magazineTools.px(6), 0)
            minWidth = magazineTools.px(34)
            // La pastille « OK » est masquée sur tablette.
            if (Viewport.tablette) visibility = View.GONE
        }
        bouton.addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, magazineTools.px(28)))
        bouton.addView(
            boutonTexte,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = magazineTools.px(10)
            }
        )
        // A click on the whole pill, not only on the badge, calls the host's ok action.
        bouton.setOnClickListener { actions.ok() }
        bandeau.addView(bouton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, touche(magazineTools, 40)))
        // Le bouton VOD.
        vod.background = if (palette.toon) {
            magazineTools.anneau(palette.vodFond, 999f, contour = null, lumiere = false)
        } else {
            magazineTools.gelule(palette.vodFond, palette.vodContour, 2f)
        }
        vod.setOnClickListener { actions.vod() }
        bandeau.addView(
            vod,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, touche(magazineTools, 40)).apply {
                marginStart = magazineTools.px(10)
            }
        )
        // This empty view has weight 1, so it pushes the "previous" button to the far end of the
        // strip.
        bandeau.addView(View(magazineTools.context), LinearLayout.LayoutParams(0, 1, 1f))
        // The "previous" button is outline only, with a 3f stroke in toon mode and 1f otherwise.
        precedente.background = magazineTools.gelule(
            Color.TRANSPARENT, palette.boutonPageContour, if (palette.toon) 3f else 1f
        )
        precedente.setOnClickListener { actions.precedente() }
        bandeau.addView(
            precedente,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, touche(magazineTools, 40))
        )
        view.addView(
            bandeau,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = magazineTools.px(10)
            }
        )
    }

    /**
     * The image is set to INVISIBLE rather than GONE, so it keeps its layout size while the
     * placeholder covers the frame.
     */
    private fun show(sansPhoto: Boolean) {
        this.sansPhoto.visibility = if (sansPhoto) View.VISIBLE else View.GONE
        image.visibility = if (sansPhoto) View.INVISIBLE else View.VISIBLE
    }

    /**
     * This replaces the plain dark rounded background from init with the genre drawing, with its
     * depth scaled by magazineTools.u.
     */
    private fun teindreSansPhoto(style: RegleMagazine.Dessin) {
        // Le fond de la photo et l'icône portent le dessin du genre.
        photo.background = DessinGenre(style, true, 0f, magazineTools.u * 14f, null)
        iconeSansPhoto.background = DessinGenre(style, false, 1f, 0f, null)
    }

    // La fiche de la chaîne (identité du cartouche et de la photo si l'émission n'en a pas).
    fun chaine(magazineChainInfo: ChaineMagazine?, precedent: String?) {
        // With a null channel the name and number become empty strings instead of stale text.
        nom.text = magazineChainInfo?.nom ?: ""
        numero.text = magazineChainInfo?.let { Tr.f("chaîne %1${'$'}d", it.numero) } ?: ""
        // Both logo views are reloaded only when the URL differs from the last one loaded; two
        // null URLs compare equal, so a null channel after another null channel triggers no load.
        if (magazineChainInfo?.logo != logoAffiche) {
            logoAffiche = magazineChainInfo?.logo
            images.load(magazineChainInfo?.logo, logo)
            images.load(magazineChainInfo?.logo, logoSansPhoto)
        }
        precedente.text = "◀  ${precedent ?: ""}"
        // INVISIBLE keeps the button's width in the strip, so the layout does not shift when there
        // is no previous entry.
        precedente.visibility = if (precedent == null) View.INVISIBLE else View.VISIBLE
    }

    // Le programme présenté par la page.
    fun emission(
        magazineEmission: EmissionMagazine,
        etiquetteTexte: String,
        emissionDirectDirect: Boolean,
        fraction: Float?,
        horairesTexte: String,
        actionTexte: String?,
        precedent: String?,
        image: String?
    ) {
        // A blank title falls back to the translated word "Programme".
        titre.text = magazineEmission.titre.takeUnless { it.isBlank() } ?: Tr.t("Programme")
        horaires.text = horairesTexte
        // The summary is trimmed first, so text that is only whitespace also gets the translated
        // "no summary" message.
        resume.text = magazineEmission.resume.trim().takeUnless { it.isBlank() }
            ?: Tr.t("Aucun résumé disponible pour ce programme.")
        // A null fraction hides the bar but keeps its 6 px slot, so the summary does not jump up,
        // and the bar is reset to 0.
        barre.visibility = if (fraction == null) View.INVISIBLE else View.VISIBLE
        barre.fraction = fraction ?: 0f

        etiquette.visibility = View.VISIBLE
        etiquette.text = etiquetteTexte
        // A live programme gets a solid red label; any other programme gets translucent black
        // (alpha 140) over the photo.
        etiquette.background = magazineTools.gelule(
            if (emissionDirectDirect) Color.rgb(225, 29, 72) else Color.argb(140, 0, 0, 0)
        )

        // A null action text removes the OK pill entirely, GONE rather than INVISIBLE, so the VOD
        // button slides to the start of the strip.
        bouton.visibility = if (actionTexte == null) View.GONE else View.VISIBLE
        boutonTexte.text = actionTexte ?: ""

        // The VOD button is shown only when precedent is non-null, and its label carries that same
        // text after the play arrow.
        vod.visibility = if (precedent == null) View.GONE else View.VISIBLE
        vod.text = "▶  ${precedent ?: ""}"

        // The genre drawing is applied on every call, even when the image URL is unchanged.
        teindreSansPhoto(RegleMagazine.dessin(magazineEmission.genre))
        // L'image n'est rechargée que si elle change.
        if (image != imageAffichee) {
            imageAffichee = image
            // The placeholder is shown before the load starts, and only the loader's success
            // callback hides it again.
            show(sansPhoto = true) // le simili tient le cadre jusqu'à la réussite
            // A null URL clears both the drawable and the tag, so nothing from an earlier
            // programme stays in the frame.
            if (image == null) { this.image.setImageDrawable(null); this.image.tag = null }
            else images.load(image, this.image) { show(sansPhoto = false) }
        }
    }

    /**
     * This holds the last logo URL passed to the loader and is compared in chaine to skip repeated
     * loads.
     */
    private var logoAffiche: String? = null
    /**
     * This holds the last photo URL requested; vide resets it to null, so the next non-null image
     * is always loaded again.
     */
    private var imageAffichee: String? = null

    // Un message sous le programme, masqué s'il est vide.
    fun message(texte: String?) {
        message.text = texte ?: ""
        // Null and empty text both hide the message with GONE, so it leaves no gap above the
        // action strip.
        message.visibility = if (texte.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    // La taille de l'image dans le cadre de la photo, centrée.
    fun reglerPhoto(photoWidth: Int, photoHeight: Int) {
        // The fixed pixel size replaces the MATCH_PARENT params set in init, and the image is
        // centred inside the frame.
        image.layoutParams = FrameLayout.LayoutParams(photoWidth, photoHeight, Gravity.CENTER)
    }

    /**
     * This puts the page in its empty state with the given text as the title, hiding the label and
     * both action buttons; the channel header, the message and the "previous" button are left as
     * they were.
     */
    fun vide(message: String) {
        titre.text = message
        horaires.text = ""; resume.text = ""
        barre.visibility = View.INVISIBLE
        etiquette.visibility = View.GONE
        bouton.visibility = View.GONE
        vod.visibility = View.GONE
        teindreSansPhoto(RegleMagazine.Dessin.MAGAZINE)
        // After the reset, a later emission call with image = null finds an equal URL and skips
        // reloading, which is correct because the placeholder is already shown.
        imageAffichee = null
        show(sansPhoto = true)
        image.setImageDrawable(null); image.tag = null
    }

    companion object {
        /** Applique le nombre de lignes du résumé, après la passe de mise en page. */
        @JvmStatic
        fun applyResumeMaxLines(page: PageUneMagazine, lignes: Int) {
            page.resume.maxLines = lignes
        }
    }
}
