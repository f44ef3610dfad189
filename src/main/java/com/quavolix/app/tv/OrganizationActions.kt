/*
 * Works out which country each TV category belongs to and applies organization edits to a
 * profile's lists. countryOf tries three steps in order: a leading code prefix, then a bracketed
 * code, then a name lookup. The first two steps normalize codes through ALIASES and accept only
 * keys of COUNTRIES. countries builds the country cards from those results. Each write action
 * edits the stored list state for the scope through a new TvOrganizationStore and then calls
 * BackupCoordinator.schedule, so every edit is followed by a backup request.
 */
package com.quavolix.app.tv

import android.content.Context
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * Actions d'organisation des listes TV. Elles écrivent directement dans
 * [TvOrganizationStore] puis déclenchent la sauvegarde programmée.
 */
object OrganizationActions {

    /** Une carte pays (onglet « Pays »). [visible] = nb de catégories affichées. */
    data class Country(
        val code: String,
        val label: String,
        val categoryIds: List<String>,
        val visible: Int,
    )

    /**
     * Matches 2 to 4 letters after any leading symbols, followed by optional spaces and at least
     * one separator. "★ FR | TF1" gives "FR" and "ENG: Sport" gives "ENG". Letters with no
     * separator, as in "FRANCE 2", do not match.
     */
    private val PREFIX = Regex("^[^A-Za-z0-9]*([A-Za-z]{2,4})\\s*[|:\\-–—▎]+")
    /**
     * Captures 1 to 20 characters inside brackets at the start of the name, so "[FRA] Cinéma"
     * gives "FRA". countryOf still has to check that this text is a code.
     */
    private val BRACKETS = Regex("^\\s*\\[([^\\]]{1,20})]")

    /** Table nom→code, chargée à la demande. */
    private val paysParNom: PaysParNom by lazy { PaysParNom(setOf("AR", "AF"), null, 2, null) }
    /**
     * It is used with matches, so the whole bracket content must be 2 to 4 letters: "FR" passes
     * but "FR HD" does not.
     */
    private val SIGLE = Regex("[A-Za-z]{2,4}")

    /**
     * Alias de sigles non standard (codes à trois lettres, abréviations…) vers les codes
     * de [COUNTRIES].
     */
    private val ALIASES = mapOf(
        "GB" to "UK", "ENG" to "UK", "EN" to "UK",                  // Royaume-Uni
        "FRA" to "FR",                                              // France
        "BEL" to "BE",                                              // Belgique
        "GER" to "DE", "DEU" to "DE",                               // Allemagne
        "ESP" to "ES",                                              // Espagne
        "ITA" to "IT",                                              // Italie
        "NED" to "NL", "NLD" to "NL",                               // Pays-Bas
        "POR" to "PT",                                              // Portugal
        "SUI" to "CH",                                              // Suisse
        "USA" to "US",                                              // États-Unis
        "CAN" to "CA",                                              // Canada
        "TUR" to "TR",                                              // Turquie
        "ARA" to "AR",                                              // Arabe
        "AFR" to "AF",                                              // Afrique
        "MAR" to "MA",                                              // Maroc
        "ALG" to "DZ",                                              // Algérie
        "TUN" to "TN",                                              // Tunisie
        "POL" to "PL",                                              // Pologne
        "ROU" to "RO",                                              // Roumanie
        "RUS" to "RU",                                              // Russie
        "IND" to "IN",                                              // Inde
        "LUX" to "LU",                                              // Luxembourg
        "AUT" to "AT",                                              // Autriche
        "SWE" to "SE",                                              // Suède
        "DEN" to "DK",                                              // Danemark
        "NOR" to "NO",                                              // Norvège
        "FIN" to "FI",                                              // Finlande
        "GRE" to "GR",                                              // Grèce
        "ALB" to "AL",                                              // Albanie
        "BRA" to "BR",                                              // Brésil
        "MEX" to "MX",                                              // Mexique
        "LAT" to "LATAM",                                           // Amérique latine
        "EXYU" to "EXYU", "YU" to "EXYU",                          // ex-Yougoslavie
    )

    /** Codes pays reconnus et leur nom affiché. */
    val COUNTRIES = mapOf(
        "FR" to "France", "BE" to "Belgique", "CH" to "Suisse", "LU" to "Luxembourg",
        "CA" to "Canada", "UK" to "Royaume-Uni", "IE" to "Irlande", "US" to "États-Unis",
        "DE" to "Allemagne", "AT" to "Autriche", "NL" to "Pays-Bas", "ES" to "Espagne",
        "PT" to "Portugal", "IT" to "Italie", "GR" to "Grèce", "PL" to "Pologne",
        "RO" to "Roumanie", "RU" to "Russie", "TR" to "Turquie", "AL" to "Albanie",
        "SE" to "Suède", "DK" to "Danemark", "NO" to "Norvège", "FI" to "Finlande",
        "EXYU" to "Ex-Yougoslavie",
        "AR" to "Arabe", "MA" to "Maroc", "DZ" to "Algérie", "TN" to "Tunisie",
        "AF" to "Afrique", "IN" to "Inde", "PK" to "Pakistan", "BR" to "Brésil",
        "MX" to "Mexique", "LATAM" to "Amérique latine",
    )

    /** label traduit d'un code-pays (table [COUNTRIES] puis [Locale] en repli). */
    private fun countryLabel(code: String): String =
        COUNTRIES[code]?.let { Tr.t(it) } ?: java.util.Locale("", code.substringBefore(':')).getDisplayCountry(Tr.locale())

