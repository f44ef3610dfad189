/*
 * Builds, for each line, its list of magazine entries over the window from start to end. It takes
 * the lines' guides from the manager and reads the magazine images of every distinct source in one
 * store call. It then turns each stored program into an entry whose image comes from those images
 * when imageDe finds one, and otherwise from the program itself. Each list is sorted by start
 * time, and the result keeps the guides' iteration order.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.internal.EpgStore;
import com.quavolix.app.epgcore.internal.EpgStoreMagazineKt;
import com.quavolix.app.guidemagazine.EmissionMagazine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.EmptyMapSentinel;
import unnamed.IterableUtils;
import unnamed.ComparisonUtils;
import unnamed.Ranges;

/**
 * Le magazine de chaque ligne, ses émissions triées par début. L'image d'une émission vient
 * d'abord des images du magazine de sa source, sinon du programme lui-même.
 */
public final class LectureMagazineKt {

    public static final Map<String, List<EmissionMagazine>> emissionsDesLignes(
            EpgManager manager,
            ConnectionProfile compte,
            List<LigneDuGuide> lignes,
            long start,
            long end
    ) throws IOException {
        Map<String, GuideDeLaLigne<EpgStore.StoredProgram>> guides =
                manager.guideDesLignes$app(compte, lignes, start, end);

        // With no guide there is nothing to build: the shared empty map is returned and the store
        // is not read.
        if (guides.isEmpty()) {
            return (Map<String, List<EmissionMagazine>>) EmptyMapSentinel.INSTANCE;
        }

        // Les images de toutes les sources se lisent en une fois pour la fenêtre entière.
        EpgStore store = manager.getStore$app();
        String fournisseur = manager.getCatalogStore$app().providerKey(compte);
        List<String> sources = new ArrayList<>(IterableUtils.collectionSizeOrDefault(guides.values(), 10));
        for (GuideDeLaLigne<EpgStore.StoredProgram> guide : guides.values()) {
            sources.add(guide.getSource());
        }
        Map<String, Map<String, String>> imagesDeLaFenetre = EpgStoreMagazineKt.imagesMagazine(
                store,
                fournisseur,
                CollectionUtils.toList(CollectionUtils.toSet(sources)),
                start,
                end
        );

        // Presized for one entry per guide.
        Map<String, List<EmissionMagazine>> resultat =
                new LinkedHashMap<>(Ranges.mapCapacity(guides.size()));

        for (Map.Entry<String, GuideDeLaLigne<EpgStore.StoredProgram>> entree : guides.entrySet()) {
            String ligne = entree.getKey();
            GuideDeLaLigne<EpgStore.StoredProgram> guide = entree.getValue();
            // This can be null when the store returned no images for this source; it is passed to
            // imageDe as it is.
            Map<String, String> images = imagesDeLaFenetre.get(guide.getSource());
            List<EmissionMagazine> emissions =
                    new ArrayList<>(IterableUtils.collectionSizeOrDefault(guide.getEmissions(), 10));

            for (EpgStore.StoredProgram programme : guide.getEmissions()) {
                // imageDe is given the program's start time and title; a null answer falls back to
                // the program's own image below.
                String image = EpgStoreMagazineKt.imageDe(images, programme.getStartMillis(), programme.getTitle());
                emissions.add(new EmissionMagazine(programme.getTitle(),
                        programme.getDescription(),
                        programme.getStartMillis(),
                        programme.getStopMillis(),
                        programme.getGenre(),
                        image == null ? programme.getImage() : image));
            }

            // Sorting by debut through compareNullable puts each line's list in start order,
            // whatever order the store returned.
            resultat.put(ligne, CollectionUtils.sortedWith(emissions, new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    return ComparisonUtils.compareValues(((EmissionMagazine) a).getDebut(),
                            ((EmissionMagazine) b).getDebut());
                }
            }));
        }

        return resultat;
    }
}
