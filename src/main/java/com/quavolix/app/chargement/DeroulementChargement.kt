/*
 * Drives the loading of the lists without Android. telechargerTout fetches each stale list into
 * the DossierListes files, records its fingerprint and title-file size, then passes it to the
 * Suivi. nouveautes extracts the most recent titles into a separate file and stores only those.
 * enEntier later stores the whole file already on disk. Every Android effect (download, database
 * write, hidden titles, cancellation) goes through Actions. The folder holds the state shared by
 * these steps: presence, age, fingerprints, and which kind of storage is done. Each outcome goes
 * to the journal with a duration measured by the injectable ms clock.
 */
package com.quavolix.app.chargement

import com.quavolix.app.chargement.RegleChargement.Liste
import com.quavolix.app.net.ListDownload
import java.io.File

/**
 * Déroulement du chargement des listes, sans Android : l'ordre téléchargement → compte →
 * enregistrement, les reports en base, la mémoire des fichiers enregistrés, le journal.
 *
 * Les effets Android passent par [Actions] ; l'horloge en ms ([ms]) est injectable.
 */
class DeroulementChargement(
    val dossier: DossierListes,
    private val actions: Actions,
    private val journal: (String) -> Unit,
    private val ms: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    /** Branchement appli des étapes : enregistrement avec progression, comptes, drapeaux. */
    interface Actions {
        /** Télécharge la liste vers les fichiers ; rend sa grosseur en octets. */
        @Throws(TelechargeurListe.PasDePermis::class, TelechargeurListe.Refus::class)
        fun telecharger(liste: Liste, categories: File, titres: File): Long

        /** Enregistre le fichier en base : seulement les plus récentes, ou la liste entière. */
        fun enregistrer(liste: Liste, categories: File, titres: File, maintenant: Long,
                        premier: Boolean, seulementNouveautes: Boolean,
                        progression: (Int) -> Unit): Int?

        fun masquees(liste: Liste): Set<String>
        fun lignesDansLaTable(liste: Liste): Long
        fun titresEnBase(liste: Liste): Int
        /** Heure de l'application en ms. */
        fun maintenantMs(): Long = System.currentTimeMillis()
        fun annule(): Boolean
    }

    /** Évènements du téléchargement : début pour l'écran, reçue pour les reports en base. */
    interface Suivi {
        fun debut(liste: Liste) {}
        fun recue(liste: Liste) {}
    }

    // Forwards a received list to the Suivi. For TV, an exception from the Suivi propagates out of
    // telechargerTout. For other lists it is only logged, so the loop goes on to the next list.
    private fun recue(liste: Liste, suivi: Suivi) {
        // Hors TV, une erreur des reports en base est seulement consignée ; le fichier reste
        // sur disque.
        if (liste == Liste.TV) {
            suivi.recue(liste)
            return
        }
        try {
            suivi.recue(liste)
        } catch (e: Exception) {
            journal(JournalChargement.echec(liste, "enregistrement des nouveautés",
                ListDownload.describe(e) + ", fichier gardé"))
        }
    }

    /** Films et séries encore à enregistrer en fond ; un fichier qui n'est plus valable est oublié. */
    fun aEnregistrerEnFond(): List<Liste> = listOf(Liste.FILMS, Liste.SERIES).mapNotNull { liste ->
        val present = dossier.present(liste)
        // A file that is present but fails the validity check on its age is forgotten, and the
        // list is dropped from the result.
        if (present && !RegleChargement.fichierValable(true, dossier.age(liste))) {
            dossier.oublier(liste)
            return@mapNotNull null
        }
        // Otherwise the list is kept only when the rule, given presence, age and whether the
        // newest pass is done, says storage remains.
        liste.takeIf {
            RegleChargement.resteAEnregistrer(present, dossier.age(liste),
                dossier.nouveautesFaites(liste))
        }
    }

    /** Enregistre la liste entière à partir du fichier déjà sur disque (sans téléchargement). */
    fun enEntier(liste: Liste, progression: (Int) -> Unit): Int? {
        // Start time for the journal duration; it uses the injected clock, not the application
        // time.
        val debutMs = ms()
        // Full storage: seulementNouveautes is false, and the timestamp is the folder's repere
        // rather than the current time.
        val total = actions.enregistrer(liste, dossier.categories(liste), dossier.titres(liste),
            dossier.repere(liste), dossier.premier(liste), false, progression)
        // Cancellation is checked after the write, so a cancelled run returns null without marking
        // the list stored, even when a total came back.
        if (actions.annule()) return null
        if (total == null) {
            journal(JournalChargement.echec(liste, "enregistrement complet",
                "fichier gardé, nouvel essai au prochain démarrage"))
            return null
        }
        // Marked stored only once a non-null total is returned.
        dossier.noterEnregistree(liste)
        journal(JournalChargement.enEntier(liste, total, ms() - debutMs))
        return total
    }

    /** Fichiers de la TV sur disque, à charger dès le démarrage. */
    fun fichiersTv(): Pair<File, File>? =
        if (dossier.present(Liste.TV)) dossier.categories(Liste.TV) to dossier.titres(Liste.TV) else null

    /**
     * Passe des plus récentes d'une liste déjà sur disque : la liste entière n'a pas bougé
     * (empreinte identique) → rien à faire ; sinon les plus récentes repassent en base.
     * Rend true quand la base est à jour ou que les plus récentes y sont enregistrées.
     */
    fun nouveautes(liste: Liste,
                   progression: (Float) -> Unit = {}): Boolean {
        // Returns false without touching anything when the file is missing or the run is
        // cancelled.
        if (!dossier.present(liste) || actions.annule()) return false
        // When the fingerprints and the title count in the database satisfy the rule, the list is
        // marked stored and no write happens.
        if (RegleChargement.inchangee(dossier.empreinteFichier(liste), dossier.empreinteEnregistree(liste),
                actions.titresEnBase(liste))) {
            dossier.noterEnregistree(liste)
            journal(JournalChargement.inchangee(liste))
            return true
        }
        // Whether this is a first fill is read before the write, which itself adds rows to the
        // table.
        val premierRemplissage = RegleChargement.premierRemplissage(actions.lignesDansLaTable(liste))
        // Horloge capturée avant l'enregistrement.
        val maintenant = actions.maintenantMs()
        val debutMs = ms()
        // Keyed by series_id for series and by stream_id for the other lists, with the hidden
        // titles passed in.
        val recentes = LesPlusRecentes(
            if (liste == Liste.SERIES) "series_id" else "stream_id",
            200,
            actions.masquees(liste))
        val resultat = try {
            val analyse = recentes.lire(dossier.titres(liste))
            // Les plus récentes passent par un fichier à part, effacé après l'enregistrement.
            recentes.ecrire(analyse, dossier.nouveautes(liste))
            analyse
        } catch (e: Exception) {
            journal(JournalChargement.echec(liste, "lecture de la liste", ListDownload.describe(e)))
            // A file that cannot be read, or whose extract cannot be written, is forgotten and the
            // method returns false.
            dossier.oublier(liste)
            return false
        }
        val analyseMs = ms() - debutMs
        // Progress starts at zero out of the retained count; each callback then reports rows done
        // against that same total.
        progression(AvancementArmoire.nouveautes(0, resultat.retenus.size))
        val lignes = try {
            actions.enregistrer(liste, dossier.categories(liste), dossier.nouveautes(liste),
                maintenant, false, true) { faits ->
                progression(AvancementArmoire.nouveautes(faits, resultat.retenus.size))
            }
        } catch (e: Exception) {
            // The extract file is removed on failure too; the full list file stays on disk.
            dossier.nouveautes(liste).delete()
            journal(JournalChargement.echec(liste, "enregistrement des nouveautés",
                ListDownload.describe(e) + ", fichier gardé"))
            return false
        }
        dossier.nouveautes(liste).delete()
        if (actions.annule()) return false
        // A null line count is logged as deferred to the background full storage. The newest
        // titles are still recorded below, before the method returns false.
        if (lignes == null) {
            journal(JournalChargement.echec(liste, "enregistrement des nouveautés",
                "la liste entière suit en arrière-plan"))
        } else {
            journal(JournalChargement.nouveautes(
                liste, lignes, resultat.titres, analyseMs, ms() - debutMs))
        }
        // Recorded whether or not lines is null, using the time captured before the write and the
        // first-fill flag.
        dossier.noterNouveautes(liste, resultat.titres, maintenant, premierRemplissage)
        if (lignes == null) return false
        return true
    }

    /**
     * Télécharge les listes périmées (forcer = ignore la fraîcheur). Un échec ordinaire passe
     * à la liste suivante, sauf pour la TV ; un refus du fournisseur ou un arrêt termine le
     * tour. Rend false quand la télévision manque. Le suivi reçoit le début du téléchargement
     * (écran) et chaque liste reçue.
     */
    fun telechargerTout(forcer: Boolean, suivi: Suivi): Boolean {
        // Lists are taken in enum declaration order, so any list declared after TV is skipped when
        // a TV failure breaks the loop.
        for (liste in Liste.values()) {
            if (actions.annule()) break
            val present = dossier.present(liste)
            val age = dossier.age(liste)
            // A fresh list is kept: it is logged with its age and still passed to the Suivi as
            // received.
            if (!RegleChargement.aTelecharger(forcer, present, age)) {
                journal(JournalChargement.gardee(liste, age))
                recue(liste, suivi)
                continue
            }
            // Leftover files are forgotten before downloading into the same paths, even when the
            // list is not marked present.
            if (present || dossier.categories(liste).exists() || dossier.titres(liste).exists()) {
                dossier.oublier(liste)
            }
            suivi.debut(liste)
            val debutMs = ms()
            try {
                val octets = actions.telecharger(liste, dossier.categories(liste), dossier.titres(liste))
                // The fingerprint is computed from both files together with the hidden titles.
                dossier.noterTelechargee(liste, DossierListes.empreinte(
                    listOf(dossier.categories(liste), dossier.titres(liste)), actions.masquees(liste)))
                // Taille du fichier des titres retenue.
                dossier.noterTailleTitres(liste, dossier.titres(liste).length())
                journal(JournalChargement.telechargee(liste, octets, ms() - debutMs))
            } catch (refus: TelechargeurListe.Refus) {
                // Le fournisseur a refusé la liste : plus aucun téléchargement du tour.
                journal(JournalChargement.nonTelechargee(liste,
                    "refus du fournisseur (HTTP ${refus.code}), aucun nouvel essai"))
                // A refusal and a stop both forget the list and end the pass for every remaining
                // list.
                dossier.oublier(liste)
                break
            } catch (permis: TelechargeurListe.PasDePermis) {
                // Arrêt demandé ou pas de permis : le tour s'arrête là.
                journal(JournalChargement.nonTelechargee(liste, "arrêté (lecture ou arrêt demandé)"))
                dossier.oublier(liste)
                break
            } catch (e: Exception) {
                journal(JournalChargement.nonTelechargee(liste, ListDownload.describe(e)))
                dossier.oublier(liste)
                // An ordinary failure skips to the next list, except for TV, which ends the pass;
                // the return value then reports TV as missing.
                if (liste == Liste.TV) break
                continue
            }
            recue(liste, suivi)
        }
        // True only when TV is present after the pass, whether it was downloaded now or kept as
        // fresh.
        return dossier.present(Liste.TV)
    }

    /** Titres de la télévision : la base est-elle à jour sans réécriture ? */
    fun tvInchangee(): Boolean {
        // Same unchanged check as nouveautes, applied to TV; it returns false when the file is
        // absent or the check fails.
        if (!dossier.present(Liste.TV) ||
            !RegleChargement.inchangee(dossier.empreinteFichier(Liste.TV),
                dossier.empreinteEnregistree(Liste.TV), actions.titresEnBase(Liste.TV))
        ) return false
        dossier.noterEnregistree(Liste.TV)
        journal(JournalChargement.inchangee(Liste.TV))
        return true
    }

    // Called after the TV write. A cancelled write changes nothing. A success marks TV stored and
    // logs the count and duration. A failure forgets the TV files.
    fun tvTerminee(enregistree: Boolean, annulee: Boolean, nombre: Int, duree: Long) {
        if (annulee) return
        if (enregistree) {
            dossier.noterEnregistree(Liste.TV)
            journal(JournalChargement.tvEnregistree(nombre, duree))
        } else dossier.oublier(Liste.TV)
    }

    /** Titres totaux d'une liste (étiquette de nouveautés). */
    fun titres(liste: Liste): Int = dossier.titresConnus(liste)

    /** Variante sans suivi : seul [apresTv] est appelé, quand la TV est reçue. */
    fun telechargerTout(forcer: Boolean, apresTv: () -> Unit): Boolean =
        telechargerTout(forcer, object : Suivi {
            // Only the TV reception triggers apresTv; debut keeps its empty default.
            override fun recue(liste: Liste) {
                if (liste == Liste.TV) apresTv()
            }
        })
}
