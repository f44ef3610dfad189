/*
 * Decides whether the app runs in a reduced mode for low-memory boxes, and flags content that
 * counts as heavy in that mode. detectee(Context) reads the device's total RAM once and caches the
 * answer. actif combines that answer with the user's Reglage from SettingsStore and caches the
 * result until reglageChange clears it. The other helpers treat anything at or above Full HD as
 * heavy for channels, lists and films, and lower a film quality limit to HD when the mode is on.
 * marquer prefixes a label with a red dot.
 */
package com.quavolix.app.petitebox;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.tv.Definition;
import com.quavolix.app.ui.tv.DefinitionFilter;

import java.util.List;
import java.util.Objects;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ErreurImpossible;
import unnamed.Failure;

public final class PetiteBox {
    public static final PetiteBox INSTANCE = new PetiteBox();

    private PetiteBox() {}

    // Réglage utilisateur: automatique (selon la détection), forcé ou désactivé.
    public enum Reglage {
        AUTO,
        OUI,
        NON;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public static final int CIBLE_TAMPON_MS = 20000;
    public static final long DELAI_OUVERTURE_CHAINE_MS = 1200L;
    public static final int OCTETS_TAMPON_MAX = 16777216;

    // RAM totale (1,5 Gio) sous laquelle l'appareil compte comme petite box.
    public static final long SEUIL_RAM_OCTETS = 1_536L * (1L << 20);

    /**
     * This is a static flag that is not persisted, so it starts false again on every process
     * start.
     */
    public static volatile boolean avertissementMontre = false;

    // Caches de session; reglageChange invalide actifCache.
    private static volatile Boolean detecteeCache = null;
    /**
     * detecteeCache is never reset in this class, so RAM is queried at most once per process.
     * Concurrent first calls may each compute a value, but both store the same result.
     */
    private static volatile Boolean actifCache = null;

    public static final boolean getAvertissementMontre() { return avertissementMontre; }

    public static final void setAvertissementMontre(boolean valeur) {
        avertissementMontre = valeur;
    }

    /**
     * A null definition is never heavy. FULL_HD itself and every higher rank count as heavy.
     */
    private static boolean lourde(Definition d) {
        return d != null && d.getRank() >= Definition.FULL_HD.getRank();
    }

    // N'importe quelle 1080p ou plus est lourde.
    public static final boolean qualiteLourde(FilmRepository.VideoQuality quality) {
        return quality.getRank() >= FilmRepository.VideoQuality.FULL_HD.getRank();
    }

    /**
     * Any Throwable while reading memory info, such as a null service or a failed cast, ends as
     * false. That false is cached like a real result, so a failed read is not retried.
     */
    public static final boolean detectee(Context context) {
        context.getClass();
        Boolean memo = detecteeCache;
        if (memo != null) {
            return memo;
        }
        Object essai;
        try {
            Object systemService = context.getApplicationContext().getSystemService("activity");
            systemService.getClass();
            ActivityManager activityManager = (ActivityManager) systemService;
            ActivityManager.MemoryInfo infosMemoire = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(infosMemoire);
            essai = detectee(infosMemoire.totalMem);
        } catch (Throwable erreur) {
            essai = new Failure(erreur);
        }
        // A Failure stands for a thrown error. It is mapped to FALSE so that failed detection
        // leaves the normal mode in place.
        Boolean decouverte = (Boolean) (essai instanceof Failure ? Boolean.FALSE : essai);
        detecteeCache = decouverte;
        return decouverte;
    }

    /**
     * A RAM value of zero or below is treated as unknown, not as small. Example: the threshold is
     * 1,610,612,736 bytes, so 1,073,741,824 (1 GiB) gives true and 2,147,483,648 (2 GiB) gives
     * false.
     */
    public static final boolean detectee(long ram) {
        return 1 <= ram && ram < SEUIL_RAM_OCTETS;
    }

    /**
     * The setting is read from SettingsStore only on the first call. After the user changes it,
     * reglageChange must run, or the old cached result keeps being returned.
     */
    public static final boolean actif(Context context) {
        context.getClass();
        Boolean memo = actifCache;
        if (memo != null) {
            return memo;
        }
        Context applicationContext = Objects.requireNonNull(context.getApplicationContext());

        Boolean resultat = Boolean.valueOf(actifSelon(
                new SettingsStore(applicationContext).petiteBoxReglage(),
                detectee(context)
        ));
        actifCache = resultat;
        return resultat;
    }

    /**
     * This has no side effects and no cache, so it can be checked with plain values. For example,
     * (AUTO, true) gives true and (NON, true) gives false.
     */
    public static final boolean actifSelon(Reglage reglage, boolean detectee) {
        reglage.getClass();
        switch (reglage) {
            case OUI:
                return true;
            case NON:
                return false;
            case AUTO:
                return detectee;
            default:
                ErreurImpossible.throwNoBranch();
                return false;
        }
    }

    public static final void reglageChange() { actifCache = null; }

    /**
     * name must be non-null. group is passed through to DefinitionFilter together with the name to
     * find the definition.
     */
    public static final boolean chaineLourde(String name, String group) {
        name.getClass();
        return lourde(DefinitionFilter.INSTANCE.definitionOf(name, group));
    }

    /**
     * Only the name is examined, through DefinitionFilter.mention. A name with no recognised
     * definition gives null and so is not heavy.
     */
    public static final boolean listeLourde(String name) {
        return lourde(DefinitionFilter.INSTANCE.mention(name));
    }

    // Préfixe le texte d'une pastille rouge.
    public static final CharSequence marquer(CharSequence texte) {
        texte.getClass();
        SpannableStringBuilder sb = new SpannableStringBuilder("\u25CF ");
        // The span covers index 0 only, which is the dot, so the space and the appended text keep
        // their own colour.
        sb.setSpan(new ForegroundColorSpan(INSTANCE.getRouge()), 0, 1, 33);
        sb.append(texte);
        return sb;
    }

    private static int getRouge() { return Color.rgb(226, 35, 35); }

    // Lourd seulement si toutes les qualités proposées le sont.
    public static final boolean filmLourd(List<? extends FilmRepository.VideoQuality> qualities) {
        List<? extends FilmRepository.VideoQuality> liste = qualities;
        // An empty list is never heavy. Example: [FULL_HD, HD] gives false because HD is below
        // Full HD, while [FULL_HD] alone gives true.
        return liste.isEmpty() ? false : liste.stream().allMatch(PetiteBox::qualiteLourde);
    }

    public static final SettingsStore.FilmQualityLimit limiteFilm(
            SettingsStore.FilmQualityLimit reglage,
            boolean activee
    ) {
        reglage.getClass();
        // Only BEST and FULL_HD are lowered to HD, and only while the mode is active. Every other
        // limit, or any limit while the mode is inactive, is returned unchanged.
        return activee &&
                (reglage == SettingsStore.FilmQualityLimit.BEST ||
                        reglage == SettingsStore.FilmQualityLimit.FULL_HD)
                ? SettingsStore.FilmQualityLimit.HD
                : reglage;
    }
}
