/*
 * Finds channels that share a programme guide id (EpgId) and decides which ones feed the guide,
 * using a normalised logo key to recognise the same channel. cleLogo builds that key and is reused
 * by famille, memeFamille and nonProprietaires. nonProprietaires groups the catalogue by EpgId and
 * derives an anchor name from the id with nomDeIdentifiant. It compares that anchor to each
 * member's base name from nomBase; both pass through compact, so they compare on the same
 * alphabet. The class keeps no state, and callers go through INSTANCE.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.epg.ChannelVariants;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.Ranges;
import unnamed.StringUtils;

/**
 * Repère, parmi les chaînes d'un catalogue qui partagent le même EpgId,
 * celles qui ne sont pas propriétaires du guide. Le logo sert d'empreinte
 * d'une même chaîne : deux logos de même clé désignent la même famille.
 */
public final class ProprietaireGuide {
    public static final ProprietaireGuide INSTANCE = new ProprietaireGuide();

    private ProprietaireGuide() { }

    /**
     * Plain value holder that overrides neither equals nor hashCode, so the Map keyed by Chaine in
     * nonProprietaires relies on object identity.
     */
    public static final class Chaine {
        private final String id;
        private final String nom;
        private final String logo;
        private final String epgId;

        public Chaine(String id, String nom, String logo, String epgId) {
            this.id = id;
            this.nom = nom;
            this.logo = logo;
            this.epgId = epgId;
        }

        public String getId() {
            return id;
        }

        public String getNom() {
            return nom;
        }

        public String getLogo() {
            return logo;
        }

        public String getEpgId() {
            return epgId;
        }
    }

    /* ---------- Famille par logo ---------- */

