/*
 * Flags database access made from the main thread. It captures the calling stack, reduces it to a
 * location string through RegleBaseSurEcran, and reports each location through Erreurs at most
 * once per AppDatabase instance.
 */
package com.quavolix.app.data;

import android.os.Looper;

import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.EqualsUtil;

/**
 * Signale, une seule fois par endroit du code, un accès à la base depuis le fil de l'écran.
 * Le signalement ne change pas le déroulement de l'accès.
 */
public final class RegleBaseSurEcranKt {
    public static final void garderEcran(final AppDatabase database) {
        database.getClass();
        // On a thread without a Looper, myLooper returns null, which never equals the main looper,
        // so the whole check is skipped.
        if (EqualsUtil.areEqual(
                Looper.myLooper(),
                Looper.getMainLooper()
        )) {
            // The stack is captured at construction, so its first frame lies inside this method.
            // The frames are then turned into class-and-method pairs for endroit.
            final BaseSurEcran trace = new BaseSurEcran();
            final RegleBaseSurEcran regle = RegleBaseSurEcran.INSTANCE;
            final StackTraceElement[] frames = trace.getStackTrace();
            frames.getClass();
            final ArrayList<RegleBaseSurEcran.Appel> appels = new ArrayList<>(frames.length);
            for (final StackTraceElement frame : frames) {
                appels.add(new RegleBaseSurEcran.Appel(
                        Objects.requireNonNull(frame.getClassName()),
                        Objects.requireNonNull(frame.getMethodName())
                ));
            }
            final String endroit = regle.endroit(appels);
            final RegleBaseSurEcran regle2 = RegleBaseSurEcran.INSTANCE;
            final ConcurrentHashMap.KeySetView<String, Boolean> signales =
                    database.getSurEcranSignales$app();
            signales.getClass();
            if (regle2.aSignaler(true, endroit, signales)) {
                final ConcurrentHashMap.KeySetView<String, Boolean> signales2 =
                        database.getSurEcranSignales$app();
                endroit.getClass();
                // add returns false when the location is already in the shared set, so a location
                // is noted only once even if aSignaler accepts it again.
                if (signales2.add(endroit)) {
                    Erreurs.INSTANCE.noter("base", "accès sur le fil de l'écran : " + endroit, trace);
                }
            }
        }
    }
}
