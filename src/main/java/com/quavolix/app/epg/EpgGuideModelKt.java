/*
 * Answers two guide queries over a programme list: which programme is airing at a given instant,
 * and which programmes overlap a day window, ordered by start. Both queries read a programme only
 * through its boxed start and stop millisecond values.
 */
package com.quavolix.app.epg;

import com.quavolix.app.tv.EpgTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.TimeWindow;
import unnamed.MediaUtil;

public final class EpgGuideModelKt {

    public static final EpgGuideProgram programmeEnCours(List<EpgGuideProgram> list, long now) {
        // EpgTime.enCours does the search; this method only supplies the two key functions that
        // read start and stop from each programme.
        return EpgTime.INSTANCE.enCours(list, now, program -> startKey(program), program -> stopKey(program));
    }

    private static final Long startKey(EpgGuideProgram epgGuideProgram) {
        return epgGuideProgram.getStartMillis();
    }

    private static final Long stopKey(EpgGuideProgram epgGuideProgram) {
        return epgGuideProgram.getStopMillis();
    }

    public static final List<EpgGuideProgram> programmesDuJour(List<EpgGuideProgram> list, TimeWindow jour) {
        Collection<EpgGuideProgram> destination = new ArrayList<>();
        Iterator<EpgGuideProgram> it = list.iterator();
        while (it.hasNext()) {
            EpgGuideProgram program = it.next();
            // The day window is inclusive of its last millisecond
            if (EpgTime.INSTANCE.chevauche(program.getStartMillis(), program.getStopMillis(), jour.debut, jour.fin + 1L)) {
                destination.add(program);
            }
        }
        // Filtering comes before sorting, so only the kept programmes are sorted, and the shown
        // code never modifies the input list.
        return CollectionUtils.sortedWith(destination, new Comparator<EpgGuideProgram>() {
            @Override
            public final int compare(EpgGuideProgram first, EpgGuideProgram second) {
                return MediaUtil.compareValues(first.getStartMillis(), second.getStartMillis());
            }
        });
    }
}
