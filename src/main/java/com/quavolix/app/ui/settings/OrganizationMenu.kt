/*
 * Builds the short "Organise" dialogs for a category or a live channel, and the full-screen
 * organisation page. forCategory and forChannel collect label and action pairs, each action a
 * closure made by the private factories below, and pass them to show, which runs the chosen one
 * and logs any exception. Actions store their change through OrganizationActions, NomsChoisis or
 * ParentalLock and then call onChanged so the caller can refresh. openOrganization wraps
 * TvOrganizationPage in a full-screen Dialog; dismissing it releases the page, calls onChanged and
 * gives focus back to the launcher.
 */
package com.quavolix.app.ui.settings

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.hote.runExternalEpgIfDue
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.tv.OrganizationActions
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique

/** Mini-menu « Organiser » (favoris, mise en tête, masquage, renommage, protection). */
object OrganizationMenu {

    /** Menu d'organisation pour une CATÉGORIE. Les ids commençant par « __ » n'offrent ni
     * mise en tête, ni masquage, ni renommage. */
    fun forCategory(
        activity: Activity,
        profile: ConnectionProfile,
        kind: CatalogKind,
        categoryId: String?,
        categoryName: String,
        onChanged: () -> Unit
    ) {
        // Every stored choice below is keyed by this provider string derived from the profile, so
        // organisation is kept separately per provider.
        val provider = CatalogStore(activity).providerKey(profile)
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Example: id "12" is editable, while null and "__new__" are not, so those get no
        // move-to-top, hide or rename entries.
        val editable = categoryId != null && !categoryId.startsWith("__") &&
            categoryId != "__quavolix_local_favorites__"
        // The null test is repeated so categoryId is smart-cast to String for the calls below; the
        // boolean val alone does not narrow it.
        if (editable && categoryId != null) {
            items += Pair(Tr.t("⤒  Mettre cette catégorie en tête"), moveCategoryToTopAction(activity, provider, kind, categoryId, onChanged))
            items += Pair(Tr.t("⊘  Masquer cette catégorie"), hideCategoryAction(activity, provider, kind, categoryId, onChanged))
            items += Pair(Tr.t("✎  Renommer cette catégorie"), askRenameCategoryAction(activity, provider, kind, categoryId, categoryName, onChanged))
        }
        // Protection parentale : exclut les favoris locaux et l'entrée « __new__ ».
        val parentalEligible = categoryId != null &&
            categoryId != "__quavolix_local_favorites__" &&
            categoryId != "__new__"
        if (parentalEligible && categoryId != null) {
            val lock = ParentalLock
            // The current state chooses both the label and the direction: protectCategoryAction
            // receives on and later stores its opposite.
            val on = lock.isListProtected(activity, provider, kind.name, categoryId)
            val label = Tr.t(if (on) "🔒  Retirer la protection parentale" else "🔒  Protéger (contrôle parental)")
            items += Pair(label, protectCategoryAction(lock, activity, provider, kind, categoryId, on, onChanged))
        }
        // Always offered, even for a null id, and opens the full page for the same kind.
        items += Pair(Tr.t("☰  Organiser les listes (pays à garder…)"), openCategoryOrganizationAction(activity, profile, kind, onChanged))
        show(activity, categoryName, items)
    }

    /** Menu d'organisation pour une CHAÎNE. Les entrées [extras] de l'appelant s'affichent en
     * tête, suivies des actions d'organisation. */
    fun forChannel(
        activity: Activity,
        profile: ConnectionProfile,
        channelId: String,
        channelName: String,
        inFavorites: Boolean,
        onToggleFavorite: () -> Unit,
        onChanged: () -> Unit,
        extras: List<Pair<String, () -> Unit>> = emptyList()
    ) {
        val provider = CatalogStore(activity).providerKey(profile)
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // The caller owns the favourite toggle; this menu only picks its label from inFavorites.
        items += Pair(Tr.t(if (inFavorites) "♥  Retirer des favoris" else "♡  Ajouter aux favoris"), onToggleFavorite)
        // Channel actions always use the "LIVE" kind and the "channels" list, whatever catalog the
        // menu was opened from.
        items += Pair(Tr.t("⤒  Mettre en tête des listes"), moveChannelToTopAction(activity, provider, channelId, onChanged))
        items += Pair(Tr.t("⊘  Masquer cette chaîne"), hideChannelAction(activity, provider, channelId, onChanged))
        items += Pair(Tr.t("☰  Organiser les listes…"), openChannelOrganizationAction(activity, profile, onChanged))
        // Caller extras come first, so their indices precede the organisation entries.
        show(activity, channelName, extras + items)
    }

