/*
 * Holds one playback error in suspense while automatic retries run, and produces a single Sortie
 * once the outcome is known. erreur() stores the first error and counts later ones. relance,
 * precision and suiviSiRepartie only add to that record while an error is pending. Whichever of
 * lectureRepartie, finSansReprise or echec is called next builds the text from the record and then
 * calls oublier to clear it. When enSuspensActif is false, nothing is held and each error is
 * returned at once.
 */
package com.quavolix.app.vod.player

/**
 * Mémoire courte d'une erreur de lecture : elle attend le sort de ses
 * relances automatiques et n'est notifiée qu'à l'issue.
 */
class IssueErreurLecture(private val enSuspensActif: Boolean = true) {
    /**
     * A non-null texteErreur is the "pending" flag that every other method checks before acting.
     */
    private var texteErreur: String? = null
    private var codeErreur = ""
    private var causeErreur = ""
    private var derniereCause = ""
    /**
     * Includes the first error, so a value above 1 means errors also occurred during the retries.
     */
    private var erreursVues = 0
    private var positionMs = 0L
    private var type: String? = null
    private var typeCle = ""
    /**
     * One entry per retry, so its size is the attempt count shown in both summaries.
     */
    private val delais = ArrayList<Long>()
    private val precisions = ArrayList<String>()
    /**
     * When set, it replaces the generated summary in lectureRepartie.
     */
    private var suiviPropre: String? = null

    fun enSuspens(): Boolean = texteErreur != null

    /**
     * Sans suspens, retourne tout de suite une [Sortie] d'erreur. Sinon, garde
     * la première erreur, compte les suivantes et retourne null.
     */
    fun erreur(texte: String, code: String, cause: String, position: Long): Sortie? {
        // Suspense is disabled, so the error is reported immediately and no state is kept.
        if (!enSuspensActif) return Sortie(true, texte)
        erreursVues++
        derniereCause = cause
        // Only the first error's text, code, cause and position are kept; later errors update only
        // derniereCause and the count.
        if (texteErreur == null) {
            texteErreur = texte
            codeErreur = code
            causeErreur = cause
            positionMs = position
        }
        return null
    }

    fun relance(type: String, typeCle: String, delaiMs: Long) {
        if (texteErreur == null) return
        // The first retry's type is kept; later calls only add their delay.
        if (this.type == null) {
            this.type = type
            this.typeCle = typeCle
        }
        delais.add(delaiMs)
    }

    /** Ajoute une ligne au bilan d'échec de l'erreur en suspens. */
    fun precision(texte: String) {
        if (texteErreur != null) precisions.add(texte)
    }

    fun suiviSiRepartie(suivi: String) {
        if (texteErreur != null) suiviPropre = suivi
    }

    class Sortie(val erreur: Boolean, val texte: String)

    /** La lecture est revenue après l'erreur en suspens. */
    fun lectureRepartie(): Sortie? {
        texteErreur ?: return null
        /**
         * A custom summary wins. Otherwise a summary is built only if at least one retry happened.
         * A recovery with no retry returns null but still clears the state.
         */
        val sortie = suiviPropre?.let { Sortie(false, it) }
            ?: if (delais.isNotEmpty()) Sortie(false, suivi("reussi", "la lecture a repris")) else null
        oublier()
        return sortie
    }

    /** La fin du film arrive au lieu de la reprise. */
    fun finSansReprise(type: String, typeCle: String, message: String? = null): Sortie? {
        texteErreur ?: return null
        if (this.type == null) {
            this.type = type
            this.typeCle = typeCle
        }
        val sortie = Sortie(
            false,
            suivi("fin_du_film", message ?: "pas de reprise, moins de 30 s avant la fin : film terminé"),
        )
        oublier()
        return sortie
    }

    /** Pas de reprise : l'erreur est rapportée avec le détail des essais. */
    fun echec(titreSuivi: String): Sortie? {
        val texte = texteErreur ?: return null
        val sortie = Sortie(true, "$texte\n${essais(titreSuivi)}")
        oublier()
        return sortie
    }

    /**
     * The first line is a key=value line with delays in whole seconds; the labelled lines follow.
     * For example, delays 2000 and 5000 with position 125000 give "position=125 tentatives=2
     * delais=2,5", then "Position : 2 min 5 s" and "(après 2 s, 5 s)".
     */
    private fun suivi(resultat: String, libelle: String): String = buildString {
        append("REPRISE type=").append(typeCle.ifEmpty { "?" })
        append(" cause=").append(codeErreur)
        append(" position=").append(positionMs / 1000L)
        append(" tentatives=").append(delais.size)
        append(" delais=")
        delais.joinTo(this, ",", transform = ::secondesTexte)
        append(" resultat=").append(resultat).append('\n')
        append("Type : ").append(type ?: "?").append('\n')
        append("Cause : ").append(causeErreur).append('\n')
        append("Position : ").append(JournalText.duration(positionMs)).append('\n')
        append("Tentatives : ").append(delais.size)
        append(" (après ").append(listeDelais()).append(")\n")
        if (erreursVues > 1) {
            append("Erreurs pendant les essais : ").append(erreursVues)
            append(" · dernière : ").append(derniereCause).append('\n')
        }
        append("Résultat : ").append(libelle)
    }

    /**
     * This is the failure text appended under the first error's message, followed by every line
     * added through precision.
     */
    private fun essais(titre: String): String = buildString {
        append("Issue : ").append(titre)
        if (delais.isNotEmpty()) {
            append(" · ").append(type ?: "?")
            append(", ").append(delais.size).append(" essai(s) après ").append(listeDelais())
        } else {
            append(" · aucune relance")
        }
        if (erreursVues > 1) {
            append("\nErreurs pendant les essais : ").append(erreursVues)
            append(" · dernière : ").append(derniereCause)
        }
        precisions.forEach { append('\n').append(it) }
    }

    /**
     * Every field must be reset here, or the next error would inherit counts, delays or type from
     * this one.
     */
    private fun oublier() {
        texteErreur = null
        codeErreur = ""
        causeErreur = ""
        derniereCause = ""
        erreursVues = 0
        positionMs = 0L
        type = null
        typeCle = ""
        delais.clear()
        precisions.clear()
        suiviPropre = null
    }

    private fun listeDelais(): String = delais.joinToString(", ", transform = ::delaiTexte)

    private companion object {
        // Integer division truncates, so 1500 ms becomes "1".
        fun secondesTexte(ms: Long): CharSequence = (ms / 1000L).toString()

        fun delaiTexte(ms: Long): CharSequence = "${ms / 1000L} s"
    }
}
