/*
 * Plans the (channel, order) links that a merge adds for a winning guide. The constructor groups
 * the input pairs by their second element. For each key in pays, liens walks that group and drops
 * entries already in cibles. When a ChoixFusion exists for the key, an entry is linked only to its
 * chosen source at order 0; otherwise it is linked to any winner at the given order, unless it is
 * in perdants. The results keep insertion order and drop repeats.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.download.XmlChannelMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import unnamed.EqualsUtil;

/**
 * Les liens (chaîne, ordre) qu'une fusion ajoute pour un gagnant.
 */
public final class PlanLiens {

    private final long numeroChoix;
    private final Map<String, List<String>> chainesDe;
    private final Map<String, OrdreGuide.ChoixFusion> choix;
    private final Set<String> cibles;
    private final Set<String> perdants;

    public PlanLiens(List<Pair> paires, Map<String, OrdreGuide.ChoixFusion> choix, Set<String> cibles, Set<String> perdants, long numeroChoix) {
        paires.getClass();
        choix.getClass();
        cibles.getClass();
        perdants.getClass();
        this.choix = choix;
        this.cibles = cibles;
        this.perdants = perdants;
        this.numeroChoix = numeroChoix;
        LinkedHashMap<String, List<String>> acc = new LinkedHashMap<>();
        // Each list keeps the input order of its first elements. A key seen for the first time
        // gets its list through computeIfAbsent, and that list is then appended to.
        for (Pair paire : paires) {
            String battue = (String) paire.getSecond();
            List<String> chaines = acc.get(battue);
            if (chaines == null) {
                chaines = acc.computeIfAbsent(battue, k -> new java.util.ArrayList<>());
            }
            chaines.add((String) paire.getFirst());
        }
        this.chainesDe = acc;
    }

    public final Map<String, List<String>> getChainesDe() {
        return this.chainesDe;
    }

    public final long getNumeroChoix() {
        return this.numeroChoix;
    }

    public final List<Pair> liens(String gagnant, String refGagnant, Collection<String> pays, int ordre) {
        gagnant.getClass();
        refGagnant.getClass();
        pays.getClass();
        LinkedHashSet<Pair> out = new LinkedHashSet<>();
        for (String p : pays) {
            // choix and chainesDe are both looked up with the same key taken from pays.
            OrdreGuide.ChoixFusion ch = this.choix.get(p);
            List<String> chaines = this.chainesDe.get(p);
            if (chaines == null) {
                chaines = EmptyList.INSTANCE;
            }
            for (String batteeRef : chaines) {
                // Entries already in cibles never receive a link.
                if (!this.cibles.contains(batteeRef)) {
                    if (ch != null) {
                        // Avec un choix de fusion, seul le gagnant choisi reçoit le lien, en tête.
                        if (EqualsUtil.areEqual(ch.getSource(), gagnant)
                                && ch.getRefs().contains(XmlChannelMap.INSTANCE.channelRef(refGagnant))) {
                            out.add(new Pair(batteeRef, 0));
                        }
                    } else if (!this.perdants.contains(batteeRef)) {
                        out.add(new Pair(batteeRef, ordre));
                    }
                }
            }
        }
        // The LinkedHashSet drops pairs that are equal under Pair.equals, such as the same
        // entry reached through two keys at the same order.
        return CollectionUtils.toList(out);
    }

    public PlanLiens(List paires, Map choix, Set cibles, Set perdants, long numeroChoix, int masque, DefaultConstructorMarker marker) {
        // Bit 0x10 of masque replaces numeroChoix with 0; the other arguments are passed on
        // unchanged.
        this(paires, choix, cibles, perdants, (masque & 0x10) != 0 ? 0L : numeroChoix);
    }
}