    /**
     * Labels and actions stay index-aligned, so the index passed to the item click picks the
     * matching pair. A throwing action is caught by runCatching and logged through Erreurs.noter
     * rather than escaping the dialog callback.
     */
    private fun show(activity: Activity, title: String, items: List<Pair<String, () -> Unit>>) {
        val dialog = DialogButtons.builder(activity)
            .setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { _, which ->
                runCatching { items[which].second() }.exceptionOrNull()?.let {
                    Erreurs.noter("settings", "lancer l'action du menu d'organisation", it)
                }
            }
            .setNegativeButton(Tr.t("Fermer"), null)
            .show()
        DialogButtons.style(activity, dialog)
    }

    /**
     * Each factory returns an anonymous function. It captures its arguments now and runs only when
     * the item is picked.
     */
    private fun openCategoryOrganizationAction(activity: Activity, profile: ConnectionProfile, kind: CatalogKind, onChanged: () -> Unit) =
        fun() = openOrganization(activity, profile, kind, onChanged)

    private fun openChannelOrganizationAction(activity: Activity, profile: ConnectionProfile, onChanged: () -> Unit) =
        fun() = openOrganization(activity, profile, CatalogKind.LIVE, onChanged)

    /** Écran plein « Organiser » : le bouton retour est d'abord confié à la page, et le focus
     * revient au lanceur à la fermeture. */
    fun openOrganization(activity: Activity, profile: ConnectionProfile, kind: CatalogKind, onChanged: () -> Unit = {}) {
        // Captured before the dialog takes focus so it can be restored on dismiss.
        val launcherFocus = activity.currentFocus
        // lateinit because onBackPressed refers to page. The page is built after the dialog, since
        // its close callback needs the dialog.
        lateinit var page: TvOrganizationPage
        val dialog = object : Dialog(activity) {
            override fun onBackPressed() {
                // The page handles back first; only when retour() returns false does the dialog
                // take the default path and close.
                if (!page.retour()) super.onBackPressed()
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        page = TvOrganizationPage(activity, CatalogStore(activity), profile, { dialog.dismiss() }, kind)
        dialog.setContentView(page.view)
        dialog.setOnDismissListener {
            // The page is released before onChanged runs. A failing onChanged is logged and does
            // not stop the focus restore below.
            page.release()
            runCatching { onChanged() }.exceptionOrNull()?.let {
                Erreurs.noter("settings", "fermer la page d'organisation", it)
            }
            // Focus is given back only to a launcher view still attached to a window; a detached
            // view is skipped.
            launcherFocus?.takeIf { it.isAttachedToWindow }?.requestFocus()
        }
        dialog.showUnique()
        // A transparent background and MATCH_PARENT size let the page fill the screen without the
        // dialog's own backdrop.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // Focus moves into the page once the dialog is shown, so a remote control can navigate it
        // straight away.
        page.requestFocus()
    }

    fun askRename(activity: Activity, provider: String, kind: CatalogKind, categoryId: String, categoryName: String, onChanged: () -> Unit) {
        askName(activity, Tr.t("Renommer la catégorie"), categoryName, onChanged, renameCategoryAction(activity, provider, kind, categoryId))
    }

    /** Modale de saisie partagée (renommer une catégorie/chaîne + nom fournisseur). */
    private fun askName(activity: Activity, title: String, providerName: String, onChanged: () -> Unit, apply: (String) -> Unit) {
        val input = EditText(activity).apply {
            setSingleLine(true)
            setText(providerName)
            // Prefills the current name and places the cursor at its end.
            setSelection(text.length)
            hint = Tr.t("Nouveau nom")
        }
        val dialog = DialogButtons.builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(Tr.t("Enregistrer")) { _, _ -> apply(input.text?.toString().orEmpty()); onChanged() }
            .setNeutralButton(Tr.t("Nom du fournisseur")) { _, _ -> apply(""); onChanged() }
            .setNegativeButton(Tr.t("Annuler"), null)
            .show()
        DialogButtons.style(activity, dialog)
        // ADJUST_RESIZE lets the window shrink when the soft keyboard opens, so the input stays
        // visible.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * kind.name serves as the list type key, the same key ParentalLock receives.
     */
    private fun renameCategoryAction(activity: Activity, provider: String, kind: CatalogKind, categoryId: String) =
        fun(value: String) { OrganizationActions.rename(activity, provider, kind.name, categoryId, value) }

    private fun moveCategoryToTopAction(activity: Activity, provider: String, kind: CatalogKind, categoryId: String, onChanged: () -> Unit) =
        fun() { OrganizationActions.moveToTop(activity, provider, kind.name, "categories", categoryId); onChanged() }

    /**
     * Stores the opposite of the state read when the menu was built. Example: actuallyProtected
     * true stores false, which removes the protection.
     */
    private fun setCategoryProtectionAction(lock: ParentalLock, activity: Activity, provider: String, kind: CatalogKind, categoryId: String, actuallyProtected: Boolean, onChanged: () -> Unit) =
        fun() { lock.setListProtected(activity, provider, kind.name, categoryId, !actuallyProtected); onChanged() }

    /** Protéger exige un code parental déjà défini ; sinon on indique le chemin vers les
     * réglages Famille. */
    private fun protectCategoryAction(lock: ParentalLock, activity: Activity, provider: String, kind: CatalogKind, categoryId: String, actuallyProtected: Boolean, onChanged: () -> Unit) =
        fun() {
            // Without a PIN, the user only gets a toast with the path to the family settings;
            // nothing changes and onChanged is not called.
            if (!lock.hasPin(activity)) {
                Toast.makeText(activity, Tr.f("Activez d’abord le contrôle parental : %1\$s.", CheminReglages.ici(DestinationReglage.FAMILLE)), Toast.LENGTH_LONG).show()
            } else {
                // The setter closure is handed to lock.withPin rather than called here, so the
                // change goes through the PIN step.
                lock.withPin(activity, setCategoryProtectionAction(lock, activity, provider, kind, categoryId, actuallyProtected, onChanged))
            }
        }

    /**
     * Always sets hidden to true; this menu offers no unhide entry.
     */
    private fun hideCategoryAction(activity: Activity, provider: String, kind: CatalogKind, categoryId: String, onChanged: () -> Unit) =
        fun() { OrganizationActions.setHidden(activity, provider, kind.name, "categories", categoryId, true); onChanged() }

    /**
     * metaId is passed as the entry id in the "channels" list of "LIVE".
     */
    private fun moveChannelToTopAction(activity: Activity, provider: String, metaId: String, onChanged: () -> Unit) =
        fun() { OrganizationActions.moveToTop(activity, provider, "LIVE", "channels", metaId); onChanged() }

    /** Renomme la chaîne puis relance le guide externe s'il est dû. */
    private fun renameChannelAction(activity: Activity, provider: String, metaId: String) =
        fun(value: String) {
            NomsChoisis.renommer(activity, provider, metaId, value)
            (activity as? MainActivity)?.let { it.runExternalEpgIfDue(false) }
        }

    fun askRenameChannel(activity: Activity, provider: String, metaId: String, displayName: String, onChanged: () -> Unit) {
        askName(activity, Tr.t("Renommer la chaîne"), displayName, onChanged, renameChannelAction(activity, provider, metaId))
    }

    private fun hideChannelAction(activity: Activity, provider: String, metaId: String, onChanged: () -> Unit) =
        fun() { OrganizationActions.setHidden(activity, provider, "LIVE", "channels", metaId, true); onChanged() }

    /**
     * Wraps askRename in a no-argument function so it can be listed as a menu item.
     */
    private fun askRenameCategoryAction(activity: Activity, provider: String, kind: CatalogKind, categoryId: String, categoryName: String, onChanged: () -> Unit) =
        fun() = askRename(activity, provider, kind, categoryId, categoryName, onChanged)
}
