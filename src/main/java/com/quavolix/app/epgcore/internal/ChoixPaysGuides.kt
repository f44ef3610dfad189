/*
 * Pure logic for the guide country-selection screen: it picks the box's country, counts channels
 * per known country, and builds the ordered checkbox lists for the install page and the
 * other-settings page. The object holds no state, and each function gets all its inputs as
 * arguments. The map from compter feeds pagePremiere and pageReglages. The Case lists those two
 * return go, with the stored list, into apresOk. apresOk writes the ticks back, keeping the stored
 * order and appending at most MAX_PAYS_AJOUTES newly ticked countries.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.organisation.PaysLangues
import kotlin.Pair
/**
 * ChoixPaysGuides — logique pure de l'écran « Choix du/des guide(s) ». Aucune dépendance
 * Android : la vue ne fait qu'afficher ce que ces fonctions calculent.
 */
object ChoixPaysGuides {

    /** Au plus N pays nouvellement cochés ajoutés d'un coup (et au plus N cases cochées d'office). */
    const val MAX_PAYS_AJOUTES = 2

    /** Pas d'attente, en millisecondes. */
    const val PAS_ATTENTE_MS = 1_000L

    /** Au-delà de cette attente, [montrer] renvoie vrai. */
    const val ATTENTE_CHAINES_MAX_MS = 120_000L

    /**
     * Le pays DE LA BOX : d'abord le code fourni (nettoyé, en majuscules) s'il est reconnu,
     * sinon celui que l'appareil indique.
     */
    fun paysDeLaBox(
        langueSysteme: String?,
        biosLocale: String?,
        biosLanguage: String?,
        paysReconnus: Set<String>,
    ): String? {
        // The given code wins only if, once trimmed and uppercased, it is an exact member of
        // paysReconnus, so " fr " becomes "FR". Otherwise the device detection decides, and it may
        // still give null.
        val depuisLaLangue = langueSysteme?.trim()?.uppercase()?.takeIf { it in paysReconnus }
        if (depuisLaLangue != null) return depuisLaLangue
        return PaysAppareil.INSTANCE.detecter(biosLocale, biosLanguage, paysReconnus)
    }

    /** Les clés de stockage d'un pays : la principale puis celle de secours. */
    fun clesDuPays(code: String): List<String> = listOf(
        ClesStockage.INSTANCE.dePays(code),
        ClesStockage.INSTANCE.secoursDePays(code),
    )

    /** Compte, par pays connu, les chaînes dont le pays a été reconnu. */
    fun compter(
        elements: Collection<Pair<String, String?>>,
        cles: Set<String>,
    ): Map<String, Int> {
        val compteurs = HashMap<String, Int>()
        for (element in elements) {
            // The channel's country comes from its name and tvgId, with a fallback lambda that
            // resolves a country from a string through PaysLangues. Channels with no country are
            // skipped by continue.
            val cle = PaysDeLaChaine.de(
                element.first,
                element.second,
            ) { PaysLangues.detecter(it, null).pays }?.pays?.uppercase() ?: continue
            // Uppercasing folds "fr" and "FR" into one counter. A country with no counted channel
            // gets no entry, so callers read it as 0.
            if (cle in cles) compteurs[cle] = (compteurs[cle] ?: 0) + 1
        }
        return compteurs
    }

    /**
     * Les pays proposés : celui de la source d'abord, puis ceux détectés dans les chaînes,
     * limités aux codes connus et sans doublon.
     */
    fun proposes(
        paysSource: String?,
        elements: Collection<Pair<String, String?>>,
        codesConnus: Set<String>,
        max: Int = 10,
    ): List<String> {
        // The detector gets lowercase codes and its results are uppercased again, so the later
        // filter only matches if codesConnus holds uppercase codes.
        val detectes = PaysGuides.detecterChaines(
            elements,
            codesConnus.map { it.lowercase() }.toSet(),
            maxPays = max,
        ).map { it.uppercase() }
        // distinct keeps the first occurrence, so the source country stays in front even if it is
        // also detected. For example, source "be" and detections [FR, BE] give [BE, FR]. An
        // unknown source is dropped by the filter.
        return (listOfNotNull(paysSource?.uppercase()) + detectes)
            .filter { it in codesConnus }
            .distinct()
    }

    /** Page d'installation : les pays déjà connus d'abord, puis ceux qui ont des chaînes (nombre décroissant, puis code). */
    fun pagePremiere(
        compteurs: Map<String, Int>,
        usuelsSansDoublon: List<String>,
        reglages: Collection<String>,
    ): List<Case> {
        // Only countries with channels that are not already in the usual list are added, sorted by
        // count descending, then code. For example, {FR:5, DE:5, IT:9} gives IT, DE, FR.
        val avecChaines = compteurs.entries
            .filter { (cle, n) -> n > 0 && cle !in usuelsSansDoublon }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        val cles = (usuelsSansDoublon + avecChaines).distinct()
        // Seules les premières cases déjà réglées restent cochées, dans la limite de peutCocher().
        var nbCoches = 0
        // map runs in list order, so nbCoches lets the first configured countries win. For
        // example, if A, B and C are all configured, A and B are checked and C is not, because
        // peutCocher(2) is false.
        return cles.map { cle ->
            val cochee = cle in reglages && peutCocher(nbCoches)
            if (cochee) nbCoches++
            Case(
                code = cle,
                chaines = compteurs[cle] ?: 0,
                cochee = cochee,
            )
        }
    }

