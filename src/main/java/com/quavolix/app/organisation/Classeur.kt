package com.quavolix.app.organisation

import com.quavolix.app.film.FilmVersionRules

/**
 * Classement des chaînes, films et séries : catégorie, pays et langue.
 */
object Classeur {

    /**
     * Version des règles produites par Classeur et Dictionnaire.
     */
    const val VERSION_REGLES = 2

    /** Résultat du classement : la catégorie principale, toutes les catégories, le code pays, le code langue. */
    data class Resultat(
        val cat: String,
        val cats: Set<String>,
        val pays: String?,
        val langue: String?
    )

    private val PAYS_FRANCOPHONES = setOf("", "", "", "", "", "")

    private fun resultatPour(pays: String?, langue: String?, cat: String) =
        Resultat(cat, setOf(cat), pays, langue)

    /**
     * Classement de secours : « autres », ou, si pourLaFrance, « internationales » pour un pays
     * connu hors de PAYS_FRANCOPHONES et « generalistes » sinon.
     */
    private fun resultatSecours(pourLaFrance: Boolean, pays: String?, langue: String?): Resultat {
        if (!pourLaFrance) return resultatPour(pays, langue, "autres")
        return resultatPour(pays, langue, when (pays) {
            null, in PAYS_FRANCOPHONES -> "generalistes"
            else -> "internationales"
        })
    }

    /** Classe un film (sans genre reconnu : « drame » si parDefautDrame, sinon « autres »). */
    fun film(entete: String, titre: String?, description: String?, parDefautDrame: Boolean = false): Resultat =
        media(entete, titre, description, serie = false, parDefautDrame)

    /** Classe une série (sans genre reconnu : « drame » si parDefautDrame, sinon « autres »). */
    fun serie(entete: String, titre: String?, description: String?, parDefautDrame: Boolean = false): Resultat =
        media(entete, titre, description, serie = true, parDefautDrame)

    private fun media(entete: String, titre: String?, description: String?, serie: Boolean, parDefautDrame: Boolean): Resultat {
        val normTitre = Texte.INSTANCE.norm(titre)
        val pays = PaysLangues.detecter(entete, titre)
        val langue = FilmVersionRules.language(entete, titre) ?: pays.langue
        if (Dictionnaire.INSTANCE.adulte(normTitre)) {
            return Resultat("adultes", setOf("adultes"), pays.pays, langue)
        }

        val normDescription = Texte.INSTANCE.norm(description)
        val genres = fun(battage: String) = if (serie) Dictionnaire.INSTANCE.genresSeries(battage) else Dictionnaire.INSTANCE.genresFilms(battage)
        val cats = genres(normTitre) + genres(normDescription)
        if (cats.isEmpty()) {
            return if (parDefautDrame) Resultat("drame", setOf("drame"), pays.pays, langue)
            else Resultat("autres", setOf("autres"), pays.pays, langue)
        }
        val ordre = if (serie) Dictionnaire.ORDRE_SERIES else Dictionnaire.ORDRE_FILMS
        val catPrincipale = ordre.firstOrNull { it in cats } ?: cats.first()
        return Resultat(catPrincipale, cats, pays.pays, langue)
    }

    /**
     * Classe une chaîne.
     * Ordre : adultes > radio > fixée (ChainesConnues) > événement > catégorie > nom > secours.
     */
    fun chaine(nom: String, groupe: String?, pourLaFrance: Boolean = false): Resultat {
        val normGroupe = Texte.INSTANCE.norm(groupe)
        val fichee = ChainesConnues.chercher(nom)
        val pays = PaysLangues.detecter(nom, groupe)
        val pays2 = fichee?.pays ?: pays.pays
        val langue = fichee?.langue ?: pays.langue

        if (Dictionnaire.INSTANCE.adulte(normGroupe) || Dictionnaire.INSTANCE.adulte(Texte.INSTANCE.norm(nom))) return Resultat("adultes", setOf("adultes"), pays2, langue)

        val parCategorie = Dictionnaire.INSTANCE.tvSelonCategorie(normGroupe)
        if (parCategorie == "radio") return resultatPour(pays2, langue, "radio")

        // La liste fixée prime sur la catégorie du fournisseur.
        fichee?.let { return resultatPour(pays2, langue, it.categorie) }

        // Une catégorie d'événement ne décide pas : classement de secours.
        if (Dictionnaire.INSTANCE.categorieEvenement(normGroupe)) return resultatSecours(pourLaFrance, pays2, langue)
        parCategorie?.let { return resultatPour(pays2, langue, it) }

        Dictionnaire.INSTANCE.tvSelonNom(ChainesConnues.cle(nom))?.let { return resultatPour(pays2, langue, it) }

        return resultatSecours(pourLaFrance, pays2, langue)
    }
}
