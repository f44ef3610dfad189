/*
 * Stores one choice in the database: its programmes go into epg_brut under a stored channel name,
 * and then every stream id is linked to that name in epg_lien. The stored name comes from
 * GenerationsBrut.stocke, which combines the generation with canal. The generation is either
 * passed in or read from a link row of the form this method itself writes.
 */
package com.quavolix.app.epgcore.internal

/**
 * Persistance d'un choix EPG dans la base (écriture).
 */
internal object ChoixDansLaBase {
    /**
     * Écrit les programmes d'un choix dans la table brute, puis relie chaque idFlux
     * à ce canal brut en remplaçant ses liens existants.
     */
    fun ecrire(
        prog: BaseProg,
        cleFournisseur: String,
        cleLien: String,
        idsFlux: Collection<String>,
        canal: String,
        sorties: List<FusionGuide.Sortie>,
        generationCourante: Int? = null,
    ) {
        // The lookup matches rows whose brut equals provider_key, which is exactly how the links
        // below are written. If no row is found, null is passed to GenerationsBrut.generation.
        val generation = generationCourante ?: GenerationsBrut.INSTANCE.generation(
            prog.lire(
                "SELECT canal FROM epg_lien WHERE provider_key=? AND source_key=? AND brut=provider_key LIMIT 1",
                listOf(cleFournisseur, cleLien),
            ).firstOrNull(),
        )
        val brut = GenerationsBrut.INSTANCE.stocke(generation, canal)
        // INSERT OR REPLACE means a programme that collides with an existing
        // row overwrites it rather than being skipped.
        val stmt = prog.preparer(
            "INSERT OR REPLACE INTO epg_brut(provider_key,source_key,canal,start_ms,stop_ms,title,description,genre) VALUES(?,?,?,?,?,?,?,?)",
        )
        try {
            // Programmes with zero or negative length are dropped. A blank title becomes
            // "Programme", and a blank genre is stored as null.
            sorties.forEach { sortie ->
                if (sortie.fin > sortie.debut) stmt.ecrire(arrayOf<Any?>(cleFournisseur, cleLien, brut, sortie.debut, sortie.fin, sortie.titre.ifBlank { "Programme" }, sortie.description, sortie.genre.ifBlank { null }))
            }
        } finally {
            stmt.fermer()
        }
        val lien = prog.preparer("INSERT OR REPLACE INTO epg_lien(provider_key,stream_id,rang,brut,source_key,canal) VALUES(?,?,?,?,?,?)")
        try {
            // Each stream id loses all its links for this provider before one rank-0 link is
            // written, so it ends up pointing only at this choice.
            idsFlux.forEach { id ->
                prog.executer("DELETE FROM epg_lien WHERE provider_key=? AND stream_id=?", listOf(cleFournisseur, id))
                lien.ecrire(arrayOf<Any?>(cleFournisseur, id, 0L, cleFournisseur, cleLien, brut))
            }
        } finally {
            lien.fermer()
        }
    }
}
