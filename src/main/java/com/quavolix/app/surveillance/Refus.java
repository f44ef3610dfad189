/*
 * Tests membership in a fixed set of HTTP status codes; a null code counts as no refusal. This set
 * includes 401, which the RegleRefus set does not.
 */
package com.quavolix.app.surveillance;

import java.util.Set;

import unnamed.SetOps;

/** Les codes HTTP traités comme un refus du serveur plutôt qu'une panne. */
public final class Refus {

    public static final Refus INSTANCE = new Refus();

    private Refus() {
    }

    public static final Set<Integer> CODES = SetOps.setOf(new Integer[]{
            401, 403, 429, 456, 458, 503, 509});

    public static final boolean estUnRefus(Integer code) {
        return code != null && CODES.contains(code);
    }

    public static final Set<Integer> getCODES() {
        return CODES;
    }
}
