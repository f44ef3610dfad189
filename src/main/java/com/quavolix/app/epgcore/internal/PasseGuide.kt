/*
 * Decides, per grid key, how far back in time guide programmes are kept, and filters programmes
 * against that start. depuis builds the key → days map once from the passes and the per-provider
 * settings. debut turns a key's days into a start timestamp clamped to a seven-day floor, and
 * garde compares a programme's end with that start. Both instants are fixed at construction, so
 * one instance serves a single viewing.
 */
package com.quavolix.app.epgcore.internal

/**
 * Repère temporel du passé du guide au-delà duquel on ne garde plus les programmes, par clé.
 *
 * Sans réglage par clé, le passé conservé est de sept jours. Avec un réglage, une clé connue remonte
 * d'autant de jours que son archive avant le début du jour (sans dépasser sept jours) ; une clé
 * inconnue ne garde que depuis le début du jour.
 */
class PasseGuide(
    private val joursParCle: Map<String?, Int>?,
    private val maintenant: Long,
    private val debutDuJour: Long,
) {
    /** Date de DÉBUT du passé conservé pour cette clé. */
    fun debut(cleProvider: String): Long {
        val plancher = maintenant - 7 * JOUR_MS
        // No map at all means no per-key setting, so every key gets the plain seven-day floor.
        val jours = joursParCle ?: return plancher
        // For an unknown key, programmes are kept from the start of the day, or from now if
        // debutDuJour is later, but never from earlier than the floor.
        val joursCle = jours[cleProvider] ?: return maxOf(plancher, minOf(debutDuJour, maintenant))
        // Example: now = day 10 at noon, start of day = day 10 at 00:00. Three days gives day 7 at
        // 00:00, while ten days would give day 0 and is raised to the floor, day 3 at noon. A
        // count of zero or less returns the floor.
        if (joursCle > 0) return maxOf(plancher, debutDuJour - joursCle * JOUR_MS)
        return plancher
    }

    /** Garde le programme s'il FINIT après le début de la plage conservée. */
    fun garde(cleProvider: String, finMs: Long): Boolean = finMs > debut(cleProvider)

    companion object {
        // A fixed 24-hour day in milliseconds, used for every day-to-offset conversion.
        const val JOUR_MS = 86_400_000L

        /**
         * Construit la politique pour un visionnage. [joursParProvider] null = pas de réglage par clé,
         * plage fixe de sept jours.
         */
        fun depuis(
            passes: List<Pair<String, String?>>,
            joursParProvider: Map<String, Int>?,
            maintenant: Long,
            debutDuJour: Long,
            providerParPasse: Map<String, String> = emptyMap(),
            providersArchiveDirecte: Set<String> = emptySet(),
        ): PasseGuide {
            // With no settings, the passes are not read at all.
            if (joursParProvider == null) return PasseGuide(null, maintenant, debutDuJour)
            // Archive regroupée par provider associé, pour les passes sans réglage propre.
            val archiveParCleGrille = HashMap<String, Int>()
            // For each pass with its own setting and a linked provider, this merges that setting
            // into the linked provider's total, so that passes without a setting can borrow it in
            // the second loop.
            for (p in passes) {
                val cleGrille = p.first
                val jours = joursParProvider[cleGrille] ?: continue
                val cleQuavoLix = providerParPasse[cleGrille] ?: continue
                archiveParCleGrille[cleQuavoLix] = plusLong(archiveParCleGrille[cleQuavoLix], jours)
            }
            val parCle = HashMap<String?, Int>()
            for (p in passes) {
                val cleGrille = p.first
                val cleQuavoLix = p.second
                // Une passe de [providersArchiveDirecte] compte 0 jour ; sinon son réglage propre,
                // à défaut celui de son provider associé, à défaut elle est ignorée.
                val jours = if (cleGrille in providersArchiveDirecte) {
                    0
                } else {
                    joursParProvider[cleGrille]
                        ?: providerParPasse[cleGrille]?.let { archiveParCleGrille[it] }
                        ?: continue
                }
                // Several passes can share the same second key, possibly null; plusLong keeps the
                // longest value, or 0 as soon as any of them has no archive.
                parCle[cleQuavoLix] = plusLong(parCle[cleQuavoLix], jours)
                // Each pass is also stored under its own "#lien:" key, so debut can be asked about
                // a single pass; a later duplicate grid key overwrites the earlier value.
                parCle["#lien:$cleGrille"] = jours
            }
            return PasseGuide(parCle, maintenant, debutDuJour)
        }

        /** Plage fixe à partir d'un maintenant figé. */
        fun septJours(maintenant: Long): PasseGuide = PasseGuide(null, maintenant, maintenant)

        /** Le plus long des deux ; 0 (pas d'archive) l'emporte dès que l'un des deux l'est. */
        private fun plusLong(courant: Int?, candidat: Int): Int = if (courant == null) candidat else if (courant <= 0 || candidat <= 0) 0 else maxOf(courant, candidat)
    }
}
