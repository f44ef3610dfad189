/*
 * The welcome screen of the wizard, laid over the whole activity: the language choice, the QR
 * code that opens the phone entry (with its address), the provider form in two tabs (Xtream codes
 * or M3U link) with its add button, a text file and a backup as other ways in, the licence banner
 * and a line where the mascot speaks (ReglesMascotteBienvenue picks the words from the element in
 * focus, a running connection or an error). Every action goes to Actions; the wizard fills the
 * form, shows the state and the QR through the public functions.
 */
package com.quavolix.app.assistant

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.UiKit

/** L'écran de bienvenue de l'assistant. */
class EcranBienvenue(private val activity: Activity, private val actions: Actions) {

    /** Ce que l'écran demande à l'assistant. */
    interface Actions {
        fun langue(code: String)
        fun nouveauQr()
        fun fichier()
        fun ajouter(onglet: ReglesBienvenue.Onglet, serveur: String, identifiant: String, motDePasse: String, lien: String)
        fun activerLicence()
        fun restaurer()
    }

    private val ui = UiKit(activity)
    /**
     * Time of construction on the elapsed-realtime clock; sceneRefreshAction passes the
     * milliseconds since then to ReglesMascotteBienvenue.scene on every refresh.
     */
    private val ouvertA = SystemClock.elapsedRealtime()
    /**
     * The current tab, kept across construire calls because construire ends with
     * choisirOnglet(onglet); soumettre and handleEditorAction also read it to know which fields
     * count.
     */
    private var onglet = ReglesBienvenue.Onglet.XTREAM
    /**
     * The last element that gained focus, set only by the suivre listeners; losing focus leaves it
     * unchanged.
     */
    private var cible = ReglesMascotteBienvenue.Cible.RIEN
    /**
     * occupe() sets this and clears souci, erreur() does the reverse; construire leaves both as
     * they are.
     */
    private var occupe = false
    private var souci = false

