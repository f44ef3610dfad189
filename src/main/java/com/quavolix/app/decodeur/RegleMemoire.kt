/*
 * Holds the decoder-memory rules as pure functions over strings, maps and org.json. An observation
 * is stored as the text "decoder|title,title". lireObservation parses it, observer adds failing
 * titles, and regleAppareil widens the rule once enough titles fail. prefere ranks the four
 * sources of a preference, and reglesServeur reads the dashboard's rules. clesAOublier and
 * aucunsAOublier list the stored keys to erase.
 */
package com.quavolix.app.decodeur

import org.json.JSONObject

/**
 * Les règles de la mémoire des décodeurs, sans rien d'Android : l'observation
 * (le décodeur d'une chaîne et les derniers titres en échec avec lui), l'ordre
 * des préférences et les règles du tableau de bord.
 */
object RegleMemoire {

    const val VERSION_LOGICIEL_TOUJOURS = 2

    /** Nombre de titres observés à partir duquel la règle vaut pour l'appareil. */
    const val TITRES_POUR_APPAREIL = 2

    /** Origines de préférence, pour la trace et le diagnostic. */
    const val ORIGINE_TITRE = "titre"
    const val ORIGINE_SERIE = "série"
    const val ORIGINE_APPAREIL = "appareil"
    const val ORIGINE_SERVEUR = "tableau de bord"

    data class Observation(val decodeur: String, val titres: List<String>) {
        /**
         * Produces the text lireObservation reads: decoder "d" with titles a and b gives "d|a,b".
         */
        fun texte(): String = "$decodeur|${titres.joinToString(",")}"
    }

    data class Preference(val decodeur: String, val origine: String)

    /**
     * Les entrées qui désignent ce décodeur, et la clé de la chaîne si son
     * observation le désigne.
     */
    fun clesAOublier(
        mot: (String) -> String?,
        entrees: List<String>,
        cleChaine: String,
        decodeur: String,
    ): List<String> {
        /**
         * mot returns the value stored under a key. The chain key is added only when its value
         * parses as an observation of this decoder.
         */
        val cles = entrees.filter { mot(it) == decodeur }.toMutableList()
        if (lireObservation(mot(cleChaine))?.decodeur == decodeur) cles.add(cleChaine)
        return cles
    }

    /** Les règles « format → décodeur » lues dans la réponse du tableau de bord. */
    fun reglesServeur(corps: String?): Map<String, String> {
        if (corps.isNullOrBlank()) return emptyMap()
        // An empty body, malformed JSON or a missing decoder_rules array all give an empty map.
        val racine = runCatching { JSONObject(corps) }.getOrNull() ?: return emptyMap()
        val regles = racine.optJSONArray("decoder_rules") ?: return emptyMap()
        return mutableMapOf<String, String>().apply {
            for (index in 0 until regles.length()) {
                // Items that are not objects are skipped. A format of " HEVC " is stored as
                // "hevc", and a later rule for the same format replaces an earlier one.
                val objet = regles.optJSONObject(index) ?: continue
                val famille = objet.optString("format", "").trim().lowercase()
                val decodeur = objet.optString("decoder", "").trim()
                if (famille.isNotEmpty() && decodeur.isNotEmpty()) put(famille, decodeur)
            }
        }
    }

    /** Les clés dont la valeur est « aucun ». */
    fun aucunsAOublier(tout: Map<String, Any?>): List<String> = tout.filterValues { it == "aucun" }.keys.toList()

    fun lireObservation(texte: String?): Observation? {
        // "d" alone or "|a" give null; "d|" gives d with no titles, and blank titles are dropped.
        if (texte.isNullOrBlank() || !texte.contains('|')) return null
        val decodeur = texte.substringBefore('|').trim()
        if (decodeur.isEmpty()) return null
        val titres = texte.substringAfter('|').split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return Observation(decodeur, titres)
    }

    /** L'échec d'un titre s'ajoute aux précédents (cinq au plus), ou ouvre le carnet. */
    fun observer(existante: Observation?, decodeur: String, titre: String): Observation = if (existante != null && existante.decodeur == decodeur) {
        if (titre in existante.titres) existante
        else Observation(decodeur, (existante.titres + titre).takeLast(5))
    } else {
        Observation(decodeur, listOf(titre))
    }

    /**
     * L'ordre des mémoires : le titre, puis la série, puis l'appareil, puis le
     * réglage du tableau de bord.
     */
    fun prefere(parTitre: String?, parSerie: String?, parAppareil: String?, parServeur: String?): Preference? = when {
        // Blank strings count as absent; the first non-blank source wins.
        !parTitre.isNullOrBlank() -> Preference(parTitre, ORIGINE_TITRE)
        !parSerie.isNullOrBlank() -> Preference(parSerie, ORIGINE_SERIE)
        !parAppareil.isNullOrBlank() -> Preference(parAppareil, ORIGINE_APPAREIL)
        !parServeur.isNullOrBlank() -> Preference(parServeur, ORIGINE_SERVEUR)
        else -> null
    }

    /** L'observation vaut-elle pour tout l'appareil ? */
    fun regleAppareil(observation: Observation): Boolean = observation.titres.size >= TITRES_POUR_APPAREIL
}
