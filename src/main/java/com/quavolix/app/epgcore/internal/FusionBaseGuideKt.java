/*
 * Rebuilds one provider's stored guide. It loads the provider's channel list and merges the
 * per-source programmes for groups of 100-channel chunks through FusionParLots. ecrireMorceau then
 * writes each chunk, storing every distinct programme set once in epg_prog and linking channels to
 * it in epg_guide_chaine. Linked channels are written last from their donor's programmes, and
 * unreferenced programme rows are then deleted. Progress is kept in the state preferences as a
 * token plus a chunk index, which rebuildResumeIndex turns into the starting chunk of the next
 * run. One liaisonsReecrites set is shared by every ecrireMorceau call of a rebuild.
 */
package com.quavolix.app.epgcore.internal;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.data.TransactionMesuree;
import com.quavolix.app.data.TransactionMesureeKt;
import com.quavolix.app.download.XmlChannelMap;
import com.quavolix.app.epgcore.LienGuide;
import com.quavolix.app.maintenance.DeviceClass;
import com.quavolix.app.messages.Erreurs;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EmptySet;

/**
 * [reconstruireGuide] — la fusion du guide se fait par LOTS de canaux, avec mémo des clés de contenu
 * identiques.
 */
public final class FusionBaseGuideKt {
    // « clé>signature » d'un choix de fusion.
    private static String describeChoice(Map.Entry<String, OrdreGuide.ChoixFusion> entry) {
        return entry.getKey() + ">" + entry.getValue().getSignature();
    }
    private static String fusionSummary(EpgStore store, String providerKey) {
        return store.bilanFusion(providerKey);
    }

