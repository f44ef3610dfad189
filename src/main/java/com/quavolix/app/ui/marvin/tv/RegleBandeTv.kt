/*
 * Pure helpers for the bottom TV band: they derive initials, place programmes around the current
 * time, compute minutes left and a short first sentence, and work out which slice of at most
 * TAILLE_BANDE rows is shown. fenetre keeps the chosen index at PLACE_CHOISIE, while a Glisse
 * records where a drag left the band, so fenetreMontree keeps that slice only while the chosen
 * index, list and size are unchanged. deplacer, elan and masquer bound remote-control movement and
 * hiding; none of these functions keeps state.
 */
package com.quavolix.app.ui.marvin.tv

import kotlin.Pair
/**
 * Décide quoi dessiner dans le bandeau en bas de l'écran, sans décider comment.
 *
 * Pur Kotlin : aucune vue n'entre dans ce fichier.
 * Même procédé que [RegleGuideJour].
 */
object RegleBandeTv {

    /**
     * Jusqu'à deux initiales en majuscules, une par mot ; pour un mot seul,
     * ses deux premiers caractères.
     */
    fun initiales(nom: String): String {
        // Words that hold no letter or digit are dropped, so with two real words "la chaîne info"
        // gives "LC".
        val mots = nom.trim().split(Regex("\\s+")).filter { mot -> mot.any { it.isLetterOrDigit() } }
        if (mots.size >= 2) {
            return mots.take(2).joinToString("") { mot -> mot.first { it.isLetterOrDigit() }.uppercase() }
        }
        val lettres = mots.firstOrNull()?.filter { it.isLetterOrDigit() } ?: ""
        // A single word gives its first character in upper case and its second in lower case, so
        // "tf1" gives "Tf"; a blank or symbol-only name gives an empty string.
        return lettres.take(1).uppercase() + lettres.drop(1).take(1).lowercase()
    }

    enum class Place { AVANT, EN_COURS, APRES }

    /** L'émission précédente, celle en cours et les suivantes, chacune avec sa place. */
    fun <T> autour(
        emissions: List<T>,
        maintenant: Long,
        debutMs: T.() -> Long?,
        finMs: T.() -> Long?,
        suivantes: Int = 2
    ): List<Pair<T, Place>> {
        // Programmes with no start are ignored, and the rest are sorted so the last started one is
        // the candidate for the current slot.
        val connues = emissions.filter { it.debutMs() != null }.sortedBy { it.debutMs() }
        val commencees = connues.filter { it.debutMs()!! <= maintenant }
        // La dernière commencée n'est en cours que si sa fin n'est pas passée.
        val enCours = commencees.lastOrNull()?.takeIf { emission ->
            emission.finMs().let { fin -> fin == null || fin > maintenant }
        }
        // If the last started programme has already ended, it becomes the previous one and nothing
        // is current. At 10:00 with 9:00–9:30 and 9:30–10:30, the first is AVANT and the second
        // EN_COURS.
        val precedente =
            if (enCours != null) commencees.getOrNull(commencees.size - 2) else commencees.lastOrNull()
        // The order is previous, then current, then up to suivantes later programmes by start; a
        // programme starting exactly at maintenant counts as started.
        return listOfNotNull(
            precedente?.let { Pair(it, Place.AVANT) },
            enCours?.let { Pair(it, Place.EN_COURS) }
        ) +
            connues.filter { it.debutMs()!! > maintenant }.take(suivantes).map { Pair(it, Place.APRES) }
    }

    /**
     * As in autour, a programme starting exactly at maintenant is left out, and entries with no
     * start are skipped.
     */
    fun <T> suivantes(
        emissions: List<T>,
        maintenant: Long,
        debutMs: T.() -> Long?,
        nombre: Int = 3
    ): List<T> =
        emissions.filter { (it.debutMs() ?: return@filter false) > maintenant }
            .sortedBy { it.debutMs() }
            .take(nombre)

