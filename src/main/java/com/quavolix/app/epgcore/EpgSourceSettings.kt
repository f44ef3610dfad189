/*
 * Keeps the EPG source preferences in one private SharedPreferences file. Most keys are a fixed
 * prefix joined to a source key, which is either the provider source or a custom slot key. Simple
 * settings are stored as plain booleans, ints or strings. Guide choices per source and guides
 * reused from another provider are stored as JSON arrays with short field names. Those arrays are
 * read leniently, skipping incomplete entries and giving an empty list if parsing fails. Updates
 * read the current list, change it, rewrite it whole and save it with apply().
 */
package com.quavolix.app.epgcore

import android.content.Context
import com.quavolix.app.epgcore.internal.ChoixPaysGuides
import com.quavolix.app.epgcore.internal.RattacheurGuideKt.suffixeNoms
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DeviceClass
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomsChoisis
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Préférences des sources EPG : activation et décalage de chaque source, guides
 * personnalisés, pays des guides et guides choisis par chaîne.
 *
 * Tout est indexé par clé de source : [PROVIDER_SOURCE] + les guides perso
 * ([customKey]).
 */
class EpgSourceSettings(context: Context) {

    /**
     * Every instance opens the same PREFS file through the application context, so the class never
     * holds on to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val appContext = context.applicationContext

    fun setPaysInternet(code: String) {
        // The code is trimmed and uppercased, so " fr " is stored as "FR", and it is only read
        // back by pays() as a hint for ChoixPaysGuides.
        prefs.edit().putString(PAYS_INTERNET, code.trim().uppercase(Locale.ROOT)).apply()
    }

    /**
     * A missing key counts as enabled, so a source is off only after setEnabled(key, false).
     */
    fun isEnabled(key: String): Boolean =
        prefs.getBoolean(ENABLED + key, true)

    fun setEnabled(key: String, enabled: Boolean) {
        prefs.edit().putBoolean(ENABLED + key, enabled).apply()
    }

    /**
     * A source with no stored offset gets 0, which offsets() then leaves out.
     */
    fun offsetMinutes(key: String): Int =
        prefs.getInt(OFFSET + key, 0)

    fun setOffsetMinutes(key: String, minutes: Int) {
        prefs.edit().putInt(OFFSET + key, minutes).apply()
    }

    // Décalages non nuls, en millisecondes, par clé de source
    fun offsets(): Map<String, Long> {
        // Only the provider source and the custom slots that are filled in are looked at, so an
        // offset left on an emptied slot is ignored.
        val keys = buildList {
            add(PROVIDER_SOURCE)
            customs().forEach { add(it.key) }
        }
        // Minutes times a Long gives milliseconds: 90 gives 5_400_000 and -30 gives -1_800_000,
        // and zero entries are dropped.
        return keys.associateWith { offsetMinutes(it) * 60_000L }
            .filterValues { it != 0L }
    }

    /**
     * Delegates to NomsChoisis to sign the names chosen for this key.
     */
    fun signatureNoms(key: String): String =
        NomsChoisis.signature(NomsChoisis.lire(appContext, key))

    // Signature des guides choisis pour une source, noms choisis compris
    fun signatureChoix(source: String): String =
        (choix(source).sortedBy { it.variante }
            .joinToString(separator = "|", transform = ::choixLabel)
            ) + suffixeNoms(signatureNoms(source))

    /**
     * Slots 1..CUSTOM_SLOTS are checked and empty ones skipped, so a lone second slot still yields
     * the key EXTERNAL_CUSTOM_2.
     */
    fun customs(): List<Custom> =
        (1..CUSTOM_SLOTS).mapNotNull { slot -> custom(slot) }

    fun custom(slot: Int): Custom? {
        // A missing or blank URL means the slot is empty and null is returned, whatever name is
        // stored.
        val url = prefs.getString("custom_${slot}_url", null)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A blank name falls back to a translated label that carries the slot number.
        val name = prefs.getString("custom_${slot}_name", null)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: Tr.f("Guide personnel %1\$d", slot)
        return Custom(slot = slot, key = customKey(slot), name = name, url = url)
    }