    /**
     * isCancelled is polled before each batch, each chunk and the link pass, and a true result
     * throws InterruptedException. A null passe falls back to the seven-day cohort. onProgress
     * receives the fraction of chunks already written.
     */
    public static void reconstruireGuide(EpgStore $this, String providerKey, Function0 isCancelled, List<String> channelIds, Map<String, Long> hashes, Map<String, OrdreGuide.ChoixFusion> choices, List<LienGuide> linksCache, PasseGuide passe, Function1 onProgress) throws IOException, InterruptedException, NoSuchAlgorithmException {
        $this.assurerSchema();
        SQLiteDatabase db = $this.getHelper$app().getWritableDatabase();
        // One timestamp serves the window, the default cohort and every write of this rebuild, so
        // all rows of one run carry the same time.
        long maintenant = System.currentTimeMillis();
        // Fenêtre du guide : 7 jours en arrière, 5 jours en avant.
        long debutFenetre = maintenant - 7L * 86_400_000L;
        long finFenetre = maintenant + (5L * 86_400_000L);
        List<Pair<String, Long>> generationParCanal = new ArrayList<>();
        // Channels with no published generation are dropped here, so they get neither a generation
        // entry nor a channel map in multiChanneles.
        for (String envoye : channelIds) {
            Long generationPubliee = $this.publishedGeneration$app(providerKey, envoye);
            if (generationPubliee != null) {
                generationParCanal.add(new Pair(envoye, generationPubliee));
            }
        }

        // Keyed by channel id, in channelIds order, holding the XmlChannelMap loaded at that
        // channel's published generation.
        Map multiChanneles = new LinkedHashMap<>();
        for (Pair generation : generationParCanal) {
            String editeur = (String) generation.getFirst();
            multiChanneles.put(editeur, XmlChannelMap.INSTANCE.load(db, providerKey, editeur, ((Number) generation.getSecond()).longValue()));
        }
        List<Pair> vraisCanaux = new ArrayList<>();
        List<Pair> nomsParCle = new ArrayList<>();
        // Ordering by source_order and then external_id gives a stable chunk layout between runs;
        // the saved cursor counts chunks, and the list's hashCode goes into the token.
        Cursor carte = db.rawQuery("SELECT external_id,epg_key,name FROM channels WHERE provider_key=? ORDER BY source_order,external_id", new String[]{providerKey});
        try {
            while (carte.moveToNext()) {
                vraisCanaux.add(new Pair(carte.getString(0), carte.getString(1)));
                String nom = carte.getString(2);
                // A null name becomes "", so LiensFusion.cibles never receives a null name.
                nomsParCle.add(new Pair(carte.getString(0), nom != null ? nom : ""));
            }
        } finally {
            carte.close();
        }

        // Channels found in cibles are filtered out of the normal merge and are written afterwards
        // from their donor.
        Map<String, LienGuide> cibles = LiensFusion.INSTANCE.cibles(linksCache, providerKey, nomsParCle);
        // Les canaux qui ne figurent plus chez le fournisseur perdent leur liaison de guide.
        db.execSQL("DELETE FROM epg_guide_chaine " + "WHERE provider_key=? " + "AND stream_id NOT IN (SELECT external_id FROM channels WHERE provider_key=?)", new Object[]{providerKey, providerKey});
        // Une erreur de lecture est notée, puis traitée comme un ensemble vide.
        Set<String> perdus;
        try {
            perdus = ChainesFournisseurs.INSTANCE.nonProprietaires(db, providerKey);
        } catch (Throwable e) {
            Erreurs.INSTANCE.noter("epgcore", "lire les guides perdus", e);
            perdus = EmptySet.INSTANCE;
        }
        // The set is folded into the token and handed to every RangementGuide.cle call as
        // fantomes.
        final Set<String> fantomes = perdus;
        // For example, 250 channels give chunks of 100, 100 and 50; progress and the resume cursor
        // both count these chunks.
        final List<List<Pair>> chunks = CollectionUtils.chunked(vraisCanaux, 100);
        SharedPreferences prefs = $this.getStatePrefs$app();
        String savedToken = prefs.getString("rebuild_token", null);
        int savedCursor = prefs.getInt("rebuild_cursor", 0);
        // The token combines generations, hashes, channel count, order hash, the merge choices
        // sorted by key (so map iteration order cannot change it), the lost-guide set, the link
        // signature and a fixed suffix. A cursor saved under other inputs is therefore paired with
        // a different token.
        String uniqueCode = EpgStoreKt.rebuildToken(providerKey, generationParCanal, hashes, vraisCanaux.size(), vraisCanaux.hashCode(),
                new TreeMap<>(choices).entrySet().stream().map(FusionBaseGuideKt::describeChoice).collect(Collectors.joining(","))
                        + (fantomes.isEmpty() ? "" : CollectionUtils.sorted(fantomes).hashCode() + "|perdants")
                        + (cibles.isEmpty() ? "" : "|liens" + LiensFusion.INSTANCE.signature(cibles, cle -> fusionSummary($this, (String) cle)))
                        + "|regle5");
        // Built once, so getLectures covers the whole rebuild and is published to MesureFusion on
        // both success and failure.
        final FusionParLots fusioneur = new FusionParLots(new LecteurSourcesSqlite(db, providerKey), generationParCanal, multiChanneles, hashes, debutFenetre, finFenetre, maintenant, isCancelled);
        int deb = EpgStoreKt.rebuildResumeIndex(savedToken, savedCursor, uniqueCode, chunks.size());
        // Chunks per merge call: 1 on low-end devices and 5 otherwise. This bounds how many
        // channels' merged programmes sit in sorties at once.
        int partLecteurGuide = DeviceClass.INSTANCE.isLowEnd($this.getAppContext$app()) ? 1 : 5;
        final PasseGuide cohorte = passe == null ? PasseGuide.Companion.septJours(maintenant) : passe;
        HashSet<String> liaisonsReecrites = new HashSet<>();
        // index is the first chunk not yet written. It starts at deb, so a failure before any
        // write saves the same resume point.
        int index = deb;
        try {
            // pointeur only advances in the inner loop, which stops at fin, so each outer pass
            // handles exactly one batch.
            for (int pointeur = deb; pointeur < chunks.size(); ) {
                if ((Boolean) isCancelled.invoke()) {
                    throw new InterruptedException("EPG cancelled");
                }
                // For example, with 12 chunks, deb 0 and 5 per batch, the batches are chunks 0–4,
                // 5–9 and 10–11.
                int fin = Math.min(pointeur + partLecteurGuide, chunks.size());
                // Merge keys come from every chunk of the batch. Null keys are left out and
                // channels sharing a key are merged only once, through distinct.
                final List<Pair> canauxLot = new ArrayList<>();
                for (int lot = pointeur; lot < fin; lot++) {
                    canauxLot.addAll(chunks.get(lot));
                }
                // Une seule fusion pour tout le lot, puis écriture morceau par morceau.
                final Map<String, List<FusionGuide.Sortie>> sorties = fusioneur.fusionner(canauxLot.stream()
                        .filter(channel -> !cibles.containsKey((String) channel.getFirst()))
                        .map(channel -> RangementGuide.INSTANCE.cle((String) channel.getFirst(), (String) channel.getSecond(), cibles.keySet(), fantomes, choices.keySet()))
                        .filter(cle -> cle != null)
                        .distinct()
                        .collect(Collectors.toList()), choices);
                for (; pointeur < fin; pointeur++) {
                    // Reported before the chunk is written, so values run from deb/size up to
                    // (size−1)/size. Three chunks give 0, 0.33 and 0.67.
                    onProgress.invoke((float) pointeur / chunks.size());
                    if ((Boolean) isCancelled.invoke()) {
                        throw new InterruptedException("EPG cancelled");
                    }
                    // The key is computed again for each channel. A channel whose key is null is
                    // still passed and ends up linked to no content, and keys absent from sorties
                    // yield an empty list.
                    ecrireMorceau($this,
                            db,
                            providerKey,
                            cohorte,
                            liaisonsReecrites,
                            maintenant,
                            chunks.get(pointeur).stream()
                                    .filter(channel -> !cibles.containsKey((String) channel.getFirst()))
                                    .map(channel -> new Pair(channel.getFirst(), RangementGuide.INSTANCE.cle((String) channel.getFirst(), (String) channel.getSecond(), cibles.keySet(), fantomes, choices.keySet())))
                                    .collect(Collectors.toList()),
                            cle -> listOrEmpty(cle, sorties));
                    // Updated only after the chunk's transaction has ended, so a saved index never
                    // skips an unwritten chunk.
                    index = pointeur + 1;
                    // Point de reprise tous les 20 morceaux écrits.
                    if (index % 20 == 0) {
                        $this.saveRebuildCursor$app(uniqueCode, index);
                    }
                }
            }
            if (!cibles.isEmpty()) {
                if ((Boolean) isCancelled.invoke()) {
                    throw new InterruptedException("EPG cancelled");
                }
                // Un canal lié reprend les programmes de son donneur, sous la clé « #lien:<canal> ».
                final Map programmesLies = new LinkedHashMap<>();
                // Donor programmes are read over the same window as the normal merge.
                for (Map.Entry<String, LienGuide> lien : cibles.entrySet()) {
                    programmesLies.put("#lien:" + lien.getKey(),
                            EpgStoreLiensKt.programmesDe($this, lien.getValue().getDonneurFournisseur(), lien.getValue().getDonneurId(), debutFenetre, finFenetre));
                }
                List<Pair> liens = new ArrayList<>();
                for (String canal : cibles.keySet()) {
                    liens.add(new Pair(canal, "#lien:" + canal));
                }
                // All linked channels go through one ecrireMorceau call and share
                // liaisonsReecrites with the earlier chunks, so content identical to an already
                // written key is not stored again.
                ecrireMorceau($this, db, providerKey, cohorte, liaisonsReecrites, maintenant, liens,
                        cle -> listOrEmpty(cle, programmesLies));
            }
            // Programmes qu'aucun canal ne référence plus.
            db.execSQL("DELETE FROM epg_prog WHERE provider_key=? AND cle NOT IN (SELECT cle FROM epg_guide_chaine WHERE provider_key=?)", new Object[]{providerKey, providerKey});
        } catch (Throwable e) {
            // Catching Throwable also covers the InterruptedException from cancellation. The read
            // count and the resume index are saved, and then the same exception is rethrown.
            MesureFusion.INSTANCE.setLectures(fusioneur.getLectures());
            $this.saveRebuildCursor$app(uniqueCode, index);
            throw e;
        }
        MesureFusion.INSTANCE.setLectures(fusioneur.getLectures());
        // Only a completed rebuild clears the saved resume point.
        $this.clearRebuildCursor$app();
    }
    /**
     * Écrit le guide d'un morceau de canaux dans une transaction : les émissions retenues par la passe
     * forment une clé de contenu, écrite une seule fois par reconstruction, puis chaque canal est relié
     * à la clé de son contenu.
     */
    private static void ecrireMorceau(EpgStore store_$this, SQLiteDatabase db, String providerKey, PasseGuide passe, HashSet<String> clesEcrites, final long maintenant, final List<Pair> canaux,
    final Function1 sortiesParCle) throws IOException, NoSuchAlgorithmException {
        // Local to this call: it maps a source key to its content key, so channels of the chunk
        // that share a source key are filtered and keyed only once.
        final Map<String, String> clesDeMesOliens = new HashMap<>();
        TransactionMesuree mesure = TransactionMesureeKt.commencerMesure(db, "Guide : fusion");
        try {
            for (Pair channel : canaux) {
                String channelKey = (String) channel.getFirst();
                String clé = (String) channel.getSecond();
                String contentKey;
                // A null source key links the channel to no content.
                if (clé == null) {
                    contentKey = null;
                } else {
                    contentKey = clesDeMesOliens.get(clé);
                    if (contentKey == null) {
                        List<FusionGuide.Sortie> items = new ArrayList<>();
                        for (Object sortie : (Iterable<?>) sortiesParCle.invoke(clé)) {
                            // passe.garde decides for each programme from its end time alone.
                            if (passe.garde(clé, ((FusionGuide.Sortie) sortie).getFin())) {
                                items.add((FusionGuide.Sortie) sortie);
                            }
                        }
                        if (items.isEmpty()) {
                            contentKey = null; // tout est filtré : le canal n'est relié à aucun contenu
                        } else {
                            contentKey = RangementGuide.INSTANCE.cleContenu(items);
                            // add returns false when an earlier chunk or the link pass of the same
                            // rebuild already wrote this content key, and the write is then
                            // skipped.
                            if (clesEcrites.add(contentKey)) {
                                // epg_prog : la clé n'est écrite qu'une fois par reconstruction.
                                EpgStoreRangementKt.ecrireCle(db, providerKey, contentKey, items, maintenant);
                            }
                        }
                        clesDeMesOliens.put(clé, contentKey);
                    }
                }

                // Every channel in the list gets a relier call, including those whose content key
                // is null.
                EpgStoreRangementKt.relier(db, providerKey, channelKey, contentKey);

            }
            // Reached only if every channel was processed without an exception; otherwise terminer
            // runs without the success mark.
            db.setTransactionSuccessful();
        } finally {
            mesure.terminer();
        }
        // Called only after the transaction has ended normally.
        store_$this.noterEcritureGuide$app();
    }

    /** Les programmes rangés sous une clé, ou une liste vide. */
    public static Object listOrEmpty(Object cle, Map map) {
        Object liste = map.get(cle);
        return liste == null ? EmptyList.INSTANCE : liste;
    }
}
