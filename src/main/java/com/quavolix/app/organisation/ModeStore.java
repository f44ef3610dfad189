/*
 * Persists the chosen list-arranging mode in a dedicated preference file and supplies its
 * on-screen label and explanation. Reading is lazy: when lire finds nothing valid stored, it picks
 * a default from the package's install and update times and saves it. Later reads then return that
 * same mode, even after further updates. ecrire overwrites the same key, and libelle and
 * explication map each constant to a translated string through Tr.
 */
package com.quavolix.app.organisation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.profils.Profils;

import unnamed.ErreurImpossible;

/** `ModeStore` — la lecture et l'écriture du mode d'organisation. */
public final class ModeStore {

    private static final String PREFS = "quavolix_organisation_mode";
    private static final String CLE = "mode";

    /** Marge pour décider qu'une installation est ancienne : la
     *  différence entre la date de mise à jour et celle d'installation
     *  doit dépasser 60 secondes. */
    private static final long DELAI_MISE_A_JOUR_MS = 60000L;

    /** `ModeStore.ecrire(contexte, mode)` — enregistre le mode choisi. */
    public final void ecrire(Context contexte, ModeOrganisation mode) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following lire already sees the new code.
        Profils.INSTANCE.prefs(contexte.getApplicationContext(), PREFS).edit().putString(CLE, mode.getCode()).apply();
    }

    /** `ModeStore.lire(contexte)` — le mode enregistré ; à la première
     *  lecture, le deviner puis le mémoriser : personnalisée sur une
     *  installation déjà mise à jour, intelligente sur une toute
     *  neuve. */
    public static final ModeOrganisation lire(Context contexte) {
        SharedPreferences prefs = Profils.INSTANCE.prefs(contexte.getApplicationContext(), PREFS);
        // An unknown or corrupt stored string yields null here and falls through to guessing,
        // which then overwrites it.
        ModeOrganisation trouve = ModeOrganisation.Companion.depuis(prefs.getString(CLE, null));
        if (trouve != null) {
            return trouve;
        }
        ModeOrganisation vise = installationExistante(contexte)
                ? ModeOrganisation.PERSONNALISEE : ModeOrganisation.INTELLIGENTE;
        // Saving the guess fixes the default; without it, a fresh install would switch from
        // intelligente to personnalisee after its first update.
        prefs.edit().putString(CLE, vise.getCode()).apply();
        return vise;
    }

    /** `installationExistante(contexte)` — une mise à jour a déjà eu
     *  lieu si la date de mise à jour suit franchement celle de
     *  l'installation. Sans date lisible, l'installation passe pour
     *  existante. */
    private static boolean installationExistante(Context contexte) {
        try {
            PackageInfo info = contexte.getPackageManager()
                    .getPackageInfo(contexte.getPackageName(), 0);
            // Example: a fresh install has equal times, difference 0, so this returns false and
            // the mode is intelligente; an update two minutes after install gives 120000 ms, above
            // 60000, so true and personnalisee.
            return (info.lastUpdateTime - info.firstInstallTime) > DELAI_MISE_A_JOUR_MS;
        } catch (Throwable erreur) {
            Erreurs.INSTANCE.noter("organisation", "lire la date d'installation", erreur);
            // Errors are logged and read as an existing install, so the default becomes
            // personnalisee rather than intelligente.
            return true;
        }
    }

    /** `ModeStore.libelle(mode)` — le nom du mode pour l'écran. */
    public final String libelle(ModeOrganisation mode) {
        switch (mode) {
            case INTELLIGENTE:
                return Tr.INSTANCE.t("Organisation intelligente quavoLix");
            case FOURNISSEUR:
                return Tr.INSTANCE.t("Organisation du fournisseur");
            case PERSONNALISEE:
                return Tr.INSTANCE.t("Organisation personnalisée");
        }
        // Only reached for a value that none of the three cases covers; the return after it just
        // gives the method a value on every path.
        ErreurImpossible.throwNoBranch();
        return null;
    }

    /** `ModeStore.explication(mode)` — le petit texte sous le choix. */
    public final String explication(ModeOrganisation mode) {
        switch (mode) {
            case INTELLIGENTE:
                return Tr.INSTANCE.t("Catégories claires pour les films et les séries, calculées en arrière-plan ; la TV garde les rubriques du fournisseur. Vos choix de la page Organisation passent toujours avant.");
            case FOURNISSEUR:
                return Tr.INSTANCE.t("Exactement comme chez votre fournisseur, sans rien changer (vos choix de la page Organisation sont mis de côté, pas effacés).");
            case PERSONNALISEE:
                return Tr.INSTANCE.t("Comme avant : les listes spéciales d'quavoLix et vos choix de la page Organisation (ordre, noms, masquages).");
        }
        ErreurImpossible.throwNoBranch();
        return null;
    }

    private ModeStore() {
    }

    public static final ModeStore INSTANCE = new ModeStore();
}