    fun setCustom(slot: Int, name: String, url: String) {
        // A slot outside 1..CUSTOM_SLOTS throws IllegalArgumentException, and saving a blank URL
        // makes custom() treat the slot as empty.
        require(slot in 1..CUSTOM_SLOTS)
        prefs.edit()
            .putString("custom_${slot}_name", name.trim())
            .putString("custom_${slot}_url", url.trim())
            .apply()
    }

    /**
     * The key is the signature, with a default of true until it is switched off.
     */
    fun guideFournisseurActif(signature: String): Boolean =
        prefs.getBoolean(FOURNISSEUR_ACTIF + signature, true)

    fun setGuideFournisseurActif(signature: String, actif: Boolean) {
        prefs.edit().putBoolean(FOURNISSEUR_ACTIF + signature, actif).apply()
    }

    // Pays enregistré, sinon déduit de la box
    fun pays(installed: Set<String>): String? =
        prefs.getString(PAYS, null)?.takeIf { it.isNotBlank() }
            ?: ChoixPaysGuides.paysDeLaBox(
                prefs.getString(PAYS_INTERNET, null),
                Locale.getDefault().country,
                Locale.getDefault().language,
                installed
            )

    /**
     * This stored value takes precedence over the country that pays() works out from the box.
     */
    fun setPays(iso: String) {
        prefs.edit().putString(PAYS, iso.trim().uppercase(Locale.ROOT)).apply()
    }

    /**
     * Defaults to false, and this class only ever sets it to true.
     */
    fun choixGuidesFait(signature: String): Boolean =
        prefs.getBoolean(CHOIX_FAIT + signature, false)

    fun setChoixGuidesFait(signature: String) {
        prefs.edit().putBoolean(CHOIX_FAIT + signature, true).apply()
    }

    fun iptvEpgActif(): Boolean =
        prefs.getBoolean("iptvepg_actif", true)

    /**
     * toSet() copies the result, so callers never hold the set instance owned by
     * SharedPreferences.
     */
    fun paysChoisis(): Set<String> = prefs.getStringSet(CHOIX_PAYS, emptySet())?.toSet() ?: emptySet()

    // Les pays cochés peuvent aussi être ajustés après ce choix
    fun ajouterPaysChoisi(iso: String) {
        // This set is stored in lowercase, unlike the other country codes, and the set union
        // ignores a duplicate.
        prefs.edit().putStringSet(CHOIX_PAYS, paysChoisis() + iso.lowercase(Locale.ROOT)).apply()
        // The checked countries are rewritten only when ChoixPaysGuides returns a list, and null
        // leaves them as they are.
        ChoixPaysGuides.apresGuidePasBon(paysCoches(), iso)?.let { setPaysCoches(it) }
    }

    /** Un ancien réglage d'un pays unique (clé [PAYS]) est-il enregistré ? */
    fun ancienChoixUnique(): Boolean =
        !prefs.getString(PAYS, null).isNullOrBlank()

    // Moins de guides sur un appareil d'entrée de gamme
    fun maxPaysGuides(): Int =
        if (DeviceClass.isLowEnd(appContext)) 3
        else 8

    /**
     * Pays cochés (codes de deux lettres, sans doublon), ou null si rien n'a
     * encore été enregistré.
     */
    fun paysCoches(): List<String>? =
        prefs.getString(PAYS_COCHES, null)
            ?.split(',')?.map { it.trim().uppercase(Locale.ROOT) }
            ?.filter { it.length == 2 }?.distinct()

