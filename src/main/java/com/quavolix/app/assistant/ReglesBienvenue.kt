/*
 * Holds the wizard's decision functions, with no state of their own. AssistantDemarrage consults
 * aOuvrir and aOuvrirSansListe to decide whether to show, manque to validate before connecting,
 * and bandeau for the licence strip. defauts and langueDeDepart compute first-run choices,
 * skipping anything the user already set.
 */
package com.quavolix.app.assistant

/**
 * Décisions de l'assistant de bienvenue : quand l'ouvrir, ce qu'écrit le bandeau, ce qui
 * manque au formulaire et quelles options cocher par défaut sur une installation neuve.
 */
object ReglesBienvenue {

    /** Les deux façons d'ajouter un fournisseur. */
    enum class Onglet { XTREAM, M3U }

    /** Ce qui manque au formulaire. */
    enum class Manque { SERVEUR, IDENTIFIANT, MOT_DE_PASSE, LIEN, LIEN_INVALIDE }

    /**
     * This is the same prefix manque strips, so a server field holding only this value counts as
     * empty.
     */
    const val ADRESSE_DE_DEPART = "http://"

    /** Options cochées par défaut ; `langue` est nulle si elle est déjà choisie. */
    data class Defauts(
        val langue: String?,
        val sombre: Boolean,
        val interfaceMarvin: Boolean,
        val textesNormaux: Boolean,
    )

    /** Le bandeau de licence. */
    sealed class Bandeau {
        /**
         * pasCommence defaults to false when the caller does not pass it.
         */
        data class Essai(val jours: Int, val prix: String?, val pasCommence: Boolean = false) : Bandeau()
        object LicenceActive : Bandeau()
    }

    /** Sur une installation neuve, tant que l'assistant n'est pas fait. */
    fun aOuvrir(neuve: Boolean, assistantFait: Boolean): Boolean = neuve && !assistantFait

    /** Ouvre l'assistant tant que `listeConnue` est faux. */
    fun aOuvrirSansListe(listeConnue: Boolean): Boolean = !listeConnue

    /** La langue donnée si elle est disponible, sinon l'anglais. */
    fun langueDeDepart(code: String, disponibles: List<String>): String {
        // Lowercased before lookup, so "FR" matches "fr" in a lowercase list. Any other code
        // yields "en", even when "en" is not in the list.
        val c = code.lowercase()
        return if (c in disponibles) c else "en"
    }

    /**
     * Ce que la page cochera, uniquement sur une installation neuve dont l'assistant n'est pas
     * fait ; sinon `null`. Ce qui est déjà choisi n'est pas repris.
     */
    fun defauts(
        neuve: Boolean,
        assistantFait: Boolean,
        langueDevinee: String,
        disponibles: List<String>,
        langueDejaChoisie: Boolean,
        interfaceDejaChoisie: Boolean,
        themeDejaChoisi: Boolean,
        textesDejaChoisis: Boolean,
    ): Defauts? {
        // A null result tells the page to leave every option as it is.
        if (!neuve || assistantFait) return null
        return Defauts(
            langue = if (!langueDejaChoisie) langueDeDepart(langueDevinee, disponibles) else null,
            sombre = !themeDejaChoisi,
            interfaceMarvin = !interfaceDejaChoisie,
            textesNormaux = !textesDejaChoisis,
        )
    }

    /** Un serveur Xtream réduit à `http://` ou `https://` compte comme vide ; `null` si rien ne manque. */
    fun manque(
        onglet: Onglet,
        serveur: String,
        identifiant: String,
        motDePasse: String,
        lien: String,
    ): Manque? = when (onglet) {
        Onglet.XTREAM ->
            when {
                serveur.trim().removePrefix("https://").removePrefix("http://").isBlank() -> Manque.SERVEUR
                identifiant.isBlank() -> Manque.IDENTIFIANT
                motDePasse.isBlank() -> Manque.MOT_DE_PASSE
                else -> null
            }
        Onglet.M3U ->
            when {
                lien.trim().isEmpty() -> Manque.LIEN
                !lien.trim().startsWith("http://", true)
                    && !lien.trim().startsWith("https://", true) -> Manque.LIEN_INVALIDE
                else -> null
            }
    }

    /** Licence active, essai en cours (avec le prix s'il est connu), ou rien. */
    fun bandeau(licence: com.quavolix.app.licence.EtatLicence?, prix: String?): Bandeau? {
        // An unknown licence state shows no banner.
        if (licence == null) return null
        return when {
            // An active licence wins over trial data. A trial with 0 days left shows nothing.
            licence.licensed -> Bandeau.LicenceActive
            licence.status == "trial" && licence.trialDaysLeft > 0 -> Bandeau.Essai(licence.trialDaysLeft, prix, licence.essaiPasCommence)
            else -> null
        }
    }
}
