/*
 * Supplies a single-thread executor and a helper that hands a Function0 to it, so tasks given to
 * one executor run one at a time in submission order.
 */
package com.quavolix.app.ui.marvin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;

public final class FilPageMarvinKt {
    public static final ExecutorService filPageMarvin() {
        return Executors.newSingleThreadExecutor();
    }

    public static final void lancerSurFil(ExecutorService executorService, Function0 bloc) {
        try {
            // A RejectedExecutionException comes from execute itself, so the catch covers only
            // submission, not failures inside bloc.
            executorService.execute(() -> lancerSurFil$lambda$0(bloc));
        } catch (RejectedExecutionException unused) {
            // The executor has been shut down; the task is silently dropped.
        }
    }

    private static final void lancerSurFil$lambda$0(Function0 bloc) {
        bloc.invoke();
    }
}
