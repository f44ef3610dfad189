package unnamed;

import android.graphics.Path;

import com.quavolix.app.ui.looping.RubanLumiere;

import kotlin.jvm.functions.Function2;

/** One of the two ribbon curves for a width and height: kind 16 draws the loop, 17 the plain one. */
public final class ByteIndexedCurve implements Function2<Integer, Integer, Path> {
    private final byte kind;

    public ByteIndexedCurve(byte kind) {
        this.kind = kind;
    }

    @Override
    public Path invoke(Integer largeur, Integer hauteur) {
        return kind == 16 ? RubanLumiere.tracerAvecBoucle(largeur, hauteur) : RubanLumiere.tracerSimple(largeur, hauteur);
    }
}