    private val racine = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.04f), ui.vh(0.03f), ui.vw(0.04f), ui.vh(0.03f))
    }
    /**
     * fillViewport stretches racine to at least the screen height, and a clickable root consumes
     * the touches that would otherwise reach the views under the screen.
     */
    val view: View = ScrollView(activity).apply {
        setBackgroundColor(Color.rgb(244, 247, 252))
        isFillViewport = true
        isClickable = true
        addView(racine)
    }

    /**
     * The views below are created once and outlive every construire, so typed text, the QR image
     * and the state message survive a rebuild in another language.
     */
    private val parole = texte(0.022f, Typeface.BOLD)
    private val bandeau = texte(0.018f, Typeface.BOLD)
    private val etat = texte(0.018f, Typeface.NORMAL)
    private val qr = ImageView(activity)
    private val adresse = texte(0.018f, Typeface.NORMAL)
    private val serveur = champ(Tr.t("Adresse du serveur"), InputType.TYPE_TEXT_VARIATION_URI).apply { setText(ReglesBienvenue.ADRESSE_DE_DEPART) }
    private val identifiant = champ(Tr.t("Identifiant"), InputType.TYPE_CLASS_TEXT)
    private val motDePasse = champ(Tr.t("Mot de passe"), InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val lien = champ(Tr.t("Lien de la playlist M3U"), InputType.TYPE_TEXT_VARIATION_URI)
    /**
     * Null until the first construire; choisirOnglet uses safe calls so remplir works even before
     * the screen is built.
     */
    private var boutonXtream: Button? = null
    private var boutonM3u: Button? = null

    /** (Re)construit l'écran dans la langue en cours, en gardant les champs saisis. */
    fun construire() {
        racine.removeAllViews()
        // removeAllViews only detaches racine's direct children, while qr, adresse and etat still
        // sit in the nested layouts of the old tree; Android refuses to add a view that still has
        // a parent, so they are detached first.
        listOf(qr, adresse, etat).forEach { (it.parent as? LinearLayout)?.removeView(it) }
        racine.addView(texte(0.040f, Typeface.BOLD).apply { text = Tr.t("Bienvenue !") })
        racine.addView(parole)
        val langues = rangee()
        Tr.LANGUAGES.forEach { l ->
            val code = l.first as String
            langues.addView(ui.secondaryButton(l.second as String) { actions.langue(code) }.suivre(ReglesMascotteBienvenue.Cible.LANGUES))
        }
        racine.addView(langues)
        racine.addView(bandeau)
        // The banner's focusability is set by montrerBandeau, so with the D-pad it can only be
        // reached during a trial.
        bandeau.setOnClickListener { actions.activerLicence() }

        val colonnes = rangee()
        val telephone = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(texte(0.020f, Typeface.BOLD).apply { text = Tr.t("Avec mon téléphone") })
            addView(qr, LinearLayout.LayoutParams(ui.vh(0.30f), ui.vh(0.30f)))
            addView(adresse)
            addView(ui.secondaryButton(Tr.t("Nouveau code")) { actions.nouveauQr() }.suivre(ReglesMascotteBienvenue.Cible.TELEPHONE))
        }
        colonnes.addView(telephone, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val formulaire = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val onglets = rangee()
        // Tab buttons are recreated on each build, so the fields are reassigned and choisirOnglet
        // marks the new ones.
        boutonXtream = ui.secondaryButton(Tr.t("Xtream Codes")) { choisirOnglet(ReglesBienvenue.Onglet.XTREAM) }.suivre(ReglesMascotteBienvenue.Cible.ONGLETS)
        boutonM3u = ui.secondaryButton(Tr.t("Lien M3U")) { choisirOnglet(ReglesBienvenue.Onglet.M3U) }.suivre(ReglesMascotteBienvenue.Cible.ONGLETS)
        onglets.addView(boutonXtream)
        onglets.addView(boutonM3u)
        formulaire.addView(onglets)
        // Same reason as the detach above: the fields may still belong to the previous form
        // layout.
        listOf(serveur, identifiant, motDePasse, lien).forEach {
            (it.parent as? LinearLayout)?.removeView(it)
            formulaire.addView(it)
        }
        formulaire.addView(ui.primaryButton(Tr.t("Ajouter")) { soumettre() }.suivre(ReglesMascotteBienvenue.Cible.AJOUTER))
        formulaire.addView(etat)
        val autres = rangee()
        autres.addView(ui.secondaryButton(Tr.t("Fichier texte")) { actions.fichier() }.suivre(ReglesMascotteBienvenue.Cible.FICHIER))
        autres.addView(ui.secondaryButton(Tr.t("Restaurer une sauvegarde")) { actions.restaurer() }.suivre(ReglesMascotteBienvenue.Cible.SAUVEGARDE))
        formulaire.addView(autres)
        colonnes.addView(formulaire, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f))
        racine.addView(colonnes)
        // Reapplies field visibility and button selection for the kept tab to the freshly built
        // views.
        choisirOnglet(onglet)
        // Rewrites the mascot line so it follows the language just chosen.
        sceneRefreshAction(this)
        serveur.requestFocus()
    }

    /** Remplit le formulaire avec ce qui est reçu, dans l'onglet donné. */
    fun remplir(onglet: ReglesBienvenue.Onglet, serveur: String, identifiant: String, motDePasse: String, lien: String) {
        // Sets the tab first so the fields it shows are visible; all four fields are filled
        // whatever the tab.
        choisirOnglet(onglet)
        this.serveur.setText(serveur)
        this.identifiant.setText(identifiant)
        this.motDePasse.setText(motDePasse)
        this.lien.setText(lien)
    }

    /** Connexion en cours. */
    fun occupe(message: String) {
        occupe = true
        souci = false
        etat.text = message
        etat.setTextColor(Color.rgb(17, 28, 55))
        sceneRefreshAction(this)
    }

    /** Un échec ou un champ manquant ; le champ en cause prend le focus. */
    fun erreur(message: String, manque: ReglesBienvenue.Manque? = null) {
        // When the focus moves to the missing field, that field's suivre listener sets cible to
        // CHAMP; the refresh below then uses the new souci state.
        occupe = false
        souci = true
        etat.text = message
        etat.setTextColor(Color.rgb(190, 30, 40))
        when (manque) {
            ReglesBienvenue.Manque.SERVEUR -> serveur.requestFocus()
            ReglesBienvenue.Manque.IDENTIFIANT -> identifiant.requestFocus()
            ReglesBienvenue.Manque.MOT_DE_PASSE -> motDePasse.requestFocus()
            ReglesBienvenue.Manque.LIEN, ReglesBienvenue.Manque.LIEN_INVALIDE -> lien.requestFocus()
            null -> Unit
        }
        sceneRefreshAction(this)
    }

    /** Le bandeau de licence, ou rien. */
    fun montrerBandeau(b: ReglesBienvenue.Bandeau?) {
        bandeau.visibility = if (b == null) View.GONE else View.VISIBLE
        // With LicenceActive the banner is shown but cannot take focus, so activerLicence is only
        // reachable while a trial is shown.
        bandeau.isFocusable = b is ReglesBienvenue.Bandeau.Essai
        bandeau.text = when (b) {
            is ReglesBienvenue.Bandeau.Essai ->
                (if (b.pasCommence) Tr.f("Essai gratuit de %1\$d jours", b.jours) else Tr.f("Essai gratuit : %1\$d jours restants", b.jours)) +
                    (b.prix?.let { " · " + Tr.f("puis %1\$s une seule fois", it) } ?: "")
            ReglesBienvenue.Bandeau.LicenceActive -> Tr.t("Licence active")
            null -> ""
        }
    }

    /** Le QR et l'adresse à taper ; sans image, le texte dit pourquoi. */
    fun montrerQr(image: Bitmap?, texte: String) {
        qr.setImageBitmap(image)
        // A null image hides the QR but adresse still shows the text, which explains why there is
        // no code.
        qr.visibility = if (image == null) View.GONE else View.VISIBLE
        adresse.text = texte
    }

    private fun choisirOnglet(choix: ReglesBienvenue.Onglet) {
        onglet = choix
        val xtream = choix == ReglesBienvenue.Onglet.XTREAM
        // The three Xtream fields and the link field are never visible together; hidden fields
        // keep their text.
        listOf(serveur, identifiant, motDePasse).forEach { it.visibility = if (xtream) View.VISIBLE else View.GONE }
        lien.visibility = if (xtream) View.GONE else View.VISIBLE
        boutonXtream?.isSelected = xtream
        boutonM3u?.isSelected = !xtream
    }

    private fun soumettre() {
        // The raw text of all four fields is sent, including the hidden tab's; nothing is trimmed
        // or checked here.
        actions.ajouter(onglet, serveur.text.toString(), identifiant.text.toString(), motDePasse.text.toString(), lien.text.toString())
    }

    private fun <T : View> T.suivre(c: ReglesMascotteBienvenue.Cible): T = apply {
        // setOnFocusChangeListener replaces any earlier focus listener on the view; only gaining
        // focus records the element and refreshes the mascot.
        setOnFocusChangeListener { _, focus -> if (focus) { cible = c; sceneRefreshAction(this@EcranBienvenue) } }
    }

    private fun champ(indice: String, type: Int) = EditText(activity).apply {
        hint = indice
        // Password and URI are variations that need the text class bits, so they are OR-ed with
        // TYPE_CLASS_TEXT; TYPE_CLASS_TEXT itself passes unchanged.
        inputType = if (type == InputType.TYPE_TEXT_VARIATION_PASSWORD || type == InputType.TYPE_TEXT_VARIATION_URI) InputType.TYPE_CLASS_TEXT or type else type
        setSingleLine(true)
        // Every field asks for Next, including the last one of a tab, which is why
        // handleEditorAction also treats Next as a submit there.
        imeOptions = EditorInfo.IME_ACTION_NEXT
        ui.textPx(this, 0.022f)
        setTextColor(Color.rgb(17, 28, 55))
        setHintTextColor(Color.argb(140, 17, 28, 55))
        setOnEditorActionListener { v, action, event -> handleEditorAction(this@EcranBienvenue, v, action, event) }
        suivre(ReglesMascotteBienvenue.Cible.CHAMP)
    }

    private fun texte(taille: Float, style: Int) = TextView(activity).apply {
        ui.textPx(this, taille)
        setTypeface(typeface, style)
        setTextColor(Color.rgb(17, 28, 55))
        setPadding(0, ui.vh(0.006f), 0, ui.vh(0.006f))
    }

    private fun rangee() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    companion object {
        /** « Terminé » sur le dernier champ de l'onglet envoie le formulaire. */
        @JvmStatic
        fun handleEditorAction(ecran: EcranBienvenue, vue: TextView?, action: Int, event: KeyEvent?): Boolean {
            // The last field of the tab: the password for Xtream, the link for M3U.
            val dernier = if (ecran.onglet == ReglesBienvenue.Onglet.XTREAM) ecran.motDePasse else ecran.lien
            val valide = action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            // Example: Next on identifiant returns false and the keyboard moves on normally; Next,
            // Done, Go or an Enter key-down on the last field submits, and true consumes the
            // action.
            if (vue === dernier && (valide || action == EditorInfo.IME_ACTION_NEXT)) {
                ecran.soumettre()
                return true
            }
            return false
        }

        /** Les mots de la mascotte, selon l'élément visé et l'état. */
        @JvmStatic
        fun sceneRefreshAction(ecran: EcranBienvenue) {
            val scene = ReglesMascotteBienvenue.scene(
                ecran.cible, ecran.occupe, ecran.souci, SystemClock.elapsedRealtime() - ecran.ouvertA,
            )
            // The when covers every Parole without an else, so a new Parole value needs its own
            // line here.
            ecran.parole.text = when (scene.parole) {
                ReglesMascotteBienvenue.Parole.BONJOUR -> Tr.t("Bonjour ! Ajoutons votre abonnement IPTV.")
                ReglesMascotteBienvenue.Parole.TELEPHONE -> Tr.t("Scannez le code avec votre téléphone : c'est plus simple pour taper.")
                ReglesMascotteBienvenue.Parole.CODES -> Tr.t("Tapez les codes reçus de votre fournisseur.")
                ReglesMascotteBienvenue.Parole.AJOUTER -> Tr.t("Tout est prêt ? Ajoutez l'abonnement.")
                ReglesMascotteBienvenue.Parole.VERIFIE -> Tr.t("Je vérifie votre abonnement…")
                ReglesMascotteBienvenue.Parole.SOUCI -> Tr.t("Un souci : regardez le message sous le formulaire.")
            }
        }
    }
}
