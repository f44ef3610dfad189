/*
 * Finds guide choices whose read guide has no programme in the next 24 hours and builds a
 * translated warning line for each. sansEmission asks the guides function for each choice's source
 * and looks up the choice's XML id in the map it gets back. A choice is kept unless some programme
 * overlaps the window.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.epgcore.EpgSourceSettings;
import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.EmptyList;

public final class ControleChoix {
    public static final ControleChoix INSTANCE = new ControleChoix();

    public static final long FENETRE_MS = 24 * 60 * 60 * 1000;

    private ControleChoix() {}

    /** Message d'avertissement pour un choix sans emission. */
    public final String ligne(EpgSourceSettings.Choix choix) {
        Tr tr = Tr.INSTANCE;
        String variante = choix.getVariante().toUpperCase(Locale.ROOT);
        return tr.f("Le guide choisi pour %1$s (%2$s) n'a aucune \u00e9mission pendant 24 h.", variante, choix.getNom());
    }

    /**
     * Les choix dont le guide lu n'a aucune emission dans les 24 h qui suivent
     * {@code maintenant}. Les choix dont la source n'a pas de guide lu ne sont
     * pas retenus.
     */
    public final List<EpgSourceSettings.Choix> sansEmission(List<EpgSourceSettings.Choix> choix,
            Function1<? super String, ?> guides, long maintenant) {
        List emissions;
        ArrayList sansGuide = new ArrayList();
        suivant:
        for (Object obj : choix) {
            EpgSourceSettings.Choix choixCourant = (EpgSourceSettings.Choix) obj;
            // A null or empty map means the source has no read guide, so the choice is skipped
            // rather than reported.
            Map map = (Map) guides.invoke(choixCourant.getSource());
            if (map != null) {
                Map nonVide = map.isEmpty() ? null : map;
                if (nonVide != null) {
                    List list = (List) nonVide.get(choixCourant.getXmlId());
                    if (list == null) {
                        // An XML id missing from the map is treated as an empty list, so the
                        // choice is reported.
                        emissions = EmptyList.INSTANCE;
                    } else {
                        emissions = list;
                    }
                    if (!emissions.isEmpty()) {
                        Iterator<EmissionsGuides.Emission> it = emissions.iterator();
                        while (it.hasNext()) {
                            EmissionsGuides.Emission emission = it.next();
                            // The overlap test uses the window from maintenant to maintenant + 24
                            // h: a programme must end after now and start before the window ends.
                            // Example with now = 0: a programme from -1 h to +1 h counts, but one
                            // starting exactly at +24 h does not.
                            if (emission.getFin() > maintenant
                                    && emission.getDebut() < FENETRE_MS + maintenant) {
                                // One overlapping programme is enough: the labelled continue moves
                                // on to the next choice without adding the current one.
                                continue suivant;
                            }
                        }
                    }
                    sansGuide.add(obj);
                }
            }
        }
        return sansGuide;
    }
}
