/*
 * Decides whether sending is allowed on this device. It checks for television mode, first in the
 * configuration and then through UiModeManager, and checks whether a touchscreen is present.
 * RegleEnvoiPermis makes the final decision from these two values. Any throwable raised along the
 * way turns the answer into false rather than propagating.
 */
package com.quavolix.app.cast;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import unnamed.Failure;

/** Dit si l'envoi est permis sur cet appareil, d'après le mode téléviseur et l'écran tactile. */
public final class AppareilEnvoi {

    public static final AppareilEnvoi INSTANCE = new AppareilEnvoi();

    private AppareilEnvoi() {}

    /** Renvoie si l'envoi est permis ; toute erreur pendant le contrôle donne false. */
    public static boolean permis(final Context cg) {
        Object result;
        try {
            boolean tv;
            // The configuration is checked first. UiModeManager is asked only when the
            // configuration does not report television. A missing service, or one of another type,
            // counts as not a television.
            if ((cg.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                    != Configuration.UI_MODE_TYPE_TELEVISION) {
                Object service = cg.getSystemService(Context.UI_MODE_SERVICE);
                UiModeManager manager = service instanceof UiModeManager ? (UiModeManager) service : null;
                tv = manager != null
                        && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            } else {
                tv = true;
            }
            boolean ecran =
                    cg.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            result = RegleEnvoiPermis.INSTANCE.permis(tv, ecran);
        } catch (Throwable th) {
            // The caught throwable is wrapped in Failure so that the instanceof test below can tell it
            // apart from a real answer.
            result = new Failure(th);
        }
        Boolean bool = false;
        // Any result that is not a Failure is the Boolean returned by RegleEnvoiPermis.
        return (Boolean) (result instanceof Failure ? bool : result);
    }
}
