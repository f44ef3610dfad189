/*
 * Writes the programmes of one source of one provider into epg_prog through four statements
 * prepared at construction. A transaction opens on the first valid programme and is committed
 * every 5000 programmes, or earlier when lotDepasse reports true. Each programme is checked
 * against rows already covering its slot at an equal or lower rang: if one exists it is counted as
 * covered, otherwise higher-rang overlapping rows are deleted and the new row is inserted.
 * terminer commits and can remove keys of this source not seen in this run, while abandonner rolls
 * back; both then close the statements, after which the writer cannot be used again.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.ActionParDefaut;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import unnamed.ArrayUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

/**
 * Ecrit les programmes d'une source de guide dans epg_prog, par lots transactionnels.
 */
public final class EcrivainGuide {
    public static final Companion Companion = new Companion();

    public static final int LOT = 5000;
    public static final int LOT_REGARDE = 100;
    public static final int VERIFIER_ARRET = 500;
    private final BaseProg base;

    private final String fournisseur;
    private final String source;
    private final int rang;
    private final Function0 annule;
    private final Function0 apresLot;
    private final InstructionProg prioritaire;
    private final InstructionProg effacer;
    private final InstructionProg ajouter;
    private final InstructionProg effacerCle;
    /**
     * Keys seen in this run. The first sighting of a key wipes that key's earlier rows for this
     * source, and terminer uses the set to find keys that were not seen.
     */
    private final HashSet<String> vues;
    /**
     * Programmes handled since the last commit, covered ones included; validerLot resets it to 0.
     */
    private int dansLot;
    private int ecrits;
    private int recouverts;
    /**
     * True while a transaction opened by this writer has been neither committed nor rolled back.
     */
    private boolean ouvert;
    private boolean ferme;

    public EcrivainGuide(BaseProg base, String fournisseur, String source, int rang,
            Function0 annule, Function0 apresLot) {
        this.base = base;
        this.fournisseur = fournisseur;
        this.source = source;
        this.rang = rang;
        this.annule = annule;
        this.apresLot = apresLot;
        this.prioritaire = base.preparer("SELECT COUNT(*) FROM (SELECT 1 FROM epg_prog WHERE provider_key=? AND cle=? AND start_ms>? AND start_ms<? AND stop_ms>? AND rang<=? LIMIT 1)");
        this.effacer = base.preparer("DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND start_ms>? AND start_ms<? AND stop_ms>? AND rang>?");
        this.ajouter = base.preparer("INSERT OR REPLACE INTO epg_prog(provider_key,cle,start_ms,stop_ms,rang,source_key,title,description,genre) VALUES(?,?,?,?,?,?,?,?,?)");
        this.effacerCle = base.preparer("DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND source_key=?");
        this.vues = new HashSet<>();
    }

    /** Valeur par defaut de {@code annule} : jamais annule. */
    public static boolean faux() {
        return false;
    }

    /** Valeur par defaut de {@code apresLot} : ne fait rien. */
    public static Unit unitaire() {
        return Unit.INSTANCE;
    }

    public final Set<String> getCles() {
        return this.vues;
    }

    public final int getEcrits() {
        return this.ecrits;
    }

    public final int getRecouverts() {
        return this.recouverts;
    }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Ecrit un programme, sauf si un guide de rang egal ou meilleur couvre deja
     * ce creneau ; les programmes de rang moins bon qui le recouvrent sont effaces.
     */
    public final void programme(String cle, long debut, long fin, String titre,
            String description, String genre) throws InterruptedException {
        // A programme with fin <= debut is ignored entirely: it opens no transaction, counts
        // toward no batch and marks no key as seen.
        if (fin > debut) {
            if (!this.ouvert) {
                this.base.commencer();
                this.ouvert = true;
            }
            // Wiping all rows of this key and source on first sighting makes a new run replace the
            // earlier rows rather than merge with them. The delete runs inside the open
            // transaction, so a rollback restores those rows.
            if (this.vues.add(cle)) {
                this.effacerCle.ecrire(new Object[]{this.fournisseur, cle, this.source});
            }
            // A lower rang wins: the count finds a row with rang <= this one, and the delete
            // removes rows with rang > this one, over the same window. Example: debut 20:00 and
            // fin 21:00 check rows that start after 08:00 and before 21:00 and end after 20:00.
            long rangCourant = this.rang;
            // Les programmes commencant jusqu'a 12 h avant le debut sont pris en compte.
            if (this.prioritaire.compter(new Object[]{this.fournisseur, cle, Long.valueOf(debut - 43200000), Long.valueOf(fin), Long.valueOf(debut), Long.valueOf(rangCourant)}) > 0) {
                this.recouverts++;
            } else {
                this.effacer.ecrire(new Object[]{this.fournisseur, cle, Long.valueOf(debut - 43200000), Long.valueOf(fin), Long.valueOf(debut), Long.valueOf(rangCourant)});
                // A title left empty by StringUtils.trim is stored as "Programme", and a genre that is null
                // or for which StringUtils.isBlank holds is stored as null.
                this.ajouter.ecrire(new Object[]{this.fournisseur, cle, Long.valueOf(debut), Long.valueOf(fin), Long.valueOf(rangCourant), this.source, StringUtils.trim(titre).toString().length() == 0 ? "Programme" : StringUtils.trim(titre).toString(), description, genre == null || StringUtils.isBlank(genre) ? null : genre});
                this.ecrits++;
            }
            this.dansLot++;
            // Cancellation is checked only every 500 programmes in a batch. The exception leaves
            // the transaction open, and abandonner is the method that rolls it back.
            if (this.dansLot % 500 == 0 && ((Boolean) this.annule.invoke()).booleanValue()) {
                throw new InterruptedException("EPG cancelled");
            }
            // lotDepasse is consulted only every 100 programmes, while reaching 5000 forces a
            // commit either way.
            if (this.dansLot >= 5000 || (this.dansLot % 100 == 0 && this.base.lotDepasse())) {
                validerLot();
            }
        }
    }

