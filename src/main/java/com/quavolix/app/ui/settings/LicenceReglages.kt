/*
 * Builds the licence and privacy section of the settings page as extension functions on
 * SettingsPage. licenceSection reads the known licence state once and appends views to body in a
 * fixed order; the activation and receipt rows appear only under their conditions. The state card
 * turns the title, line, badge and day counts from CarteLicence.carte into texts, an optional
 * progress bar and a round badge. Activating opens the activation screen, whose callback passes
 * the new state to LicenceApp.surEtat and rebuilds the current section while the page is not
 * released. Panel buttons repaint their background on every focus change and run their action on
 * click or on the release of DPAD_CENTER or ENTER.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.CarteLicence
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.licence.EtatLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import java.text.SimpleDateFormat
import java.util.Date

/*
 * La section « Licence & confidentialité » des réglages : la carte de l'offre,
 * la ligne « Activer maintenant », la ligne du reçu d'achat, la ligne
 * « Confidentialité » et la carte « cet appareil » qui ferme la section.
 */

// Le clic sur le bouton déclenche son action.
private fun ecouterClic(action: () -> Unit, v: View) { action() }

/** Le bouton d'action plein du panneau des réglages. */
private fun SettingsPage.boutonPanneau(texte: String, action: () -> Unit): TextView {
    val bouton = label(texte, 0.020f, true).apply {
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        setPadding(ui.vw(0.014f), ui.vh(0.014f), ui.vw(0.014f), ui.vh(0.014f) + (if (toon) ui.dp(3f) else 0))
    }
    // Paints the unfocused look once before the listeners are attached, so the button is styled
    // before it first gains focus.
    repeindreBoutonPanneau(bouton, false)
    bouton.setOnFocusChangeListener { v, focus -> ecouterFocus(bouton, v, focus) }
    bouton.setOnClickListener { ecouterClic(action, it) }
    // Click and key listeners both call the same action, so touch, click and remote all share one
    // path.
    bouton.setOnKeyListener { v, touche, ev -> ecouterTouche(action, v, touche, ev) }
    return bouton
}

/**
 * Peint le bouton dans la couleur de surbrillance de l'interface ; au focus,
 * il reçoit un cerne (thème toon) ou un contour de focus.
 */
private fun SettingsPage.repeindreBoutonPanneau(bouton: TextView, focus: Boolean) {
    // The highlight colour is read again on each repaint rather than kept, so every focus change
    // uses the current value of ui.highlightColor().
    val teinte = ui.highlightColor()
    bouton.background = if (toon) {
        if (focus) Pal.carteCerne(ui, teinte, 14f, Toon.ENCRE, 3) else Toon.carte(ui, teinte, 14f, 3, 3)
    } else {
        // Outside the toon theme, focus is shown by a Pal.FOCUS border of width 3; without focus
        // there is no border at all.
        ui.roundedBackground(teinte, 14f, if (focus) Pal.FOCUS else null, if (focus) 3 else 0)
    }
    // Couleur de texte lisible sur la teinte du bouton.
    bouton.setTextColor(Toon.surAccent(teinte))
}

/**
 * Called on every focus change; it repaints the button in its focused or unfocused style.
 */
private fun SettingsPage.ecouterFocus(bouton: TextView, v: View?, focus: Boolean) {
    repeindreBoutonPanneau(bouton, focus)
}

private fun SettingsPage.ecouterTouche(action: () -> Unit, v: View?, touche: Int, evenement: KeyEvent): Boolean {
    // Only the ACTION_UP of DPAD_CENTER or ENTER runs the action and returns true; ACTION_DOWN and
    // every other key return false and fall through to the default handling.
    if (evenement.action == KeyEvent.ACTION_UP && (touche == KeyEvent.KEYCODE_DPAD_CENTER || touche == KeyEvent.KEYCODE_ENTER)) {
        action()
        return true
    }
    return false
}

// ── Activation de la licence ─────────────────────────────────────────────