    /** Masquer après [MASQUAGE_MS] sans geste, seulement pendant l'exploration à la télécommande. */
    fun masquer(dernierGesteMs: Long, maintenant: Long, exploreAvecLaTelecommande: Boolean): Boolean =
        exploreAvecLaTelecommande && maintenant - dernierGesteMs >= MASQUAGE_MS

    /** Part écoulée entre le début et la fin, entre 0 et 1 ; 0 si les bornes manquent. */
    fun avancement(debutMs: Long?, finMs: Long?, positionMs: Long): Float {
        if (debutMs == null || finMs == null || finMs <= debutMs) return 0f
        // Start 0, end 3600000 and position 900000 give 0.25; positions outside the bounds clamp
        // to 0 or 1.
        return ((positionMs - debutMs).toFloat() / (finMs - debutMs).toFloat()).coerceIn(0f, 1f)
    }

    /** L'indice de l'entrée demandée, 0 à défaut, -1 si la liste est vide. */
    fun choisieAuDepart(available: List<String>, mayGuide: String?): Int {
        if (available.isEmpty()) return -1
        // A null guide, or one not in the list, falls back to index 0.
        return available.indexOf(mayGuide).takeIf { index -> mayGuide != null && index >= 0 } ?: 0
    }

    /** Minutes entamées jusqu'à l'instant donné, ou null s'il est passé ou inconnu. */
    private fun minutesJusqua(instantMs: Long?, maintenant: Long): Int? =
        instantMs?.takeIf { it > maintenant }?.let { ((it - maintenant + 60_000L - 1) / 60_000L).toInt() }

    /**
     * Minutes are rounded up: 90000 ms ahead gives 2 and exactly 60000 gives 1, while an instant
     * at or before maintenant gives null.
     */
    fun minutesAvant(finMs: Long?, maintenant: Long): Int? = minutesJusqua(finMs, maintenant)

    /** Première phrase de la description, coupée à [max] caractères sur un espace. */
    fun premierePhrase(description: String?, max: Int = 180): String {
        val ligne = description?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        if (ligne.isEmpty()) return ""
        // The sentence ends just after the first . ! ? or … that is followed by a space or the
        // line end, so "v2.5" is not cut; with no such mark the whole line is kept.
        val fin = Regex("[.!?…](\\s|$)").find(ligne)?.range?.first?.plus(1) ?: ligne.length
        val phrase = ligne.substring(0, fin).trim()
        // Past max, the text is cut at the last space before max, trailing punctuation is dropped
        // and an ellipsis added; with no space, all max characters are kept.
        return if (phrase.length <= max) phrase
        else phrase.substring(0, max).substringBeforeLast(' ').trimEnd(',', ';', ':', ' ') + "…"
    }

    fun minutesRestantes(finMs: Long?, maintenant: Long): Int? = minutesJusqua(finMs, maintenant)

    /**
     * True only on a channel, for positions 1 to chargements − 1.
     */
    fun listeDeLaPage(surChaine: Boolean, position: Int, chargements: Int): Boolean =
        surChaine && position in 1..<chargements

    /**
     * True when moving up, with a negative sens, from the first row or before it.
     */
    fun versBandeau(depuis: Int, sens: Int): Boolean = sens < 0 && depuis <= 0

    /** La liste voisine dans le sens donné, ou null si elle n'existe pas ou si rien ne bouge. */
    fun listeVoisine(position: Int, sens: Int, total: Int): Int? =
        (position + sens).takeIf { sens != 0 && it in 0..<total }

    const val TAILLE_BANDE = 9
    const val PLACE_CHOISIE = 2
    const val ELAN_MS = 250L
    const val ATTENTE_LISTE_MS = 300L
    const val MASQUAGE_MS = 5_000L

    /** Position du curseur déplacée et bornée à la liste ; -1 si la liste est vide. */
    fun deplacer(position: Int, sens: Int, total: Int): Int {
        if (total <= 0) return -1
        // Position 8, sens +3 and total 10 give 9.
        return (position + sens).coerceIn(0, total - 1)
    }

