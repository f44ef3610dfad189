/*
 * Provides stateless helpers for a guide list: a shared search key, query filters, alphabetical
 * grouping, state labels and upcoming programmes. cleRecherche ignores case, accents and
 * punctuation. Both filters and the in-group sort use it, so matching and ordering follow the same
 * normalised text. lettre picks each guide's section, and parLettres orders the sections and their
 * contents. etat builds its label through libellePar.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.GuideEtat
import java.text.Normalizer
import java.util.Locale

object ListeGuidePasBon {

    /** Age au-dela duquel une date est consideree comme vieille : 48 h. */
    const val AGE_MAX_MS = 48L * 3_600_000L

    /** Groupes des noms commencant par un chiffre, ou par autre chose qu'une lettre. */
    const val CHIFFRES = "0-9"
    const val AUTRES = "#"

    /** Un guide propose, avec son rang dans le pays. */
    class Canal(val chaine: EpgManager.GuideEssai, val rang: PaysPropositions.Rang)

    /** Cle de regroupement de deux valeurs, en minuscules. */
    fun cle(icone: String, nom: String): String = "${icone.lowercase()}|${nom.lowercase()}"

    /**
     * Cle de tri et de recherche d'un nom : minuscules, accents retires et tout ce qui n'est ni lettre
     * ni chiffre ignore.
     */
    fun cleRecherche(valeur: String): String {
        // NFD splits "é" into "e" plus a combining mark, and dropping NON_SPACING_MARK leaves "e".
        // After the letter/digit filter and lowercasing, "Télé 1!" becomes "tele1".
        val sansAccent = Normalizer.normalize(valeur, Normalizer.Form.NFD)
            .filterNot { caractere -> Character.getType(caractere) == Character.NON_SPACING_MARK.toInt() }
            .filter { caractere -> caractere.isLetterOrDigit() }
        return sansAccent.lowercase()
    }

    /** Les canaux a proposer d'abord dans le pays. */
    fun duPays(canaux: List<Canal>): List<Canal> =
        canaux.filter { PaysPropositions.INSTANCE.aProposerDAbord(it.rang) }

    /** Vrai sans date, ou si la date a plus de AGE_MAX_MS. */
    fun estVieux(date: Long?, maintenant: Long): Boolean =
        date == null || maintenant - date > AGE_MAX_MS

    /** Etat d'un guide : choisi d'abord, puis relie s'il a au moins une chaine, sinon libre. */
    fun etat(
        id: String,
        reliees: Map<String, List<String>>,
        choisies: Map<String, List<String>>
    ): GuideEtat {
        // A guide found in choisies always wins, even with an empty list, in which case libellePar
        // gives an empty label; only a non-empty reliees list makes it Reliee.
        val choisie = choisies[id]
        if (choisie != null) return GuideEtat.Choisie(libellePar(choisie))
        val reliee = reliees[id]?.takeIf { it.isNotEmpty() }
        if (reliee != null) return GuideEtat.Reliee(libellePar(reliee))
        return GuideEtat.Libre
    }

    /** Garde les guides dont le nom ou l'identifiant contient chacun des mots de la requete. */
    fun filtrer(essais: List<EpgManager.GuideEssai>, requete: String): List<EpgManager.GuideEssai> {
        // Leading spaces give empty pieces and punctuation-only words normalise to empty; both are
        // dropped, so a blank or punctuation-only query returns the input unchanged.
        val termes = requete.split(Regex("\\s+")).map { cleRecherche(it) }.filter { it.isNotEmpty() }
        if (termes.isEmpty()) return essais
        // Every term must occur in the name key or in the xmlId part before its first dot (the
        // whole id if there is none). Different terms may match different keys, so "canal sport"
        // keeps a guide named "Canal+ Sport", whose key "canalsport" contains both terms.
        return essais.filter { essai ->
            val cles = listOf(cleRecherche(essai.nom), cleRecherche(essai.xmlId.substringBefore('.')))
            termes.all { terme -> cles.any { it.contains(terme) } }
        }
    }

    /** Garde les titres qui contiennent chacun des mots de la requete. */
    fun filtrerTitres(titres: List<EpgManager.TitreEnCours>, requete: String): List<EpgManager.TitreEnCours> {
        val termes = requete.split(Regex("\\s+")).map { cleRecherche(it) }.filter { it.isNotEmpty() }
        if (termes.isEmpty()) return titres
        // Same every-term rule as filtrer, checked against the title key only.
        return titres.filter { cours ->
            val cle = cleRecherche(cours.titre)
            termes.all { terme -> cle.contains(terme) }
        }
    }

    /**
     * Fabrique les groupes alphabetiques : groupes tries lettres, chiffres, puis autres ; dans chaque
     * groupe, les guides libres, puis ceux du bon pays, puis par nom et par source.
     */
    fun parLettres(attendus: List<Canal>): List<EpgManager.GuideLettre> {
        // Letter groups rank 0, so they come before CHIFFRES (1) and AUTRES (2); equal ranks then
        // sort by key, giving A to Z.
        val ordreLettre: (String) -> Int = { lettre ->
            when (lettre) {
                CHIFFRES -> 1
                AUTRES -> 2
                else -> 0
            }
        }
        // In each group false sorts before true, so Libre guides come first, then those with rang
        // BON_PAYS. Names compare by search key so accents and punctuation don't change order, and
        // source breaks remaining ties.
        val groupes = attendus
            .groupBy { lettre(it.chaine.nom) }
            .entries
            .sortedWith(compareBy<Map.Entry<String, List<Canal>>> { ordreLettre(it.key) }.thenBy { it.key })
            .map { (nomLettre, model) ->
                EpgManager.GuideLettre(
                    nomLettre,
                    model
                        .sortedWith(
                            compareBy<Canal> { it.chaine.etat != GuideEtat.Libre }
                                .thenBy { it.rang != PaysPropositions.Rang.BON_PAYS }
                                .thenBy { cleRecherche(it.chaine.nom) }
                                .thenBy { it.chaine.source }
                        )
                        .map { it.chaine }
                )
            }
        return groupes
    }

    /** Groupe d'un nom : sa premiere lettre sans accent en majuscule, CHIFFRES ou AUTRES. */
    fun lettre(nom: String): String {
        // After trimming, NFD makes "Éclair" start with plain "E", putting it in group E; a blank
        // name yields null and goes to AUTRES.
        val premier = Normalizer.normalize(nom.trim(), Normalizer.Form.NFD)
            .firstOrNull { !it.isWhitespace() }
        return when {
            premier == null -> AUTRES
            premier.isDigit() -> CHIFFRES
            // Only ASCII letters get their own group; a letter with no ASCII base after
            // decomposition, such as Greek letters or "Ø", falls to AUTRES.
            premier in 'a'..'z' || premier in 'A'..'Z' -> premier.uppercaseChar().toString()
            else -> AUTRES   // ponctuation, symbole...
        }
    }

    /** Les deux noms les plus courts, sans doublon, suivis du nombre des autres. */
    fun libellePar(noms: List<String>): String {
        // Sorting by length, then case-insensitive text, picks the two shortest names the same way
        // every time. distinct is case-sensitive, so "Abc" and "abc" both count.
        val tries = noms
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedWith(compareBy({ it.length }, { it.lowercase(Locale.ROOT) }))
        // Empty or all-blank input gives an empty label.
        if (tries.isEmpty()) return ""
        val debut = tries.take(2).joinToString(", ")
        // For ["Delta", "B2", "Charlie", "Ace"] the order is B2, Ace, Delta, Charlie, so the label
        // is "B2, Ace +2".
        if (tries.size > 2) {
            return "$debut +${tries.size - 2}"
        }
        return debut
    }

    /** Les prochaines emissions non terminees, par ordre de debut. */
    fun programmes(
        emissions: List<EmissionsGuides.Emission>,
        maintenant: Long,
        nombre: Int = 2
    ): List<EpgManager.GuideProgramme> =
        emissions
            .filter { it.fin > it.debut && it.fin > maintenant }
            .sortedBy { it.debut }
            .take(nombre)
            .map { EpgManager.GuideProgramme(it.debut, it.fin, it.titre) }
}
