/*
 * The profile dialogs: choosing who watches, and managing a profile (name, avatar, code,
 * deletion). A profile with a code opens only after its four digits are typed (avecCode); the
 * code dialog validates itself on the fourth digit and reopens with "Code incorrect" on a wrong
 * code. Each management action ends by calling the callback it was given, so the page that
 * opened it can redraw.
 */
package com.quavolix.app.profils

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.showUnique

/** Dialogues de choix et de gestion des profils. */
object ProfilsGestion {

    /** Vue ronde de l'avatar [avatar], de [taille] pixels. */
    @JvmStatic
    fun avatarView(activity: Activity, avatar: Int, taille: Int): View = ImageView(activity).apply {
        // AvatarDrawable draws the round picture for this avatar index; the same drawable class
        // backs the logo badge.
        setImageDrawable(AvatarDrawable(avatar))
        // These are LinearLayout parameters, so changerAvatar replaces them with GridLayout
        // parameters before putting the view in its grid.
        layoutParams = LinearLayout.LayoutParams(taille, taille)
    }

    /** « Qui regarde ? » : active le profil choisi (après son code) et relance l'écran. */
    @JvmStatic
    fun choisirProfil(activity: Activity) {
        if (activity.isFinishing) return
        val profils = Profils.liste(activity)
        // Names stay in the order of profils, so the index the dialog returns also indexes
        // profils; only profiles with a code hash get the lock mark.
        val noms = profils.map { Profils.nomAffiche(it) + (if (it.codeHash != null) "  🔒" else "") }.toMutableList()
        val peutAjouter = ProfilsLogique.peutAjouter(profils)
        // The add entry is placed after every profile, so its index equals profils.size and
        // getOrNull below returns null for it; with three profiles, index 3 means "add".
        if (peutAjouter) noms += Tr.t("＋  Ajouter un profil")
        val box = DialogButtons.builder(activity).setTitle(Tr.t("Qui regarde ?"))
            .setItems(noms.toTypedArray()) { _, index ->
                val profil = profils.getOrNull(index)
                if (profil == null) {
                    // After adding, the chooser is rebuilt from a fresh list so the new profile
                    // appears in it.
                    ajouter(activity) { choisirProfil(activity) }
                } else {
                    avecCode(activity, profil) {
                        // Picking the profile that is already active only passes its code check; a
                        // different profile is activated and the activity recreated, so screens
                        // reread the preference files of the new active profile.
                        if (profil.id != Profils.idActif(activity)) {
                            Profils.activer(activity, profil.id)
                            activity.recreate()
                        }
                    }
                }
            }
            .setNeutralButton(Tr.t("Gérer")) { _, _ -> gerer(activity) }
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        // Styling is deferred to the show listener, once the dialog's buttons exist.
        box.setOnShowListener { DialogButtons.style(activity, box) }
        showUnique(box)
    }

    /** Liste des profils à gérer ; le choix d'un profil ouvre ses actions, derrière son code. */
    private fun gerer(activity: Activity) {
        // The list is read once; the index chosen later refers to this snapshot.
        val profils = Profils.liste(activity)
        val box = DialogButtons.builder(activity).setTitle(Tr.t("Gérer les profils"))
            .setItems(profils.map { Profils.nomAffiche(it) }.toTypedArray()) { _, index ->
                avecCode(activity, profils[index]) { actions(activity, profils[index]) }
            }
            .setNegativeButton(Tr.t("Fermer"), null)
            .create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        showUnique(box)
    }

    private fun actions(activity: Activity, profil: Profil) {
        // Each action calls retour when done, which reopens the management list with fresh data.
        val retour: () -> Any? = { gerer(activity) }
        // Each label is paired with its action, so the dialog index picks both from the same entry
        // and they cannot drift apart.
        val choix = mutableListOf<Pair<String, () -> Unit>>(
            Tr.t("Renommer") to { renommer(activity, profil, retour) },
            Tr.t("Changer d'avatar") to { changerAvatar(activity, profil, retour) },
            (if (profil.codeHash == null) Tr.t("Protéger par un code") else Tr.t("Modifier le code")) to { protegerProfil(activity, profil, retour) },
        )
        if (profil.codeHash != null) choix += Tr.t("Retirer le code") to { retirerCode(activity, profil, retour) }
        // Deletion is offered only when ProfilsLogique.peutSupprimer allows it for the current
        // list; Profils.supprimer checks the same rule again.
        if (ProfilsLogique.peutSupprimer(Profils.liste(activity))) choix += Tr.t("Supprimer") to { supprimerProfil(activity, profil, retour) }
        val box = DialogButtons.builder(activity).setTitle(Profils.nomAffiche(profil))
            .setItems(choix.map { it.first }.toTypedArray()) { _, index -> choix[index].second() }
            .setNegativeButton(Tr.t("Fermer"), null)
            .create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        showUnique(box)
    }

