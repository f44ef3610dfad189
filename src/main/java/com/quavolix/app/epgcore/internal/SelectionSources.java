/*
 * Computes the ordered list of external sources for one import session from facts gathered by the
 * screen. Personal sources always come first, followed by the sources of every country guide the
 * configuration holds for the retained countries. Entree is an immutable carrier of those facts.
 * publiques reads it once and builds a new list, except on the early exits, where the personal
 * list object itself is returned. Country codes reach config.guideDePays lower-cased when they
 * come from the menu, the chosen set or the ticked list.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Les sources choisies pour une session d'importation. Pure et sans Android :
 * l'écran fournit des faits, la règle tranche.
 */
public final class SelectionSources {

    public static final SelectionSources INSTANCE = new SelectionSources();

    private SelectionSources() {}

    /** Les faits fournis par l'écran. Quand {@code paysCoches} est donné,
     *  il remplace le pays du menu, les pays choisis et les pays détectés. */
    public static final class Entree {
        private final ConfigGuides config;
        private final String pays;
        private final List<String> paysDetectes;
        private final Set<String> paysChoisis;
        private final boolean guidesPublicsActifs;
        private final List<ExternalSource> personnels;
        private final List<String> paysCoches;

        public Entree(
                ConfigGuides config,
                String pays,
                List<String> paysDetectes,
                Set<String> paysChoisis,
                boolean guidesPublicsActifs,
                List<ExternalSource> personnels,
                List<String> paysCoches
        ) {
            this.config = config;
            this.pays = pays;
            this.paysDetectes = paysDetectes;
            this.paysChoisis = paysChoisis;
            this.guidesPublicsActifs = guidesPublicsActifs;
            this.personnels = personnels;
            this.paysCoches = paysCoches;
        }

        /** Constructeur des valeurs par défaut : le bit 0x40 laisse {@code paysCoches} à null. */
        public Entree(
                ConfigGuides config,
                String pays,
                List paysDetectes,
                Set paysChoisis,
                boolean guidesPublicsActifs,
                List personnels,
                List paysCoches,
                int masque,
                DefaultConstructorMarker marqueur
        ) {
            // Only bit 0x40 of masque is read. When it is set, paysCoches becomes null whatever
            // was passed, so the menu, chosen and detected countries are used instead. Other bits
            // and marqueur have no effect here.
            this(config, pays, paysDetectes, paysChoisis, guidesPublicsActifs, personnels,
                    (masque & 0x40) != 0 ? null : paysCoches);
        }

        public ConfigGuides getConfig() { return config; }
        public String getPays() { return pays; }
        public List<String> getPaysDetectes() { return paysDetectes; }
        public Set<String> getPaysChoisis() { return paysChoisis; }
        public boolean getGuidesPublicsActifs() { return guidesPublicsActifs; }
        public List<ExternalSource> getPersonnels() { return personnels; }
        public List<String> getPaysCoches() { return paysCoches; }
    }

    /** Les sources de cette session, dans l'ordre de priorité :
     *  d'abord les personnelles, puis celles des guides des pays retenus.
     *  Sans configuration téléchargée, ou guides publics éteints, seules les
     *  sources personnelles passent. */
    public List<ExternalSource> publiques(Entree entree) {
        final ConfigGuides config = entree.getConfig();
        // Both early exits return the caller's personal list itself, not a copy.
        if (config == null) {
            return entree.getPersonnels();
        }
        if (!entree.getGuidesPublicsActifs()) {
            return entree.getPersonnels();
        }
        final Set<String> retenus;
        // A non-null ticked list wins even when it is empty: an empty list retains no country, so
        // only the personal sources come back.
        if (entree.getPaysCoches() != null) {
            final List<String> coches = new ArrayList<>(
                    IterableUtils.collectionSizeOrDefault(entree.getPaysCoches(), 10));
            for (String code : entree.getPaysCoches()) {
                // Each ticked code must be non-null, since toLowerCase is called on it.
                coches.add(code.toLowerCase(Locale.ROOT));
            }
            retenus = CollectionUtils.toSet(coches);
        } else {
            final String pays = entree.getPays();
            // A null menu country yields an empty list rather than a null entry.
            final List<String> detectes = ArrayUtils.listOfNotNull(
                    pays != null ? pays.toLowerCase(Locale.ROOT) : null);
            final List<String> demandes = new ArrayList<>(
                    IterableUtils.collectionSizeOrDefault(entree.getPaysChoisis(), 10));
            for (String code : entree.getPaysChoisis()) {
                demandes.add(code.toLowerCase(Locale.ROOT));
            }
            // Duplicates collapse in the set: menu FR, chosen {fr} and detected [fr] retain just
            // fr. Detected codes are added with no case change.
            retenus = CollectionUtils.toSet(CollectionUtils.plus(CollectionUtils.plus(detectes, demandes), entree.getPaysDetectes()));
        }

        final List<GuidePays> guides = new ArrayList<>();
        for (String code : (Iterable<String>) CollectionUtils.toList(retenus)) {
            // Codes for which the configuration has no guide are skipped without error.
            final GuidePays guide = config.guideDePays(code);
            if (guide != null) {
                guides.add(guide);
            }
        }

        final List<ExternalSource> publiques = new ArrayList<>();
        for (GuidePays guide : guides) {
            CollectionUtils.addAll(publiques, guide.sources());
        }

        // Personal sources come first, then public ones. An entry present in both lists is kept
        // twice.
        return CollectionUtils.plus(entree.getPersonnels(), publiques);
    }
}
