/*
 * The card at the right of « Mes chaînes et leurs guides »: the channel, where its guide comes
 * from and what it shows now, the guides proposed for it (OK keeps one), then the channel's
 * actions: rename it, go back to the automatic guide, look for another guide. The buttons are
 * the card's focus targets; ◀ from any of them goes back to the list.
 */
package com.quavolix.app.ui.guides

import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.epgcore.ChaineGuide
import com.quavolix.app.epgcore.FicheChaineGuide
import com.quavolix.app.epgcore.RegleMesChainesGuides
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.NomChaine
import java.text.SimpleDateFormat
import java.util.Date

/** Remplit la fiche de [chaine] avec ce que [lue] en dit. */
internal fun PageMesChainesGuides.montrerFiche(chaine: ChaineGuide, lue: FicheChaineGuide) {
    fiche.removeAllViews()
    fun texte(valeur: String, taille: Float, couleur: Int, gras: Boolean = false) = TextView(activity).apply {
        text = valeur
        setTextColor(couleur)
        ui.textPx(this, taille)
        if (gras) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        setPadding(0, ui.vh(0.006f), 0, 0)
    }
    fun bouton(libelle: String, action: () -> Unit) = Button(activity).apply {
        text = libelle
        isAllCaps = false
        ui.textPx(this, 0.018f)
        setOnClickListener { if (!fermee) action() }
        setOnKeyListener { _, code, event ->
            event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT && run { versLaListe(); true }
        }
    }
    fiche.addView(texte(NomChaine.afficheBrut(chaine.item), 0.03f, encre, true))
    fiche.addView(texte(origineDe(chaine.origine), 0.018f, encreDouce))
    lue.guideActuel?.let { fiche.addView(texte(Tr.f("Guide : %1\$s", it), 0.019f, encre)) }
    lue.programme?.let { programme ->
        val heure = SimpleDateFormat("HH:mm", Tr.locale())
        fiche.addView(texte(
            Tr.f("Maintenant : %1\$s (%2\$s – %3\$s)", programme.title,
                heure.format(Date(programme.startMillis)), heure.format(Date(programme.stopMillis))),
            0.019f, encre,
        ))
    }
    val propositions = lue.propositions
    if (propositions.isNotEmpty()) {
        fiche.addView(texte(Tr.t("Guides proposés"), 0.02f, encre, true).apply { setPadding(0, ui.vh(0.02f), 0, 0) })
        for (proposition in propositions) {
            val essai = proposition.essai
            fiche.addView(bouton("${essai.nom}  ·  ${essai.sourceNom}") { attribuer(chaine, essai) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.006f) })
        }
    }
    val actions = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, ui.vh(0.02f), 0, 0)
        addView(bouton(Tr.t("Renommer")) { renommer(chaine) })
        if (lue.choisi) addView(bouton(Tr.t("Guide automatique")) { remettre(chaine) },
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.vw(0.008f) })
        addView(bouton(Tr.t("Chercher un autre guide")) { chercherUnAutreGuide(chaine) },
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.vw(0.008f) })
    }
    fiche.addView(actions)
    fiche.visibility = View.VISIBLE
}

private fun origineDe(origine: RegleMesChainesGuides.Origine): String = Tr.t(when (origine) {
    RegleMesChainesGuides.Origine.CHOISI -> "Guide choisi par vous"
    RegleMesChainesGuides.Origine.FOURNISSEUR -> "Guide du fournisseur"
    RegleMesChainesGuides.Origine.PAYS -> "Guide public du pays"
    RegleMesChainesGuides.Origine.PERSONNEL -> "Guide personnel"
    RegleMesChainesGuides.Origine.AUTRE -> "Autre guide"
    RegleMesChainesGuides.Origine.AUCUNE -> "Aucun guide"
})
