/*
 * Matches channels from an external programme guide to the local channel catalogue, returning the
 * keys of the catalogue channels that should receive a guide entry. The constructor builds every
 * lookup table once: provider identifiers, exact and space-free names, hand-chosen names,
 * countries, and the imposed choices with the keys they block. The public entry points then try,
 * in order, imposed choices, provider identifier, exact or compact name, near name, and finally
 * near identifiers. Near-name lookups also record ambiguous keys in a shared set, which
 * expliquerAbsences clears and refills to explain why a channel got no guide.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.epgcore.internal.RattacheurGuideKt.prefixePaysDuNom
import com.quavolix.app.tv.ChannelNameCleaner

internal class RattacheurGuide(
    catalogues: List<CanalCatalogue>,
    private val choix: List<EpgSourceSettings.Choix> = emptyList(),
    suffixeNoms: String = "",
    /** Identifiants proches, interrogés en dernier recours. */
    private val identifiantsProches: IdentifiantsProches? = null,
    suffixePays: String = "",
) {
    /**
     * Provider identifier, trimmed and lowercased, mapped to the local keys of the catalogue
     * channels declaring it.
     */
    private val exactProviderEpg = HashMap<String, MutableSet<String>>()
    private val exactNames = HashMap<String, MutableSet<String>>()
    private val compactNames = HashMap<String, MutableSet<String>>()
    /**
     * Local key to country code; a country read from the name overwrites one found through the
     * category.
     */
    private val countryByKey = HashMap<String, String>()
    /** Exemples de noms normalisés par pays (déclaré ou lu dans le nom), cinq au plus,
     *  pour expliquer une absence. */
    private val nomsParPays = HashMap<String, MutableList<String>>()
    /** Clés des canaux dont la variante a un choix imposé : exclues du rattachement
     *  automatique. */
    private val bloquees = HashSet<String>()
    /** Choix imposés, par source et identifiant XML (ou nom compact) : le choix et les
     *  clés des canaux de sa variante. */
    private val imposeesParId = HashMap<String, Pair<EpgSourceSettings.Choix, Set<String>>>()
    private val imposeesParNom = HashMap<String, Pair<EpgSourceSettings.Choix, Set<String>>>()
    /** Variante d'un choix -> identifiant sous lequel il a été retrouvé. */
    val retrouvees = HashMap<String, String>()
    /** Signature des choix posés sur cette source et des suffixes : change dès qu'un
     *  choix est ajouté, retiré ou modifié. */
    val signatureChoix: String = choix
        .sortedBy { it.variante }
        .joinToString("|") { "${it.variante}=${it.xmlId}" } +
        RattacheurGuideKt.suffixeNoms(suffixeNoms) + PaysDeLaChaine.suffixe(suffixePays)
    /**
     * Same layout as exactNames and compactNames, but filled only from catalogue.nomChoisi; these
     * are consulted before the automatic name tables.
     */
    private val exactNamesChoisis = HashMap<String, MutableSet<String>>()
    private val compactNamesChoisis = HashMap<String, MutableSet<String>>()
    /** Noms ignorés lors de l'indexation des canaux. */
    val nomsIgnores = NomsIgnores()

    init {
        if (choix.isNotEmpty()) {
            // Each catalogue channel whose variant key has a choice adds its local key, so one
            // choice can cover several catalogue channels of the same variant.
            val parVariante = choix.associateBy { it.variante }
            val clesParVariante = HashMap<String, MutableSet<String>>()
            for (catalogue in catalogues) {
                val variante = ChannelVariants.key(catalogue.nom)
                if (variante in parVariante) {
                    clesParVariante.getOrPut(variante) { linkedSetOf() }
                        .add(localEpgKey(catalogue.epgId, catalogue.idFlux))
                }
            }
            for (choisi in this.choix) {
                // A choice whose variant matches no catalogue channel is skipped: it blocks
                // nothing and is never looked up.
                val cles = clesParVariante[choisi.variante] ?: continue
                bloquees += cles
                // A later choice with the same source and identifier replaces the earlier one.
                imposeesParId[choisi.source.cleChoix(choisi.xmlId.exactId())] = Pair(choisi, cles)
                val nom = EpgXmlParser.normalizeKey(choisi.nom).canonicalAlias().compactKey()
                // Compact names under three characters are not indexed for imposed choices, which
                // mirrors the limit used for compactNames.
                if (nom.length >= 3) {
                    imposeesParNom[choisi.source.cleChoix(nom)] = Pair(choisi, cles)
                }
            }
        }
        for (catalogue in catalogues) {
            nomsIgnores.essayer(catalogue.nom) {
                // Example: epgId " TF1.fr " gives the key "tf1.fr"; a null or blank epgId with
                // idFlux "42" gives "stream:42".
                val key = localEpgKey(catalogue.epgId, catalogue.idFlux)
                catalogue.epgId?.trim()?.takeIf { it.isNotBlank() }?.let { providerId ->
                    exactProviderEpg.getOrPut(providerId.exactId()) { linkedSetOf() }.add(key)
                }
                addName(catalogue.nom, key)
                // The raw and the cleaned name are both indexed, so a guide name matching either
                // form finds the channel.
                addName(ChannelNameCleaner.clean(catalogue.nom), key)
                catalogue.nomChoisi?.trim()?.takeIf { it.isNotEmpty() }?.let { addNameChoisi(it, key) }
                // Pays connu (déclaré par la catégorie ou lu dans le nom) : de quoi
                // expliquer une absence.
                val parCategorie = PaysDeLaChaine.de(catalogue.nom, catalogue.categorie, ::countryPrefix)
                // putIfAbsent keeps the first country found for this key; the prefix read at the
                // next step may still replace it.
                if (parCategorie != null) countryByKey.putIfAbsent(key, parCategorie.pays)
                if (parCategorie != null && parCategorie.origine == PaysDeLaChaine.Origine.CATEGORIE) {
                    val exemples = nomsParPays.getOrPut(parCategorie.pays) { mutableListOf() }
                    // Only a country declared by the category stores an example here, and at most
                    // five names are kept per country.
                    if (exemples.size < 5) exemples += EpgXmlParser.normalizeKey(catalogue.nom)
                }
                countryPrefix(catalogue.nom)?.let { pays ->
                    countryByKey[key] = pays
                    val exemples = nomsParPays.getOrPut(pays) { mutableListOf() }
                    if (exemples.size < 5) exemples += EpgXmlParser.normalizeKey(catalogue.nom.replace(RattacheurGuideKt.getCOUNTRY_PREFIX(), ""))
                    // The name without its COUNTRY_PREFIX is also indexed, so a guide name without
                    // that prefix can still match.
                    addName(catalogue.nom.replace(RattacheurGuideKt.getCOUNTRY_PREFIX(), ""), key)
                }
            }
        }
    }

    private fun addName(value: String, key: String) {
        // Example for an already normalized "bfmtv hd": the quality mark is removed, giving
        // "bfmtv", which the alias table turns into "bfm tv"; the compact key is then "bfmtv".
        val clean = EpgXmlParser.normalizeKey(value).canonicalAlias()
        if (clean.length >= 2) {
            exactNames.getOrPut(clean) { linkedSetOf() }.add(key)
            val compact = clean.compactKey()
            // Names shorter than two characters are not indexed, and compact keys shorter than
            // three stay out of compactNames.
            if (compact.length >= 3) compactNames.getOrPut(compact) { linkedSetOf() }.add(key)
        }
    }

    private fun addNameChoisi(value: String, key: String) {
        // Both the name as chosen and its cleaned form are indexed under the same key.
        listOf(value, ChannelNameCleaner.clean(value))
            .map { EpgXmlParser.normalizeKey(it).canonicalAlias() }
            .filter { it.length >= 2 }
            .forEach { clean ->
                exactNamesChoisis.getOrPut(clean) { linkedSetOf() }.add(key)
                val compact = clean.compactKey()
                if (compact.length >= 3) {
                    compactNamesChoisis.getOrPut(compact) { linkedSetOf() }.add(key)
                }
            }
    }

    /** Retire les marques de qualité et d'offre, puis ramène quelques variantes
     *  courantes à un nom commun. */
    private fun String.canonicalAlias(): String {
        // Word boundaries prevent the marks from being cut out of longer words; whitespace is
        // collapsed after each removal so that the alias table sees single spaces.
        return trim()
            .replace(
                Regex(
                    "\\b(?:uhd|fhd|full hd|hd|sd|4k|2160p|1080p|720p|hevc|h265|h264|av1|hdr10|hdr)\\b",
                    RegexOption.IGNORE_CASE,
                ),
                " ",
            )
            .replace(Regex("\\b(?:backup|vip|premium)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .let { key ->
                when (key) {
                    // Variantes locales courantes.
                    "een", "vrt1" -> "vrt 1"
                    "canvas", "vrtcanvas" -> "vrt canvas"
                    "laune" -> "la une"
                    "latrois" -> "la trois"
                    "bfmtv" -> "bfm tv"
                    "franceinfo" -> "france info"
                    "lequipe" -> "l equipe"
                    "canal plus cinema s", "canal plus cinemas" -> "canal plus cinema"
                    else -> NomsChaines.INSTANCE.alias(key)
                }
            }
    }

    /**
     * Example: "Src".cleChoix("tf1") gives "src|tf1"; only the source part is lowercased here.
     */
    private fun String.cleChoix(id: String): String = "${lowercase()}|$id"

    private fun String.compactKey(): String = replace(" ", "")

    internal fun countryPrefix(nom: String): String? = prefixePaysDuNom(nom)

    private fun String.exactId(): String = trim().lowercase()

    private fun localEpgKey(epgId: String?, idFlux: String): String {
        // Blank identifiers fall back to the stream id, so every catalogue channel gets a key even
        // without an EPG identifier.
        return epgId?.trim()?.takeIf { it.isNotBlank() }?.lowercase()
            ?: "stream:${idFlux.trim()}"
    }

    private fun matchExactName(
        epgId: String,
        names: List<String>,
    ): Rattachement? {
        // The guide identifier is tried as a name too, ahead of the display names.
        val all = sequenceOf(epgId) + names
        // Hand-chosen names come before the automatic name tables, over all values.
        nomChoisiRattache(all)?.let { return it }
        // For each value, the exact match is tried before the compact one, so a compact match on
        // an earlier value wins over an exact match on a later one.
        for (value in all) {
            val clean = EpgXmlParser.normalizeKey(value).canonicalAlias()
            val exact = exactNames[clean]
            // The result holds a copy of the set, so the caller never gets a reference to the
            // index.
            if (!exact.isNullOrEmpty()) return Rattachement(LinkedHashSet(exact), TypeRattachement.NOM_EXACT)
            val compact = clean.compactKey()
            val compactExact = compactNames[compact]
            if (compact.length >= 3 && !compactExact.isNullOrEmpty()) {
                return Rattachement(LinkedHashSet(compactExact), TypeRattachement.NOM_COMPACT)
            }
        }
        return null
    }

    /** Clés compactes regroupées par longueur, pour borner la recherche de noms proches. */
    private val compactByLength: Map<Int, List<String>> by lazy {
        // Built on first use, after the constructor has filled compactNames.
        compactNames.keys.groupBy { it.length }
    }
    /** Clés locales dont le nom ressemble à plusieurs candidats ; relevées pour
     *  expliquer une absence. */
    private val ambigus = HashSet<String>()

    /** Rattachement automatique : identifiant du fournisseur d'abord, puis nom exact,
     *  puis nom proche ; filtré par pays si des pays sont donnés. */
    private fun matchExternalAuto(
        epgId: String,
        names: List<String>,
        pays: Set<String> = emptySet(),
    ): Rattachement? {
        exactProviderEpg[epgId.exactId()]?.takeIf { it.isNotEmpty() }?.let {
            // Keys with no known country are kept by the country filter.
            val scoped = if (pays.isEmpty()) it else it.filter {
                key -> countryByKey[key].let { k -> k == null || k in pays }
            }
            // If the country filter removes every key matched by identifier, the name lookups are
            // still tried.
            if (scoped.isNotEmpty()) return Rattachement(LinkedHashSet(scoped), TypeRattachement.IDENTIFIANT)
        }
        val trouve = matchExactName(epgId, names) ?: matchSimilar(epgId, names) ?: return null
        if (pays.isEmpty()) return trouve
        val retenu = trouve.cles.filter { key -> countryByKey[key].let { it == null || it in pays } }
        // A name match whose keys all belong to other countries gives null; no further lookup is
        // tried in that case.
        return retenu.takeIf { it.isNotEmpty() }
            ?.let { Rattachement(LinkedHashSet(it), trouve.type) }
    }

    private fun matchSimilar(
        epgId: String,
        names: List<String>,
    ): Rattachement? {
        for (value in sequenceOf(epgId) + names) {
            val compact = EpgXmlParser.normalizeKey(value).canonicalAlias().compactKey()
            // Noms compacts de moins de 9 caractères : pas de recherche de nom proche.
            if (compact.length < 9) continue
            val proches = (compactByLength[compact.length - 1].orEmpty() +
                compactByLength[compact.length].orEmpty() +
                compactByLength[compact.length + 1].orEmpty())
            // When no single close name is retained, signalerAmbigus records the candidates and
            // always returns null, so the loop moves on to the next value.
            val retenu = NomsChaines.INSTANCE.ressemblant(compact, proches)
                ?: signalerAmbigus(compact, proches)
                ?: continue
            val keys = compactNames[retenu]
            if (!keys.isNullOrEmpty()) return Rattachement(LinkedHashSet(keys), TypeRattachement.NOM_PROCHE)
        }
        return null
    }

    /** Correspondance exacte ou compacte sur un nom choisi à la main. */
    private fun nomChoisiRattache(noms: Sequence<String>): Rattachement? {
        // Skips the loop entirely when no channel has a hand-chosen name.
        if (exactNamesChoisis.isEmpty()) return null
        for (value in noms) {
            val clean = EpgXmlParser.normalizeKey(value).canonicalAlias()
            exactNamesChoisis[clean]?.takeIf { it.isNotEmpty() }?.let {
                return Rattachement(LinkedHashSet(it), TypeRattachement.NOM_EXACT)
            }
            val compact = clean.compactKey()
            compactNamesChoisis[compact]?.takeIf { compact.length >= 3 && it.isNotEmpty() }?.let {
                return Rattachement(LinkedHashSet(it), TypeRattachement.NOM_COMPACT)
            }
        }
        return null
    }

    /** Dernier recours : les clés des identifiants proches, hors clés bloquées et hors
     *  autre pays. */
    private fun parIdentifiantProche(epgId: String, pays: Set<String>): Rattachement? {
        // With no identifiantsProches this returns null, and so does an empty list after
        // filtering.
        val cles = identifiantsProches?.cles(epgId)
            // Une clé bloquée par un choix reste bloquée, même reconnue sous un autre
            // identifiant.
            ?.filter { key ->
                key !in bloquees &&
                    (pays.isEmpty() || countryByKey[key].let { it == null || it in pays })
            }
        return cles?.takeIf { it.isNotEmpty() }?.let {
            Rattachement(LinkedHashSet(it), TypeRattachement.IDENTIFIANT_PROCHE)
        }
    }

    private fun rattacherPublicSansIdentifiantProche(
        epgId: String,
        names: List<String>,
        pays: Set<String>,
        source: String,
    ): Rattachement? {
        // Without choices nothing is blocked, so the automatic result is returned unchanged.
        if (choix.isEmpty()) return matchExternalAuto(epgId, names, pays)
        // Choix imposé d'abord : l'identifiant, puis le nom.
        val impose = imposeesParId[source.cleChoix(epgId.exactId())]
            ?: names.firstNotNullOfOrNull {
                imposeesParNom[source.cleChoix(EpgXmlParser.normalizeKey(it).canonicalAlias().compactKey())]
            }
        val auto = matchExternalAuto(epgId, names, pays)
        // Les clés bloquées par un choix ne viennent jamais du rattachement automatique.
        val autoReduit = auto?.cles.orEmpty() - bloquees
        if (impose == null) {
            if (autoReduit.isEmpty()) return null
            // autoReduit is not empty here, so auto is not null.
            return Rattachement(LinkedHashSet(autoReduit), auto!!.type)
        }
        // Records the identifier under which the choice was found; rattacherPublic calls made by
        // expliquerAbsences also write here.
        retrouvees[impose.first.variante] = epgId
        // The imposed keys are added even when they are blocked, because the blocking applies only
        // to automatic results.
        return Rattachement(LinkedHashSet(autoReduit + impose.second), TypeRattachement.CHOIX)
    }

    /** Relève comme ambiguës les clés de plusieurs noms proches ; ne rattache jamais
     *  (renvoie toujours null). */
    private fun signalerAmbigus(compact: String, proches: Collection<String>): String? {
        val possibles = NomsChaines.INSTANCE.ressemblants(compact, proches)
        // Only two or more close names count as ambiguous; every key behind each of them is
        // recorded.
        if (possibles.size >= 2) possibles.forEach { compactNames[it]?.let { cles -> ambigus += cles } }
        return null
    }

    /**
     * Gives the same key the constructor used for this catalogue channel, so callers can compare
     * it with Rattachement.cles.
     */
    fun cleDe(catalogue: CanalCatalogue): String = localEpgKey(catalogue.epgId, catalogue.idFlux)

    /** Jusqu'à cinq exemples de noms pour les pays donnés. */
    fun exemplesDuPays(pays: Set<String>): List<String> {
        val exemples = ArrayList<String>()
        for (code in pays) {
            // Codes are uppercased before lookup; examples from all codes are joined in set order
            // before the first five are kept.
            exemples += nomsParPays[code.uppercase()].orEmpty()
        }
        return exemples.take(5)
    }

    /**
     * pays filters the channels of one list; each pair in canaux is a guide identifier and its
     * display names.
     */
    class GuideListe(val pays: Set<String>, val canaux: List<Pair<String, List<String>>>)

    /** Raison pour laquelle une chaîne locale n'a pas reçu de guide. */
    enum class RaisonAbsence { PAYS_DIFFERENT, PLUSIEURS_CANDIDATS }

    /** Raison de l'absence d'un guide, par clé de rattachement local. Les clés
     *  rattachées avec le filtre de pays sont exclues. */
    fun expliquerAbsences(listes: List<GuideListe>): Map<String, RaisonAbsence> {
        val parPaysDeclare = HashSet<String>()
        val sansFiltre = HashSet<String>()
        // The set is cleared so that it reflects only the near-name lookups made by the two calls
        // below.
        ambigus.clear()
        listes.forEach { liste -> liste.canaux.forEach {
            (s, n) -> rattacherPublic(s, n, liste.pays)?.let { parPaysDeclare.addAll(it.cles) }
            rattacherPublic(s, n, emptySet())?.let { sansFiltre.addAll(it.cles) } } }
        val resultat = HashMap<String, RaisonAbsence>()
        // Plusieurs candidats d'abord ; « autre pays » l'écrase si la clé est aussi
        // concernée. Les clés déjà rattachées avec le filtre de pays ne reçoivent pas
        // de raison.
        ambigus.forEach { if (it !in parPaysDeclare) resultat[it] = RaisonAbsence.PLUSIEURS_CANDIDATS }
        // Runs after the ambiguity pass, so a key that is both ambiguous and matched only without
        // the country filter ends up PAYS_DIFFERENT.
        sansFiltre.forEach { if (it !in parPaysDeclare) resultat[it] = RaisonAbsence.PAYS_DIFFERENT }
        return resultat
    }

    /** Rattachement à un fournisseur : identifiant exact, sinon nom exact ou compact. */
    fun rattacherFournisseur(epgId: String, names: List<String>): Rattachement? {
        // Unlike rattacherPublic, this path applies no country filter, blocked keys, imposed
        // choices, near names or near identifiers.
        exactProviderEpg[epgId.exactId()]?.takeIf { it.isNotEmpty() }?.let {
            return Rattachement(LinkedHashSet(it), TypeRattachement.IDENTIFIANT)
        }
        return matchExactName(epgId, names)
    }

    /** Rattachement à une source externe : choix imposés et rattachement automatique,
     *  puis identifiants proches en dernier recours. */
    fun rattacherPublic(
        epgId: String,
        names: List<String>,
        pays: Set<String> = emptySet(),
        source: String = "",
    ): Rattachement? =
        rattacherPublicSansIdentifiantProche(epgId, names, pays, source)
            ?: parIdentifiantProche(epgId, pays)

}
