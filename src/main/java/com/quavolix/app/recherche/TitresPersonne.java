package com.quavolix.app.recherche;

import java.util.ArrayList;
import java.util.List;

import unnamed.EqualsUtil;

/**
 * Filtre de titres par personne, avec la même clé que {@link Normalisation#texte}.
 */
public final class TitresPersonne {

    public static final TitresPersonne INSTANCE = new TitresPersonne();

    private TitresPersonne() {
    }

    /** Clé comparable d'un nom de personne. */
    public String cle(final String nom) {
        return Normalisation.INSTANCE.texte(nom);
    }

    /** Vrai si l'une des personnes du titre a cette clé. */
    public boolean figure(final Trouve trouve, final String cle) {
        if (cle.length() <= 0) {
            return false;
        }
        final List<String> casting = trouve.getPersonnes();
        if (casting != null && casting.isEmpty()) {
            return false;
        }
        for (final String nom : casting) {
            if (EqualsUtil.areEqual(cle(nom), cle)) {
                return true;
            }
        }
        return false;
    }

    /** Garde les titres où cette personne figure, en conservant le tri d'origine. */
    public List<Trouve> filtrer(final List<Trouve> trouves, final String personne) {
        final String cle = cle(personne);
        final ArrayList<Trouve> res = new ArrayList<Trouve>();
        for (final Trouve t : trouves) {
            if (INSTANCE.figure(t, cle)) {
                res.add(t);
            }
        }
        return res;
    }
}
