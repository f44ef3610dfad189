/*
 * Immutable description of one item to send to a receiver: type, stream address, start in
 * milliseconds, display texts, audio language, ids and container format. depuis derives a copy
 * that differs only in its start. Type pairs a code, searched by deCode, with a separate resume
 * key.
 */
package com.quavolix.app.cast;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;

public final class Envoi {
    private final String adresse;
    private final long departMs;
    private final String format;
    private final String id;
    private final String image;
    private final String langueSon;
    private final String parent;
    private final String sousTitre;
    private final String titre;
    private final Type type;

    public Envoi(Type type, String adresse, long departMs, String titre, String str, String str2, String langueSon, String id, String parent, String format) {
        this.type = type;
        this.adresse = adresse;
        this.departMs = departMs;
        this.titre = titre;
        this.sousTitre = str;
        this.image = str2;
        this.langueSon = langueSon;
        this.id = id;
        this.parent = parent;
        this.format = format;
    }

    public final Envoi depuis(long j) {
        // A negative start is clamped to 0. For example, depuis(-500) starts at 0, while
        // depuis(90000) starts at 90000.
        return new Envoi(this.type, this.adresse, j >= 0 ? j : 0, this.titre, this.sousTitre, this.image, this.langueSon, this.id, this.parent, this.format);
    }

    public final String getAdresse() {
        return this.adresse;
    }

    public final long getDepartMs() {
        return this.departMs;
    }

    public final boolean getDirect() {
        return this.type == Type.DIRECT;
    }

    public final String getFormat() {
        return this.format;
    }

    public final String getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getLangueSon() {
        return this.langueSon;
    }

    public final String getParent() {
        return this.parent;
    }

    public final String getSousTitre() {
        return this.sousTitre;
    }

    public final String getTitre() {
        return this.titre;
    }

    public final Type getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Shows only the type code and the format, leaving out the address, the texts and the ids.
        return "Envoi(" + this.type.getCode() + ", format=" + this.format + ")";
    }

    public enum Type {
        FILM("film", "MOVIE"),
        EPISODE("episode", "EPISODE"),
        DIRECT("direct", "LIVE");

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());
        public static final Companion Companion = new Companion(null);
        private final String code;
        private final String cleReprise;

        public static EnumEntries getEntries() {
            return ENTRIES;
        }

        Type(String str, String str2) {
            this.code = str;
            this.cleReprise = str2;
        }

        public final String getCleReprise() {
            return this.cleReprise;
        }

        public final String getCode() {
            return this.code;
        }

        /** The type of a code, as Companion.deCode finds it (for Kotlin callers). */
        public static Type deCode(String str) {
            return Companion.deCode(str);
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker defaultArgsMarker) {
                this();
            }

            private Companion() {
            }

            /**
             * Linear scan over the values that returns null when no code matches. For example,
             * deCode("film") gives FILM, but deCode("MOVIE") gives null because cleReprise is
             * never searched.
             */
            public final Type deCode(String str) {
                for (Type type : Type.values()) {
                    if (EqualsUtil.areEqual(type.getCode(), str)) {
                        return type;
                    }
                }
                return null;
            }
        }
    }
}