    fun setPaysCoches(isos: List<String>) {
        // Applies the same cleanup as paysCoches(): [" fr","BE","fr","USA"] is stored as "FR,BE",
        // and an empty list stores "" so later reads return an empty list, not null.
        val propres = isos.map { it.trim().uppercase(Locale.ROOT) }
            .filter { it.length == 2 }.distinct()
        prefs.edit().putString(PAYS_COCHES, propres.joinToString(",")).apply()
    }

    /**
     * Guides choisis pour une source ; une entrée sans variante ou sans
     * identifiant XMLTV est ignorée.
     */
    @Synchronized
    fun choix(source: String): List<Choix> = runCatching {
        // A missing key parses as "[]", and this lock on the instance is the same one ecrireChoix
        // takes.
        val tab = JSONArray(prefs.getString(choixCle(source), "[]"))
        buildList {
            for (i in 0 until tab.length()) {
                val o = tab.getJSONObject(i)
                val variante = o.optString("v")
                val xmlId = o.optString("x")
                // A missing "i" array gives an empty set, and blank stream ids are dropped.
                val idsFlux = o.optJSONArray("i")?.let { ids ->
                    (0 until ids.length()).map { ids.optString(it) }.filter { it.isNotBlank() }.toSet()
                }.orEmpty()
                // Entries without "v" or "x" are skipped, while other absent fields become "" or
                // 0.
                if (variante.isNotBlank() && xmlId.isNotBlank()) {
                    add(Choix(
                        variante = variante,
                        xmlId = xmlId,
                        nom = o.optString("n"),
                        source = o.optString("s"),
                        manques = o.optInt("m", 0),
                        idsFlux = idsFlux,
                        chaine = o.optString("c")
                    ))
                }
            }
        }
    }.onFailure { Erreurs.noter("epgcore", "lire les guides choisis", it) }
        .getOrDefault(emptyList())

    /**
     * Overwrites the whole list as given, with no merge and no cleanup of guide links.
     */
    fun remplacerChoix(source: String, next: List<Choix>) {
        ecrireChoix(source, next)
    }

    /** Retire le choix d'une variante, ainsi que le guide repris d'un autre
        fournisseur pour elle. */
    fun retirerChoix(source: String, variante: String) {
        // The link is looked up with the source as provider, the same pairing setLien uses.
        retirerLien(source, variante)
        // Entries for other variants keep their order.
        ecrireChoix(source, choix(source).filterNot { it.variante == variante })
    }

    @Synchronized
    private fun ecrireChoix(source: String, next: List<Choix>) {
        // The short field names must match the ones choix() reads, or entries come back blank and
        // are skipped.
        val tab = JSONArray()
        next.forEach { choix ->
            tab.put(JSONObject()
                .put("v", choix.variante)
                .put("x", choix.xmlId)
                .put("n", choix.nom)
                .put("s", choix.source)
                .put("m", choix.manques)
                .put("i", JSONArray(choix.idsFlux.toList()))
                .put("c", choix.chaine))
        }
        // apply() updates memory at once and writes to disk later, so a choix() call right after
        // sees the new list.
        prefs.edit().putString(choixCle(source), tab.toString()).apply()
    }

    fun setChoix(source: String, choix: Choix) {
        // Any entry with the same variant is replaced and the new one is appended last, so each
        // list holds at most one entry per variant.
        ecrireChoix(source, choix(source).filterNot { it.variante == choix.variante } + choix)
    }

    // Guide repris d'un autre fournisseur (le donneur) pour une variante
    internal data class LienGuide(
        val fournisseur: String,
        val variante: String,
        val donneur: String
    )

    /**
     * All three fields must be non-blank, and a parsing failure is logged and gives an empty list.
     */
    @Synchronized
    internal fun liensFournisseurs(): List<com.quavolix.app.epgcore.LienGuide> = runCatching {
        val tab = JSONArray(prefs.getString(LIENS_CLE, "[]"))
        buildList {
            for (i in 0 until tab.length()) {
                val o = tab.getJSONObject(i)
                val f = o.optString("f")
                val v = o.optString("v")
                val d = o.optString("d")
                if (f.isNotBlank() && v.isNotBlank() && d.isNotBlank()) add(com.quavolix.app.epgcore.LienGuide(f, v, d))
            }
        }
    }.onFailure { Erreurs.noter("epgcore", "lire les guides repris d'un autre fournisseur", it) }
        .getOrDefault(emptyList())

