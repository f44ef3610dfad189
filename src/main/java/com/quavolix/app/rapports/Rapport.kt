/*
 * Holds one queued report, which can stand for several repeats of the same information through
 * nombre. cle joins titre and code so that repeats match whatever their time. instantMs, type and
 * the optional id let FileRapports tell queue entries apart when it merges or removes them.
 */
package com.quavolix.app.rapports

import java.util.UUID

/** Un rapport tel que stocké dans la file d'attente locale ([EtatRapports]). */
data class Rapport(
    val type: TypeRapport,
    /** Titre du rapport. */
    val titre: String,
    /** Résumé du rapport. */
    val resume: String,
    /** Code du rapport, utilisé avec le titre dans la clé d'anti-spam. */
    val code: String,
    /** Détails du rapport. */
    val details: String,
    /** Nombre de répétitions de cette même information. */
    val nombre: Int,
    /** Instant du premier enregistrement de ce groupe. */
    val instantMs: Long,
    /** Rapport non envoyable avant cet instant (groupement INFO / silence anti-spam). */
    val pasAvantMs: Long,
    /** Identifiant unique du rapport : permet de retirer exactement ce rapport, même si la
     *  file a changé pendant un envoi. Vide : repli sur clé, instant et type. */
    val id: String = "",
) {
    /** Clé d'anti-spam : identité de l'information, indépendante de la date. */
    val cle: String get() = "$titre|$code"

    /**
     * These are random UUID strings, given to the remainder when a partly sent entry stays in the
     * queue.
     */
    companion object {
        /** Tire un nouvel identifiant aléatoire de rapport. */
        fun nouvelId(): String = UUID.randomUUID().toString()
    }
}
