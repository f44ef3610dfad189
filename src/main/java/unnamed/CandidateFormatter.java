/*
 * Formats one candidate line of the export of channels without a guide (kind 27).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.epgcore.CandidatGuide;
import com.quavolix.app.epgcore.ChainesSansGuideExport;

public final class CandidateFormatter implements Function1<Object, Object> {
    public final byte kind;

    public CandidateFormatter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object candidat) {
        return ChainesSansGuideExport.ligneCandidat((CandidatGuide) candidat);
    }
}
