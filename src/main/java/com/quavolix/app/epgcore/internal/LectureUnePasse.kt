/*
 * Wraps LectureBrute for a single pass: programmes go straight through, and each flushed line is
 * sent to every key of its channel, checked again against the pass through ClesGuide.pourLePasse,
 * and written without its image.
 */
package com.quavolix.app.epgcore.internal

/** Consomme les événements d'un flux pour une seule passe. */
class LectureUnePasse(
    private val clesDe: (String) -> Collection<String>,
    decalage: Long,
    private val passe: PasseGuide?,
    maintenant: Long,
    private val ecrire: (cle: String, debut: Long, fin: Long, titre: String, desc: String, genre: String) -> Unit
) {
    private val lecture = LectureBrute(
        clesDe, decalage, passe, maintenant
    ) { canal, debut, fin, titre, desc, genre, _ ->
        // Chaque clé du canal est écrite séparément, filtrée par la passe.
        for (c in clesDe(canal)) {
            // A channel with two keys yields two ecrire calls, minus any key the pass rejects.
            if (passe != null && !passe.garde(ClesGuide.INSTANCE.pourLePasse(c), fin)) continue
            ecrire(c, debut, fin, titre, desc, genre)
        }
    }

    fun programme(
        canal: String, debut: Long, fin: Long, titre: String, desc: String, genre: String
    ) {
        lecture.programme(canal, debut, fin, titre, desc, genre)
    }

    fun finir() = lecture.finir()
    val vides: Int get() = lecture.vides
}
