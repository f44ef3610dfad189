/*
 * Finds guide programmes matching a query for one provider and splits them into live or upcoming
 * programmes and replays. chercher normalises the query, checks that the guide is readable, then
 * calls chercherFamille once per family. Both calls share three maps: channel items by channel id,
 * replay archives by channel id, and keys already seen. chercherFamille reads rows in batches
 * through LectureGuide and resolves each batch's new channels through the catalog and
 * TvOrganizationStore. It fetches replay archives lazily for ended programmes and keeps only rows
 * that RegleEmission gives a moment and that are not duplicates.
 */
package com.quavolix.app.recherche;

import android.content.Context;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.epg.RegleArchive;
import com.quavolix.app.epgcore.internal.EpgStore;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.tv.NomChaine;
import com.quavolix.app.tv.TvOrganizationStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import unnamed.Failure;
import unnamed.IterableUtils;
import unnamed.KeySelector;
import unnamed.ComparisonUtils;
import unnamed.Ranges;
import unnamed.Result;

// Trouve dans le guide les emissions correspondant a la requete, pour le
// fournisseur actif.
public final class EmissionsGuide {

    /**
     * One day in milliseconds; dividing a start time by it gives the day index used in the
     * duplicate key, e.g. 172,800,000 maps to day 2.
     */
    @Deprecated
    public static final long JOUR_MS = 86_400_000L;
    private static final Companion Companion = new Companion(null);

    // Le resultat de `chercher` : les deux familles deja triees et bornees.
    public static final class Trouvees {
        private final List<EmissionTrouvee> programmes;
        private final List<EmissionTrouvee> replays;

        public Trouvees(List<EmissionTrouvee> programmes, List<EmissionTrouvee> replays) {
            this.programmes = programmes;
            this.replays = replays;
        }

        public final List<EmissionTrouvee> getProgrammes() {
            return this.programmes;
        }

        public final List<EmissionTrouvee> getReplays() {
            return this.replays;
        }

