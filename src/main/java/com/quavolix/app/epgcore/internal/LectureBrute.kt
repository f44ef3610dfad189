/*
 * Groups consecutive programmes of one channel into a block and, on a channel change or on finir,
 * sorts it, then either counts it in vides as empty or writes each line shifted by decalage and
 * filtered by the channel keys and the pass. Input must arrive grouped by channel, and finir must
 * end the stream or the last block is never written.
 */
package com.quavolix.app.epgcore.internal

/**
 * Regroupe les programmes consécutifs d'un même canal, écarte les blocs jugés
 * vides par [GuideVide] et écrit les autres programmes décalés de [decalage].
 */
class LectureBrute(
    private val cles: (String) -> Collection<String>,
    private val decalage: Long,
    private val passe: PasseGuide?,
    private val maintenant: Long,
    private val ecrire: (canal: String, debut: Long, fin: Long, titre: String, description: String, genre: String, image: String) -> Unit
) {
    private var canal: String? = null

    /** Nombre de canaux dont le bloc de programmes a été jugé vide. */
    var vides: Int = 0
        private set

    private val bloc = ArrayList<FusionGuide.Ligne>()

    /** Écrit le bloc du canal courant puis le vide. */
    private fun vider() {
        val canal = canal ?: return
        // Reset before the early returns so that a later programme always opens a new block.
        this.canal = null
        if (bloc.isEmpty()) return
        val lignes = bloc.sortedWith(compareBy({ it.debut }, { it.fin }, { it.titre }))
        bloc.clear()
        // Lines are not shifted yet, so the current time is moved back by decalage to share their
        // time base.
        if (GuideVide.estVide(lignes, maintenant - decalage)) { vides++; return }
        val cles = cles(canal)
        if (cles.isEmpty()) return
        for (l in lignes) {
            val debut = l.debut + decalage; val fin = l.fin + decalage
            if (fin <= debut) continue
            // Le programme n'est écrit que si au moins une clé du canal le garde pour la passe.
            if (passe != null && !cles.any { passe.garde(it, fin) }) continue
            ecrire(canal, debut, fin, l.titre, l.description, l.genre, l.image)
        }
    }

    fun finir() {
        vider()
    }

    fun programme(canal: String, debut: Long, fin: Long,
                  titre: String, description: String,
                  genre: String, image: String = "") {
        // A channel seen again after another one starts a separate block.
        if (canal != this.canal) vider()
        this.canal = canal
        bloc.add(FusionGuide.Ligne(debut, fin, titre, description, genre, image))
    }
}
