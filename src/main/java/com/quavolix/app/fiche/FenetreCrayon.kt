/*
 * The pencil window of a film or series sheet. It offers the choices of RegleCrayon.choix: type
 * the corrected title on the phone (QR code) or with the remote, or go back to the provider's own
 * identification. A typed title is searched on TMDB through CorrectionFiche in the background; the
 * candidates are listed with their posters and "Garder le titre", and the one picked is applied to
 * the whole group. After any change the sheet's action runs on the UI thread.
 */
package com.quavolix.app.fiche

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.FormulaireChamps
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.DialogButtons
import unnamed.DialogClickListener
import unnamed.DismissDispatcher
import unnamed.ValueRef

internal class FenetreCrayon(
    private val host: Activity,
    private val profil: ConnectionProfile,
    private val cible: CibleCrayon,
    private val enFond: (() -> Unit) -> Unit,
    /** Vrai quand la fiche est ouverte sur le téléphone lui-même : pas de saisie par QR code. */
    private val sansCache: Boolean,
    private val action: () -> Unit,
) {
    /** Les choix montrés, dans l'ordre de RegleCrayon ; le retour au fournisseur n'a de sens que
     *  pour une fiche déjà corrigée. */
    private val choix = RegleCrayon.choix(tmdb = cible.corrige, main = sansCache)

    fun ouvrir() {
        val libelles = choix.map {
            when (it) {
                RegleCrayon.Choix.TELEPHONE -> Tr.t("Corriger le titre depuis le téléphone")
                RegleCrayon.Choix.CLAVIER -> Tr.t("Corriger le titre")
                RegleCrayon.Choix.FOURNISSEUR -> Tr.t("Revenir à l'identification automatique")
            }
        }
        DialogButtons.style(
            host,
            DialogButtons.builder(host)
                .setTitle(cible.titreMontre)
                .setItems(libelles.toTypedArray(), DialogClickListener(this, 3.toByte()))
                .setNegativeButton(Tr.t("Annuler"), null)
                .show(),
        )
    }

    private fun choisir(index: Int) {
        when (choix[index]) {
            RegleCrayon.Choix.TELEPHONE -> telephone()
            RegleCrayon.Choix.CLAVIER -> clavier()
            RegleCrayon.Choix.FOURNISSEUR -> revenir()
        }
    }

    private fun message(texte: String) = Toast.makeText(host, texte, Toast.LENGTH_LONG).show()

    /** Le titre tapé à la télécommande, prérempli avec le titre montré. */
    private fun clavier() {
        val champ = EditText(host)
        champ.setSingleLine(true)
        champ.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        champ.hint = Tr.t("Titre exact")
        champ.setText(cible.titreMontre)
        champ.setSelection(champ.text.length)
        val layout = LinearLayout(host)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 16, 48, 0)
        layout.addView(champ)
        DialogButtons.style(
            host,
            DialogButtons.builder(host)
                .setTitle(Tr.t("Corriger le titre"))
                .setView(layout)
                .setPositiveButton(Tr.t("Chercher")) { _, _ -> chercher(champ.text?.toString().orEmpty()) }
                .setNegativeButton(Tr.t("Annuler"), null)
                .show(),
        )
    }

    /** Le titre tapé sur le téléphone : un QR code ouvre le formulaire ; la session s'arrête à la
     *  fermeture de la fenêtre. */
    private fun telephone() {
        val champs = FormulaireChamps(
            Tr.t("Corriger le titre"),
            Tr.t("Tapez le titre exact : il est envoyé à la télé."),
            listOf(FormulaireChamps.Champ("titre", Tr.t("Titre exact"), "", false, true, false)),
            null,
            null,
            mapOf("titre" to cible.titreMontre),
        )
        val fenetre = ValueRef<AlertDialog>()
        val ouverture = SaisieTelephone.ouvrirSession(champs) { valeur ->
            host.runOnUiThread { onTitreTelephone(this, fenetre, valeur) }
        }
        if (ouverture is SaisieTelephone.Ouverture.Echec) {
            message(ouverture.message)
            return
        }
        val session = (ouverture as SaisieTelephone.Ouverture.Prete).session
        val layout = LinearLayout(host)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 16, 48, 0)
        runCatching { SaisieTelephone.qrBitmap(session.adresse, 8) }
            .onFailure { Erreurs.noter("fiche", "dessiner le QR code", it) }
            .getOrNull()?.let { qr -> layout.addView(ImageView(host).apply { setImageBitmap(qr) }) }
        layout.addView(TextView(host).apply { text = session.adresse.removePrefix("http://") })
        val dialog = DialogButtons.builder(host)
            .setTitle(Tr.t("Corriger le titre depuis le téléphone"))
            .setView(layout)
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        dialog.setOnDismissListener(DismissDispatcher(session, 2.toByte()))
        fenetre.element = dialog
        dialog.show()
        DialogButtons.style(host, dialog)
    }

    /** Ce que le téléphone envoie : les valeurs du formulaire, dont le titre. */
    private fun titreRecu(fenetre: ValueRef<AlertDialog>, valeur: Any?) {
        val titre = (valeur as? Map<*, *>)?.get("titre") as? String ?: return
        fenetre.element?.dismiss()
        chercher(titre)
    }

    /** Cherche le titre sur TMDB en fond, puis montre les fiches trouvées. */
    private fun chercher(saisi: String) {
        val titre = saisi.trim()
        if (titre.isEmpty()) {
            message(Tr.t("Titre vide : rien n'a changé."))
            return
        }
        enFond {
            val recherche = CorrectionFiche.chercher(host, cible, titre)
            host.runOnUiThread {
                when (recherche) {
                    is CorrectionFiche.Recherche.Fiches -> liste(titre, recherche.resultats)
                    // Sans clé TMDB, seul le titre corrigé est retenu.
                    CorrectionFiche.Recherche.PasDeCle -> appliquer(titre, null)
                    CorrectionFiche.Recherche.Indisponible -> message(Tr.t("TMDB ne répond pas : réessayez plus tard."))
                    CorrectionFiche.Recherche.CleRefusee -> message(Tr.t("La clé TMDB est refusée."))
                }
            }
        }
    }

    /** Les fiches proposées, avec leur affiche, puis « Garder le titre ». */
    private fun liste(titre: String, resultats: List<com.quavolix.app.metadata.ChoixTmdb.Resultat>) {
        val lignes = RegleCrayon.lignes(resultats)
        val images = RemoteImageLoader()
        val adaptateur = object : ArrayAdapter<RegleCrayon.LigneChoix>(host, android.R.layout.simple_list_item_1, lignes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val ligne = LinearLayout(host)
                ligne.orientation = LinearLayout.HORIZONTAL
                ligne.setPadding(24, 12, 24, 12)
                val affiche = ImageView(host)
                ligne.addView(affiche, LinearLayout.LayoutParams(92, 138))
                val texte = TextView(host)
                texte.setPadding(24, 0, 0, 0)
                ligne.addView(texte)
                when (val l = lignes[position]) {
                    is RegleCrayon.LigneChoix.Fiche -> {
                        texte.text = l.resultat.titre + (l.resultat.annee?.let { " ($it)" } ?: "")
                        images.load(l.resultat.affiche, affiche)
                    }
                    RegleCrayon.LigneChoix.GarderLeTitre -> texte.text = Tr.f("Garder le titre « %1\$s »", titre)
                }
                return ligne
            }
        }
        val dialog = DialogButtons.builder(host)
            .setTitle(Tr.t("Choisissez la fiche"))
            .setAdapter(adaptateur) { _, i ->
                when (val l = lignes[i]) {
                    is RegleCrayon.LigneChoix.Fiche -> appliquer(titre, l.resultat.tmdbId)
                    RegleCrayon.LigneChoix.GarderLeTitre -> appliquer(titre, null)
                }
            }
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        dialog.setOnDismissListener(DismissDispatcher(images, 1.toByte()))
        dialog.show()
        DialogButtons.style(host, dialog)
    }

    /** Pose la fiche choisie (ou aucune) et le titre corrigé sur tout le groupe, en fond. */
    private fun appliquer(titre: String, tmdbId: Long?) {
        enFond {
            val fait = runCatching { CorrectionFiche.appliquer(host, profil, cible, titre, tmdbId) }
                .onFailure { Erreurs.noter("fiche", "appliquer la correction", it) }
                .getOrDefault(false)
            host.runOnUiThread {
                message(Tr.t(if (fait) "Fiche corrigée." else "La fiche n'a pas pu être corrigée."))
                if (fait) action()
            }
        }
    }

    /** Oublie la correction et revient à l'identification automatique. */
    private fun revenir() {
        enFond {
            val fait = runCatching { CorrectionFiche.revenir(host, profil, cible) }
                .onFailure { Erreurs.noter("fiche", "revenir à l'identification automatique", it) }
                .isSuccess
            host.runOnUiThread {
                message(Tr.t(if (fait) "Nom du fournisseur remis." else "Rien n'a changé."))
                if (fait) action()
            }
        }
    }

    companion object {
        @JvmStatic
        fun onDialogClick(fenetre: FenetreCrayon, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            fenetre.choisir(which)
        }

        @JvmStatic
        fun onTitreTelephone(fenetre: FenetreCrayon, ref: ValueRef<AlertDialog>, valeur: Any?) {
            fenetre.titreRecu(ref, valeur)
        }

        @JvmStatic
        fun onListeDismiss(images: RemoteImageLoader, dialog: DialogInterface) {
            images.release()
        }

        @JvmStatic
        fun onSessionDismiss(session: SaisieTelephone.Session, dialog: DialogInterface) {
            session.arreter()
        }
    }
}
