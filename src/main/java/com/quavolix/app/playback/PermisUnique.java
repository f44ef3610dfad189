package com.quavolix.app.playback;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds at most one value. retirer takes it and clears it in one atomic step, so only one caller
 * can obtain a given permit.
 */
public final class PermisUnique<T> {
    private final AtomicReference<T> pose = new AtomicReference<>(null);

    /**
     * A non-null value is required, and it replaces any value already held.
     */
    public void poser(T permis) {
        permis.getClass();
        pose.set(permis);
    }

    public T retirer() { return pose.getAndSet(null); }

    public boolean estPose() { return pose.get() != null; }
}
