/*
 * A deferred profile action: invoke() runs one ProfilsGestion operation, selected by kind, on the
 * stored activity, profile and callback, and returns whatever that operation returns. Kinds 0 to 7
 * map in order to supprimerSansCode, supprimerProfil, retirerCode, ajouterCodeProfil, renommer,
 * changerAvatar, protegerProfil and avecCodeAction. Any other kind, 8 included, runs modifierCode.
 */
package unnamed;

import android.app.Activity;

import com.quavolix.app.profils.Profil;
import com.quavolix.app.profils.ProfilsGestion;
import kotlin.jvm.functions.Function0;

public final class ProfileAction implements Function0 {
    public final byte kind;
    public final Activity activity;
    public final Profil profile;
    /**
     * Passed through unchanged to the chosen operation; this class never calls it itself.
     */
    public final Function0 callback;

    public ProfileAction(final Activity activity, final Profil profil, final Function0 callback, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.profile = profil;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // The operation runs again on every invoke() call; no result is cached.
        switch(this.kind) {
            case 0: {
                return ProfilsGestion.supprimerSansCode(this.activity, this.profile, this.callback);
            }
            case 1: {
                return ProfilsGestion.supprimerProfil(this.activity, this.profile, this.callback);
            }
            case 2: {
                return ProfilsGestion.retirerCode(this.activity, this.profile, this.callback);
            }
            case 3: {
                return ProfilsGestion.ajouterCodeProfil(this.activity, this.profile, this.callback);
            }
            case 4: {
                return ProfilsGestion.renommer(this.activity, this.profile, this.callback);
            }
            case 5: {
                return ProfilsGestion.changerAvatar(this.activity, this.profile, this.callback);
            }
            case 6: {
                return ProfilsGestion.protegerProfil(this.activity, this.profile, this.callback);
            }
            case 7: {
                return ProfilsGestion.avecCodeAction(this.activity, this.profile, this.callback);
            }
            default: {
                return ProfilsGestion.modifierCode(this.activity, this.profile, this.callback);
            }
        }
    }
}
