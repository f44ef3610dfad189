/*
 * Stores per-source choices about countries and families as JSON string arrays in one shared
 * preference file, keyed by source, screen scope and kind of choice. Every writer reads the
 * current set, changes it and rewrites the whole array through ecrire. Every reader goes through
 * lire, which turns a missing or unreadable value into null. The public getters then turn null
 * into an empty set, except vues, which keeps null to mean the panel has never recorded anything.
 */
package com.quavolix.app.paysfamilles;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.profils.Profils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;

import unnamed.CollectionUtils;
import unnamed.EmptySets;
import unnamed.Failure;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.Result;
import unnamed.SetOps;
import unnamed.ThemeColors;

/** `ChoixPaysFamilles` — les choix des pays et des familles, gardés
 *  par source et par portée (la portée est fournie par l'écran). */
public final class ChoixPaysFamilles {

    /**
     * Part of every key, so the same source keeps separate choices under each scope.
     */
    private final String portee;
    private final SharedPreferences prefs;

    // `decide(source)` — vrai dès qu'une décision sur les pays a été
    //  enregistrée pour cette source.
    public final boolean decide(String sourceId) {
        // Only the presence of the key counts, so saving an empty set of removed countries through
        // enregistrerDecisions still marks the source as decided, while decisionFamille never
        // does.
        return prefs.contains(cle(sourceId, "pays_enleves"));
    }

    // `decisionFamille(source, famille, enlevee)` — masque ou réaffiche
    //  une famille pour cette source.
    public final void decisionFamille(String sourceId, String codeFamille,
                                      boolean enlevee) {
        // Read-modify-write of the whole set; masking a family that is already masked, or showing
        // one that is not masked, rewrites an unchanged set.
        Set<String> actuel = famillesMasquees(sourceId);
        ecrire(sourceId, "familles_masquees",
                enlevee ? SetOps.plus(actuel, codeFamille)
                        : SetOps.minus(actuel, codeFamille));
    }

    /** `enregistrerDecisions(...)` — les pays enlevés et les familles
     *  masquées sauvegardés d'un coup. */
    public final void enregistrerDecisions(String sourceId,
                                           Set<String> paysEnleves,
                                           Set<String> famillesMasquees) {
        ecrire(sourceId, "pays_enleves", paysEnleves);
        ecrire(sourceId, "familles_masquees", famillesMasquees);
    }

    // `famillesMasquees(source)` — les familles masquées pour cette
    //  source ; aucune si rien n'a été masqué.
    public final Set<String> famillesMasquees(String sourceId) {
        Set<String> lu = lire(sourceId, "familles_masquees");
        return lu == null ? EmptySets.EMPTY : lu;
    }

    /** `noterReaffichee(source, nom)` — ajoute une rubrique réaffichée,
     *  si elle n'y est pas déjà. */
    public final void noterReaffichee(String sourceId, String nom) {
        Set<String> actuel = reaffichees(sourceId);
        // Skips the write when the name is already present, leaving the stored array untouched.
        if (!actuel.contains(nom)) {
            ecrire(sourceId, "reaffichees", SetOps.plus(actuel, nom));
        }
    }

    /** `noterVues(source, noms)` — ajoute les rubriques montrées par le
     *  panneau ; une liste vide n'écrit rien quand des vues sont déjà
     *  enregistrées. */
    public final void noterVues(String sourceId, Collection<String> noms) {
        // The first call, even with no names, stores an empty array so that vues stops returning
        // null; later empty calls write nothing.
        if (noms.isEmpty() && vues(sourceId) != null) {
            return;
        }
        Set<String> actuel = vues(sourceId);
        ecrire(sourceId, "vues",
                SetOps.plus(actuel == null ? EmptySets.EMPTY : actuel, noms));
    }

    // `paysEnleves(source)` — les pays enlevés pour cette source ;
    //  aucun si rien n'a été enlevé.
    public final Set<String> paysEnleves(String sourceId) {
        Set<String> lu = lire(sourceId, "pays_enleves");
        return lu == null ? EmptySets.EMPTY : lu;
    }

    // `reaffichees(source)` — les rubriques réaffichées pour cette
    //  source ; aucune si rien n'a été noté.
    public final Set<String> reaffichees(String sourceId) {
        Set<String> lu = lire(sourceId, "reaffichees");
        return lu == null ? EmptySets.EMPTY : lu;
    }

    /** `vues(source)` — les rubriques montrées par le panneau pour
     *  cette source, ou `null` si rien n'a encore été noté. */
    public final Set<String> vues(String sourceId) {
        return lire(sourceId, "vues");
    }

    /** `cle(source, suffixe)` — la clé de préférence d'un choix pour
     *  une source. */
    private String cle(String sourceId, String suffixe) {
        // Keys are built from the source, the scope and the suffix with separators, so each kind
        // of choice has its own entry per source and scope.
        return ThemeColors.concat(sourceId, "|", portee, "|paysfamilles|", suffixe);
    }

    /** `lire(source, suffixe)` — la liste du JSON, ou `null` quand
     *  rien n'est enregistré ; une préférence illisible passe pour
     *  rien. */
    private Set<String> lire(String sourceId, String suffixe) {
        String brut = prefs.getString(cle(sourceId, suffixe), null);
        if (brut == null) {
            return null;
        }
        Object lu;
        try {
            JSONArray tableau = new JSONArray(brut);
            IntRange intervalle = MathUtils.until(0, tableau.length());
            ArrayList<String> versListe = new ArrayList<>(IterableUtils.collectionSizeOrDefault(intervalle, 10));
            IntIterator iterateur = intervalle.iterator();
            while (iterateur.hasNext()) {
                // Items are read in index order into a list and then turned into a set, so
                // duplicates in the stored array collapse.
                versListe.add(tableau.getString(iterateur.nextInt()));
            }
            lu = CollectionUtils.toSet(versListe);
        } catch (Throwable erreur) {
            // Any parse error is captured as a Failure instead of propagating, so a corrupted
            // entry is logged and then read as nothing recorded.
            lu = new Failure(erreur);
        }
        Throwable erreur = Result.exceptionOrNull(lu);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("paysfamilles", "lire les choix des pays et des familles", erreur);
        }
        return (Set<String>) (lu instanceof Failure ? null : lu);
    }

    /** `ecrire(source, suffixe, valeurs)` — la liste en JSON. */
    private void ecrire(String sourceId, String suffixe,
                        Set<String> valeurs) {
        // Each write replaces the whole array; apply() makes the new value visible to lire at
        // once.
        prefs.edit().putString(cle(sourceId, suffixe),
                new JSONArray(CollectionUtils.toList(valeurs)).toString()).apply();
    }

    public ChoixPaysFamilles(Context contexte, String portee) {
        this.portee = portee;
        // All instances share this preference file, and the key layout from cle keeps scopes and
        // sources apart.
        this.prefs = Profils.INSTANCE.prefs(contexte.getApplicationContext(), "quavolix_tv_organization");
    }
}
