package com.quavolix.app.sante

/**
 * Le bulletin de santé : les coupures, le créneau, la cause, les replays,
 * les rechargements et le verdict.
 */
data class Bulletin(
    val coupures: List<Coupure>,
    val creneau: Creneau?,
    val cause: Cause?,
    val replays: Int,
    val rechargements: Int,
    val verdict: VerdictSante.Verdict,
    val jours: Int,
)