    private fun ajouter(activity: Activity, suite: () -> Unit) {
        // The avatar is the profile count modulo NB_AVATARS, so new profiles take avatars in turn,
        // wrapping back to 0; with two profiles the new one gets avatar 2, provided NB_AVATARS is
        // above 2.
        saisirNom(activity, Tr.t("Nouveau profil"), "") { nom ->
            Profils.ajouter(activity, nom, Profils.liste(activity).size % ProfilsLogique.NB_AVATARS)
            // suite runs even when Profils.ajouter returned null because the profile cap was
            // reached.
            suite()
        }
    }

    /** Exécute [suite] directement, ou après saisie du code du profil s'il en a un. */
    fun avecCode(activity: Activity, profil: Profil, suite: () -> Unit) {
        // An open profile runs suite at once, in the same call, with no dialog.
        if (profil.codeHash == null) {
            suite()
            return
        }
        // Returning true ends the code dialog; false makes validerCode show it again with "Code
        // incorrect".
        dialogueCode(activity, Profils.nomAffiche(profil), Tr.t("Code du profil")) { code ->
            if (ProfilsLogique.codeOk(profil, code)) {
                suite()
                true
            } else {
                false
            }
        }
    }

    @JvmStatic
    fun avecCodeAction(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        // The callback's own result is discarded; Unit is returned as Any.
        avecCode(activity, profil) { callback.invoke() }
        return Unit
    }

    @JvmStatic
    fun supprimerSansCode(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        // No code is asked here; supprimerProfil calls this only inside avecCode. If
        // Profils.supprimer refuses the deletion, the callback still runs.
        Profils.supprimer(activity, profil.id)
        callback.invoke()
        return Unit
    }

    @JvmStatic
    fun supprimerProfil(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        val box = DialogButtons.builder(activity).setTitle(Profils.nomAffiche(profil))
            .setMessage(Tr.t("Supprimer ce profil et ses favoris, reprises et réglages ?"))
            .setPositiveButton(Tr.t("Supprimer")) { _, _ -> avecCode(activity, profil) { supprimerSansCode(activity, profil, callback) } }
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        showUnique(box)
        return Unit
    }

    @JvmStatic
    fun retirerCode(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        avecCode(activity, profil) {
            // Profils.modifier replaces the stored profile with the same id, so this copy clears
            // only the code hash.
            Profils.modifier(activity, profil.copy(codeHash = null))
            callback.invoke()
        }
        return Unit
    }

    /** Demande deux fois un code de 4 chiffres et l'enregistre si les deux saisies concordent. */
    @JvmStatic
    fun ajouterCodeProfil(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        // The first dialog's callback returns true right away, so that dialog ends without a check
        // and the confirmation dialog opens next.
        dialogueCode(activity, Profils.nomAffiche(profil), Tr.t("Choisissez 4 chiffres")) { premier ->
            dialogueCode(activity, Profils.nomAffiche(profil), Tr.t("Retapez les 4 chiffres pour confirmer")) { second ->
                if (premier == second) {
                    // Only the hash of the digits is stored in the profile.
                    Profils.modifier(activity, profil.copy(codeHash = ProfilsLogique.hashCode(premier)))
                    callback.invoke()
                } else {
                    // On a mismatch both entries start over; returning true below keeps the
                    // confirmation dialog from reopening with "Code incorrect".
                    ajouterCodeProfil(activity, profil, callback)
                }
                true
            }
            true
        }
        return Unit
    }

    @JvmStatic
    fun modifierCode(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        // The current code is required before a new one can be chosen.
        avecCode(activity, profil) { ajouterCodeProfil(activity, profil, callback) }
        return Unit
    }

    @JvmStatic
    fun protegerProfil(activity: Activity, profil: Profil, callback: () -> Any?): Any =
        if (profil.codeHash == null) ajouterCodeProfil(activity, profil, callback) else modifierCode(activity, profil, callback)

    @JvmStatic
    fun renommer(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        // The field is prefilled with the raw name, not nomAffiche, so a blank name stays blank;
        // the entry is cleaned with nettoyerNom before it is saved.
        saisirNom(activity, Tr.t("Renommer"), profil.nom) { nom ->
            Profils.modifier(activity, profil.copy(nom = ProfilsLogique.nettoyerNom(nom)))
            callback.invoke()
        }
        return Unit
    }