/**
 * Ouvre l'écran d'activation ; le nouvel état reçu est transmis, puis la
 * section se redessine si la page est encore ouverte.
 */
private fun SettingsPage.showActivation(etatCourant: EtatLicence) {
    // The callback receives the state produced by the activation screen, not the etatCourant that
    // was passed in.
    EcransLicence.montrerActivation(activity, etatCourant) { etatFrais ->
        rafraichirLicence(etatFrais)
    }
}

/**
 * Transmet le nouvel état à LicenceApp.surEtat et, si la page n'est pas
 * fermée, réaffiche la section courante et y ramène le focus.
 */
private fun SettingsPage.rafraichirLicence(etatFrais: EtatLicence) {
    // surEtat is nullable; when it is unset the new state is not forwarded, but the section is
    // still redrawn.
    LicenceApp.surEtat?.invoke(etatFrais)
    // Once the page is released its views are no longer rebuilt; showSection(section) redraws
    // whichever section is current, and focusOptions then brings focus back into it.
    if (!released) {
        showSection(section)
        focusOptions()
    }
}

/** Ouvre la politique de confidentialité. */
private fun SettingsPage.showPrivacy() {
    EcransLicence.montrerConfidentialite(activity)
}

private fun SettingsPage.ligneActiverLicence(prix: String?, activer: () -> Unit) {
    // The preview shows the price when CarteLicence.prix returned one, otherwise the generic
    // "Activer maintenant" text, followed by an arrow.
    val apercu = label((prix ?: Tr.t("Activer maintenant")) + "  ›", 0.019f, true, ui.highlightTextColor())
    // La ligne n'existe qu'au retour de ligneCourte ; le contenu, construit plus
    // tard, s'en sert pour le focus de gauche du bouton.
    lateinit var ligne: LinearLayout
    ligne = ligneCourte(
        Tr.t("Activer la licence"),
        if (prix == null) Tr.t("Paiement unique, sans abonnement : payez dès maintenant, sans attendre la fin de l’essai.") else null,
        apercu,
        { touche ->
            if (touche == KeyEvent.KEYCODE_DPAD_CENTER) {
                activer()
                true
            } else {
                false
            }
        },
        { focus -> apercu.setTextColor(if (focus && !toon) Color.WHITE else ui.highlightTextColor()) },
        demarche = true,
    ) { contenu ->
        if (prix != null) {
            val rangee = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
            }
            rangee.addView(label(prix, 0.04f, true, Pal.CTEXT))
            val mention = label(Tr.t("une seule fois"), 0.018f, color = Pal.CMUTED)
            mention.setPadding(ui.vw(0.008f), 0, 0, ui.vh(0.006f))
            rangee.addView(mention)
            contenu.addView(rangee)
        }
        listOf(
            Tr.t("Pas d’abonnement"),
            Tr.t("Pour cet appareil"),
            Tr.t("Mises à jour comprises"),
        ).forEach { contenu.addView(coche(it)) }
        val bouton = boutonPanneau(Tr.t("Activer maintenant"), activer)
        contenu.addView(bouton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = ui.vh(0.016f) })
        // The button needs a real id, because the nextFocus links below refer to it by id.
        if (bouton.id == View.NO_ID) bouton.id = View.generateViewId()
        // Le focus reste sur le bouton, sauf vers la gauche qui revient à la ligne.
        bouton.nextFocusLeftId = ligne.id
        bouton.nextFocusUpId = bouton.id
        bouton.nextFocusDownId = bouton.id
        bouton.nextFocusRightId = bouton.id
        // The content builder returns the button as its only list entry; ligneRecu returns an
        // empty list at the same point.
        listOf(bouton)
    }
}

// ── La ligne d'appareil ───────────────────────────────────────────────────

