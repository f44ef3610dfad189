package unnamed;

import com.quavolix.app.moteur2.CadenceMoteur2;

import kotlin.jvm.functions.Function0;

/** A yes/no reading of the engine 2 frame-rate link (22: CadenceMoteur2.accesEstPrioritaire, 23: accesEstSuspendu). */
public final class MeasureFunction implements Function0<Object> {
    private final byte genre;

    public MeasureFunction(byte genre) {
        this.genre = genre;
    }

    @Override
    public Object invoke() {
        switch (genre) {
            case 22:
                return CadenceMoteur2.accesEstPrioritaire();
            case 23:
                return CadenceMoteur2.accesEstSuspendu();
            default:
                throw new IllegalStateException("genre " + genre);
        }
    }
}
