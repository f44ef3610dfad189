/*
 * Erases every row tied to a pending key, table by table, then drops the key from the pending list
 * and writes a summary line to the journal. effacer handles one key, and toutEffacer repeats it on
 * the first pending key until the list is empty. Each batch delete and the final removal run under
 * one lock and first check that the key is still pending, so if another caller drops the key the
 * work stops there. The gate callback is polled before every batch; when it answers false the run
 * returns false and the key stays pending for a later call.
 */
package com.quavolix.app.fournisseur;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.Ranges;

public final class EffaceurFournisseur {

    private final Base base;
    private final ListeAEffacer liste;

    private final Function1 journal;

    private final Function0 horlogeMs;

    private final Object verrou;

    public EffaceurFournisseur(Base base, ListeAEffacer liste, Function1<? super String, kotlin.Unit> journal, Function0 horlogeMs) {
        base.getClass();
        liste.getClass();
        journal.getClass();
        horlogeMs.getClass();
        this.base = base;
        this.liste = liste;
        this.journal = journal;
        this.horlogeMs = horlogeMs;
        this.verrou = new Object();
    }

    public final boolean enAttente(String cle) {
        cle.getClass();
        return this.liste.cles().contains(cle);
    }

    /**
     * Returns true when the key is no longer pending, whether it was erased here or was already
     * gone, and returns false only when the gate closes.
     */
    public final boolean effacer(String str, Function0 porte) throws IOException {
        str.getClass();
        porte.getClass();
        long debut = ((Number) this.horlogeMs.invoke()).longValue();
        if (!enAttente(str)) {
            return true;
        }
        Iterable tableNames = base.tablesAvecCle();
        // The map is sized from the table count, with a floor of 16.
        int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(tableNames, 10));
        Map lignes = new LinkedHashMap(capacite < 16 ? 16 : capacite);
        for (Object table : tableNames) {
            lignes.put(table, base.lignes((String) table, str));
        }
        // The per-table row counts go to RegleEffacement.ordre, which decides the order in which
        // tables are emptied.
        List<String> ordre = RegleEffacement.INSTANCE.ordre(lignes);
        ArrayList<RegleEffacement.Table> arrayList2 = new ArrayList<>();
        for (String table : ordre) {
            long debutTable = ((Number) this.horlogeMs.invoke()).longValue();
            long total = 0;
            int n;
            // Deletes in batches of 2000 rows until a batch comes back short.
            do {
                if (!((Boolean) porte.invoke()).booleanValue()) {
                    return false;
                }
                synchronized (this.verrou) {
                    if (!enAttente(str)) {
                        return true;
                    }
                    n = base.effacerLot(table, str, 2000);
                }
                total += (long) n;
            } while (n >= 2000);
            arrayList2.add(new RegleEffacement.Table(table, total, ((Number) this.horlogeMs.invoke()).longValue() - debutTable));
        }
        if (!((Boolean) porte.invoke()).booleanValue()) {
            return false;
        }
        synchronized (this.verrou) {
            if (!enAttente(str)) {
                return true;
            }
            // Orphan cleanup runs before the key leaves the list, so a stop before this point
            // leaves the key pending and the pass is redone. The journal line is written only when
            // retirer reports that it removed the key.
            base.acteursOrphelins(str);
            if (this.liste.retirer(str)) {
                this.journal.invoke(RegleEffacement.INSTANCE.ligne(arrayList2, ((Number) this.horlogeMs.invoke()).longValue() - debut));
            }
            return true;
        }
    }

    public final boolean toutEffacer(Function0 porte) throws IOException {
        porte.getClass();
        while (true) {
            // Always takes the current first key, since a completed effacer removes that key from
            // the list.
            String cle = CollectionUtils.firstOrNull(this.liste.cles());
            if (cle == null) {
                return true;
            }
            if (!effacer(cle, porte)) {
                return false;
            }
        }
    }

    public interface Base {
        void acteursOrphelins(String str) throws IOException;

        int effacerLot(String str, String str2, int i);

        long lignes(String str, String str2);

        List<String> tablesAvecCle() throws IOException;
    }

    public interface ListeAEffacer {
        void ajouter(String str);

        List<String> cles();

        boolean retirer(String str);
    }
}
