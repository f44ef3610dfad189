/*
 * Builds and reads the string keys that group guide entries. choix adds the "choix:" prefix and
 * pourLePasse hands the key to StringUtils.removePrefix with that prefix. groupe picks between the raw key and a
 * "v:" key built from epgChaineId, and lue decides which of these forms a key resolves to.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Set;

import unnamed.StringUtils;

public final class ClesGuide {
    public static final String PREFIXE_CHOIX = "choix:";
    public static final String PREFIXE_VARIANTE = "v:";
    public static final ClesGuide INSTANCE = new ClesGuide();

    private ClesGuide() {
    }

    /**
     * Cle d'un choix parmi plusieurs guides.
     */
    public final String choix(String cle) {
        return PREFIXE_CHOIX + cle;
    }

    /**
     * Cle de groupe : pour un flux ayant un identifiant EPG, "v:" suivi de cet identifiant ;
     * sinon la cle elle-meme.
     */
    public final String groupe(String cle, String epgChaineId) {
        // The raw key is kept when StringUtils.startsWith with "stream:" is false, or when StringUtils.isBlank holds for the
        // value StringUtils.substringAfter computes from epgChaineId and '|'. Otherwise the result is "v:" followed by
        // the whole epgChaineId.
        return (!StringUtils.startsWith(cle, "stream:", false) || StringUtils.isBlank(StringUtils.substringAfter(epgChaineId, '|', epgChaineId))) ? cle : PREFIXE_VARIANTE + epgChaineId;
    }

    /**
     * Cle lue : lien si la cle est liee, choix si le groupe a ete choisi,
     * null si la cle est a ignorer, sinon la cle de groupe.
     */
    public final String lue(String cle, String cleGroupe,
            Set<String> liees, Set<String> choisies, Set<String> ignorees) {
        // Order matters: a linked key wins even if its group was chosen, and a chosen group wins
        // over the ignore set. Null therefore comes back only for ignored keys that are neither
        // linked nor in a chosen group.
        if (liees.contains(cle)) {
            return "#lien:" + cle;
        }
        if (choisies.contains(cleGroupe)) {
            return choix(cleGroupe);
        }
        if (ignorees.contains(cle)) {
            return null;
        }
        return cleGroupe;
    }

    /**
     * La cle sans le prefixe de choix.
     */
    public final String pourLePasse(String cle) {
        return StringUtils.removePrefix(cle, PREFIXE_CHOIX);
    }
}
