/*
 * Decides whether a detail card is complete and which sources (TMDb, Wikidata, provider, photos)
 * to query for it. A Fiche bundles the card's check flags with presence booleans, and complete
 * reduces them to one verdict. demandes uses that verdict to pick one of two paths. A complete
 * card can only ask TMDb, for a language change or the periodic check. An incomplete card also
 * goes through the timing rules of DetailCheckStore, RegleReessaiALOuverture,
 * RegleVerificationTmdb and ReglesFichesMedias. Every rule is pure and takes the current time as a
 * parameter.
 */
package com.quavolix.app.maintenance

/**
 * Critères de complétude d'une fiche détail et sources à interroger.
 *
 * Règles :
 *  - les acteurs ne manquent que si une clé TMDb est configurée, que le remplissage TMDb
 *    est demandé et qu'aucun identifiant TMDb n'est connu ;
 *  - une fiche complète a aussi son synopsis, son image, son année, et aucune demande
 *    au fournisseur en attente.
 */
object RegleFicheComplete {

    /**
     * Snapshot of one card's state, read by complete and demandes. remplissageTmdb is only used
     * through acteursComplets.
     */
    data class Fiche(
        /** Drapeaux de vérification de la fiche. */
        val flags: DetailCheckStore.Flags,
        /** Une clé TMDb est configurée. */
        val cleTmdb: Boolean,
        val remplissageTmdb: Boolean,
        /** Le synopsis est présent. */
        val synopsis: Boolean,
        /** L'image est présente. */
        val image: Boolean,
        /** L'année est connue. */
        val annee: Boolean,
        /** Synopsis et genre sont présents : Wikidata n'est alors pas interrogé. */
        val synopsisEtGenre: Boolean,
        /** Une demande au fournisseur est due. */
        val fournisseurDu: Boolean,
        /** Des photos restent à chercher. */
        val photosAChercher: Boolean,
        /** Un nouvel essai TMDb est demandé après un changement de règles. */
        val reessaiNouvellesRegles: Boolean = false,
    )

    /** Les acteurs ne manquent que si TMDb est configuré, à remplir, et sans identifiant TMDb connu. */
    fun acteursComplets(flags: DetailCheckStore.Flags, cleTmdb: Boolean, remplissageTmdb: Boolean): Boolean =
        acteursDeTmdb(flags) || !cleTmdb || !remplissageTmdb

    /** Vrai si un identifiant TMDb est connu. */
    fun acteursDeTmdb(flags: DetailCheckStore.Flags): Boolean = flags.tmdbId != null

    /**
     * photosAChercher and synopsisEtGenre do not count here, so a card that still has photos to
     * find can be complete.
     */
    fun complete(it: Fiche): Boolean = acteursComplets(it.flags, it.cleTmdb, it.remplissageTmdb)
            && it.synopsis && it.image && it.annee && !it.fournisseurDu

    /** Sources à interroger pour une fiche. */
    data class Demandes(
        val tmdb: Boolean,
        val wikidata: Boolean,
        val fournisseur: Boolean,
        val photos: Boolean,
        /** Seule la vérification TMDb périodique justifie l'appel TMDb. */
        val verificationSeule: Boolean = false,
    ) {
        /**
         * Ignores verificationSeule, which only qualifies the tmdb flag.
         */
        val aucune: Boolean get() = !tmdb && !wikidata && !fournisseur && !photos
    }

    fun demandes(it: Fiche, langueCourante: String, maintenant: Long): Demandes {
        val flags = it.flags
        val langueChangee = ReglesFichesMedias.redemandePourLangue(flags, it.cleTmdb, langueCourante, maintenant)
        val verificationTmdbDue = RegleVerificationTmdb.due(flags, it.cleTmdb, maintenant)
        // Fiche complète : seuls le changement de langue et la vérification périodique demandent TMDb.
        if (complete(it)) {
            // Example: the periodic check is due and the language is unchanged, which gives tmdb
            // true and verificationSeule true. If the language also changed, verificationSeule is
            // false.
            val tmdb = langueChangee || verificationTmdbDue
            return Demandes(tmdb = tmdb,
                wikidata = false, fournisseur = false, photos = false,
                verificationSeule = verificationTmdbDue && !langueChangee)
        }
        // Raisons de demander TMDb autres que la vérification périodique.
        val tmdbDemande = DetailCheckStore.tmdbDue(flags, it.cleTmdb, maintenant)
                || RegleReessaiALOuverture.tmdbPasTrouve(flags, it.cleTmdb, maintenant)
                || DetailCheckStore.revalidationDue(flags, it.cleTmdb, maintenant)
                || langueChangee
                || it.reessaiNouvellesRegles
        // The periodic check alone can still trigger TMDb. verificationSeule below is true only in
        // that case, for example when tmdbDemande is false and verificationTmdbDue is true.
        val tmdb = tmdbDemande || verificationTmdbDue
        // Wikidata is asked only when synopsis or genre is missing, its own delay has passed and
        // no TMDb key is configured. With a key, it is never asked.
        val wikidata = !it.synopsisEtGenre
                && DetailCheckStore.wikidataDue(flags, maintenant)
                && ReglesFichesMedias.wikidataAutorise(it.cleTmdb)
        return Demandes(
            tmdb = tmdb,
            wikidata = wikidata,
            fournisseur = it.fournisseurDu,
            photos = it.photosAChercher,
            verificationSeule = verificationTmdbDue && !tmdbDemande,
        )
    }
}
