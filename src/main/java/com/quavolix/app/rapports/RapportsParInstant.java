/*
 * Sort key for PlanEnvoi.decider, which orders ready reports by instant before splitting them into
 * serious and INFO batches.
 */
package com.quavolix.app.rapports;

import java.util.Comparator;

import unnamed.MediaUtil;

// Orders reports by their instant.
public final class RapportsParInstant<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object premier, Object second) {
        return MediaUtil.compareValues(((Rapport) premier).getInstantMs(), ((Rapport) second).getInstantMs());
    }
}
