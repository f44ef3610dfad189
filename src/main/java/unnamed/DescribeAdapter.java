/*
 * Describes one announced audio track of a film sheet (kind 7).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.film.AudioAnnonce;

import org.json.JSONObject;

public final class DescribeAdapter implements Function1<Object, Object> {
    public final byte kind;

    public DescribeAdapter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object piste) {
        return AudioAnnonce.decrirePiste((JSONObject) piste);
    }
}