    /** Lignes parcourues par l'élan d'un lancer pendant [ELAN_MS], bornées à une bande. */
    fun elan(vitesse: Float, hauteurLigne: Int): Int {
        if (hauteurLigne <= 0) return 0
        // Speed is per second: 2000 px/s over 250 ms with 100 px rows gives 5 rows, and the result
        // is capped at ±9.
        return (vitesse * ELAN_MS / 1000f / hauteurLigne).toInt().coerceIn(-TAILLE_BANDE, TAILLE_BANDE)
    }

    /** Lignes entières couvertes par un glissement. */
    fun lignesDuGlisse(deplacement: Float, hauteurLigne: Int): Int {
        if (hauteurLigne <= 0) return 0
        return (deplacement / hauteurLigne).toInt()
    }

    /** Premier indice de la bande après un glissement, sans dépasser la fin de la liste. */
    fun debutApresGlisse(debut: Int, lignes: Int, total: Int): Int =
        (debut + lignes).coerceIn(0, maxOf(0, total - TAILLE_BANDE))

    /** Les indices montrés, la choisie à la place [PLACE_CHOISIE] quand c'est possible. */
    fun fenetre(choisie: Int, total: Int): List<Int> {
        if (total <= 0) return emptyList()
        // With total 20, choisie 10 gives start 8 and indices 8 to 16, choisie 1 gives start 0,
        // and choisie 19 gives start 11, so the band never stops short of the list end.
        val debut = (choisie.coerceIn(0, total - 1) - PLACE_CHOISIE).coerceIn(0, maxOf(0, total - TAILLE_BANDE))
        return (debut until minOf(total, debut + TAILLE_BANDE)).toList()
    }

    fun attenteLecture(perfusionPrete: Boolean): Long =
        if (perfusionPrete) 0L else ATTENTE_LISTE_MS

    /** Les indices montrés à partir d'un premier indice donné. */
    fun fenetreDepuis(deplacements: Int, taille: Int): List<Int> {
        if (taille <= 0) return emptyList()
        // The start is clamped the same way as in fenetre, so a drag past either end still shows a
        // full band when the list allows it.
        val debut = deplacements.coerceIn(0, maxOf(0, taille - TAILLE_BANDE))
        return (debut until minOf(taille, debut + TAILLE_BANDE)).toList()
    }

    /** La fenêtre du glissement s'il vaut encore pour cette choisie, cette liste et cette taille. */
    fun fenetreMontree(choisie: Int, total: Int, glisse: Glisse?, liste: Int): List<Int> {
        // A Glisse made for another list, size or choice no longer applies, so the centred window
        // is used.
        if (glisse != null && glisse.choisie == choisie && glisse.liste == liste && glisse.taille == total) {
            return fenetreDepuis(glisse.debut, total)
        }
        return fenetre(choisie, total)
    }

    /** Nombre d'entrées après la dernière montrée. */
    fun restantes(montrees: List<Int>, total: Int): Int =
        (total - ((montrees.lastOrNull() ?: -1) + 1)).coerceAtLeast(0)

    /**
     * Movement beyond slop on either axis, in either direction, or a gesture already engaged takes
     * the gesture.
     */
    fun gestePourLaColonne(dejaAuxRails: Boolean, dx: Float, dy: Float, slop: Int): Boolean =
        dejaAuxRails || dx > slop || -dx > slop || dy > slop || -dy > slop

    fun fleche(sens: Int): Boolean = sens > 0

    fun garder(ancienne: String?, nouvelle: String): Boolean = ancienne != nouvelle

    fun apercuVisible(apercu: String?, affiche: String?): Boolean = apercu != null && apercu != affiche

    /**
     * The start index a drag left the band at, with the choice, list and size it was computed for.
     */
    data class Glisse(
        val debut: Int,
        val choisie: Int,
        val liste: Int,
        val taille: Int
    )
}
