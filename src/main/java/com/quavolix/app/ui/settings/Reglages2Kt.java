/*
 * Adds settings rows to a SettingsPage: a guide-time offset row for the provider source, a
 * phone-remote action row, and two pass-throughs that open the remote or start a manual connection
 * test. Every method reads its activity, catalog and profile from the page getters, so the page
 * must already be set up.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.EpgSourceSettings;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.telecommande.TelecommandeApp;
import com.quavolix.app.testdebit.TestManuel;

import kotlin.Unit;

public final class Reglages2Kt {

   // Entry point used by the row action to open the phone remote.
   public static Unit ouvrirTelecommande(SettingsPage page) {
      return telecommande2$lambda$0(page);
   }

   /**
    * Adds nothing unless the page has both an organization catalog and a profile. With both, it
    * gets the shared EpgManager for that catalog, adds the offset row for the provider source, and
    * then runs checkProviderOffset with the same manager and profile.
    */
   public static final void decalageGuideFournisseur2(SettingsPage page) {
      CatalogStore selectedStore = page.getOrganizationCatalog$app();
      if (selectedStore == null) {
         return;
      } else {
         ConnectionProfile selectedProfile = page.getOrganizationProfile$app();
         if (selectedProfile == null) {
            return;
         } else {
            EpgManager manager = EpgManager.Companion.shared(page.getActivity$app(), selectedStore);
            Tr tr = Tr.INSTANCE;
            String label = tr.t("Heure du guide du fournisseur");
            GuideReglagesKt.offsetRow(page, manager, selectedProfile, label, EpgSourceSettings.Companion.getPROVIDER_SOURCE());
            GuideReglagesKt.checkProviderOffset(page, manager, selectedProfile);
         }
      }
   }

   public static final void telecommande2(SettingsPage page) {
      Tr tr = Tr.INSTANCE;
      String title = tr.t("T\u00e9l\u00e9commande t\u00e9l\u00e9phone");
      String description = tr.t("Commandez la t\u00e9l\u00e9 avec votre t\u00e9l\u00e9phone : cha\u00eenes, films, s\u00e9ries, lecture, son et volume. Le t\u00e9l\u00e9phone doit \u00eatre sur le m\u00eame Wi-Fi que la t\u00e9l\u00e9.");
      String button = tr.t("Afficher le code");
      // The row's action opens the remote-control code for this page, and the true flag is passed
      // straight to actionRow.
      LignesReglageKt.actionRow(page, title, description, button, true, () -> ouvrirTelecommande(page));
   }

   private static final Unit telecommande2$lambda$0(SettingsPage page) {
      TelecommandeApp.INSTANCE.ouvrir(page.getActivity$app());
      return Unit.INSTANCE;
   }

   /**
    * Catalog and profile are passed on even when they are null, because nothing here checks them.
    */
   public static final void testerMaConnexion(SettingsPage page) {
      TestManuel.INSTANCE.lancer(page.getActivity$app(), page.getOrganizationCatalog$app(), page.getOrganizationProfile$app());
   }
}
