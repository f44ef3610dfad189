/*
 * Matches the guide choices of a provider that carry exactly the given channels (kind 5).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.epgcore.internal.ChoixPendantLecture;

import java.util.Set;

/**
 * Tests each guide choice against a provider and a channel set fixed at construction, and boxes
 * the boolean answer because Function1 returns Object.
 */
public final class FiltreDoublon implements Function1<Object, Object> {
    public final String fournisseur;
    public final Set chainesCourantes;
    public final byte kind;

    public FiltreDoublon(String fournisseur, Set chainesCourantes, byte kind) {
        this.fournisseur = fournisseur;
        this.chainesCourantes = chainesCourantes;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object choix) {
        // A value that is not a ChoixPendantLecture.Choix fails the cast with ClassCastException.
        return Boolean.valueOf(ChoixPendantLecture.correspondDoublon(fournisseur, chainesCourantes,
                (ChoixPendantLecture.Choix) choix));
    }
}
