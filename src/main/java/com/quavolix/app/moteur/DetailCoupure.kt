/*
 * Holds measurements taken when playback cut off, passed as EssaiRate.detail into
 * DiagnosticCoupure.lignes. Nullable fields mean the value was unknown at that moment.
 */
package com.quavolix.app.moteur

import kotlin.Pair
/**
 * Every field after numero has a default, so callers can supply only the first six values.
 */
data class DetailCoupure(
    val silenceS: Long?,
    val debit60Kbit: Long?,
    val debit10Kbit: Long?,
    val reserveS: Long?,
    val connexionS: Long,
    val numero: Int,
    val lectureS: Long = 0,
    /** true si le raccord était actif au moment de la coupure. */
    val raccordActif: Boolean = false,
    /** Image relevée au moment de la coupure, si connue. */
    val image: ImageCoupure? = null,
    val recus10Octets: Long? = null,
    val transmis10Octets: Long? = null,
    /** État du suivi du raccord au moment de la coupure, si connu. */
    val etatRaccord: SuiviRaccord.Etat? = null,
    /** Dernier saut retenu, s'il y en a un. */
    val dernierSaut: Pair<*, *>? = null,
    /** Cause de l'image déjà identifiée, si elle l'est. */
    val causeConnue: com.quavolix.app.moteur.DiagnosticImage.Cause? = null,
    /** Repère du premier lancement, ou null s'il n'est pas connu. */
    val premierLancement: String? = null,
)