    /**
     * « Autres réglages » : d'abord les pays À CHAÎNES, par nombre décroissant puis code, puis les
     * pays SANS chaîne, par ordre alphabétique du libellé puis code.
     */
    fun pageReglages(
        toutesLesCles: Set<String>,
        compteurs: Map<String, Int>,
        reglages: Collection<String>,
        libelle: (String) -> String,
    ): List<Case> {
        // Countries with channels go first, by count descending, then code.
        val avecChaines = toutesLesCles.filter { (compteurs[it] ?: 0) > 0 }
            .sortedWith(
                compareByDescending<String> { compteurs[it] ?: 0 }.thenBy { it },
            )
        // The exact complement of the list above, sorted by lowercase label, with the code
        // breaking ties between equal labels.
        val sansChaine = toutesLesCles.filterNot { (compteurs[it] ?: 0) > 0 }
            .sortedWith(compareBy<String> { libelle(it).lowercase() }.thenBy { it })
        // Unlike pagePremiere, every configured country is checked here, with no limit.
        return (avecChaines + sansChaine).map { cle ->
            Case(cle, compteurs[cle] ?: 0, cle in reglages)
        }
    }

    /** Ouvre-t-on directement sur la page d'installation ? */
    fun pageAOuvrir(reglagesVides: Boolean, ajoutesVides: Boolean, onEstSurLEau: Boolean): Boolean =
        !reglagesVides && (!ajoutesVides || !onEstSurLEau)

    /** Un pays peut-il encore être coché ? */
    fun peutCocher(nbDejaCoches: Int): Boolean = nbDejaCoches < MAX_PAYS_AJOUTES

    /** Les pays à RETIRER (absents des nouveaux) et ceux à AJOUTER (absents des anciens). */
    fun retires(enTete: Collection<String>, nouveaux: Collection<String>): List<String> =
        enTete.filterNot { it in nouveaux }.distinct()

    /**
     * Both diffs keep their source order and drop repeats. For example, enTete [FR, BE] and
     * nouveaux [BE, DE] give retires [FR] and ajoutes [DE].
     */
    fun ajoutes(enTete: Collection<String>, nouveaux: Collection<String>): List<String> =
        nouveaux.filterNot { it in enTete }.distinct()

    /** Une case de pays avec son nombre de chaînes et son état coché. */
    data class Case(val code: String, val chaines: Int, val cochee: Boolean)

    /** Montre-t-on le détail ? Oui si c'est déjà demandé ou si l'attente a atteint son maximum. */
    fun montrer(reglagesVides: Boolean, attendu: Long): Boolean =
        reglagesVides || attendu >= ATTENTE_CHAINES_MAX_MS

    /** Les pays mémorisés, sinon ceux calculés si demandé, sinon aucun. */
    fun dejaCoches(
        memoire: List<String>?,
        deduire: Boolean,
        parDefaut: () -> List<String>,
    ): List<String> = memoire ?: if (deduire) parDefaut() else emptyList()

    /**
     * Après un guide jugé mauvais : ajoute le code saisi (nettoyé, en majuscules) s'il fait deux
     * lettres et n'est pas déjà présent ; null sinon.
     */
    fun apresGuidePasBon(coches: List<String>?, code: String): List<String>? {
        val normalise = code.trim().uppercase()
        // null means nothing to change. That covers no stored list, a code that is not two letters
        // (so "deu" is refused), or a code already present. For example, " de" with [FR] gives
        // [FR, DE].
        if (coches != null && normalise.length == 2 && normalise !in coches) {
            return coches + normalise
        }
        return null
    }

    /**
     * Après validation : l'ordre mémorisé est conservé, les pays affichés puis décochés en sortent,
     * et au plus [MAX_PAYS_AJOUTES] pays nouvellement cochés s'ajoutent à la fin.
     */
    fun apresOk(memoire: List<String>, cases: List<Case>): List<String> {
        val affiches = cases.map { it.code }.toSet()
        val cochees = cases.filter { it.cochee }.map { it.code }
        // The take follows the order of cases. For example, with memory [FR, BE, CH], FR ticked,
        // BE unticked, and IT, DE, ES ticked, the result is [FR, CH, IT, DE], and ES is dropped.
        val nouveaux = cochees.filter { it !in memoire }.take(MAX_PAYS_AJOUTES)
        // Stored countries that were not displayed are kept as they are. Only a displayed and
        // unticked country leaves the list.
        val gardes = memoire.filterNot { it in affiches && it !in cochees }
        return (gardes + nouveaux).distinct()
    }

    /** Les codes de pays des guides de pays (hors secours) parmi les sources rangées. */
    fun paysDesSources(sources: List<String>): List<String> =
        sources
            .filter { SourcesRangees.INSTANCE.estGuideDePays(it) && !SourcesRangees.INSTANCE.estSecours(it) }
            .mapNotNull { SourcesRangees.INSTANCE.pays(it) }
            .distinct()
}
