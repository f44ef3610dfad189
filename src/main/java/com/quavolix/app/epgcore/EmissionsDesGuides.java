/*
 * Reads a channel's programmes from the guides folder and turns them into
 * EpgManager.GuideProgramme entries. The first request for a channel key loads all of that
 * channel's emissions, grouped by clock id, through EmissionsGuides.lireParCanal, and keeps the
 * map in lus. Later requests for the same key, whatever the clock id, are answered from memory.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.epgcore.internal.EmissionsGuides;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.EmptyList;
import unnamed.IterableUtils;

/// Les émissions d'un canal, lues dans le dossier des guides.
public final class EmissionsDesGuides {
    private final File dossier;
    // Les émissions déjà lues, par canal : chaque canal n'est lu qu'une fois.
    private final HashMap<String, Map<String, List<EmissionsGuides.Emission>>> lus;

    public EmissionsDesGuides(File dossier) {
        this.dossier = dossier;
        this.lus = new HashMap<>();
    }

    public final List<EpgManager.GuideProgramme> de(String clefCanal, String horlogeId) {
        File file = this.dossier;
        // Without a folder nothing is read or cached, and every call returns an empty list.
        if (file == null) {
            return EmptyList.INSTANCE;
        }
        HashMap<String, Map<String, List<EmissionsGuides.Emission>>> hashMap = this.lus;
        Map<String, List<EmissionsGuides.Emission>> canal = hashMap.get(clefCanal);
        if (canal == null) {
            // The loaded map is stored even when it is empty, so a channel with no data is not
            // read again.
            canal = EmissionsGuides.INSTANCE.lireParCanal(file, clefCanal);
            hashMap.put(clefCanal, canal);
        }
        List list = canal.get(horlogeId);
        // A clock id missing from the channel's map gives an empty result. Each call builds a new
        // list holding the start, end and title of every emission, in stored order.
        Iterable iterable = list != null ? list : EmptyList.INSTANCE;
        Collection arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(iterable, 10));
        Iterator<EmissionsGuides.Emission> it = iterable.iterator();
        while (it.hasNext()) {
            EmissionsGuides.Emission emission = it.next();
            arrayList.add(new EpgManager.GuideProgramme(emission.getDebut(), emission.getFin(), emission.getTitre()));
        }
        return (List) arrayList;
    }
}
