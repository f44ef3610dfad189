/*
 * Works out which country a channel belongs to by trying, in order, the caller's lookup on the
 * channel name, the category name, then a known-channel entry, and reports which step matched. It
 * also computes a short fingerprint of all categories that name a country, and builds the index
 * suffix for a country. paysDeLaCategorie is shared by de and empreinte, so both read a category's
 * country the same way.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.organisation.ChainesConnues
import com.quavolix.app.organisation.PaysLangues
import java.util.Locale

/**
 * Détection du pays d'une chaîne, et empreinte de cette détection quand elle s'appuie sur les catégories.
 *
 * **Hiérarchie de détection** :
 *  1. Le pays tiré du nom de la chaîne.
 *  2. SINON, le pays tiré de la catégorie.
 *  3. SINON, le pays de la chaîne connue correspondante.
 */
internal object PaysDeLaChaine {

    /** Origine d'un pays détecté. */
    internal enum class Origine { NOM, CATEGORIE, CHAINE_CONNUE }

    /** Un pays détecté et la voie par laquelle il l'a été. */
    internal data class Trouve(val pays: String, val origine: Origine)

    /**
     * Détecte le pays d'une chaîne :
     *  1. pays rendu par [fr] pour le nom de la chaîne ([nomChaine]), en majuscules ;
     *  2. SINON, pays de la catégorie ([nomCategory]) ;
     *  3. SINON, pays de la chaîne connue, en majuscules.
     */
    fun de(
        nomChaine: String,
        nomCategory: String?,
        fr: (String) -> String?,
    ): Trouve? {
        val nomResolu = fr(nomChaine)
        /**
         * Uppercasing with the root locale keeps the result independent of the device language.
         */
        if (nomResolu != null) return Trouve(nomResolu.uppercase(Locale.ROOT), Origine.NOM)
        val paysCat = paysDeLaCategorie(nomCategory)
        /**
         * The category result is returned as normalised, with no extra uppercasing.
         */
        if (paysCat != null) return Trouve(paysCat, Origine.CATEGORIE)
        ChainesConnues.chercher(nomChaine)?.pays?.let {
            return Trouve(it.uppercase(Locale.ROOT), Origine.CHAINE_CONNUE)
        }
        return null
    }

    /**
     * Empreinte des catégories qui nomment un pays : entrées `id=pays` triées, jointes par `|`, puis
     * hash en hexadécimal ; vide si aucune catégorie ne nomme de pays.
     */
    fun empreinte(categoriesParId: Map<String, String>): String {
        // Categories with no country are dropped, and sorting makes the result independent of map
        // iteration order.
        val paires = categoriesParId.entries
            .mapNotNull { (id, nom) ->
                paysDeLaCategorie(nom)
                    ?.let { pays -> "$id=$pays" }
            }.sorted()
        if (paires.isEmpty()) return ""
        // String.hashCode gives a 32-bit value, so the fingerprint is at most eight hex digits;
        // negative hashes print in their unsigned two's-complement form.
        return Integer.toHexString(paires.joinToString("|").hashCode())
    }

    /** Pays nommé par la catégorie, normalisé ; null si la catégorie est absente, vide ou muette. */
    fun paysDeLaCategorie(nomCategory: String?): String? {
        if (nomCategory == null || nomCategory.isBlank()) return null
        // The first argument is empty, so only the category text is supplied to detection.
        val detection = PaysLangues.detecter("", nomCategory)
        return detection.pays?.let { PrefixesPays.INSTANCE.normaliser(it) }
    }

    /** Suffixe de la chaîne d'indexation : vide si aucun pays, sinon `#pays:` suivi du pays. */
    fun suffixe(pays: String): String = if (pays.isEmpty()) "" else "#pays:$pays"
}
