/*
 * Holds an optional lower and upper channel bound for a SQL query. condition emits the
 * placeholders and args the matching values, so both must come from the same instance and be used
 * together.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

import unnamed.ArrayUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * La plage de chaînes d'une requête — borne basse incluse, borne haute
 * exclue ; une borne absente ne limite rien.
 */
public final class Plage {

    public static final Companion Companion;

    /** Sans borne : toutes les chaînes. */
    public static final Plage TOUT;

    private final String de;
    private final String a;

    public Plage(String de, String a) {
        this.de = de;
        this.a = a;
    }

    public final List<Object> args() {
        // The order de then a matches the placeholder order in condition. With only a set, args
        // holds just a and condition gives just " AND canal<?".
        return ArrayUtils.listOfNotNull(new String[]{de, a});
    }

    /** À coller en queue d'une clause qui filtrait déjà. */
    public final String condition() {
        // Each clause starts with " AND", so the caller's WHERE must already contain a condition.
        // TOUT adds no clause.
        return (this.de != null ? " AND canal>=?" : "").concat(this.a != null ? " AND canal<?" : "");
    }

    public final String getA() {
        return this.a;
    }

    public final String getDe() {
        return this.de;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Plage getTOUT() {
            return Plage.TOUT;
        }

        private Companion() {
        }
    }

    static {
        Companion = new Companion(null);
        TOUT = new Plage(null, null);
    }
}
