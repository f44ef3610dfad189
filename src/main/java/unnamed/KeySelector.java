/*
 * Each instance is built with one kind and, on every invoke, passes its argument to one static key
 * function and returns that key. Kinds 5 and 6 serve two callers and pick the function by whether
 * the argument is an EmissionTrouvee.
 */
package unnamed;

import com.quavolix.app.epgcore.EpgSiblings;
import com.quavolix.app.recherche.EmissionTrouvee;
import com.quavolix.app.recherche.EmissionsGuide;
import com.quavolix.app.ui.looping.accueil.RegleAccueilLooping;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/** The sort and duplicate keys of several lists, told apart by their kind; each hands on to its owner. */
public final class KeySelector implements Function1 {
    /**
     * Fixed at construction, and only 3, 4, 5, 6, 24 and 25 are handled.
     */
    private final byte kind;

    public KeySelector(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (this.kind) {
            case 3:
                return RegleAccueilLooping.cleFilm((RegleAccueilLooping.Element) value);
            case 4:
                return RegleAccueilLooping.cleChaine((RegleAccueilLooping.Element) value);
            case 5:
                // Found programmes: those on air first.
                return value instanceof EmissionTrouvee ? EmissionsGuide.notLiveKey((EmissionTrouvee) value)
                        : RegleAccueilLooping.cleSerie((RegleAccueilLooping.Element) value);
            // Same split as kind 5: an EmissionTrouvee gives its start key, and anything else is
            // cast to a home-loop element.
            case 6:
                return value instanceof EmissionTrouvee ? EmissionsGuide.startKey((EmissionTrouvee) value)
                        : RegleAccueilLooping.cleHistorique((RegleAccueilLooping.Element) value);
            // The argument must be a kotlin Pair, or the cast throws ClassCastException.
            case 24:
                return EpgSiblings.parQualite((Pair) value);
            case 25:
                return EpgSiblings.parNom((Pair) value);
            // An unknown kind is not caught at construction; it fails on the first call.
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