    /**
     * Clé d'identité du logo : sans espaces autour, sans chaîne de requête ni
     * fragment, en minuscules. Vide = pas de logo.
     */
    public String cleLogo(String logo) {
        // Worked example: " Logos/Ch1.PNG?v=2#x " is trimmed, cut at '?' (which also drops the
        // fragment), and lowercased to "logos/ch1.png".
        String s = StringUtils.trim(logo == null ? "" : logo).toString();
        s = StringUtils.substringBefore(s, '?');
        s = StringUtils.substringBefore(s, '#');
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Autres chaînes du catalogue (id différent) qui partagent le même logo.
     * Liste vide si le logo n'a pas de clé.
     */
    public List<Chaine> famille(String logo, String id, List<Chaine> catalogue) {
        // A logo with no key never forms a family; without this check, every logo-less channel
        // would match every other.
        if (cleLogo(logo).length() == 0) {
            return EmptyList.INSTANCE;
        }
        List<Chaine> res = new ArrayList<>();
        for (Chaine c : catalogue) {
            // The id test leaves the asked-for channel out of its own family, even when its logo
            // matches itself.
            if (!EqualsUtil.areEqual(c.getId(), id)
                    && ProprietaireGuide.INSTANCE.memeFamille(logo, c.getLogo())) {
                res.add(c);
            }
        }
        return res;
    }

    /** Vrai si les deux logos désignent la même image (clé non vide & égale). */
    public boolean memeFamille(String logoA, String logoB) {
        String a = cleLogo(logoA);
        // Only a's length is checked because equality with a non-empty key already implies b's key
        // is non-empty.
        return a.length() > 0 && EqualsUtil.areEqual(a, cleLogo(logoB));
    }

    /* ---------- Seuls les propriétaires alimentent le guide ---------- */

    /**
     * Ids des chaînes qui n'alimentent pas le guide. Les chaînes sont groupées
     * par EpgId (sans espaces, en minuscules). Dans un groupe d'au moins deux
     * chaînes aux noms de base différents, dont l'EpgId donne une ancre d'au
     * moins trois caractères qui ne sont pas tous des chiffres, les chaînes
     * dont le nom de base est l'ancre sont propriétaires ; toute autre chaîne
     * avec un logo est retirée, sauf si un propriétaire n'a pas de logo ou
     * partage le sien.
     */
    public Set<String> nonProprietaires(List<Chaine> catalogue) {
        Set<String> res = new HashSet<>();
        List<Chaine> avecEpg = new ArrayList<>();
        for (Chaine c : catalogue) {
            String e = c.getEpgId();
            // Channels with a null or blank EpgId never enter a group, so they are never reported
            // here.
            if (e != null && !StringUtils.isBlank(e)) {
                avecEpg.add(c);
            }
        }
        Map<String, List<Chaine>> parEpg = new LinkedHashMap<>();
        for (Chaine c : avecEpg) {
            // Grouping key is trimmed and lowercased, so " Sport.FR" and "sport.fr" fall into the
            // same group.
            String cle = StringUtils.trim(c.getEpgId()).toString().toLowerCase(java.util.Locale.ROOT);
            List<Chaine> groupe = parEpg.get(cle);
            if (groupe == null) {
                groupe = parEpg.computeIfAbsent(cle, k -> new java.util.ArrayList<>());
            }
            groupe.add(c);
        }
        for (Map.Entry<String, List<Chaine>> groupe : parEpg.entrySet()) {
            String cle = groupe.getKey();
            List<Chaine> membres = groupe.getValue();
            if (membres.size() < 2) continue;
            // Nom de base de chaque membre : un seul nom distinct, rien à départager.
            int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(membres, 10));
            // Keys are Chaine objects compared by identity, so two members with identical fields
            // still get separate entries.
            Map<Chaine, String> base = new LinkedHashMap<>(capacite < 16 ? 16 : capacite);
            for (Chaine c : membres) {
                base.put(c, nomBase(c.getNom()));
            }
            if (CollectionUtils.toSet(base.values()).size() < 2) continue;
            // Ancre tirée de l'EpgId : trop courte ou uniquement numérique, on ne tranche pas.
            String ancre = nomDeIdentifiant(cle);
            if (ancre.length() < 3) continue;
            boolean pasQueDesChiffres = false;
            for (int i = 0; i < ancre.length(); i++) {
                if (!Character.isDigit(ancre.charAt(i))) {
                    pasQueDesChiffres = true;
                    break;
                }
            }
            if (!pasQueDesChiffres) continue;
            // Chaînes dont le nom de base est l'ancre : propriétaires du guide.
            List<Chaine> directsAnte = new ArrayList<>();
            for (Chaine c : membres) {
                if (EqualsUtil.areEqual(base.get(c), ancre)) directsAnte.add(c);
            }
            // No member is named after the anchor, so nobody can claim ownership and the group is
            // left untouched.
            if (directsAnte.isEmpty()) continue;
            for (Chaine c : membres) {
                if (EqualsUtil.areEqual(base.get(c), ancre)) continue; // propriétaire : gardé
                String logo = cleLogo(c.getLogo());
                // A non-owner is removed only when both its logo differs from every owner logo and
                // every owner has a logo.
                if (logo.length() == 0) continue; // pas d'empreinte → on épargne
                boolean couvert = false;
                if (!directsAnte.isEmpty()) {
                    for (Chaine a : directsAnte) {
                        // Trace: owner logo "a.png", member logo "b.png" gives not covered, so the
                        // member's id is added. If the owner logo were empty, the member would be
                        // covered and kept.
                        if (cleLogo(a.getLogo()).length() <= 0
                                || EqualsUtil.areEqual(cleLogo(a.getLogo()), logo)) {
                            couvert = true;
                            break;
                        }
                    }
                }
                if (!couvert) {
                    // The result is a set, so an id reached through several groups is listed once.
                    res.add(c.getId());
                }
            }
        }
        return res;
    }

    /** Nom de base : clé de variante du nom (avant '|'), compactée. */
    private String nomBase(String nom) {
        String cle = com.quavolix.app.epg.ChannelVariants.INSTANCE.key(nom);
        // With no '|' the whole key is kept as the default.
        cle = StringUtils.substringBefore(cle, '|', cle);
        return compact(cle);
    }

    /** Ancre d'un EpgId : l'identifiant nu (sans extension), compacté — “TF1.fr” → “tf1”. */
    private String nomDeIdentifiant(String epgId) {
        String s = StringUtils.trim(epgId).toString();
        // Only a final dot plus two or three letters is stripped: "abc.fr" becomes "abc", while
        // "abc.info" keeps its suffix and compacts to "abcinfo".
        s = Pattern.compile("\\.[A-Za-z]{2,3}$").matcher(s).replaceAll("");
        return compact(s);
    }

    /** Sans accents, en minuscules, réduit aux caractères [a-z0-9]. */
    private String compact(String s) {
        // Decomposing and then dropping combining marks keeps accented letters as their base
        // letter. For example, "Été 24!" ends as "ete24" instead of losing the "e".
        String n = Pattern.compile("\\p{M}+").matcher(Normalizer.normalize(s, java.text.Normalizer.Form.NFD)).replaceAll("");
        // Lowercasing must happen before the filter, because uppercase letters would otherwise be
        // discarded by [^a-z0-9].
        n = Pattern.compile("[^a-z0-9]+").matcher(n.toLowerCase(Locale.ROOT)).replaceAll("");
        return n;
    }
}
