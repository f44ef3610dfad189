/*
 * Stores the sync mode as strings through a StockageSynchro, both globally and per title. mode()
 * resolves the global value in a fixed order. First comes a one-time forced switch to INTELLIGENT
 * when tunnelNonParDefaut is set. Then comes the stored name, and finally a one-time migration
 * from the older TV setting. Per-title entries use prefixed keys, and null or blank keys are
 * ignored.
 */
package com.quavolix.app.synchroimageson;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.backup.BackupCoordinator;
import com.quavolix.app.settings.SettingsStore;

import java.util.Objects;

import kotlin.jvm.functions.Function0;
import unnamed.ContextLoaderDispatcher;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EqualsUtil;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class ReglageSynchroImageSon {
    /**
     * Supplies the older setting's text; it is read only on the first migration.
     */
    private final Function0 ancienneValeur;
    private final StockageSynchro stockage;
    private final boolean tunnelNonParDefaut;
    public static final String PREFS = "quavolix_synchro_image_son";
    public static final String CLE_MODE = "mode";
    public static final String CLE_MIGRE = "migre";
    public static final String PREFIXE_FILM = "synchro_film_";
    public static final String PREFIXE_ECHEC_AUTO = "synchro_auto_echec_";
    public static final String CLE_TUNNEL_NON = "tunnel_non_par_defaut";
    public static final Companion Companion = new Companion(null);

    public ReglageSynchroImageSon(StockageSynchro stockage, boolean tunnelNonParDefaut, Function0 ancienneValeur) {
        this.stockage = stockage;
        this.tunnelNonParDefaut = tunnelNonParDefaut;
        this.ancienneValeur = ancienneValeur;
    }

    /**
     * When bit 2 of the mask is set, tunnelNonParDefaut is forced to false.
     */
    public ReglageSynchroImageSon(StockageSynchro stockageSynchro, boolean tunnelNonParDefaut, Function0 ancienneValeur, int i, DefaultConstructorMarker defaultArgsMarker) {
        this(stockageSynchro, (i & 2) != 0 ? false : tunnelNonParDefaut, ancienneValeur);
    }

    /**
     * Needs an exact, case-sensitive name match; unknown text gives null instead of throwing.
     */
    private final ModeSynchro valeur(String texte) {
        for (ModeSynchro mode : ModeSynchro.values()) {
            if (EqualsUtil.areEqual(mode.name(), texte)) {
                return mode;
            }
        }
        return null;
    }

    public final ModeSynchro mode() {
        // Runs at most once, since it writes CLE_TUNNEL_NON. It overwrites any stored mode, so a
        // stored TUNNEL becomes INTELLIGENT.
        if (this.tunnelNonParDefaut && this.stockage.lire(CLE_TUNNEL_NON) == null) {
            this.stockage.ecrire(CLE_MODE, ModeSynchro.INTELLIGENT.name());
            this.stockage.ecrire(CLE_MIGRE, "1");
            this.stockage.ecrire(CLE_TUNNEL_NON, "1");
            return ModeSynchro.INTELLIGENT;
        }
        ModeSynchro enregistre = valeur(this.stockage.lire(CLE_MODE));
        if (enregistre != null) {
            return enregistre;
        }
        // Once migrated, a missing or unreadable mode falls back to AUTOMATIQUE instead of
        // migrating again.
        if (this.stockage.lire(CLE_MIGRE) != null) {
            return ModeSynchro.AUTOMATIQUE;
        }
        // First run: the older value is converted and saved, so later calls read it from CLE_MODE.
        ModeSynchro initial = MigrationSynchroTv.INSTANCE.depuis((String) this.ancienneValeur.invoke());
        this.stockage.ecrire(CLE_MODE, initial.name());
        this.stockage.ecrire(CLE_MIGRE, "1");
        return initial;
    }

    public final void choisir(ModeSynchro mode) {
        this.stockage.ecrire(CLE_MODE, mode.name());
        this.stockage.ecrire(CLE_MIGRE, "1");
        // Also marks the forced switch as done, so a later mode() keeps the user's choice.
        if (this.tunnelNonParDefaut) {
            this.stockage.ecrire(CLE_TUNNEL_NON, "1");
        }
    }

    public final ModeSynchro choixFilm(String cle) {
        String it;
        if (cle == null || StringUtils.isBlank(cle) || (it = this.stockage.lire("synchro_film_" + cle)) == null) {
            return null;
        }
        ModeSynchro valeurFilm = valeur(it);
        // A stored AUTOMATIQUE counts as no per-title override, as does an unreadable value.
        return (valeurFilm == null || valeurFilm == ModeSynchro.AUTOMATIQUE) ? null : valeurFilm;
    }

    public final void garderPourFilm(String cle, ModeSynchro mode) {
        if (cle == null || StringUtils.isBlank(cle)) {
            return;
        }
        StockageSynchro stockageSynchro = this.stockage;
        String strY = ThemeColors.concat(PREFIXE_FILM, cle);
        // Null or AUTOMATIQUE removes the per-title key; only AUTOMATIQUE also clears the
        // automatic-failure flag.
        stockageSynchro.ecrire(strY, (mode == null || mode == ModeSynchro.AUTOMATIQUE) ? null : mode.name());
        if (mode == ModeSynchro.AUTOMATIQUE) {
            this.stockage.ecrire(PREFIXE_ECHEC_AUTO + cle, null);
        }
    }

    public final void noterEchecAuto(String cle) {
        if (cle == null || StringUtils.isBlank(cle)) {
            return;
        }
        this.stockage.ecrire(PREFIXE_ECHEC_AUTO + cle, "1");
    }

    public final boolean echecAutoGarde(String cle) {
        // True only when the failure flag exists for a non-blank key.
        return (cle == null || StringUtils.isBlank(cle) || this.stockage.lire(PREFIXE_ECHEC_AUTO + cle) == null) ? false : true;
    }

    public static ReglageSynchroImageSon pour(Context context) { return Companion.pour(context); }
    public static ModeSynchro origine(boolean tunnelNonParDefaut) { return Companion.origine(tunnelNonParDefaut); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public static String synchroTvActuelle(Context context) {
            return synchroTvDeReglage(context);
        }

        private static String synchroTvDeReglage(Context context) {
            // requireNonNull throws when context is null.
            return new SettingsStore(Objects.requireNonNull(context)).synchroTv().name();
        }

        /**
         * Each call builds a new store over the same preferences file and passes
         * tunnelNonParDefaut as true.
         */
        public final ReglageSynchroImageSon pour(Context context) {
            final Context appContext = context.getApplicationContext();
            final SharedPreferences sharedPreferences = appContext.getSharedPreferences("quavolix_synchro_image_son", 0);
            StockageSynchro stockage = new StockageSynchro() {
                @Override
                public String lire(String cle) {
                    return sharedPreferences.getString(cle, null);
                }

                @Override
                public void ecrire(String cle, String valeur) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // A null value removes the key. apply() writes in the background, but reads
                    // through the same SharedPreferences see the change at once.
                    if (valeur == null) {
                        editor.remove(cle);
                    } else {
                        editor.putString(cle, valeur);
                    }
                    editor.apply();
                    // A backup is scheduled on every write, so a first mode() call schedules two
                    // or three.
                    BackupCoordinator.INSTANCE.schedule(appContext);
                }
            };
            return new ReglageSynchroImageSon(stockage, true, new ContextLoaderDispatcher(appContext, (byte) 7));
        }

        public final ModeSynchro origine(boolean tunnelNonParDefaut) {
            if (tunnelNonParDefaut) {
                return ModeSynchro.INTELLIGENT;
            }
            return ModeSynchro.AUTOMATIQUE;
        }

        /**
         * Writes directly with a synchronous commit(), so no backup is scheduled; per-title keys
         * are left untouched.
         */
        public final void remettre(Context context) {
            context.getApplicationContext().getSharedPreferences("quavolix_synchro_image_son", 0).edit()
                    .putString(CLE_MODE, origine(true).name()).putString(CLE_MIGRE, "1")
                    .putString(CLE_TUNNEL_NON, "1").commit();
        }
    }
}
