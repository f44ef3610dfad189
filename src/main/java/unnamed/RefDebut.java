package unnamed;

import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.marvin.tv.ApercuTvMarvinKt;

import kotlin.jvm.functions.Function1;

/** The start time of a programme, as the TV band reads it. */
public final class RefDebut implements Function1<TvRepository.EpgProgram, Long> {
    public RefDebut(byte kind) {
    }

    @Override
    public Long invoke(TvRepository.EpgProgram programme) {
        return ApercuTvMarvinKt.debutMillis(programme);
    }
}
