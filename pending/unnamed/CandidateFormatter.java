/*
 * Formats one candidate line of the export of channels without a guide (kind 27).
 */
package unnamed;

import com.quavolix.app.epgcore.CandidatGuide;
import com.quavolix.app.epgcore.ChainesSansGuideExport;

public final class CandidateFormatter implements ActionCallback {
    public final byte kind;

    public CandidateFormatter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object candidat) {
        return ChainesSansGuideExport.ligneCandidat((CandidatGuide) candidat);
    }
}
