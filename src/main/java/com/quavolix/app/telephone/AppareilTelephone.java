/*
 * Decides at startup whether the device is a phone and which home screen it should get.
 * estTelephone reads the TV mode, whether there is a touchscreen and the smallest screen width
 * from the Android configuration, then hands these facts to RegleAppareilTelephone. ecran wraps
 * that check so that any failure is logged and treated as "not a phone". activite and
 * ouvrirSiTelephone turn the chosen screen into an activity class or a redirect.
 */
package com.quavolix.app.telephone;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.quavolix.app.MainActivity;
import com.quavolix.app.messages.Erreurs;

import unnamed.Failure;
import unnamed.ResultUtils;

/**
 * Reconnaît un vrai téléphone et choisit l'écran qui lui revient, tranché par la fonction pure
 * [RegleAppareilTelephone].
 */
public final class AppareilTelephone {

    public static final AppareilTelephone INSTANCE = new AppareilTelephone();

    private AppareilTelephone() { }

    /** L'écran à brancher pour ce contexte ; une erreur de détection est notée et vaut « pas un téléphone ». */
    public RegleAppareilTelephone.Ecran ecran(Context context) {
        // Any throwable from detection becomes a Failure, so detection can never stop the
        // app from reaching a screen.
        Object resultat;
        try {
            resultat = estTelephone(context);
        } catch (Throwable erreur) {
            resultat = new Failure(erreur);
        }
        Throwable e = ResultUtils.exceptionOrNull(resultat);
        // A detection failure is logged under "telephone" and does not propagate to the caller.
        if (e != null) Erreurs.INSTANCE.noter("telephone", "reconnaître un téléphone", e);
        // A failure counts as false, so a device whose check throws always gets PRINCIPAL;
        // otherwise the Boolean that estTelephone returned is used.
        boolean telephone = (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
        // The phone interface is always passed as allowed here, so the result depends on detection
        // alone.
        return RegleAppareilTelephone.INSTANCE.ecran(telephone, true);
    }

    /** L'activité d'accueil correspondante. @param context [Context]. */
    public Class<? extends Activity> activite(Context context) {
        return ecran(context) == RegleAppareilTelephone.Ecran.TELEPHONE
                ? TelephoneActivity.class
                : MainActivity.class;
    }

    /** Vrai si cet appareil est un téléphone. */
    public boolean estTelephone(Context context) {
        android.content.res.Configuration configuration =
                context.getResources().getConfiguration();
        // Un téléviseur est reconnu par la configuration ou par le UiModeManager.
        boolean modeTele = (configuration.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        if (!modeTele) {
            // This is a second chance to detect a television when the configuration's uiMode does
            // not report one; if the service is missing or has another type, the device counts as
            // not a TV.
            Object service = context.getSystemService(Context.UI_MODE_SERVICE);
            UiModeManager manager = service instanceof UiModeManager ? (UiModeManager) service : null;
            modeTele = manager != null
                    && manager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        }
        boolean tactile = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // For example, a touchscreen with no TV mode and smallestScreenWidthDp 411 gives true, and
        // the same device at 800 dp gives false.
        return RegleAppareilTelephone.INSTANCE.estTelephone(
                modeTele, tactile, configuration.smallestScreenWidthDp);
    }

    /** Sur un téléphone, ouvre l'activité téléphone et ferme l'activité courante. */
    public boolean ouvrirSiTelephone(Activity activity) {
        // Returns false with no side effect on any non-phone screen, so callers simply continue
        // with the current activity.
        if (ecran(activity) != RegleAppareilTelephone.Ecran.TELEPHONE) return false;
        activity.startActivity(new Intent(activity, TelephoneActivity.class));
        // Finishing the current activity drops it from the back stack, so Back from the phone UI
        // does not return to it.
        activity.finish();
        return true;
    }
}