    @Synchronized
    private fun ecrireLiens(next: List<com.quavolix.app.epgcore.LienGuide>) {
        val tab = JSONArray()
        next.forEach { lien ->
            tab.put(
                JSONObject()
                    .put("f", lien.fournisseur)
                    .put("v", lien.variante)
                    .put("d", lien.donneur)
            )
        }
        prefs.edit().putString(LIENS_CLE, tab.toString()).apply()
    }

    internal fun setLien(lien: com.quavolix.app.epgcore.LienGuide) {
        // Keeps one link per (provider, variant) pair, so a new donor replaces the old one.
        ecrireLiens(
            liensFournisseurs().filterNot {
                it.fournisseur == lien.fournisseur && it.variante == lien.variante
            } + lien
        )
    }

    fun retirerLien(fournisseur: String, variante: String) {
        ecrireLiens(
            liensFournisseurs().filterNot {
                it.fournisseur == fournisseur && it.variante == variante
            }
        )
    }

    /**
     * A chosen guide for one variant of a source; the variant is the key that setChoix and
     * retirerChoix match on.
     */
    data class Choix(
        val variante: String,
        val xmlId: String,
        val nom: String,
        val source: String,
        val manques: Int = 0,
        val idsFlux: Set<String> = emptySet(),
        val chaine: String = ""
    )

    /**
     * A filled-in custom guide slot as returned by custom(); key is customKey(slot).
     */
    data class Custom(
        val slot: Int,
        val key: String,
        val name: String,
        val url: String
    )

    companion object {
        /**
         * Sets both the slots customs() scans and the range setCustom accepts.
         */
        const val CUSTOM_SLOTS = 2

        // De -3 h à +3 h par pas de 30 min
        val OFFSET_CHOICES = (-6..6).map { it * 30 }

        /**
         * The key of the built-in source, always the first one offsets() checks.
         */
        val PROVIDER_SOURCE = "PROVIDER_DIRECT_0358"

        fun customKey(slot: Int) = "EXTERNAL_CUSTOM_$slot"

        /**
         * Null gives false, and the prefix matches what customKey builds.
         */
        fun isCustom(key: String?) =
            key != null && key.startsWith("EXTERNAL_CUSTOM_")

        fun isValidUrl(url: String): Boolean {
            val candidate = url.trim()
            return (candidate.startsWith("http://", ignoreCase = true) ||
                candidate.startsWith("https://", ignoreCase = true)) &&
                candidate.length > 10 &&
                candidate.none(Char::isWhitespace)
        }

        /**
         * The name of the preferences file that every instance reads.
         */
        const val PREFS = "quavolix_epg"
        private const val ENABLED = "source_enabled_"
        private const val OFFSET = "offset_minutes_"
        private const val PAYS = "pays_guide"
        private const val PAYS_INTERNET = "pays_internet"
        private const val PAYS_COCHES = "pays_coches_2"
        private const val FOURNISSEUR_ACTIF = "guide_fournisseur_actif_"
        private const val CHOIX_PAYS = "iptvepg_choisis"
        private const val CHOIX_FAIT = "choix_guides_fait_"
        private const val LIENS_CLE = "liens_fournisseurs"
        /**
         * Each source gets its own key, so source "X" is stored under "choix_X".
         */
        private fun choixCle(source: String) = "choix_$source"
        /**
         * signatureChoix joins these labels after sorting by variant, giving for example
         * "A=x1|B=x2".
         */
        private fun choixLabel(choix: Choix): CharSequence =
            "${choix.variante}=${choix.xmlId}"
    }
}
