/*
 * Caches names per key in an access-ordered, size-bounded map, valid only for the prefix set they
 * were learned under. Reading with another set returns null; storing with another set clears every
 * name and adopts the new set. Every method locks the instance, because in access order even get
 * reorders the map.
 */
package com.quavolix.app.titres;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import unnamed.EqualsUtil;

// Le nom d'une fiche, valable seulement pour les préfixes avec lesquels il a été appris.
// LinkedHashMap à ordre d'accès : au-delà de la taille, la fiche lue le moins récemment est évincée.
public final class MemoireNoms {
    private final int taille;
    private final LinkedHashMap<String, String> noms;
    private Set<String> appris;   // préfixes d'origine — la clause de validité

    public MemoireNoms(int taille) {
        this.taille = taille;
        noms = new LinkedHashMap<String, String>(256, 0.75F, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry<String, String> entree) {
                // Checked after each put: with taille 2, a third distinct key evicts the one read
                // or written least recently.
                return size() > MemoireNoms.this.taille;
            }
        };
    }

    private boolean memesPrefixes(Set<String> prefixes) {
        Set<String> appris = this.appris;
        return prefixes == appris || EqualsUtil.areEqual(prefixes, appris);
    }

    public final synchronized String lire(String cle, Set<String> prefixes) {
        return memesPrefixes(prefixes) ? noms.get(cle) : null;
    }

    public final synchronized void garder(String cle, Set<String> prefixes, String nom) {
        if (!memesPrefixes(prefixes)) { noms.clear(); appris = prefixes; }
        noms.put(cle, nom);
    }

    public final synchronized int nombre() {
        return noms.size();
    }

    public final synchronized void vider() { noms.clear(); appris = null; }
}