    /** Pays détectés dans la liste : préfixe `XX |`, sigle entre crochets, puis nom de pays.
     *  France et Belgique remontent en tête ; les catégories au code non reconnu restent
     *  hors cartes. */
    fun countries(ctx: Context, profileId: String, scopeKey: String, cats: List<Pair<String, String>>): List<Country> {
        // Hidden ids are read only to count the visible categories of each card. Hidden categories
        // still belong to their card, so keepCountries can show them again.
        val hidden = TvOrganizationStore(ctx, scopeKey).read(profileId, "categories").hidden
        // Ids starting with "__" are skipped. groupBy keeps codes in first-seen order and ids in
        // input order. The sort then puts FR and BE first and orders the rest by label. For
        // example, ("1","FR | TF1"), ("2","[ENG] News") and ("3","FR: M6") give FR with ids 1 and
        // 3, then UK with id 2.
        return cats.filter { !it.first.startsWith("__") }
            .mapNotNull { c -> countryOf(c.second)?.let { it to c.first } }
            .groupBy({ it.first }, { it.second })
            .map { (code, ids) -> Country(code, countryLabel(code), ids, visible = ids.count { it !in hidden }) }
            .sortedWith(compareByDescending<Country> { it.code == "FR" || it.code == "BE" }.thenBy { it.label })
    }

    /** Code connu d'un sigle (alias compris), ou null s'il n'est pas dans [COUNTRIES]. */
    private fun knownCode(sigle: String): String? {
        // Uppercasing makes "eng" and "ENG" the same. The alias is applied before the table check,
        // so "ENG" becomes "UK", while an unlisted code such as "XYZ" gives null.
        val upper = sigle.uppercase()
        val code = ALIASES[upper] ?: upper
        return if (COUNTRIES.containsKey(code)) code else null
    }

    /** Code pays d'une catégorie, ou null : préfixe `XX |` (alias compris, `ENG`→UK…),
     *  puis sigle entre crochets `[XX]`, puis nom de pays dans le texte. */
    internal fun countryOf(nom: String): String? {
        // A prefix with an unknown code does not end the search; it falls through to the bracket
        // step and then to the name step.
        val s = nom.trim()
        PREFIX.find(s)?.let { m ->
            knownCode(m.groupValues[1])?.let { return it }
        }
        // Préfixe entre crochets `[XXX]` : on n'en infère le pays que si c'est un vrai
        // sigle pays (2-4 lettres).
        BRACKETS.find(s)?.groupValues?.get(1)?.trim()?.let { b ->
            if (b.matches(SIGLE)) knownCode(b)?.let { return it }
        }
        // Reached only when neither the prefix nor the bracket gives a known code. The first call
        // here builds the lazy name table. Its result is not checked against COUNTRIES, so
        // countryLabel may receive a code outside the table and then use its Locale fallback.
        return paysParNom.codeDans(s)
    }

    /**
     * « Garder seulement » : ne garde que les cartes cochées en masquant toutes celles
     * des autres pays, en une fois. [keepCodes] = codes des cartes cochées ; les catégories
     * des autres cartes sont masquées.
     */
    fun keepCountries(ctx: Context, profileId: String, scopeKey: String, all: List<Country>, keepCodes: Set<String>) {
        val store = TvOrganizationStore(ctx, scopeKey)
        val o = store.read(profileId, "categories")
        // Ids of every kept card, including ones that are currently hidden, so they become visible
        // again.
        val toShow = all.filter { it.code in keepCodes }.flatMap { it.categoryIds }.toSet()
        val toHide = all.filter { it.code !in keepCodes }.flatMap { it.categoryIds }.toSet()
        // Shown ids are removed before dropped ones are added, so an id listed under both a kept
        // and a dropped card ends up hidden. Categories in no card keep their current state.
        // Example: hidden {1}, keeping FR=[1,3] and dropping UK=[2] gives hidden {2}.
        store.save(profileId, "categories", o.copy(hidden = (o.hidden - toShow) + toHide))
        BackupCoordinator.schedule(ctx)
    }

    /** Place [id] en tête de la liste [listKey] (clé [TvOrganizationStore]) sans en
     *  changer l'état : les autres ids gardent leur rang relatif derrière. */
    fun moveToTop(ctx: Context, profileId: String, scopeKey: String, listKey: String, id: String) {
        val store = TvOrganizationStore(ctx, scopeKey)
        val o = store.read(profileId, listKey)
        // List minus removes only the first occurrence of id; if id was not in the order, it is
        // simply prepended. Example: order [a,b,c] with id c gives [c,a,b].
        store.save(profileId, listKey, o.copy(order = listOf(id) + (o.order - id)))
        BackupCoordinator.schedule(ctx)
    }

    /** Renomme une catégorie / un groupe de chaînes (nom d'affichage uniquement). */
    fun rename(ctx: Context, profileId: String, scopeKey: String, key: String, name: String) {
        // Renaming goes through the store's own rename rather than read, copy and save, and it
        // still requests a backup.
        TvOrganizationStore(ctx, scopeKey).rename(profileId, key, name)
        BackupCoordinator.schedule(ctx)
    }

    /** Masque ([hidden] vrai) ou réaffiche [id] dans la liste [listKey]. */
    fun setHidden(ctx: Context, profileId: String, scopeKey: String, listKey: String, id: String, hidden: Boolean) {
        val store = TvOrganizationStore(ctx, scopeKey)
        val o = store.read(profileId, listKey)
        // Set plus and minus make repeated calls harmless: hiding an id that is already hidden, or
        // showing one that is not hidden, leaves the set unchanged.
        val hidden2 = if (hidden) o.hidden + id else o.hidden - id
        store.save(profileId, listKey, o.copy(hidden = hidden2))
        BackupCoordinator.schedule(ctx)
    }
}
