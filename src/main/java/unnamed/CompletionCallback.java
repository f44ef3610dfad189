/*
 * End of the films' completion pass: its tallies go on to the series pass.
 */
package unnamed;

import com.quavolix.app.hote.CompletionPleineKt;

import kotlin.jvm.functions.Function3;

public final class CompletionCallback implements Function3 {
    public final CompletionPleineFunction suite;
    public final byte kind;

    public CompletionCallback(CompletionPleineFunction suite, byte kind) {
        this.suite = suite;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object faites, Object films, Object duree) {
        return CompletionPleineKt.notifierChiffresFilms(suite, (Integer) faites, (Integer) films, (Long) duree);
    }
}