private fun SettingsPage.carteAppareil(licence: EtatLicence?): View {
    // The short identifier is shown next to the model name and quoted again in the help line, so
    // one code covers both.
    val code = LicenceApp.identifiantCourt(activity)
    // A null or blank Build.MODEL falls back to the translated "Cet appareil" text.
    val nomAppareil = (Build.MODEL ?: "").trim().ifEmpty { Tr.t("Cet appareil") }

    val carte = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        setPadding(ui.vw(0.016f), ui.vh(0.016f), ui.vw(0.016f), ui.vh(0.016f) + (if (toon) ui.dp(4f) else 0))
        background = Pal.card(ui, false)
    }
    carte.addView(label("📺", 0.032f, color = Pal.CTEXT), LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { marginEnd = ui.vw(0.014f) })
    val colonne = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    colonne.addView(label(Tr.t("CET APPAREIL"), 0.013f, true, ui.highlightTextColor()).apply {
        letterSpacing = 0.08f
    })
    colonne.addView(label(Tr.f("%1\$s · code %2\$s", nomAppareil, code), 0.022f, true, Pal.CTEXT).apply {
        setPadding(0, ui.vh(0.004f), 0, ui.vh(0.004f))
    })
    // The help line is added only when the state is non-null and supportEmail is non-blank after
    // trimming; a null licence shows just the name and the code.
    licence?.supportEmail?.trim()?.takeIf { it.isNotEmpty() }?.let { adresse ->
        colonne.addView(label(Tr.f("Besoin d’aide ? %1\$s · indiquez ce code", adresse), 0.016f, color = Pal.CMUTED))
    }
    // Width 0 with weight 1 lets the column take all the space left after the emoji.
    carte.addView(colonne, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    return carte
}

// ── L'état de la licence : une carte, pas une ligne ───────────────────────