        /**
         * Counts both lists after capping, so it is at most 120.
         */
        public final int getNombre() {
            return this.programmes.size() + this.replays.size();
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    private final CatalogStore catalog;
    private final Context context;
    /**
     * Supplies the ReplayRepository; it is invoked only when an ended programme's channel has no
     * cached archive entry.
     */
    private final Function0 replay;
    private final String fournisseur;

    public EmissionsGuide(Context context, CatalogStore catalog, String fournisseur, Function0 replay) {
        this.context = context;
        this.catalog = catalog;
        this.fournisseur = fournisseur;
        this.replay = replay;
    }

    public static Comparable startKey(EmissionTrouvee trouvee) {
        return Long.valueOf(trouvee.getDebut());
    }

    public static Comparable notLiveKey(EmissionTrouvee trouvee) {
        // Boolean order puts false before true, so sorting ascending on this key places EN_DIRECT
        // programmes first.
        return Boolean.valueOf(trouvee.getMoment() != RegleEmission.Moment.EN_DIRECT);
    }

    // Lit une famille du guide ; chaque lot de lignes est rattache a ses
    // chaines et, pour les emissions terminees, a leur replay.
    private static final List<EmissionTrouvee> chercherFamille(BaseRecherche recherche, List<String> list, EmissionsGuide emissionsGuide, long maintenant, HashMap<String, CatalogItem> hashMap, HashMap<String, ReplayRepository.ReplayChannel> hashMap2, HashSet<String> hashSet, LectureGuide.Famille famille) {
        // Gathers results across all batches; each batch callback returns how many entries it
        // added.
        ArrayList arrayList = new ArrayList();
        // The extra condition keeps, for each provider_key and stream_id, only the epg_lien row
        // with the lowest rang, so one stream maps to a single raw guide channel.
        LectureGuide.INSTANCE.lire(recherche, famille, list, "epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal", " AND m.rang=(SELECT MIN(m2.rang) FROM epg_lien m2 WHERE m2.provider_key=m.provider_key AND m2.stream_id=m.stream_id)", emissionsGuide.fournisseur, maintenant, rows -> {
            List list2 = (List) rows;
            ArrayList arrayList2 = new ArrayList(IterableUtils.collectionSizeOrDefault(list2, 10));
            Iterator it2 = list2.iterator();
            while (it2.hasNext()) {
                arrayList2.add(((LectureGuide.Ligne) it2.next()).getChaine());
            }
            // Distinct channel ids of this batch, so each one is checked against the cache only
            // once.
            Iterable<String> chaines = CollectionUtils.toList(CollectionUtils.toMutableSet(arrayList2));
            ArrayList arrayList3 = new ArrayList();
            for (String str : chaines) {
                // Ids already present are skipped even when they map to null, so a channel the
                // catalog could not resolve is not queried again during this search.
                if (!hashMap.containsKey(str)) {
                    arrayList3.add(str);
                }
            }
            if (!arrayList3.isEmpty()) {
                List<CatalogItem> liveItemsByIds = emissionsGuide.catalog.liveItemsByIds(emissionsGuide.fournisseur, arrayList3);
                // Only items returned by TvOrganizationStore get mapped; for the others
                // linkedHashMap.get returns null, that null is cached, and their rows are dropped
                // below.
                Iterable organisees = new TvOrganizationStore(emissionsGuide.context, "LIVE").channels(emissionsGuide.fournisseur, liveItemsByIds);
                int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(organisees, 10));
                // Floors the initial map capacity at 16.
                if (capacite < 16) {
                    capacite = 16;
                }
                LinkedHashMap linkedHashMap = new LinkedHashMap(capacite);
                Iterator it3 = organisees.iterator();
                while (it3.hasNext()) {
                    Object next = it3.next();
                    linkedHashMap.put(((CatalogItem) next).getExternalId(), next);
                }
                Iterator it4 = arrayList3.iterator();
                while (it4.hasNext()) {
                    String str2 = (String) it4.next();
                    hashMap.put(str2, (CatalogItem) linkedHashMap.get(str2));
                }
            }
            // Size before this batch, so the value returned at the end is the number added by this
            // batch alone.
            int size = arrayList.size();
            Iterator it5 = list2.iterator();
            while (it5.hasNext()) {
                LectureGuide.Ligne ligne = (LectureGuide.Ligne) it5.next();
                CatalogItem catalogItem = hashMap.get(ligne.getChaine());
                if (catalogItem != null) {
                    ReplayRepository.ReplayChannel replayChannel;
                    // Archives are only looked up once a programme has ended; fin equal to
                    // maintenant already counts as ended.
                    if (ligne.getFin() <= maintenant) {
                        String chaine = ligne.getChaine();
                        ReplayRepository.ReplayChannel replayChannel2 = hashMap2.get(chaine);
                        if (replayChannel2 == null) {
                            Function0 clickAction = emissionsGuide.replay;
                            Object throwable;
                            try {
                                throwable = ((ReplayRepository) clickAction.invoke()).archiveFor(catalogItem);
                            } catch (Throwable th) {
                                // A failing repository or archiveFor call is captured rather than
                                // thrown, so one channel's error does not stop the search.
                                throwable = new Failure(th);
                            }
                            Throwable exceptionOrNull = Result.exceptionOrNull(throwable);
                            if (exceptionOrNull != null) {
                                Erreurs.INSTANCE.noter("recherche", "lire les chaînes avec replay", exceptionOrNull);
                            }
                            if (throwable instanceof Failure) {
                                // After logging, a failure is cached as null, so the channel is
                                // not retried in this search and its ended programmes get no
                                // replay.
                                throwable = null;
                            }
                            replayChannel2 = (ReplayRepository.ReplayChannel) throwable;
                            hashMap2.put(chaine, replayChannel2);
                        }
                        replayChannel = replayChannel2;
                    } else {
                        replayChannel = null;
                    }
                    // Archive days are passed only when a replay channel is known; a null moment
                    // means the row is left out.
                    RegleEmission.Moment moment = RegleEmission.INSTANCE.moment(ligne.getDebut(), ligne.getFin(), maintenant, replayChannel != null ? Integer.valueOf(replayChannel.getArchiveDays()) : null);
                    if (moment != null) {
                        Normalisation normalisation = Normalisation.INSTANCE;
                        String texte = normalisation.texte(ligne.getTitre());
                        ChannelVariants channelVariants = ChannelVariants.INSTANCE;
                        // Duplicate key is built from the normalised title, the channel variant
                        // key, the moment name and the start day. Two copies of one show on
                        // variants of the same channel, with the same moment and day, keep only
                        // the first. The set is shared across families, so the programme family,
                        // read first, wins any key it shares with the replay family.
                        if (hashSet.add(texte + "|" + channelVariants.key(catalogItem.getName()) + "|" + moment.name() + "|" + (ligne.getDebut() / EmissionsGuide.JOUR_MS))) {
                            String affiche = NomChaine.INSTANCE.affiche(catalogItem);
                            String titre = ligne.getTitre();
                            long debut = ligne.getDebut();
                            long fin = ligne.getFin();
                            // Days left come from the start time and the effective archive length
                            // given by RegleArchive.
                            Integer valueOf = replayChannel != null ? Integer.valueOf(RegleEmission.INSTANCE.joursRestants(ligne.getDebut(), maintenant, RegleArchive.INSTANCE.joursEffectifs(replayChannel.getArchiveDays()))) : null;
                            arrayList.add(new EmissionTrouvee(moment, catalogItem, affiche, titre, debut, fin, valueOf, replayChannel));
                        }
                    }
                }
            }
            return arrayList.size() - size;
        });
        return arrayList;
    }

