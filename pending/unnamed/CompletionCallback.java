/*
 * End of the films' completion pass: its tallies go on to the series pass.
 */
package unnamed;

import com.quavolix.app.hote.CompletionPleineKt;

import kotlin.jvm.functions.Function3;

public final class CompletionCallback implements Function3<Integer, Integer, Long, Object> {
    public final CompletionPleineFunction suite;
    public final byte kind;

    public CompletionCallback(CompletionPleineFunction suite, byte kind) {
        this.suite = suite;
        this.kind = kind;
    }

    @Override
    public Object invoke(Integer faites, Integer films, Long duree) {
        return CompletionPleineKt.notifierChiffresFilms(suite, faites, films, duree);
    }
}
