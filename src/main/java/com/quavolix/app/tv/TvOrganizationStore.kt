/*
 * Keeps each profile's TV layout in shared preferences as JSON strings: an order list and a hidden
 * set for channels and for categories, plus a map of custom category labels. channels and
 * categories apply these settings to catalog lists. In provider-only mode the saved order, hiding
 * and names are ignored, and only parental locks still filter channels. signature gathers every
 * stored value together with the mode, so callers can tell when the display must be rebuilt.
 */
package com.quavolix.app.tv

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.organisation.ModeOrganisation
import com.quavolix.app.organisation.ModeStore
import com.quavolix.app.organisation.OrganisationMoteur
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.profils.Profils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Organisation propre à la télé : ordre, masquage et noms des chaînes et
 * des catégories.
 */
class TvOrganizationStore @JvmOverloads constructor(context: Context, private val scope: String = "LIVE") {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = Profils.prefs(context.applicationContext, "quavolix_tv_organization")

    /**
     * Malformed JSON is logged and yields an empty TvListOrder, so a corrupt entry leaves the list
     * unsorted instead of failing.
     */
    fun read(profileId: String, kind: String): TvListOrder {
        return runCatching {
            val json = JSONObject(prefs.getString(key(profileId, kind), "{}") ?: "{}")
            TvListOrder(
                order = json.readList("order"),
                hidden = json.readList("hidden").toSet()
            )
        }.onFailure { Erreurs.noter("tv", "lire l'organisation", it) }
            .getOrDefault(TvListOrder())
    }

    /**
     * The hidden set is written as a JSON array, so its element order is not kept; apply() commits
     * asynchronously.
     */
    fun save(profileId: String, kind: String, order: TvListOrder) {
        prefs.edit()
            .putString(
                key(profileId, kind),
                JSONObject()
                    .put("order", JSONArray(order.order))
                    .put("hidden", JSONArray(order.hidden.toList()))
                    .toString()
            )
            .apply()
    }

    fun channels(profileId: String, items: List<CatalogItem>): List<CatalogItem> {
        val hiddenCategories = hiddenCategories(profileId)
        /* Le blocage parental s'applique même en organisation fournisseur. */
        val locked = ParentalLock.lockedLists(appContext, profileId, scope)
        // Provider mode skips hidden categories and the saved order, but still drops every item
        // whose category is in a locked list.
        if (fournisseurSeul()) {
            return items.filterNot {
                locked.isNotEmpty() && it.categoryExternalId in locked
            }
        }
        val organization = read(profileId, "channels")
        // Channels in hidden categories and in locked lists are removed before the saved order is
        // applied to what remains.
        val visible = items.filter {
            it.categoryExternalId !in hiddenCategories &&
                (locked.isEmpty() || it.categoryExternalId !in locked)
        }
        return organization.apply(visible, { it.externalId })
    }

    fun categories(profileId: String, items: List<CatalogCategory>): List<CatalogCategory> {
        if (fournisseurSeul()) return items
        val names = names(profileId)
        // Renaming happens after ordering; a category with no stored name keeps its catalog label.
        return read(profileId, "categories").apply(items, { it.externalId })
            .map { category ->
                names[category.externalId]?.let { category.copy(name = it) } ?: category
            }
    }

    fun hiddenCategories(profileId: String): Set<String> =
        if (fournisseurSeul()) emptySet() else read(profileId, "categories").hidden

    /** Chaînes masquées par l'utilisateur. */
    fun chainesMasquees(profileId: String): Set<String> =
        if (fournisseurSeul()) emptySet() else read(profileId, "channels").hidden

    fun rename(profileId: String, categoryId: String, label: String) {
        val json = runCatching {
            JSONObject(prefs.getString(key(profileId, "names"), "{}") ?: "{}")
        }.onFailure { Erreurs.noter("tv", "lire les noms de catégories", it) }
            .getOrDefault(JSONObject())
        // A blank label deletes the entry and restores the catalog name; any other label is
        // trimmed, so "  Sport " is stored as "Sport".
        if (label.isBlank()) json.remove(categoryId) else json.put(categoryId, label.trim())
        prefs.edit().putString(key(profileId, "names"), json.toString()).apply()
    }

    fun reinitialiser(profileId: String) {
        prefs.edit().apply {
            listOf("categories", "channels", "names")
                .forEach { remove(key(profileId, it)) }
            // The NomsChoisis entry is cleared only in LIVE scope, which matches the entry that
            // signature reads.
            if (scope == "LIVE") remove(NomsChoisis.cle(profileId))
        }.apply()
    }

    /** Empreinte des réglages qui changent l'affichage de la télé. */
    fun signature(profileId: String): List<String?> =
        listOf(
            prefs.getString(key(profileId, "categories"), "{}"),
            prefs.getString(key(profileId, "channels"), "{}"),
            prefs.getString(key(profileId, "names"), "{}"),
            if (scope == "LIVE") prefs.getString(NomsChoisis.cle(profileId), "") else "",
            mode().code,
            OrganisationMoteur.signatureEtat(appContext, profileId, scope)
        )

    fun names(profileId: String): Map<String, String> =
        runCatching {
            val json = JSONObject(prefs.getString(key(profileId, "names"), "{}") ?: "{}")
            // getString is called for each key, so a value that cannot be read throws, is logged
            // and gives an empty map.
            json.keys().asSequence().associateWith(json::getString)
        }.onFailure { Erreurs.noter("tv", "lire les noms de catégories", it) }
            .getOrDefault(emptyMap())

    /**
     * For profile "p1" and kind "channels", LIVE gives "p1|channels" and scope S gives
     * "p1|S|channels", so the scopes never share entries.
     */
    private fun key(profileId: String, kind: String): String =
        if (scope == "LIVE") "$profileId|$kind" else "$profileId|$scope|$kind"

    /** Listes verrouillées par le contrôle parental, triées et jointes. */
    fun lockState(profileId: String): String =
        ParentalLock.lockedLists(appContext, profileId, scope).sorted().joinToString(",")

    val contexte: Context get() = appContext

    /** Mode d'organisation actuel de la télé. */
    fun mode(): ModeOrganisation = ModeStore.lire(appContext)

    /**
     * The mode is read again from ModeStore on every call, so a mode change takes effect without
     * rebuilding this store.
     */
    private fun fournisseurSeul(): Boolean = mode() == ModeOrganisation.FOURNISSEUR

    companion object {
        /**
         * A missing array gives an empty list; each element is read with getString by index.
         */
        private fun JSONObject.readList(name: String): List<String> {
            val array = optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).map(array::getString)
        }
    }
}
