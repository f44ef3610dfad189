/*
 * Purges old guide data through a BaseRetention handle that reads rows as nullable strings and
 * runs parameterised SQL. purger first deletes, per provider in epg_meta, rows of epg_guide and
 * epg_brut that ended before the seven-day limit, then walks every provider and source pair,
 * dropping old generations from epg_program and the link table except current and published ones.
 * The annule callback is polled between deletions and stops the purge with an
 * InterruptedException.
 */
package com.quavolix.app.epgcore.internal

/**
 * Purge du guide : programmes terminés depuis plus de [PROGRAMMES_TERMINES_MS], et anciennes
 * générations de programmes qui ne sont ni courantes ni publiées.
 */
internal object RetentionGuide {
    /** Par défaut, l'effacement par chaînes et la purge ne sont jamais annulés. */
    @JvmStatic
    fun jamaisAnnuleParCanaux(): Boolean = false

    @JvmStatic
    fun jamaisAnnule(): Boolean = false


    private const val TABLE_LIENS = "epg_xml_map"

    /** 24 h. */
    const val GENERATION_NON_PUBLIEE_MS = 24L * 60L * 60L * 1000L

    /** Facteur entre une heure en millisecondes et une génération. */
    const val FACTEUR_GENERATION = 1000L

    /** 20 h entre deux purges. */
    const val INTERVALLE_MS = 20L * 60L * 60L * 1000L

    /** 7 jours. */
    const val PROGRAMMES_TERMINES_MS = 7L * 24L * 60L * 60L * 1000L

    /** Nombre de canaux par requête de suppression. */
    const val CANAUX_PAR_LOT = 20

    /**
     * Example: at maintenant 1 000 000 000, programs stopping before 395 200 000 are old, since 7
     * days is 604 800 000 ms.
     */
    fun limiteProgrammes(maintenant: Long): Long = maintenant - PROGRAMMES_TERMINES_MS

    /** La plus petite génération encore gardée, à l'échelle de [FACTEUR_GENERATION]. */
    fun limiteGeneration(maintenant: Long): Long =
        (maintenant - GENERATION_NON_PUBLIEE_MS) * FACTEUR_GENERATION

    /** L'heure en millisecondes d'une génération. */
    fun heureDeCreation(generation: Long): Long = generation / FACTEUR_GENERATION

    /** Une purge est due après [INTERVALLE_MS], ou si la dernière date est dans le futur. */
    fun aFaire(derniereMs: Long, maintenant: Long): Boolean =
        maintenant - derniereMs >= INTERVALLE_MS || derniereMs > maintenant

    /**
     * Supprime de epg_brut les lignes qui répondent à [condition], par fournisseur et source,
     * en lots de [CANAUX_PAR_LOT] canaux.
     */
    @Throws(InterruptedException::class)
    fun effacerParCanaux(
        base: BaseRetention,
        condition: String,
        parametres: List<Any>,
        annule: () -> Boolean = ::jamaisAnnuleParCanaux,
    ) {
        // Collects the distinct channels matching the condition; parameters go in as strings for
        // this read but in their own types for the DELETE below.
        val lignes = base.lire(
            "SELECT DISTINCT provider_key, source_key, canal FROM epg_brut WHERE " + condition,
            parametres.map { it.toString() },
        )
        // Null provider or source keys fall into the "" group and rows with a null canal are
        // dropped. Example: 45 channels for one source give lots of 20, 20 and 5, hence three
        // DELETE statements.
        val parSource = lignes.groupBy { Pair(it[0] ?: "", it[1] ?: "") }
        for ((source, groupe) in parSource) {
            val canaux = groupe.mapNotNull { it[2] }
            for (lot in canaux.chunked(CANAUX_PAR_LOT)) {
                if (annule()) throw InterruptedException("EPG cancelled")
                // Parameters follow the placeholders in order: those of condition, then provider
                // and source, then one per channel in the lot.
                base.executer(
                    "DELETE FROM epg_brut WHERE " + condition +
                        " AND provider_key=? AND source_key=? AND canal IN (" +
                        RequetesGuide.INSTANCE.marques(lot.size) + ")",
                    parametres + listOf(source.first, source.second) + lot,
                )
            }
        }
    }

    fun purger(
        base: BaseRetention,
        maintenant: Long,
        generationsPubliees: Set<Long>,
        annule: () -> Boolean = ::jamaisAnnule,
    ): Bilan {
        // Programmes terminés, par fournisseur.
        val limite = limiteProgrammes(maintenant)
        val syndics = base.lire("SELECT DISTINCT provider_key FROM epg_meta", emptyList()).map { it[0] ?: "" }
        for (syndic in syndics) {
            if (annule()) throw InterruptedException("EPG cancelled")
            // A row here is removed only when both its start and its stop are before the limit.
            base.executer(
                "DELETE FROM epg_guide WHERE provider_key=? AND start_ms<? AND stop_ms<?",
                listOf(syndic, limite, limite),
            )
            effacerParCanaux(
                base,
                "provider_key=? AND stop_ms<?",
                listOf(syndic, limite),
                annule,
            )
        }

        // Anciennes générations, par fournisseur et source, avec la génération courante.
        val paires = base.lire(
            "SELECT s.provider_key, s.source_key, m.generation FROM epg_sync_status s " +
                "LEFT JOIN epg_meta m ON m.provider_key=s.provider_key AND m.source_key=s.source_key " +
                "UNION SELECT provider_key, source_key, generation FROM epg_meta",
            emptyList(),
        ).map { Triple(it[0] ?: "", it[1] ?: "", it[2]?.toLongOrNull()) }

        // Counts only whole generations removed; the current-generation trim and the
        // finished-program deletions are not counted in Bilan.
        var generationsSupprimees = 0
        for (paire in paires.distinct()) {
            val (syndic, source, generationCourante) = paire
            if (annule()) throw InterruptedException("EPG cancelled")
            // Only generations below limiteGeneration are candidates, so one newer than 24 hours
            // survives even when neither current nor published. A pair found only in
            // epg_sync_status has a null current generation, so none of its generations is kept as
            // current.
            val generations = base.lire(
                "SELECT DISTINCT generation FROM epg_program WHERE provider_key=? AND source_key=? AND generation<?",
                listOf(syndic, source, limiteGeneration(maintenant).toString()),
            ).mapNotNull { it[0]?.toLongOrNull() }
            for (generation in generations) {
                // La génération courante et les générations publiées sont gardées.
                if (generation == generationCourante || generation in generationsPubliees) continue
                base.executer(
                    "DELETE FROM epg_program WHERE provider_key=? AND source_key=? AND generation=?",
                    listOf(syndic, source, generation),
                )
                base.executer(
                    "DELETE FROM " + TABLE_LIENS + " WHERE provider_key=? AND source_key=? AND generation=?",
                    listOf(syndic, source, generation),
                )
                generationsSupprimees++
            }

            // Dans la génération courante, seuls les programmes terminés sont supprimés.
            if (generationCourante != null) {
                // Runs only when epg_meta gave a generation for this pair, using the same
                // seven-day limite as the first pass.
                base.executer(
                    "DELETE FROM epg_program WHERE provider_key=? AND source_key=? AND generation=? AND stop_ms<?",
                    listOf(syndic, source, generationCourante, limite),
                )
            }
        }
        return Bilan(generationsSupprimees)
    }

    class Bilan(val generationsSupprimees: Int)
}
