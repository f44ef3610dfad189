/*
 * Helpers for the settings screen of two kinds. Section builders append group titles and rows to a
 * SettingsPage, and the call order is the on-screen order. Resume functions turn stored
 * preferences into one-line translated summaries joined by a middle dot. Enum-to-label helpers
 * such as nomCouleur and nomInterface feed those summaries. State comes from the page's store,
 * activity and provider list, or from app-wide singletons such as Tr, ModeStore, Profils and
 * ParentalLock.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.organisation.ModeOrganisation;
import com.quavolix.app.organisation.ModeStore;
import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.playback.TrackPreferences;
import com.quavolix.app.profils.Profils;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.AppTheme;

import java.util.Iterator;
import java.util.Locale;

import kotlin.Pair;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class ReglagesSimplesKt {

   /**
    * Each group title is added just before its rows: phone remote, then backup, then reports
    * followed by the update and about rows.
    */
   public static final void aideEtSauvegarde(SettingsPage page) {
      Tr tr = Tr.INSTANCE;
      page.groupTitle$app(tr.t("T\u00c9L\u00c9PHONE"));
      Reglages2Kt.telecommande2(page);
      page.groupTitle$app(tr.t("SAUVEGARDE"));
      AppareilKt.backupSection(page);
      page.groupTitle$app(tr.t("RAPPORTS"));
      LignesRubriquesKt.ligneRapports(page);
      AProposKt.ligneMiseAJourAppli(page);
      AProposKt.aboutSection(page);
   }

   public static final void apparence(SettingsPage page) {
      LignesCartesKt.ligneInterface(page);
      LignesRubriquesKt.ligneTheme(page);
      LignesReglageKt.colorRow(page);
      LignesRubriquesKt.ligneTailleTextes(page);
      LignesRubriquesKt.ligneGras(page);
      LignesRubriquesKt.ligneVoix(page);
   }

   /**
    * Catalogue organisation needs both a catalog and a profile, and a note asking for a provider
    * replaces it otherwise. The record-completion and TMDB key reminder rows are added in both
    * cases.
    */
   public static final void chainesFilmsSeries(SettingsPage page) {
      if (page.getOrganizationCatalog$app() != null && page.getOrganizationProfile$app() != null) {
         LignesRubriquesKt.organisationCatalogue(page);
      } else {
         page.getBody$app().addView(page.note$app(Tr.INSTANCE.t("Configurez un fournisseur pour organiser ses listes.")));
      }
      CompletionFichesKt.completerLesFiches(page);
      ComptesEtClesKt.rappelCleTmdb(page);
   }

   public static final void langueEtSousTitres(SettingsPage page) {
      LignesCartesKt.ligneLangueAppli(page);
      LignesRubriquesKt.ligneLangueSon(page);
      LignesRubriquesKt.ligneSousTitres(page);
      ComptesEtClesKt.rappelCleOpenSubtitles(page);
   }

   public static final void lectureEtSon(SettingsPage page) {
      Tr tr = Tr.INSTANCE;
      page.groupTitle$app(tr.t("LECTURE"));
      LignesRubriquesKt.ligneEpisodes(page);
      LignesRubriquesKt.ligneQualiteFilms(page);
      LignesRubriquesKt.ligneApercu(page);
      page.groupTitle$app(tr.t("SON"));
      Son2Kt.son2(page);
      LecteursDeSecoursKt.lecteursDeSecours(page);
   }

   /**
    * An empty provider list gets a note, and the loop then adds no cards. The add-subscription,
    * test, connections and rebuild rows always follow.
    */
   public static final void mesAbonnements(SettingsPage page) {
      if (page.getProviders$app().isEmpty()) {
         page.getBody$app().addView(page.note$app(Tr.INSTANCE.t("Aucun abonnement pour le moment.")));
      }
      Iterator<SettingsPage.ProviderOption> iterator = page.getProviders$app().iterator();
      while (iterator.hasNext()) {
         CartesAbonnementsKt.carteAbonnement(page, iterator.next());
      }
      Tr tr = Tr.INSTANCE;
      LignesReglageKt.actionRow(page, tr.t("Ajouter un abonnement"),
            tr.t("Choisissez Xtream Codes ou liste M3U, puis tapez l\u2019adresse et les identifiants de votre fournisseur, avec la t\u00e9l\u00e9commande ou sur votre t\u00e9l\u00e9phone gr\u00e2ce au QR code de l\u2019\u00e9cran suivant. quavoLix v\u00e9rifie et charge vos cha\u00eenes."),
            tr.t("Ajouter"), true, page.getOnAddProvider$app());
      LignesRubriquesKt.ligneTesterConnexion(page);
      AppareilKt.connexionsFournisseur(page);
      AppareilKt.ligneReconstruire(page);
   }

   /**
    * Maps each highlight colour to its translated French name. The default branch covers values
    * outside the listed constants.
    */
   public static final String nomCouleur(SettingsStore.HighlightColor color) {
      switch (color) {
         case BLUE:
            return Tr.INSTANCE.t("Bleu");
         case CYAN:
            return Tr.INSTANCE.t("Cyan");
         case GREEN:
            return Tr.INSTANCE.t("Vert");
         case ORANGE:
            return Tr.INSTANCE.t("Orange");
         case RED:
            return Tr.INSTANCE.t("Rouge");
         case PURPLE:
            return Tr.INSTANCE.t("Violet");
         case PINK:
            return Tr.INSTANCE.t("Rose");
         case GOLD:
            return Tr.INSTANCE.t("Or");
         case INDIGO:
            return Tr.INSTANCE.t("Indigo");
         case TEAL:
            return Tr.INSTANCE.t("Turquoise");
         case BROWN:
            return Tr.INSTANCE.t("Marron");
         case SLATE:
            return Tr.INSTANCE.t("Ardoise");
         default:
            ErreurImpossible.throwNoBranch();
            return null;
      }
   }

   /**
    * Interface names are fixed labels that are not passed through Tr, and two differ from the
    * constant name: RAIL shows as CALYNE and TOP_BAR as LOOPING.
    */
   public static final String nomInterface(SettingsStore.InterfaceLayout layout) {
      switch (layout) {
         case RAIL:
            return "CALYNE";
         case TOP_BAR:
            return "LOOPING";
         case MARVIN:
            return "MARVIN";
         case FRIPON:
            return "FRIPON";
         default:
            ErreurImpossible.throwNoBranch();
            return null;
      }
   }

   /**
    * Builds the count text, then appends the type label of the first active provider. Example:
    * three providers with the second one active and typed M3U give "3 abonnements · M3U en cours"
    * before translation. With no provider active, only the count is returned.
    */
   public static final String resumeAbonnements(SettingsPage page) {
      if (page.getProviders$app().isEmpty()) {
         return Tr.INSTANCE.t("Ajoutez votre abonnement");
      }
      String count;
      if (page.getProviders$app().size() == 1) {
         count = Tr.INSTANCE.t("1 abonnement");
      } else {
         count = Tr.INSTANCE.f("%1$d abonnements", page.getProviders$app().size());
      }
      // First provider marked as active, if any.
      Iterator<SettingsPage.ProviderOption> iterator = page.getProviders$app().iterator();
      Object found;
      // The loop ends either when the iterator runs out, leaving found null, or at the first
      // active option. The cast in the condition only runs on an element that was actually taken.
      do {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }
         found = iterator.next();
      } while (!((SettingsPage.ProviderOption) found).getActive());
      SettingsPage.ProviderOption option = (SettingsPage.ProviderOption) found;
      if (option != null) {
         return ThemeColors.concat(count, " \u00b7 ", Tr.INSTANCE.f("%1$s en cours", option.getTypeLabel()));
      }
      return count;
   }

   public static final String resumeAide(SettingsPage page) {
      Object versionName;
      try {
         versionName = page.getActivity$app().getPackageManager()
               .getPackageInfo(page.getActivity$app().getPackageName(), 0).versionName;
      } catch (Throwable error) {
         versionName = new Failure(error);
      }
      // A Failure from the catch becomes null, and a null version becomes an empty string.
      // Trimming then turns "Version " with an empty value into just "Version".
      String version = (String) (versionName instanceof Failure ? null : versionName);
      String shownVersion = version == null ? "" : version;
      Tr tr = Tr.INSTANCE;
      return ThemeColors.concat(StringUtils.trim(tr.f("Version %1$s", shownVersion)).toString(), " \u00b7 ", tr.t("sauvegarde, mise \u00e0 jour"));
   }

   public static final String resumeApparence(SettingsPage page) {
      String themeLabel;
      // Under the Fripon theme the light/dark label is null, and ofNonNull drops it, so the
      // summary has two parts, e.g. "Interface MARVIN · Rose". Otherwise it has three, e.g.
      // "Interface CALYNE · Sombre · Bleu".
      if (AppTheme.INSTANCE.getFripon()) {
         themeLabel = null;
      } else {
         Tr tr;
         String key;
         if (page.getStore$app().themeMode() == SettingsStore.ThemeMode.DARK) {
            tr = Tr.INSTANCE;
            key = "Sombre";
         } else {
            tr = Tr.INSTANCE;
            key = "Clair";
         }
         themeLabel = tr.t(key);
      }
      return CollectionUtils.joinToString(ArrayUtils.listOfNotNull(new String[]{Tr.INSTANCE.f("Interface %1$s",
            nomInterface(page.getStore$app().interfaceLayout())), themeLabel,
            nomCouleur(page.getStore$app().highlightColor())}), " \u00b7 ", null, null, null, 62);
   }

   /**
    * Reads the organisation mode from ModeStore on every call, e.g. "Rangement : Fournisseur ·
    * ordre, listes masquées, fiches".
    */
   public static final String resumeCatalogue(SettingsPage page) {
      ModeOrganisation organisation = ModeStore.INSTANCE.lire(page.getActivity$app());
      Tr tr;
      String mode;
      switch (organisation) {
         case INTELLIGENTE:
            tr = Tr.INSTANCE;
            mode = tr.t("Intelligente");
            break;
         case FOURNISSEUR:
            tr = Tr.INSTANCE;
            mode = tr.t("Fournisseur");
            break;
         case PERSONNALISEE:
            tr = Tr.INSTANCE;
            mode = tr.t("Personnalis\u00e9e");
            break;
         default:
            ErreurImpossible.throwNoBranch();
            return null;
      }
      return ThemeColors.concat(tr.f("Rangement : %1$s", mode), " \u00b7 ", tr.t("ordre, listes masqu\u00e9es, fiches"));
   }

   public static final String resumeComptesEtCles(SettingsPage page) {
      Tr tr;
      String tmdb;
      // Only a non-null TMDB key counts as set. The OpenSubtitles part asks a new
      // OpenSubtitlesSettings for its key instead.
      if (page.getStore$app().tmdbApiKey() != null) {
         tr = Tr.INSTANCE;
         tmdb = "TMDB \u2713";
      } else {
         tr = Tr.INSTANCE;
         tmdb = "TMDB : pas de cl\u00e9";
      }
      return ThemeColors.concat(tr.t(tmdb), " \u00b7 ",
            tr.t(new OpenSubtitlesSettings(page.getActivity$app()).hasKey() ? "OpenSubtitles \u2713"
            : "OpenSubtitles : pas de cl\u00e9"));
   }

   public static final String resumeFamille(SettingsPage page) {
      // At least one profile is always counted.
      int size = Profils.INSTANCE.liste(page.getActivity$app()).size();
      // An empty list is clamped to one, so zero profiles still shows "1 profil". Three profiles
      // use the plural format and show "3 profils".
      if (size < 1) {
         size = 1;
      }
      Tr tr;
      String profiles;
      if (size == 1) {
         tr = Tr.INSTANCE;
         profiles = tr.t("1 profil");
      } else {
         tr = Tr.INSTANCE;
         profiles = tr.f("%1$d profils", size);
      }
      return ThemeColors.concat(profiles, " \u00b7 ",
            tr.t(ParentalLock.INSTANCE.hasPin(page.getActivity$app()) ? "contr\u00f4le parental activ\u00e9"
            : "sans contr\u00f4le parental"));
   }

   /**
    * Each refresh interval maps to a short frequency, e.g. THREE_DAYS gives "Mise à jour : 3
    * jours".
    */
   public static final String resumeGuide(SettingsPage page) {
      Tr tr = Tr.INSTANCE;
      SettingsStore.EpgRefreshInterval interval = page.getStore$app().epgRefreshInterval();
      String frequency;
      switch (interval) {
         case ONE_DAY:
            frequency = tr.t("Chaque jour");
            break;
         case THREE_DAYS:
            frequency = tr.t("3 jours");
            break;
         case ONE_WEEK:
            frequency = tr.t("Semaine");
            break;
         default:
            ErreurImpossible.throwNoBranch();
            return null;
      }
      return tr.f("Mise \u00e0 jour : %1$s", frequency);
   }

   public static final String resumeLangue(SettingsPage page) {
      // Label of the current app language.
      Iterator<Pair> iterator = Tr.INSTANCE.getLANGUAGES().iterator();
      String languageLabel;
      Object found;
      // Looks for the LANGUAGES entry whose code equals the current language. With no match, the
      // label stays null and becomes an empty string below.
      do {
         boolean hasNext = iterator.hasNext();
         languageLabel = null;
         if (!hasNext) {
            found = null;
            break;
         }
         found = iterator.next();
      } while (!EqualsUtil.areEqual(((Pair) found).getFirst(), Tr.INSTANCE.getLanguage()));
      Pair language = (Pair) found;
      if (language != null) {
         languageLabel = (String) language.getSecond();
      }
      String empty = "";
      if (languageLabel == null) {
         languageLabel = "";
      }
      String subtitleLanguage = new TrackPreferences(page.getActivity$app()).subtitleLanguage();
      String subtitles;
      // A null or empty preference means automatic subtitles, and "off" means none. Any other
      // value is shown upper-cased, so "fr" becomes "sous-titres : FR".
      if (subtitleLanguage != null && !subtitleLanguage.equals("")) {
         if (subtitleLanguage.equals("off")) {
            subtitles = Tr.INSTANCE.t("sans sous-titres");
         } else {
            Tr tr = Tr.INSTANCE;
            String current = new TrackPreferences(page.getActivity$app()).subtitleLanguage();
            // The preference is read again here, and a null result falls back to the empty string
            // before upper-casing with the root locale.
            String code = (current != null ? current : empty).toUpperCase(Locale.ROOT);
            subtitles = tr.f("sous-titres : %1$s", code);
         }
      } else {
         subtitles = Tr.INSTANCE.t("sous-titres automatiques");
      }
      return ThemeColors.concat(languageLabel, " \u00b7 ", subtitles);
   }

   /**
    * The alternate Looping player is always listed first, followed by the external player name
    * from LecteursDeSecoursKt, joined by a comma.
    */
   public static final String resumeLecture(SettingsPage page) {
      String[] players = new String[2];
      Tr tr = Tr.INSTANCE;
      players[0] = tr.t("Looping alternatif");
      players[1] = LecteursDeSecoursKt.nomLecteurExterne(page);
      return tr.f("Secours : %1$s", CollectionUtils.joinToString(ArrayUtils.listOf(players), ", ", null, null, null, 62));
   }
}