    // Programmes : le direct d'abord, puis par heure de debut ; replays :
    // les plus recents d'abord. Chaque famille est bornee a 60 emissions.
    public final Trouvees chercher(BaseRecherche recherche, String brut, long maintenant) {
        List<String> motsRequete = Normalisation.INSTANCE.motsRequete(brut);
        // No query words or an unreadable guide give two empty lists without touching the
        // database.
        if (!motsRequete.isEmpty() && new EpgStore(this.context).guideLisible()) {
            HashMap<String, CatalogItem> hashMap = new HashMap<>();
            HashMap<String, ReplayRepository.ReplayChannel> hashMap2 = new HashMap<>();
            HashSet<String> hashSet = new HashSet<>();
            // The programme family must be read before the replay family, since it fills the
            // shared caches and the duplicate set first; each sorted list is then cut to its first
            // 60 entries.
            return new Trouvees(CollectionUtils.take(CollectionUtils.sortedWith(chercherFamille(recherche, motsRequete, this, maintenant, hashMap, hashMap2, hashSet, LectureGuide.Famille.DIRECT_ET_A_VENIR), ComparisonUtils.compareBy(new KeySelector((byte) 5), new KeySelector((byte) 6))), 60), CollectionUtils.take(CollectionUtils.sortedWith(chercherFamille(recherche, motsRequete, this, maintenant, hashMap, hashMap2, hashSet, LectureGuide.Famille.REPLAY), new Comparator<EmissionTrouvee>() {
                @Override
                public final int compare(EmissionTrouvee t, EmissionTrouvee t2) {
                    // Arguments are swapped, t2 before t, which makes the order descending by
                    // start time.
                    return ComparisonUtils.compareValues(Long.valueOf(t2.getDebut()), Long.valueOf(t.getDebut()));
                }
            }), 60));
        }
        return new Trouvees(EmptyList.INSTANCE, EmptyList.INSTANCE);
    }
}
