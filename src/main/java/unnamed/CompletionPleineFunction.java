/*
 * Captures the rule counters, the activity, a connection profile and a time value, so that a later
 * call with a Triple runs CompletionPleineKt.lancerCompletionSeries with all of them. The argument
 * is cast to Triple, so any other type fails with ClassCastException.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.hote.CompletionPleineKt;
import com.quavolix.app.metadata.RegleCompletionPleine;
import kotlin.jvm.functions.Function1;
import kotlin.Triple;

public final class CompletionPleineFunction implements Function1 {
    public CompletionPleineFunction(RegleCompletionPleine.Chiffres chiffres, MainActivity mainActivity, ConnectionProfile connectionProfile, long j) {
        this.chiffres = chiffres;
        this.activity = mainActivity;
        this.connectionProfile = connectionProfile;
        // Fixed at construction, so every invoke passes the same value however late it runs.
        this.now = j;
    }

    @Override
    public final Object invoke(Object obj) {
        return CompletionPleineKt.lancerCompletionSeries(this.chiffres, this.activity, this.connectionProfile, this.now, (Triple) obj);
    }

    public final RegleCompletionPleine.Chiffres chiffres;
    public final MainActivity activity;
    public final ConnectionProfile connectionProfile;
    public final long now;
}
