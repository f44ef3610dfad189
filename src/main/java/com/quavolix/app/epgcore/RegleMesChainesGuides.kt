/*
 * Holds the stateless rules for a screen where the user gives guides to channels. Rows are merged
 * by variant, filtered by state and search text, then sorted. `attribuer` chains these steps: it
 * groups and lists the rows before the change, raises the chosen group to SUR, lists again, and
 * picks the focus from the earlier list. The other functions turn states, origins, zones and
 * reload progress into enums and translated labels, and the constants give the timing and a
 * give-up threshold.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.OriginesGuide
import com.quavolix.app.i18n.Tr
import java.text.Normalizer
import java.util.Locale

object RegleMesChainesGuides {

    fun attribuer(
        chaines: List<Ligne>,
        filtre: Filtre,
        choisie: String,
        recherche: String = "",
    ): Attribution {
        val gpe = regrouper(chaines)
        val avant = liste(gpe, filtre, recherche)
        // The chosen id may belong to any member of a merged row, so the whole group gets the new
        // state; an id found in no group is changed alone.
        val gpeChoisi = gpe.firstOrNull { choisie in it.ids }
        val ids = gpeChoisi?.ids?.toSet() ?: setOf(choisie)
        val apres = chaines.map { if (it.id in ids) apresAttribution(it) else it }
        val affichees = liste(regrouper(apres), filtre, recherche)
        // Focus is taken from the list before the change because the changed row can leave the
        // filtered view. With the SANS_GUIDE filter, a row that becomes SUR disappears: in [A, B,
        // C] choosing B moves focus to C, and choosing C moves it to B.
        val focus = suivante(avant, gpeChoisi?.id ?: choisie)
        return Attribution(apres, affichees, focus)
    }

    /**
     * With toutes false, only rows whose origin is CHOISI may be reset.
     */
    fun peutRemettre(origine: Origine, toutes: Boolean): Boolean =
        toutes || origine == Origine.CHOISI

    fun apresAttribution(chaine: Ligne): Ligne = chaine.copy(etat = Etat.SUR)

    const val RECHERCHE_DELAI_MS: Long = 200L

    const val CONTROLE_FOCUS_MS: Long = 2_000L

    const val RELEVES_AVANT_ABANDON: Int = 6

    val FILTRE_PAR_DEFAUT: Filtre = Filtre.SANS_GUIDE

    fun garde(filtre: Filtre, etat: Etat): Boolean = when (filtre) {
        Filtre.SANS_GUIDE -> etat == Etat.SANS_GUIDE
        Filtre.A_VERIFIER -> etat == Etat.A_VERIFIER
        Filtre.TOUTES -> true
    }

    enum class Filtre { SANS_GUIDE, A_VERIFIER, TOUTES }

    fun filtrePour(etat: Etat?): Filtre = when (etat) {
        Etat.SANS_GUIDE -> Filtre.SANS_GUIDE
        Etat.A_VERIFIER -> Filtre.A_VERIFIER
        else -> Filtre.TOUTES
    }

    /**
     * The order of checks sets priority: without a guide always gives SANS_GUIDE, and tropDouteuse
     * beats surverifiee, so (true, true, true) gives A_VERIFIER.
     */
    fun etat(avecGuide: Boolean, surverifiee: Boolean, tropDouteuse: Boolean): Etat = when {
        !avecGuide -> Etat.SANS_GUIDE
        tropDouteuse -> Etat.A_VERIFIER
        surverifiee -> Etat.SUR
        else -> Etat.BON
    }

    /**
     * The ordinal order matters: liste sorts by it, and regrouper keeps the lowest ordinal, so
     * rows that need work come first.
     */
    enum class Etat { SANS_GUIDE, A_VERIFIER, BON, SUR }

    data class Ligne(
        val id: String,
        val nom: String,
        val etat: Etat,
        val variante: String = "",
        val ids: List<String> = listOf(id),
    )

    private val ACCENTS = Regex("\\p{M}+")
    private val ESPACES = Regex("\\s+")

    /**
     * Accents are stripped after NFD decomposition, then the text is lowercased and its spaces
     * collapsed, so "  Élan  TV " becomes "elan tv".
     */
    fun cleRecherche(texte: String): String {
        val decompose = Normalizer.normalize(texte, Normalizer.Form.NFD)
        return decompose
            .replace(ACCENTS, "")
            .lowercase(Locale.ROOT)
            .replace(ESPACES, " ")
            .trim()
    }

    fun correspond(texte: String, recherche: String): Boolean {
        val clef = cleRecherche(recherche)
        // An empty or all-space search matches everything.
        return clef.isEmpty() || cleRecherche(texte).contains(clef)
    }

    /**
     * Prefers the row after the changed one, falls back to the one before, and gives null if the
     * row is missing or alone in the list.
     */
    fun suivante(liste: List<Ligne>, modifiee: String): String? {
        val position = liste.indexOfFirst { it.id == modifiee }
        if (position < 0) return null
        return liste.getOrNull(position + 1)?.id ?: liste.getOrNull(position - 1)?.id
    }

    /**
     * A blank variante is keyed as "id:" plus the id, so such rows never merge. Groups keep
     * first-appearance order, and a merged row takes its name and fields from its lowest-ordinal
     * member, with every member's ids concatenated.
     */
    fun regrouper(chaines: List<Ligne>): List<Ligne> =
        chaines
            .groupBy { it.variante.ifBlank { "id:${it.id}" } }
            .map { (_, groupe) ->
                if (groupe.size == 1) {
                    groupe[0]
                } else {
                    val reference = groupe.minByOrNull { it.etat.ordinal } ?: groupe[0]
                    reference.copy(
                        nom = ChannelVariants.displayName(reference.nom),
                        ids = groupe.flatMap { it.ids },
                    )
                }
            }

    /**
     * Rows are sorted by state, then by search key, then by id, so equal names still come out in a
     * fixed order.
     */
    fun liste(
        chaines: List<Ligne>,
        filtre: Filtre,
        recherche: String = "",
        clef: (Ligne) -> String = { cleRecherche(it.nom) },
    ): List<Ligne> {
        val clefRecherche = cleRecherche(recherche)
        return chaines
            .filter { garde(filtre, it.etat) }
            .map { it to clef(it) }
            .filter { (_, texte) -> clefRecherche.isEmpty() || texte.contains(clefRecherche) }
            .sortedWith(
                compareBy<Pair<Ligne, String>> { it.first.etat.ordinal }
                    .thenBy { it.second }
                    .thenBy { it.first.id },
            )
            .map { it.first }
    }

    fun retour(zone: Zone): Retour = if (zone == Zone.DROITE) Retour.A_LA_LISTE else Retour.FERMER

    /**
     * Focus is given back only when the section changed, it is not kept, and it is not already at
     * the floor.
     */
    fun focusARendre(conserve: Boolean, sectionChangee: Boolean, dejaAuPlancher: Boolean): Boolean =
        sectionChangee && !conserve && !dejaAuPlancher

    /**
     * A running reload always continues. Otherwise the reload gives up once the number of finished
     * readings reaches RELEVES_AVANT_ABANDON without termine: 6 gives ABANDON, and 5 gives
     * CONTINUER.
     */
    fun suivreRelecture(enCours: Boolean, termine: Boolean, relevesTermines: Int): Suivi =
        when {
            enCours -> Suivi.CONTINUER
            termine -> Suivi.FINI
            relevesTermines >= RELEVES_AVANT_ABANDON -> Suivi.ABANDON
            else -> Suivi.CONTINUER
        }

    enum class Suivi { CONTINUER, FINI, ABANDON }

    enum class Zone { FILTRES, LISTE, DROITE }

    enum class Retour { A_LA_LISTE, FERMER }

    data class Attribution(
        val toutes: List<Ligne>,
        val affichees: List<Ligne>,
        val focus: String?,
    )

    enum class Origine { CHOISI, FOURNISSEUR, PAYS, PERSONNEL, AUTRE, AUCUNE }

    fun origine(nom: String?, choisie: Boolean): Origine = when {
        // A null name still goes to OriginesGuide as an empty string when choisie is true.
        nom == null && !choisie -> Origine.AUCUNE
        else -> when (OriginesGuide.origine(nom.orEmpty(), choisie)) {
            OriginesGuide.Origine.CHOIX -> Origine.CHOISI
            OriginesGuide.Origine.PERSONNEL -> Origine.PERSONNEL
            OriginesGuide.Origine.FOURNISSEUR -> Origine.FOURNISSEUR
            OriginesGuide.Origine.PAYS -> Origine.PAYS
            OriginesGuide.Origine.AUTRE -> Origine.AUTRE
        }
    }

    fun mot(etat: Etat): String = when (etat) {
        Etat.SANS_GUIDE -> Tr.t("sans guide")
        Etat.A_VERIFIER -> Tr.t("à vérifier")
        Etat.SUR -> Tr.t("sûr")
        Etat.BON -> Tr.t("bon")
    }

    fun mot(filtre: Filtre): String = when (filtre) {
        Filtre.SANS_GUIDE -> Tr.t("Sans guide")
        Filtre.A_VERIFIER -> Tr.t("À vérifier")
        Filtre.TOUTES -> Tr.t("Toutes")
    }

    fun mot(origine: Origine): String = when (origine) {
        Origine.CHOISI -> Tr.t("choisi par vous")
        Origine.FOURNISSEUR -> Tr.t("guide du fournisseur")
        Origine.PAYS -> Tr.t("guide du pays")
        Origine.PERSONNEL -> Tr.t("guide personnel")
        Origine.AUTRE -> Tr.t("autre guide")
        Origine.AUCUNE -> Tr.t("aucun guide")
    }
}
