/*
 * Function reference that lets TmdbClient read resteMs from the captured LimiteEtapeTmdb, with the
 * result boxed as a Long.
 */
package com.quavolix.app.metadata;

import kotlin.jvm.functions.Function0;
import unnamed.FunctionReferenceBase;

final class ResteMsReference extends FunctionReferenceBase implements Function0 {
    public ResteMsReference(Object receiver) {
        super(0, receiver, LimiteEtapeTmdb.class, "resteMs", "resteMs()J", 0);
    }

    @Override
    public final Long invoke() {
        return Long.valueOf(((LimiteEtapeTmdb) this.receiver).resteMs());
    }
}
