/*
 * Holds the navigation state of a guide panel and flattens it into display rows. Taps go through
 * ouvrirTitre or selectionner, and retour undoes the deepest level first. lignes rebuilds the
 * whole list on each call from the shared view, the search text and any late proposals.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.internal.ListeGuidePasBon

class PanneauGuideEtat(private val vue: EpgManager.GuidePasBon) {

    var selection: EpgManager.GuideEssai? = null
        private set

    var titreOuvert: EpgManager.TitreEnCours? = null
        private set

    var recherche: String = ""

    /**
     * Once set through proposer, this list replaces vue.propositions in the proposals section;
     * nothing here clears it again.
     */
    private var propositionsTardives: List<EpgManager.GuideEssai>? = null

    /**
     * True exactly when retour would clear something and return true.
     */
    val peutRetour: Boolean get() = selection != null || titreOuvert != null
    val choixExistant: Boolean get() = vue.choixExistant
    val aMettreAJour: Boolean get() = vue.aMettreAJour

    fun proposer(essais: List<EpgManager.GuideEssai>) { propositionsTardives = essais }

    /** Tap programme : mono-chaîne → choix direct ;
     *  sinon tiroir chaînes-du-titre. */
    fun ouvrirTitre(t: EpgManager.TitreEnCours) {
        // A title with a single channel selects it at once and leaves titreOuvert unchanged;
        // otherwise the drawer opens and any earlier selection is cleared.
        if (t.chaines.size == 1) {
            selection = t.chaines.first()
        } else {
            titreOuvert = t
            selection = null
        }
    }

    fun selectionner(e: EpgManager.GuideEssai) { selection = e }

    /**
     * The selection is cleared before the open title, so with both set, two calls are needed to
     * leave the panel.
     */
    fun retour(): Boolean = when {
        selection != null -> { selection = null; true }
        titreOuvert != null -> { titreOuvert = null; true }
        else -> false
    }

    fun lignes(): List<Ligne> {
        // An open title replaces the whole list with its header and its channels, and recherche is
        // not applied there.
        titreOuvert?.let { t ->
            return buildList {
                add(Ligne.Titre(Entete.CHAINES_DU_TITRE))
                t.chaines.forEach { add(Ligne.Chaine(it)) }
            }
        }
        val out = mutableListOf<Ligne>()
        vue.memes?.let { out += Ligne.Memes(it) }
        val titres = ListeGuidePasBon.filtrerTitres(vue.titres, recherche)
        if (titres.isNotEmpty()) {
            out += Ligne.Titre(Entete.A_L_ECRAN)
            titres.forEach { out += Ligne.TitreEnCours(it) }
        }
        // A letter whose channels all fail the search is dropped, so no letter heading is shown
        // without channels under it.
        val chaines = vue.lettres.mapNotNull { l ->
            ListeGuidePasBon.filtrer(l.chaines, recherche).takeIf { it.isNotEmpty() }
                ?.let { l.lettre to it }
        }
        if (chaines.isNotEmpty()) {
            out += Ligne.Titre(Entete.PAR_CHAINE)
            chaines.forEach { (lettre, cs) ->
                out += Ligne.Lettre(lettre)
                cs.forEach { out += Ligne.Chaine(it) }
            }
        }
        // The search filter also applies to proposals, whichever list they come from.
        val props = ListeGuidePasBon.filtrer(propositionsTardives ?: vue.propositions, recherche)
        if (props.isNotEmpty()) {
            out += Ligne.Titre(Entete.PROPOSITIONS)
            props.forEach { out += Ligne.Proposition(it) }
        }
        // Also true for an empty list, so Aucune is added when nothing matched: only a Memes row
        // gives [Memes, Aucune], and no rows at all gives [Aucune].
        val videEcran = out.all { it is Ligne.Memes }
        if (videEcran) out += Ligne.Aucune
        return out
    }

    enum class Entete { A_L_ECRAN, PAR_CHAINE, PROPOSITIONS, CHAINES_DU_TITRE }

    sealed class Ligne {
        data class Titre(val entete: Entete) : Ligne()
        data class Memes(val memes: EpgManager.MemesEmissions) : Ligne()
        data class TitreEnCours(val titre: EpgManager.TitreEnCours) : Ligne()
        data class Lettre(val lettre: String) : Ligne()
        data class Chaine(val essai: EpgManager.GuideEssai) : Ligne()
        data class Proposition(val essai: EpgManager.GuideEssai) : Ligne()
        object Aucune : Ligne()
    }
}
