/*
 * Translates interface strings into the language the user chose. That language is held in one
 * process-wide volatile field and saved to shared preferences. init reads the saved tag at startup
 * and set changes and saves it; both keep the application context that later loading of
 * per-language tables needs. t works from the effective language, which a per-thread flag can pin
 * to French, looks the key up in a dictionary built lazily and cached per language, falls back to
 * English and then to the key, and passes the result through Marque. f formats the translated
 * pattern with the Locale of the same language.
 */
package com.quavolix.app.i18n;

import android.content.Context;

import com.quavolix.app.messages.Erreurs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function0;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.Failure;
import unnamed.LazyValeur;
import unnamed.Result;

/**
 * Le traducteur transverse de l'application.
 *
 * <p>Le traducteur peut être <em>interrogé à tout moment</em> et renvoie la langue active
 * <em>à l'instant de l'appel</em>. D'où un objet global.</p>
 *
 * <p>Le choix de la langue est persistant (``quavolix_ui_language``).</p>
 *
 * <h2>Ce que {@link #t} fait.</h2>
 *
 * <ol>
 *   <li>En français, rien à traduire : la chaîne source fait foi.</li>
 *   <li>Sinon, si la clé figure dans le dictionnaire de la langue active, cette traduction est
 *       utilisée ; à défaut, pour les langues autres que l'anglais, la traduction anglaise.</li>
 *   <li>Le résultat passe toujours par ``Marque`` avant d'être rendu.</li>
 * </ol>
 */
public final class Tr {

    /**
     * The single shared instance; every field it reads is static, so all callers see the same
     * chosen language.
     */
    public static final Tr INSTANCE = new Tr();

    private Tr() { }

    public static final String FR = "fr";
    public static final String EN = "en";
    public static final String NL = "nl";
    public static final String ES = "es";
    public static final String IT = "it";

    /** Les langues proposées, dans l'ordre d'affichage. */
    public static final List<Pair> LANGUAGES = ArrayUtils.listOf(new Pair[]{new Pair(FR, "Français"), new Pair(EN, "English"), new Pair(NL, "Nederlands"), new Pair(ES, "Español"), new Pair(IT, "Italiano")});

    /**
     * Preference file name and key for the chosen tag; init, aUneLangueEnregistree and set must
     * all use this same pair.
     */
    private static final String PREFS = "quavolix_ui_language";
    private static final String CLE = "language";

    /** Le dictionnaire de chaque langue autre que le français et l'anglais, lu une fois du ``.tsv``. */
    private static final HashMap<String, Map<String, String>> OTHERS = new HashMap<>();

    /** Le contexte de l'application, nécessaire à la lecture des ``.tsv``. */
    private static volatile Context appContext;

    /** Le dictionnaire anglais compilé, construit au premier besoin. */
    private static final LazyValeur englishDelegate;

    /**
     * Force le français pour ce thread, et lui seul (cf. ``enFrancais``). La langue <em>choisie</em>
     * par l'utilisateur reste telle quelle, partout ailleurs.
     */
    private static final ThreadLocal<Boolean> francaisForce;

    /**
     * Exécute {@code bloc} <em>en français</em> sur ce thread, puis rétablit l'état précédent,
     * y compris en cas d'exception.
     */
    @SuppressWarnings("unchecked")
    public static <T> T enFrancais(Function0 bloc) {
        // The previous flag is saved so that nested calls restore the outer state rather than
        // clearing it: an enFrancais inside another one leaves true in place when the inner block
        // ends.
        var precedent = francaisForce.get();
        francaisForce.set(true);
        try {
            return (T) bloc.invoke();
        } finally {
            // With no earlier value, the entry is removed instead of being set to null, so the
            // thread-local is left exactly as it was found.
            if (precedent == null) {
                francaisForce.remove();
            } else {
                francaisForce.set(precedent);
            }
        }
    }

    /**
     * La langue réellement active : le français <em>forcé</em> s'il vaut ici (cf. ``enFrancais``), la
     * langue choisie sinon. ``locale`` la voit elle aussi.
     */
    private static String langueEffective() {
        // The flag is compared with true because an unset ThreadLocal yields null, which counts as
        // not forced.
        return EqualsUtil.areEqual(francaisForce.get(), true) ? FR : language;
    }

    static {
        // Only evaluated on the first getEnglish call, so the English table is never assembled
        // while the app stays in French.
        englishDelegate = new LazyValeur(() -> EnDictionary.INSTANCE.all());
        francaisForce = new ThreadLocal<>();
    }

    public static List<Pair> getLANGUAGES() {
        return LANGUAGES;
    }

    public static void init(Context context) {
        // The application context is kept, not the given one; dictionnaire needs it later to read
        // the .tsv tables.
        appContext = context.getApplicationContext();

        Object lue;
        // Any failure while reading preferences becomes a Failure, which the next line treats as
        // no value.
        try {
            lue = context.getApplicationContext().getSharedPreferences(PREFS, 0).getString(CLE, FR);
        } catch (Throwable e) {
            lue = new Failure(e);
        }

        // valid turns null or an unsupported tag into FR; for example, a stored "de" or a failed
        // read both give "fr".
        language = valid((String) (lue instanceof Failure ? null : lue));
    }

