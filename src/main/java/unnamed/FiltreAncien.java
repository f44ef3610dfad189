/*
 * Matches the guide choices of a provider and source numbered up to a given number (kind 1).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.epgcore.internal.ChoixPendantLecture;

public final class FiltreAncien implements Function1<Object, Object> {
    public final String fournisseur;
    public final String source;
    public final long numero;
    public final byte kind;

    public FiltreAncien(String fournisseur, String source, long numero, byte kind) {
        this.fournisseur = fournisseur;
        this.source = source;
        this.numero = numero;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object choix) {
        return Boolean.valueOf(ChoixPendantLecture.correspondAncien(fournisseur, source, numero,
                (ChoixPendantLecture.Choix) choix));
    }
}