private fun SettingsPage.carteEtatLicence(licence: EtatLicence?): View {
    // The card is computed against the current time, so the day counts and titles change from one
    // rebuild to the next.
    val carte = CarteLicence.carte(licence, System.currentTimeMillis())
    val (debut, fin) = CarteLicence.couleurs(carte.teinte)
    // Semi-opaque white (alpha 215 of 255), used for every secondary text drawn on the coloured
    // card.
    val cassee = Color.argb(215, 255, 255, 255)

    // The three trial titles share the "ESSAI GRATUIT" eyebrow; active, revoked and unverified
    // licences all fall to "LICENCE".
    val eyebrow = when (carte.titre) {
        CarteLicence.Titre.ENCORE_N_JOURS,
        CarteLicence.Titre.JOURS_OFFERTS,
        CarteLicence.Titre.DERNIER_JOUR -> Tr.t("ESSAI GRATUIT")
        CarteLicence.Titre.ESSAI_TERMINE -> Tr.t("ESSAI TERMINÉ")
        else -> Tr.t("LICENCE")
    }
    // This when is used as a value and has no else branch, so a new Titre value must get its own
    // branch here.
    val titre = when (carte.titre) {
        CarteLicence.Titre.ENCORE_N_JOURS -> Tr.f("Encore %1\$d jours", carte.jours)
        CarteLicence.Titre.JOURS_OFFERTS -> Tr.f("%1\$d jours offerts", carte.jours)
        CarteLicence.Titre.DERNIER_JOUR -> Tr.t("Dernier jour d’essai")
        CarteLicence.Titre.ESSAI_TERMINE -> Tr.t("Votre essai est terminé")
        CarteLicence.Titre.LICENCE_ACTIVE -> Tr.t("Licence active")
        CarteLicence.Titre.LICENCE_REVOQUEE -> Tr.t("Licence révoquée")
        CarteLicence.Titre.NON_VERIFIEE -> Tr.t("Licence non vérifiée")
    }
    // With no dateMs, the JUSQU_AU and AUJOURD_HUI_A lines become null and are not shown, while
    // PAYEE falls back to "pour cet appareil".
    val date = carte.dateMs?.let { Date(it) }
    val ligne = when (carte.ligne) {
        CarteLicence.Ligne.JUSQU_AU ->
            date?.let { Tr.f("jusqu’au %1\$s", SimpleDateFormat(Tr.t("EEEE d MMMM"), Tr.locale()).format(it)) }
        CarteLicence.Ligne.DES_QUE_LISTE -> Tr.t("dès que votre liste fonctionne")
        CarteLicence.Ligne.AUJOURD_HUI_A ->
            date?.let { Tr.f("se termine aujourd’hui à %1\$s", SimpleDateFormat("HH:mm", Tr.locale()).format(it)) }
        CarteLicence.Ligne.ACTIVER_POUR_CONTINUER -> Tr.t("Activez la licence pour continuer à regarder")
        // The first character is upper-cased using Tr.locale(), so the sentence starts with a
        // capital letter.
        CarteLicence.Ligne.PAS_ENCORE_ACTIVES -> Tr.t("les licences ne sont pas encore actives : quavoLix reste utilisable").replaceFirstChar { it.uppercase(Tr.locale()) }
        CarteLicence.Ligne.PAYEE -> date?.let {
            Tr.f("payée le %1\$s · pour cet appareil", SimpleDateFormat(Tr.t("d MMMM yyyy"), Tr.locale()).format(it))
        } ?: Tr.t("pour cet appareil")
        CarteLicence.Ligne.SANS_REPONSE ->
            Tr.t("Pas encore de réponse du serveur : la licence s’affichera ici dès qu’quavoLix aura pu la vérifier.")
        CarteLicence.Ligne.RIEN -> null
    }

    val colonne = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }
    colonne.addView(label(eyebrow, 0.014f, true, cassee).apply {
        letterSpacing = 0.08f
    })
    colonne.addView(label(titre, 0.036f, true, Color.WHITE).apply {
        setPadding(0, ui.vh(0.004f), 0, ui.vh(0.004f))
    })
    ligne?.let { colonne.addView(label(it, 0.018f, color = cassee)) }

    val total = carte.total
    val utilises = carte.utilises
    // The bar and the day counts are drawn only when both totals are known; otherwise the card
    // shows only the texts.
    if (total != null && utilises != null) {
        // Barre de progression : les jours utilisés en blanc, les jours restants
        // sur le fond translucide.
        val trait = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = ui.roundedBackground(Color.argb(70, 255, 255, 255), 4f)
        }
        // Weights split the bar in proportion to the counts: with total 7 and utilises 3, the
        // white part takes 3/7 and the spacer 4/7. With 0 used only the spacer is added, and with
        // 7 used only the white part.
        if (utilises > 0) trait.addView(View(activity).apply {
            background = ui.roundedBackground(Color.WHITE, 4f)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, utilises.toFloat()))
        val encore = total - utilises
        if (encore > 0) trait.addView(View(activity), LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, encore.toFloat(),
        ))
        colonne.addView(trait, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.008f),
        ).apply { topMargin = ui.vh(0.014f) })
        colonne.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }.apply {
            // Weight 1 on the left label pushes the total to the right end; exactly 1 day uses the
            // singular text, and any other count, including 0, uses the plural.
            addView(label(if (utilises == 1) Tr.t("1 jour utilisé") else Tr.f("%1\$d jours utilisés", utilises), 0.014f, color = cassee),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(label(Tr.f("%1\$d jours", total), 0.014f, color = cassee))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = ui.vh(0.006f) })
    }

    // A Jours badge shows its number, Alerte and Coche show a symbol, and Aucun yields null, so no
    // ring is added.
    val pastille = when (val b = carte.badge) {
        is CarteLicence.Badge.Jours -> b.jours.toString()
        CarteLicence.Badge.Alerte -> "!"
        CarteLicence.Badge.Coche -> "✓"
        CarteLicence.Badge.Aucun -> null
    }

    val ligneCarte = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        setPadding(ui.vw(0.018f), ui.vh(0.020f), ui.vw(0.018f), ui.vh(0.020f) + (if (toon) ui.dp(4f) else 0))
        // Under AppTheme.fripon the card is a flat fill of the first colour; otherwise a diagonal
        // gradient runs from debut at the top left to fin at the bottom right, with 18 dp corners.
        background = if (AppTheme.fripon) {
            // Thème Fripon : un aplat de la première couleur de la carte.
            Toon.carte(ui, debut, 18f, 3, 4)
        } else {
            GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(debut, fin)).apply {
                cornerRadius = ui.dp(18f).toFloat()
            }
        }
    }.also { ligne ->
        ligne.addView(colonne, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pastille?.let { texte ->
            val taille = ui.vh(0.07f)
            val anneau = TextView(activity).apply {
                text = texte
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                ui.textPx(this, 0.03f)
                includeFontPadding = false
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(60, 255, 255, 255))
                }
            }
            ligne.addView(anneau, LinearLayout.LayoutParams(taille, taille).apply {
                marginStart = ui.vw(0.016f)
            })
        }
    }
    return ligneCarte
}

