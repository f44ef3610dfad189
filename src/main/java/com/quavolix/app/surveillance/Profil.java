/*
 * Describes how playback surveillance is tuned for one kind of content: a name, an ordered list of
 * wait steps, and healthy, low-reserve and byte-silence durations in milliseconds. DefaultImpls
 * gives the same step lookup as a static helper taking the profile.
 */
package com.quavolix.app.surveillance;

import unnamed.ArrayUtilsBase;

public interface Profil {

    /** Attente du palier donné, ou null au-delà du dernier palier. */
    public abstract Long attente(int index);

    public abstract long[] getAttentesMs();

    public abstract String getNom();

    public abstract long getReserveBasseMs();

    public abstract long getSainMs();

    public abstract long getSilenceOctetsMs();

    final class DefaultImpls {
        @Deprecated
        public static Long attente(Profil profil, int index) {
            return ArrayUtilsBase.longOrNull(profil.getAttentesMs(), index);
        }
    }
}
