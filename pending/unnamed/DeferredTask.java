/*
 * Binds the arguments of one of two calls into a no-argument Function0 to be run later. Each
 * constructor sets kind to 0 or 1 and stores three objects plus two longs. invoke() casts the
 * objects back and returns the result of ConstructionIndex.finishBuild for kind 0, or of
 * MiseAJourDemarrageKt.shouldAbortBootstrap for any other value. The objects' types differ by
 * kind, so first, second and third must be read with the casts that match the constructor used.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.hote.MiseAJourDemarrageKt;
import com.quavolix.app.recherche.ConstructionIndex;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Function0 {
    // Selects which of the two deferred calls invoke() performs.
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Both variants pass the same two longs, sinceMillis here and untilMillis in endTime, but in
     * different argument positions.
     */
    public final long startTime;
    public final long endTime;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ConstructionIndex indexer = (ConstructionIndex) this.first;
                String targetLang = (String) this.second;
                BoolBox flag = (BoolBox) this.third;
                // The two times sit between the target language and the flag, matching
                // finishBuild's parameter order.
                return ConstructionIndex.finishBuild(indexer, targetLang, this.startTime, this.endTime, flag);
            default:
                AtomicBoolean flag2 = (AtomicBoolean) this.first;
                MainActivity activity = (MainActivity) this.second;
                ConnectionProfile profile = (ConnectionProfile) this.third;
                // For this call the start time goes third and the end time last, with the profile
                // between them.
                return MiseAJourDemarrageKt.shouldAbortBootstrap(flag2, activity, this.startTime, profile, this.endTime);
        }
    }

    public DeferredTask(ConstructionIndex indexer, String targetLang, long sinceMillis, long untilMillis, BoolBox flag) {
        this.kind = (byte) 0;
        this.first = indexer;
        this.second = targetLang;
        this.startTime = sinceMillis;
        this.endTime = untilMillis;
        this.third = flag;
    }

    /**
     * The profile arrives between the two times, yet it is still stored in third like the kind 0
     * flag.
     */
    public DeferredTask(AtomicBoolean flag, MainActivity activity, long sinceMillis, ConnectionProfile profile, long untilMillis) {
        this.kind = (byte) 1;
        this.first = flag;
        this.second = activity;
        this.startTime = sinceMillis;
        this.third = profile;
        this.endTime = untilMillis;
    }
}
