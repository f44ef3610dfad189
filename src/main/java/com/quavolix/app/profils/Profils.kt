/*
 * Keeps the list of viewer profiles and the active one in the app's preferences, and gives each
 * store its preferences file for the active profile (the principal profile keeps the original
 * files, the others get the "__pN" suffix of ProfilsLogique). Each profile also remembers the
 * provider key it last used: retenirFournisseur writes it, and appliquerFournisseurEnAttente,
 * called when the provider list loads, reactivates that provider after a change of profile.
 */
package com.quavolix.app.profils

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.i18n.Tr

/** Les profils de l'appareil et le profil actif. */
object Profils {
    private const val PREFS = "quavolix_profils"
    private const val KEY_LISTE = "liste"
    private const val KEY_ACTIF = "actif"
    private const val KEY_MAX = "max_id"

    /** Classeur (par profil) du fournisseur retenu. */
    private const val PREFS_FOURNISSEUR = "quavolix_profil_fournisseur"
    private const val KEY_FOURNISSEUR = "cle"

    /** Vrai tant que l'écran principal est ouvert (posé à son démarrage, retiré à sa fin). */
    @Volatile
    var principalOuvert: Boolean = false

    private fun racine(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** La liste des profils, triée par id ; au moins le profil principal. */
    fun liste(context: Context): List<Profil> =
        ProfilsLogique.decoder(racine(context).getString(KEY_LISTE, null))

    private fun enregistrer(context: Context, profils: List<Profil>) {
        val maxConnu = racine(context).getInt(KEY_MAX, 0)
        racine(context).edit()
            .putString(KEY_LISTE, ProfilsLogique.encoder(profils))
            .putInt(KEY_MAX, maxOf(maxConnu, profils.maxOfOrNull { it.id } ?: 0))
            .apply()
    }

    /** Id du profil actif ; le principal si l'id retenu n'existe plus. */
    fun idActif(context: Context): Int {
        val id = racine(context).getInt(KEY_ACTIF, ProfilsLogique.PRINCIPAL)
        return if (liste(context).any { it.id == id }) id else ProfilsLogique.PRINCIPAL
    }

    /** Le profil actif. */
    fun actif(context: Context): Profil {
        val profils = liste(context)
        val id = idActif(context)
        return profils.firstOrNull { it.id == id } ?: profils.first()
    }

    /** Nom à afficher : le nom saisi, ou un nom par défaut s'il est vide. */
    fun nomAffiche(profil: Profil): String = profil.nom.ifBlank {
        if (profil.id == ProfilsLogique.PRINCIPAL) Tr.t("Principal") else Tr.f("Profil %1\$d", profil.id)
    }

    /** Rend [id] actif ; les classeurs lus ensuite sont ceux de ce profil. */
    fun activer(context: Context, id: Int) {
        racine(context).edit().putInt(KEY_ACTIF, id).apply()
    }

    /** Au lancement à froid, le choix du profil est proposé dès qu'il y a plusieurs profils. */
    fun choixNecessaire(context: Context): Boolean = !principalOuvert && liste(context).size > 1

    /** Ajoute un profil (null si le plafond est atteint). */
    fun ajouter(context: Context, nom: String, avatar: Int): Profil? {
        val profils = liste(context)
        if (!ProfilsLogique.peutAjouter(profils)) return null
        val profil = Profil(
            ProfilsLogique.prochainId(profils, racine(context).getInt(KEY_MAX, 0)),
            ProfilsLogique.nettoyerNom(nom),
            ProfilsLogique.avatarValide(avatar),
            null,
        )
        enregistrer(context, profils + profil)
        return profil
    }

    /** Remplace le profil de même id. */
    fun modifier(context: Context, profil: Profil) {
        enregistrer(context, liste(context).map { if (it.id == profil.id) profil else it })
    }

    /** Supprime un profil et ses classeurs ; le principal reprend la main s'il était actif. */
    fun supprimer(context: Context, id: Int) {
        val profils = liste(context)
        if (!ProfilsLogique.peutSupprimer(profils)) return
        enregistrer(context, profils.filter { it.id != id })
        if (idActif(context) == id || racine(context).getInt(KEY_ACTIF, ProfilsLogique.PRINCIPAL) == id) {
            activer(context, profils.first { it.id != id }.id)
        }
        if (id != ProfilsLogique.PRINCIPAL) {
            (ProfilsLogique.NOMS_PAR_PROFIL + PREFS_FOURNISSEUR).forEach {
                context.applicationContext.deleteSharedPreferences(ProfilsLogique.nomDeFichier(it, id))
            }
        }
    }

    /** Le classeur [nom] du profil actif. */
    fun prefs(context: Context, nom: String): SharedPreferences =
        context.getSharedPreferences(ProfilsLogique.nomDeFichier(nom, idActif(context)), Context.MODE_PRIVATE)

    /** Le classeur [nom] de chacun des profils. */
    fun prefsDeTous(context: Context, nom: String): List<SharedPreferences> =
        liste(context).map { context.getSharedPreferences(ProfilsLogique.nomDeFichier(nom, it.id), Context.MODE_PRIVATE) }

    /** Retient [cle] comme fournisseur du profil actif. */
    fun retenirFournisseur(context: Context, cle: String) {
        prefs(context.applicationContext, PREFS_FOURNISSEUR).edit().putString(KEY_FOURNISSEUR, cle).apply()
    }

    /** Le fournisseur retenu par le profil actif, ou null. */
    fun fournisseurRetenu(context: Context): String? =
        prefs(context.applicationContext, PREFS_FOURNISSEUR).getString(KEY_FOURNISSEUR, null)

    /**
     * Réactive le fournisseur retenu par le profil actif s'il est enregistré et n'est pas déjà
     * actif ; sinon retient le fournisseur actif pour ce profil.
     */
    fun appliquerFournisseurEnAttente(context: Context) {
        val store = ProfileStore(context.applicationContext)
        val entrees = store.list()
        val cles = entrees.map { it to FilmRepository.providerKeyOf(it.profile) }
        val cleActive = cles.firstOrNull { it.first.active }?.second
        val choix = ProfilsLogique.choixFournisseur(fournisseurRetenu(context), cles.mapNotNull { it.second }, cleActive)
        choix.activer?.let { cle -> cles.firstOrNull { it.second == cle }?.first?.let { store.activate(it.id) } }
        choix.retenir?.let { retenirFournisseur(context, it) }
    }
}
