/*
 * A Function0 for a default value of the guide magazine's views: kind 22 is the photo's default
 * failure handler, which does nothing.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.quavolix.app.guidemagazine.PhotoMagazine;

public final class ClickActionAdapter implements Function0<Object> {
    public final byte kind;

    public ClickActionAdapter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return PhotoMagazine.echecParDefaut();
    }
}
