/*
 * Builds a value for a looping film sheet each time invoke is called. The constructor's argument
 * order sets the kind: (Activity, FicheFilmLooping) gives kind 0, which creates the send button,
 * and (FicheFilmLooping, Activity) gives kind 1, which builds the send request.
 */
package unnamed;

import android.app.Activity;

import com.quavolix.app.ui.looping.fiche.FicheFilmLooping;
import kotlin.jvm.functions.Function0;

/** Supplies a send button or a send request for a looping film sheet, selected by kind. */
public final class FicheLaunchSupplier implements Function0 {
  public final byte kind;
  public final Activity activity;
  public final FicheFilmLooping fiche;

  public FicheLaunchSupplier(Activity activity, FicheFilmLooping ficheFilmLooping) {
    this.kind = 0;
    this.activity = activity;
    this.fiche = ficheFilmLooping;
  }

  public FicheLaunchSupplier(FicheFilmLooping ficheFilmLooping, Activity activity) {
    this.kind = 1;
    this.fiche = ficheFilmLooping;
    this.activity = activity;
  }

  @Override
  public final Object invoke() {
    byte kind = this.kind;
    Activity activity = this.activity;
    FicheFilmLooping ficheFilmLooping = this.fiche;
    switch (kind) {
      case 0:
        return FicheFilmLooping.creerBoutonEnvoi(activity, ficheFilmLooping);
      default:
        return FicheFilmLooping.demandeEnvoiFilm(activity, ficheFilmLooping);
    }
  }
}
