/*
 * A Function1 for the default values of the guide magazine's views: kind 2 is the page book's
 * default swipe handler, which takes the swipe direction.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.guidemagazine.LivreMagazine;

public final class ActionCallbackAdapter implements Function1<Object, Object> {
    public final byte kind;

    public ActionCallbackAdapter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        return LivreMagazine.glisserParDefaut(((Number) argument).intValue());
    }
}
