/*
 * Builds a phone-frame page that stands in the way until a licence is active: a header for the
 * trial or expired state, the price, a QR code with a manual address and code, status text and
 * action buttons. creerVue builds the views and sets the lateinit fields, then calls demarrer,
 * whose SuiviActivation feeds codes to montrerCode and an unlocked licence to debloquer. Buttons
 * go through appui to a purchase, a server reverification, closing the page or finishing the
 * Activity. Once liberer sets liberee, callbacks that arrive afterwards return without touching
 * views, and debloquee stops back navigation after unlocking.
 */
package com.quavolix.app.telephone.reglages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.AchatPlay
import com.quavolix.app.licence.CarteLicence
import com.quavolix.app.licence.CodeActivation
import com.quavolix.app.licence.EtatLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.licence.RegleAchat
import com.quavolix.app.licence.RegleActivation
import com.quavolix.app.licence.SuiviActivation
import com.quavolix.app.licence.VuesLicence
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.reglages.RegleActivationTelephone.Bouton

/**
 * A non-null essai means a trial is running, and it drives the header card. horsLigne adds an
 * offline warning line. surDebloque is called with the accepted licence after the page has tried
 * to close itself.
 */
class PageActivationLicence(
    telephone: CadreTelephone,
    // Non-null : essai en cours. Null : essai terminé.
    private val essai: EtatLicence? = null,
    private val horsLigne: Boolean = false,
    private val surDebloque: (EtatLicence) -> Unit,
) : PageTelephone(telephone) {

    private val activity = telephone.activity
    /**
     * Fixed from the constructor argument only, even though creerVue may fall back to a locally
     * known licence state for display.
     */
    private val enEssai = essai != null
    /**
     * Set by debloquer. From then on retour yields false.
     */
    private var debloquee = false

    /**
     * Both are nullable because they exist only after demarrer or a billing setup. liberer
     * releases whichever is present.
     */
    private var suivi: SuiviActivation? = null
    private var achat: AchatPlay? = null

    private lateinit var qr: ImageView
    private lateinit var attente: TextView
    private lateinit var code: TextView
    private lateinit var adresse: TextView
    private lateinit var montant: TextView
    private lateinit var etatVerification: TextView
    private lateinit var etape2: LinearLayout
    /**
     * Stays null unless RegleActivationTelephone lists Bouton.ACHETER. montrerPrix then has no
     * button label to update.
     */
    private var boutonAcheter: TextView? = null

    /**
     * Used both for the ImageView layout size and the generated bitmap size, so the bitmap fills
     * the view at 220 dp.
     */
    private val tailleQr get() = kit.dp(220)

    // Passe à vrai dans liberer() : les rappels arrivés ensuite ne touchent plus à la page.
    @Volatile
    private var liberee = false

    override fun getBarreBas() = false

    override fun creerVue(): View {
        // Shadows the field. When no trial is passed, it uses the last known licence state so the
        // price line and footer can still show server data.
        val essai = this.essai ?: LicenceApp.etatConnu(activity)
        val page = kit.colonne().apply {
            setPadding(kit.dp(18), kit.dp(28), kit.dp(18), kit.dp(24))
            addView(enTete(essai), kit.lp(MATCH_PARENT, WRAP_CONTENT))
            if (horsLigne) addView(
                kit.texte(
                    Tr.t("Impossible de vérifier votre licence. Vérifiez la connexion internet de la TV."),
                    15f, 600, kit.p.texteDoux,
                ),
                kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 14),
            )
            addView(lignePrix(essai), kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 18))
            addView(zoneCode(), kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 18))
            addView(
                kit.texte("", 14f, 600, kit.p.discret).also { etatVerification = it },
                kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 12),
            )
            // The order and set of buttons come from RegleActivationTelephone. Only ACHETER gets
            // the wider 18 dp top gap; the others get 10 dp.
            val boutons = RegleActivationTelephone.boutons(false, enEssai)
            boutons.forEach { bouton ->
                addView(
                    bouton(bouton),
                    kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = if (bouton == Bouton.ACHETER) 18 else 10),
                )
            }
            addView(pied(essai), kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 18))
            // Runs after zoneCode and the status text have assigned every lateinit view, since the
            // tracking callbacks write into them.
            demarrer()
        }
        return ScrollView(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            // Lets short content stretch to the full screen height while long content still
            // scrolls.
            isFillViewport = true
            addView(page)
        }
    }

    /**
     * After unlocking this is always false. Otherwise it is the negation of retourFerme for the
     * current trial flag.
     */
    override fun retour(): Boolean =
        !debloquee && !RegleActivationTelephone.retourFerme(enEssai)

    override fun liberer() {
        // Set first so that any callback already queued sees the page as released before polling
        // stops and billing closes.
        liberee = true
        suivi?.arreter()
        achat?.fermer()
    }

    // --- le parcours ---

    private fun demarrer() {
        // Arguments in order: a predicate that allows work only while the page is unreleased and
        // its view and window are visible, the code callback, the trial flag, and the unlock
        // callback.
        suivi = SuiviActivation(
            activity,
            { !liberee && vue.isShown && vue.windowVisibility == View.VISIBLE },
            { code: CodeActivation? -> montrerCode(code) },
            enEssai,
            { licence: EtatLicence -> debloquer(licence) },
        ).apply { demarrer() }
    }

    private fun montrerCode(code: CodeActivation?) {
        if (liberee) return
        // A null code means none is available yet. The waiting text is shown and step 2 and the QR
        // code are hidden until a later attempt.
        if (code == null) {
            attente.text = Tr.t("Code pas encore disponible : nouvel essai dans quelques secondes.")
            attente.isVisible = true
            etape2.isVisible = false
            // isInvisible rather than isGone keeps the 220 dp square reserved, so the layout does
            // not jump when the QR code arrives.
            qr.isInvisible = true
            return
        }
        // The server reports the device as already licensed, so no code is worth showing while the
        // unlock is confirmed.
        if (code.dejaLicencie) {
            attente.text = Tr.t("Licence déjà active : vérification…")
            attente.isVisible = true
            etape2.isVisible = false
            qr.isInvisible = true
            return
        }
        attente.isVisible = false
        this.code.text = code.codeAffiche
        adresse.text = code.adresseManuelle
        // Step 2 appears only when a manual address came with the code. With an empty address,
        // only the QR path is offered.
        etape2.isVisible = code.adresseManuelle.isNotEmpty()
        // If no bitmap can be built, the QR view keeps its previous state, which is invisible on
        // the first code.
        SaisieTelephone.qrBitmap(code.qrUrl, tailleQr)?.let {
            qr.setImageBitmap(it)
            qr.isVisible = true
        }
    }

    private fun debloquer(licence: EtatLicence) {
        if (liberee) return
        // Marked before closing so back is refused from now on. The page closes before surDebloque
        // runs, so the callback sees the frame without this page on top.
        debloquee = true
        fermer()
        surDebloque(licence)
    }

    private fun fermer() {
        if (liberee) return
        // Ne ferme que si cette page est encore en haut du cadre.
        if (cadre.pageDuHaut === this) cadre.fermerPage()
    }

    /**
     * DEJA_PAYE and J_AI_PAYE share the same server reverification. Only QUITTER leaves the
     * Activity.
     */
    private fun appui(bouton: Bouton) {
        when (bouton) {
            Bouton.ACHETER -> acheter()
            Bouton.DEJA_PAYE, Bouton.J_AI_PAYE -> verifier()
            // Ferme la page du cadre, jamais l'Activity.
            Bouton.FERMER -> fermer()
            Bouton.QUITTER -> activity.finish()
        }
    }

    private fun acheter() {
        // Without a billing object the tap does nothing. A true result means the purchase flow was
        // launched and the page waits.
        val billing = achat ?: return
        if (billing.acheter(activity)) return
        // L'achat n'a pas pu partir : on le dit et on redemande le prix.
        etatVerification.text =
            Tr.t("Achat impossible pour le moment : Google Play ne répond pas.")
        // Asks for the price again. Only a non-null price refreshes the label and clears the
        // error, so a null answer leaves the failure message in place.
        billing.prix { prix: String? ->
            if (prix != null) {
                montrerPrix(prix)
                etatVerification.text = ""
            }
        }
    }

    private fun verifier() {
        etatVerification.text = Tr.t("Vérification en cours…")
        // A null licence is treated as no server response. A licence that peutFermer rejects for
        // the current trial state keeps the page open with a "not yet active" message.
        LicenceApp.reverifier(activity) { licence ->
            if (liberee) return@reverifier
            when {
                licence == null -> etatVerification.text =
                    Tr.t("Pas de réponse du serveur : vérifiez la connexion Internet puis réessayez.")
                RegleActivation.peutFermer(licence, enEssai) -> debloquer(licence)
                else -> etatVerification.text = Tr.t("La licence n’est pas encore active.")
            }
        }
    }

    /**
     * Turns a purchase outcome into status text. Only DEBLOQUER goes on to reverify the licence
     * with the server and possibly unlock.
     */
    private fun surSuite(suite: RegleAchat.Suite) {
        if (liberee) return
        etatVerification.text = when (suite) {
            RegleAchat.Suite.ENVOI -> Tr.t("Vérification en cours…")
            RegleAchat.Suite.DEBLOQUER ->
                Tr.t("Achat enregistré : vérification de la licence…")
            RegleAchat.Suite.EN_ATTENTE ->
                Tr.t("Paiement en attente : la licence s’activera dès que Google aura confirmé le paiement.")
            RegleAchat.Suite.REFUSE ->
                Tr.t("Google ne reconnaît pas cet achat.")
            RegleAchat.Suite.DEJA_UTILISE ->
                Tr.t("Cet achat a déjà servi pour un autre appareil.")
            RegleAchat.Suite.PLUS_TARD ->
                Tr.t("Achat reçu : la licence sera activée dès que le serveur aura pu le vérifier.")
            RegleAchat.Suite.ANNULE -> Tr.t("Achat annulé.")
            RegleAchat.Suite.GOOGLE_INDISPONIBLE ->
                Tr.t("Achat impossible pour le moment : Google Play ne répond pas.")
            RegleAchat.Suite.REMBOURSE -> Tr.t("Cet achat a été remboursé ou annulé.")
        }
        if (suite == RegleAchat.Suite.DEBLOQUER) LicenceApp.reverifier(activity) { licence ->
            if (liberee) return@reverifier
            if (RegleActivation.peutFermer(licence, enEssai)) debloquer(licence!!)
            else etatVerification.text = Tr.t("La licence n’est pas encore active.")
        }
    }

    // --- les pièces de la page ---

    private fun enTete(licence: EtatLicence?): View {
        // Destructures EnTete by its componentN order: teinte, surtitre, titre, ligne, badge.
        // Reordering the data class fields would silently swap these values.
        val (teinte, surtitre, titre, ligne, badge) = if (enEssai) {
            // Uses the constructor's trial state and the current time. It is non-null here because
            // enEssai is true only when essai was given.
            val carte = CarteLicence.carte(essai, System.currentTimeMillis())
            EnTete(
                teinte = carte.teinte,
                surtitre = Tr.t("ESSAI GRATUIT"),
                titre = when (carte.titre) {
                    CarteLicence.Titre.ENCORE_N_JOURS -> Tr.f("Encore %1\$d jours", carte.jours)
                    CarteLicence.Titre.JOURS_OFFERTS -> Tr.f("%1\$d jours offerts", carte.jours)
                    CarteLicence.Titre.DERNIER_JOUR -> Tr.t("Dernier jour d’essai")
                    else -> Tr.t("Essai gratuit en cours")
                },
                ligne = Tr.t("Vous pouvez activer votre licence dès maintenant, sans attendre la fin de l’essai."),
                badge = when (val badgeCarte = carte.badge) {
                    is CarteLicence.Badge.Jours -> badgeCarte.jours.toString()
                    // A day-count badge shows its number and an alert badge shows "!". Any other
                    // badge kind shows no circle at all.
                    CarteLicence.Badge.Alerte -> "!"
                    else -> null
                },
            )
        } else EnTete(
            teinte = CarteLicence.Teinte.ROUGE,
            surtitre = Tr.t("ESSAI TERMINÉ"),
            titre = Tr.t("Votre essai gratuit est terminé"),
            ligne = Tr.t("Activez TvZapeo pour continuer à regarder vos chaînes."),
            badge = "!",
        )
        // The first two colours of the tint form a diagonal gradient from top-left to
        // bottom-right.
        val color = CarteLicence.couleurs(teinte)
        return kit.rangee().apply {
            setPadding(
                kit.dp(18),
                kit.dp(18),
                kit.dp(18),
                kit.dp(18),
            )
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(color[0], color[1]),
            ).apply { cornerRadius = kit.dp(18).toFloat() }
            // White at alpha 220 of 255, about 86% opaque, softer than the pure white title.
            val on = Color.argb(220, 255, 255, 255)
            addView(
                kit.colonne().apply {
                    addView(
                        kit.texte(surtitre, 12f, 800, on).apply {
                            letterSpacing = 0.08f
                        },
                    )
                    addView(
                        kit.texte(titre, 24f, 900, Color.WHITE),
                        kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 4, bas = 4),
                    )
                    addView(kit.texte(ligne, 14f, 600, on))
                },
                kit.lp(0, WRAP_CONTENT, 1f),
            )
            badge?.let {
                addView(
                    kit.texte(it, 18f, 900, Color.WHITE).apply {
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.argb(60, 255, 255, 255))
                        }
                    },
                    kit.lpMarges(
                        kit.dp(50),
                        kit.dp(50),
                        gauche = 12,
                    ),
                )
            }
        }
    }

    private fun lignePrix(licence: EtatLicence?): View {
        // With no server price the amount view is gone. montrerPrix can reveal it later with a
        // price from billing.
        val prix = VuesLicence.prixServeur(licence)
        montant = kit.texte(prix.orEmpty(), 40f, 900, kit.p.texte).apply { isGone = prix == null }
        return kit.colonne().apply {
            addView(montant)
            addView(
                kit.texte(
                    Tr.t("une seule fois · pour cet appareil · pas d’abonnement"),
                    15f,
                    600,
                    kit.p.texteDoux,
                ),
                kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 4),
            )
        }
    }

    /** Étape 1 : le QR code ; étape 2 : l'adresse et le code à taper. */
    private fun zoneCode(): View = kit.carte().apply {
        setPadding(kit.dp(16), kit.dp(16), kit.dp(16), kit.dp(16))
        addView(etape(1, Tr.t("Scannez le QR code avec votre téléphone")))
        // Starts invisible with white padding so the QR code keeps a quiet zone against the card
        // background.
        qr = ImageView(kit.context).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(kit.dp(8), kit.dp(8), kit.dp(8), kit.dp(8))
            isInvisible = true
        }
        addView(
            qr,
            kit.lpMarges(tailleQr, tailleQr, haut2 = 10).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        attente = kit.texte(Tr.t("Préparation du code…"), 15f, 600, kit.p.texteDoux)
        addView(attente, kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 10))

        adresse = kit.texte("", 22f, 900, kit.p.accent)
        code = kit.texte("", 30f, 900, kit.p.accent).apply { letterSpacing = 0.08f }
        // Hidden until montrerCode receives a code with a non-empty manual address.
        etape2 = kit.colonne().apply {
            isGone = true
            addView(etape(2, Tr.t("ou allez sur")))
            addView(adresse, kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 4, bas = 6))
            addView(kit.texte(Tr.t("et tapez ce code :"), 15f, 600, kit.p.texteDoux))
            addView(code, kit.lpMarges(WRAP_CONTENT, WRAP_CONTENT, haut2 = 4))
        }
        addView(etape2, kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 14))
    }

    private fun etape(numero: Int, texte: String): View = kit.rangee().apply {
        addView(
            kit.texte(numero.toString(), 14f, 900, Color.WHITE).apply {
                gravity = Gravity.CENTER
                background = kit.rond(kit.p.accent)
            },
            kit.lp(kit.dp(28), kit.dp(28)),
        )
        addView(kit.texte(texte, 15f, 700, kit.p.texte), kit.lpMarges(0, WRAP_CONTENT, gauche = 10, pondere = 1f))
    }

    private fun pied(licence: EtatLicence?): View {
        return kit.colonne().apply {
            alpha = 0.80f
            // Blank models give just the short identifier. A model M gives "M · " followed by the
            // identifier.
            val modele = Build.MODEL.orEmpty().trim()
            val identifiant = when {
                modele.isEmpty() -> LicenceApp.identifiantCourt(activity)
                else -> "$modele · ${LicenceApp.identifiantCourt(activity)}"
            }
            addView(kit.texte(Tr.f("Appareil : %1\$s", identifiant), 13f, 600, kit.p.discret))
            // The help line appears only when the licence carries a non-blank support email.
            val support = licence?.supportEmail?.trim().orEmpty()
            if (support.isNotEmpty()) {
                addView(
                    kit.texte(Tr.f("Aide : %1\$s", support), 13f, 600, kit.p.discret),
                    kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 4),
                )
            }
        }
    }

    private fun bouton(bouton: Bouton): View {
        val texte = when (bouton) {
            Bouton.ACHETER -> Tr.t("Acheter")
            Bouton.DEJA_PAYE -> Tr.t("Déjà payé : vérifier")
            Bouton.J_AI_PAYE -> Tr.t("J’ai payé : vérifier")
            Bouton.FERMER -> Tr.t("Fermer")
            Bouton.QUITTER -> Tr.t("Quitter")
        }
        // ACHETER and J_AI_PAYE pass true as the second argument and the rest false. ACHETER also
        // gets the larger 18f text.
        return kit.bouton(
            texte,
            bouton == Bouton.ACHETER || bouton == Bouton.J_AI_PAYE,
            52f,
            if (bouton == Bouton.ACHETER) 18f else 16f,
            { appui(bouton) },
        ).also {
            // Kept so montrerPrix can later rewrite its label with the price.
            if (bouton == Bouton.ACHETER) boutonAcheter = it
        }
    }

    private fun montrerPrix(prix: String?) {
        if (liberee) return
        // A null price resets the label to plain "Acheter" but leaves the amount view as it was.
        boutonAcheter?.text = if (prix != null) Tr.f("Acheter · %1\$s", prix) else Tr.t("Acheter")
        prix?.let {
            montant.text = it
            montant.isVisible = true
        }
    }

    /**
     * Carries the header's content so both branches of enTete build one value that is then
     * destructured.
     */
    data class EnTete(
        val teinte: CarteLicence.Teinte,
        val surtitre: String,
        val titre: String,
        val ligne: String,
        val badge: String?,
    )
}