    public static boolean aUneLangueEnregistree(Context context) {
        Object trouva;

        // True only when the key is present; a failure while reading preferences counts as no
        // saved language.
        try {
            trouva = context.getApplicationContext().getSharedPreferences(PREFS, 0).contains(CLE);
        } catch (Throwable e) {
            trouva = new Failure(e);
        }

        return EqualsUtil.areEqual(trouva, true);
    }

    /**
     * Volatile so that a change made by set on one thread is seen by t on others; it stays French
     * until init or set runs.
     */
    public static volatile String language = FR;

    public static String getLanguage() {
        return language;
    }

    public static boolean isEnglish() {
        return EqualsUtil.areEqual(language, EN);
    }

    public static void set(Context context, String tag) {
        appContext = context.getApplicationContext();
        // The tag is normalised before it is saved, so an unsupported tag is stored as "fr".
        language = valid(tag);

        Object enregistre;

        try {
            // commit writes synchronously. Only a thrown exception reaches Erreurs below.
            enregistre = context.getApplicationContext().getSharedPreferences(PREFS, 0).edit().putString(CLE, language).commit();
        } catch (Throwable e) {
            enregistre = new Failure(e);
        }

        var echec = Result.exceptionOrNull(enregistre);
        if (echec != null) {
            Erreurs.INSTANCE.noter("i18n", "enregistrer la langue", echec);
        }
    }

    private static String valid(String tag) {

        Object trouvee = null;
        // Linear search over the five supported rows; the first row whose code equals the tag is
        // taken.
        for (var elementTr : LANGUAGES) {
            if (EqualsUtil.areEqual(elementTr.getFirst(), tag)) {
                trouvee = elementTr;
                break;
            }
        }

        var trouvee2 = (Pair) trouvee;
        var dropfirst = trouvee2 == null ? null : (String) trouvee2.getFirst();

        return dropfirst == null ? FR : dropfirst;
    }

    /** La localisation des chaînes de format ``%1$s`` de la langue active. */
    public static Locale locale() {
        Locale choisigrey;

        // Follows the effective language, so inside enFrancais the French locale is returned
        // whatever language was chosen; nl gives Belgian Dutch and es gives Spanish of Spain.
        switch (langueEffective()) {
            case EN:
                Locale locale = Locale.ENGLISH;
                locale.getClass();
                choisigrey = locale;
                break;
            case NL:
                choisigrey = new Locale("nl", "BE");
                break;

            case ES:
                choisigrey = new Locale("es", "ES");
                break;

            case IT:
                var locale2 = Locale.ITALY;
                locale2.getClass();
                choisigrey = locale2;
                break;

            default:
                var locale3 = Locale.FRANCE;
                locale3.getClass();
                choisigrey = locale3;
                break;
        }
        return choisigrey;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getEnglish() {
        return (Map<String, String>) englishDelegate.getValue();
    }

    /** Le dictionnaire d'une langue : vide pour le français, l'anglais compilé pour l'anglais. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> dictionnaire(String langue) {
        // French never needs a lookup, because t returns the source string; the empty sentinel
        // still satisfies the map return type.
        if (EqualsUtil.areEqual(langue, FR)) return (Map<String, String>) EmptyMapSentinel.INSTANCE;

        if (EqualsUtil.areEqual(langue, EN)) return getEnglish();

        // The lock makes two threads asking for the same new language load its table only once.
        synchronized (OTHERS) {
            var memo = OTHERS.get(langue);

            Object dics;
            if (memo != null) {
                dics = memo;
            } else {
                // Before init or set has stored a context, no table can be read and the empty map
                // is used.
                var lues = appContext == null ? null : DictionnairesTsv.INSTANCE.charger(appContext, langue);
                // Un échec de lecture n'est pas recalculé à chaque appel : le Map vide fait foi.
                var dic = (Map<String, String>) (lues == null ? EmptyMapSentinel.INSTANCE : lues);
                OTHERS.put(langue, dic);
                dics = dic;
            }

            return (Map<String, String>) dics;
        }
    }

    /**
     * La traduction de {@code cle} dans la langue active, avec repli sur l'anglais puis sur la
     * clé elle-même ; le résultat passe par ``Marque``.
     */
    public static String t(String cle) {
        // Read once so that the French check and the lookup both use the same language, even if
        // the flag or the choice changes meanwhile.
        var langue = langueEffective();

        if (EqualsUtil.areEqual(langue, FR)) {
            // En français, la chaîne source fait foi.
            return Marque.INSTANCE.appliquer(cle);
        }

        var traduite = dictionnaire(langue).get(cle);
        // The English fallback applies only to nl, es and it. For example, a key missing from the
        // Italian table but present in the English one returns the English text; in English, a
        // missing key falls straight through to the key itself.
        if (traduite == null && !EqualsUtil.areEqual(langue, EN)) traduite = getEnglish().get(cle);

        // Every path, French included, goes through Marque.
        return Marque.INSTANCE.appliquer(traduite == null ? cle : traduite);
    }

    /** ``String.format`` avec la locale de la langue active. */
    public static String f(String cle, Object... args) {
        // The pattern and the locale both follow the effective language, so with "%.1f" the value
        // 1.5 prints as "1,5" in French and "1.5" in English.
        var locale = locale();
        return String.format(locale, t(cle), Arrays.copyOf(args, args.length));
    }
}
