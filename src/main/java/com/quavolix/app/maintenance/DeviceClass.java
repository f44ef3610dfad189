/*
 * Classifies the device as weak or normal from total memory, core count and the system's low-RAM
 * flag, and builds a short French summary of those figures. isLowEnd runs the measurement on its
 * first call only and keeps the answer in a static field shared by every caller, so later calls
 * ignore the context they pass. A measurement failure is recorded through Erreurs and counts as a
 * normal device.
 */
package com.quavolix.app.maintenance;

import android.app.ActivityManager;
import android.content.Context;

import com.quavolix.app.messages.Erreurs;

import java.util.Locale;

import unnamed.Failure;
import unnamed.Result;

/**
 * Détecte les Android TV modestes (peu de mémoire, peu de cœurs ou appareil
 * déclaré à faible RAM) pour décider du "mode économe".
 *
 * <p>{@link #isLowEnd(Context)} mesure la première fois puis relit la valeur
 * mémorisée. Si la mesure échoue, l'erreur est notée et l'appareil est
 * considéré comme normal ; ce résultat est lui aussi mémorisé.
 */
public final class DeviceClass {

    /** En deçà de 2,5 Go on parle de poste modeste. */
    private static final double LOW_MEMORY_GB = 2.5;
    /**
     * Null until the first isLowEnd call finishes; from then on it holds the answer for the life
     * of the process.
     */
    private static volatile Boolean cached;
    public static volatile String summary = "";

    /** Instance unique. */
    public static final DeviceClass INSTANCE = new DeviceClass();

    private DeviceClass() { }

    private static boolean detect(final Context context) {
        Object attempt;
        try {
            final Object service = context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            final ActivityManager manager = (ActivityManager) service;
            final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            // totalMem is in bytes, and dividing by 2^30 gives gibibytes. Example: 2 147 483 648
            // bytes gives 2.0, which is below 2.5, so the device counts as weak even with eight
            // cores.
            final double gigabytes = memory.totalMem / 1_073_741_824.0;
            final int cores = Runtime.getRuntime().availableProcessors();
            final boolean isLowEnd = manager.isLowRamDevice() || gigabytes < LOW_MEMORY_GB || cores <= 2;
            final String modeEconomique = isLowEnd
                ? "TV peu puissante : mode économe"
                : "mode normal";
            // Locale.FRANCE gives a decimal comma, e.g. "mémoire 2,0 Go · 4 cœurs · TV peu
            // puissante : mode économe". The summary is written only after every figure has been
            // read, so on failure it keeps its previous value.
            summary = String.format(Locale.FRANCE, "mémoire %.1f Go · %d cœurs · %s",
                Double.valueOf(gigabytes), Integer.valueOf(cores), modeEconomique);
            attempt = Boolean.valueOf(isLowEnd);
        } catch (final Throwable failure) {
            attempt = new Failure(failure);
        }
        final Throwable error = Result.exceptionOrNull(attempt);
        if (error != null) {
            Erreurs.INSTANCE.noter("maintenance", "mesurer la puissance de la TV", error);
        }
        Boolean isLowEnd = Boolean.FALSE;
        if (!(attempt instanceof Failure)) {
            isLowEnd = (Boolean) attempt;
        }
        return isLowEnd;
    }

    /** Résumé lisible de la classe d'appareil mesurée. */
    public static String getSummary() {
        return summary;
    }

    /** True on weaker devices; measured once, then the stored result is returned. */
    public static boolean isLowEnd(final Context context) {
        Boolean cachedValue = cached;
        if (cachedValue != null) {
            return cachedValue.booleanValue();
        }
        final boolean isLowEnd = detect(context);
        cached = Boolean.valueOf(isLowEnd);
        return isLowEnd;
    }
}