    @JvmStatic
    fun changerAvatar(activity: Activity, profil: Profil, callback: () -> Any?): Any {
        val kit = UiKit(activity)
        val grille = GridLayout(activity).apply { columnCount = 4 }
        val box = DialogButtons.builder(activity).setTitle(Tr.t("Changer d'avatar")).setView(grille)
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        // One tile per avatar index, from 0 to NB_AVATARS - 1, laid out in four columns.
        for (avatar in 0 until ProfilsLogique.NB_AVATARS) {
            val vue = avatarView(activity, avatar, kit.vh(0.1f))
            // GridLayout needs its own LayoutParams, so the size set by avatarView is set again
            // here, with a margin on each side.
            vue.layoutParams = GridLayout.LayoutParams().apply { width = kit.vh(0.1f); height = kit.vh(0.1f); setMargins(kit.vh(0.01f), kit.vh(0.01f), kit.vh(0.01f), kit.vh(0.01f)) }
            // Focusable tiles can be selected without touch; a click picks the avatar.
            vue.isFocusable = true
            vue.contentDescription = Tr.t(AvatarDrawable.NOMS[avatar])
            vue.setOnClickListener {
                // The dialog has no confirm button, so a tile click closes it and saves the choice
                // at once.
                box.dismiss()
                Profils.modifier(activity, profil.copy(avatar = avatar))
                callback.invoke()
            }
            grille.addView(vue)
        }
        box.setOnShowListener { DialogButtons.style(activity, box) }
        showUnique(box)
        return Unit
    }

    private fun saisirNom(activity: Activity, titre: String, nom: String, accepter: (String) -> Unit) {
        val kit = UiKit(activity)
        val champ = EditText(activity)
        kit.textPx(champ, 0.03f)
        champ.setSingleLine(true)
        // The filter caps the typed length at NOM_MAX characters.
        champ.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(ProfilsLogique.NOM_MAX))
        champ.setText(nom)
        val box = DialogButtons.builder(activity).setTitle(titre).setView(champ)
            .setPositiveButton(Tr.t("Valider")) { _, _ -> accepter(champ.text?.toString().orEmpty()) }
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        // Asks for the keyboard to show when the dialog opens.
        box.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        showUnique(box)
        champ.requestFocus()
    }

    /**
     * Dialogue de saisie d'un code. [accepter] reçoit 4 chiffres et renvoie faux pour que le
     * dialogue soit reproposé avec « Code incorrect ».
     */
    private fun dialogueCode(activity: Activity, titre: String, message: String, accepter: (String) -> Boolean) {
        if (activity.isFinishing) return
        // ParentalLock supplies the dialog, its message view and the digit field as one triple.
        val (box, info, champ) = ParentalLock.dialogueSaisieCode(activity, titre, message)
        // validerCode takes an untyped callback, so accepter is wrapped to match it.
        val accept: (Any?) -> Any? = { code -> accepter(code as String) }
        champ.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The fourth character triggers validation; post runs it after the text change
                // completes, and isShowing skips a dialog already closed by the button.
                if (editable != null && editable.length == 4) {
                    champ.post { if (box.isShowing) validerCode(champ, info, message, box, accept, activity, titre, champ) }
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        box.setOnShowListener {
            DialogButtons.style(activity, box)
            // Replacing the button's listener after show stops AlertDialog from closing by itself,
            // so a malformed entry leaves the dialog open with its reminder.
            box.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { validerCode(champ, info, message, box, accept, activity, titre, it) }
        }
        box.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        showUnique(box)
        champ.requestFocus()
    }

    /** Valide la saisie du dialogue de code : 4 chiffres, sinon un rappel sous [message]. */
    @JvmStatic
    fun validerCode(champ: EditText, info: TextView, message: String, box: AlertDialog, accept: (Any?) -> Any?, activity: Activity, titre: String, @Suppress("UNUSED_PARAMETER") vue: View?) {
        // A null text is treated as an empty entry, which fails the format check below.
        val code = champ.text?.toString() ?: ""
        if (!ProfilsLogique.codeValide(code)) {
            info.text = Tr.f("%1\$s\n4 chiffres, s'il vous plaît.", message)
            return
        }
        // The dialog is closed before accept runs, so accept may open the next dialog (as
        // ajouterCodeProfil does) without two being shown at once.
        box.dismiss()
        // Only a result of exactly true counts as accepted; otherwise the same dialog comes back
        // with an empty field, unless the activity is finishing.
        if (accept.invoke(code) != true && !activity.isFinishing) {
            // Clearing the field fires the watcher with length 0, which does not trigger
            // validation.
            champ.setText("")
            info.text = Tr.f("Code incorrect. %1\$s", message)
            showUnique(box)
            champ.requestFocus()
        }
    }
}