    /**
     * Valide le dernier lot ; si {@code nettoyer}, efface aussi les cles de la
     * source qui n'ont pas ete vues. Rend le nombre de cles effacees.
     */
    public final int terminer(boolean nettoyer) {
        try {
            // Pending programmes are committed first, so the cleanup below runs in a transaction
            // of its own.
            validerLot();
            if (!nettoyer) {
                return 0;
            }
            // Keys are read after the commit, and every key written in this run is in vues, so
            // none of them is deleted. Example: if the source had keys A, B and C and this run saw
            // A and C, only B is deleted.
            Iterable cles = this.base.lire("SELECT DISTINCT cle FROM epg_prog WHERE provider_key=? AND source_key=?", ArrayUtils.listOf(new String[]{this.fournisseur, this.source}));
            ArrayList restantes = new ArrayList();
            Iterator it = cles.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (!this.vues.contains((String) next)) {
                    restantes.add(next);
                }
            }
            if (restantes.isEmpty()) {
                return 0;
            }
            this.base.commencer();
            try {
                Iterator it2 = restantes.iterator();
                while (it2.hasNext()) {
                    this.effacerCle.ecrire(new Object[]{this.fournisseur, (String) it2.next(), this.source});
                }
                this.base.valider();
            } catch (Exception e) {
                // On failure only the cleanup is rolled back and the exception is rethrown; the
                // earlier commit stays, and the finally block still closes the statements.
                this.base.annuler();
                throw e;
            }
            // Reached only when at least one key was deleted, so apresLot does not run for an
            // empty cleanup.
            this.apresLot.invoke();
            return restantes.size();
        } finally {
            fermer();
        }
    }

    public final void abandonner() {
        try {
            // Only a transaction opened by this writer is rolled back; with none open, the
            // statements are simply closed.
            if (this.ouvert) {
                this.ouvert = false;
                this.base.annuler();
            }
        } finally {
            fermer();
        }
    }

    private final void validerLot() {
        if (this.ouvert) {
            this.base.valider();
            this.ouvert = false;
            this.dansLot = 0;
            // apresLot runs after every commit, including the final one made by terminer when
            // programmes are pending.
            this.apresLot.invoke();
        }
    }

    private final void fermer() {
        // The flag makes closing happen once, so a second call to terminer or abandonner does not
        // close the statements again.
        if (this.ferme) {
            return;
        }
        this.ferme = true;
        this.prioritaire.fermer();
        this.effacer.fermer();
        this.ajouter.fermer();
        this.effacerCle.fermer();
    }

    /** Arguments par defaut pour {@code annule} et {@code apresLot}. */
    public EcrivainGuide(BaseProg base, String fournisseur, String source, int rang, Function0 annule, Function0 apresLot, int masque, DefaultConstructorMarker marqueur) {
        // Bit 16 of masque replaces annule with an ActionParDefaut built from byte 15, and bit 32
        // replaces apresLot with one built from byte 16; other bits change nothing here.
        this(base, fournisseur, source, rang, (masque & 16) != 0 ? new ActionParDefaut((byte) 15) : annule, (masque & 32) != 0 ? new ActionParDefaut((byte) 16) : apresLot);
    }
}