// ── Les coches ────────────────────────────────────────────────────────────

private fun SettingsPage.coche(texte: String): View = label("✓  $texte", 0.019f, color = Pal.CTEXT).apply {
    setPadding(0, ui.vh(0.006f), 0, 0)
}

// ── Licence & confidentialité ─────────────────────────────────────────────

/**
 * Remplit la section « Licence & confidentialité » : la carte d'état de la
 * licence, la ligne d'activation quand elle est possible, la ligne du reçu
 * quand la licence est acquise, la ligne « Confidentialité » et la carte de
 * l'appareil.
 */
fun SettingsPage.licenceSection() {
    val etat = LicenceApp.etatConnu(activity)
    val contenu = body

    // prix may be null, in which case the activation row shows no price block.
    val prix = CarteLicence.prix(etat, Tr.locale())
    contenu.addView(carteEtatLicence(etat), LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = ui.vh(0.014f) })

    // Added only when a state is known and peutActiverMaintenant is set; that same state is passed
    // on as the current state for the activation screen.
    etat?.takeIf { it.peutActiverMaintenant }?.let {
        ligneActiverLicence(prix) { showActivation(it) }
    }

    // Comparing with true also covers a null state, which shows no receipt row.
    if (etat?.licensed == true) ligneRecu()

    actionRow(
        Tr.t("Confidentialité"),
        EcransLicence.adresseConfidentialite(), Tr.t("Afficher"),
    ) { showPrivacy() }

    // The device card is always the last view in the section, after the privacy row.
    val appareil = carteAppareil(etat)
    contenu.addView(appareil, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = ui.vh(0.010f) })
}

private fun SettingsPage.ligneRecu() {
    val engagements = listOf(
        Tr.t("Paiement unique, sans abonnement"),
        Tr.t("Mises à jour comprises"),
        Tr.t("Reçu envoyé par e-mail"),
    )
    val note = Tr.t("Nouvel appareil ? Une licence couvre un appareil. Installez TvZapeo sur l’autre appareil et activez-y une licence.")
    val lien = label(Tr.t("Afficher") + "  ›", 0.019f, color = Pal.CMUTED)
    val apercu = ligneCourte(
        Tr.t("Merci pour votre achat"), null, lien,
        { false },
        { focus -> repeindreApercuMute(lien, focus) },
        demarche = true,
    ) { contenu ->
        engagements.forEach { contenu.addView(coche(it)) }
        contenu.addView(label(
            note,
            0.017f, color = Pal.CMUTED,
        ).apply { setLineSpacing(0f, 1.2f); setPadding(0, ui.vh(0.014f), 0, 0) })
        // No focusable views are returned from this content.
        emptyList()
    }
    (apercu.getChildAt(0) as? TextView)?.text = Tr.t("Mon reçu et mon compte")
}

/** Texte de l'aperçu : blanc au focus (hors thème toon), discret sinon. */
private fun SettingsPage.repeindreApercuMute(texte: TextView, focus: Boolean) {
    texte.setTextColor(if (focus && !toon) Color.WHITE else Pal.CMUTED)
}
