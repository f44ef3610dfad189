/*
 * Function reference that lets TmdbClient call encore on the captured LimiteEtapeTmdb and get its
 * answer back as a Boolean.
 */
package com.quavolix.app.metadata;

import kotlin.jvm.functions.Function0;
import unnamed.FunctionReferenceBase;

final class EncoreReference extends FunctionReferenceBase implements Function0 {
    public EncoreReference(Object receiver) {
        super(0, receiver, LimiteEtapeTmdb.class, "encore", "encore()Z", 0);
    }

    @Override
    public final Boolean invoke() {
        return ((LimiteEtapeTmdb) this.receiver).encore();
    }
}
