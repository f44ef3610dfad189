/*
 * Maps the French texts of the first-start screen to English: the list entry fields, the phone
 * shortcut, file import, backup restore and the trial offer. They are stored as one static map
 * that the getter exposes.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import unnamed.AideRow;

public final class EnReference0154Kt {
    /**
     * Keys are matched by exact text, so the typographic apostrophe in entries like "Nom
     * d’utilisateur" is part of the key. In the "%1$d jours offerts" pair the number stays first
     * in English: given 14 it reads "14 days free". The %1$s slot in the "Ensuite" pair keeps its
     * place between the colon and the comma.
     */
    private static final Map<String, String> EN_REFERENCE_0154 = Ranges.mapOf(new AideRow("Premier démarrage en un seul écran : choisissez la langue, ajoutez votre liste, et c’est parti. Les fenêtres automatiques s’affichent maintenant une à la fois.", "First start on a single screen: choose the language, add your list, and you are ready. Automatic windows now appear one at a time."), new AideRow("Mode sombre, menu à gauche, programme TV de votre pays : tout se change dans les Réglages.", "Dark mode, menu on the left, TV guide for your country: everything can be changed in Settings."), new AideRow("Bienvenue sur quavoLix", "Welcome to quavoLix"), new AideRow("Ajoutez l’abonnement de votre fournisseur IPTV, et c’est parti.", "Add your IPTV provider’s subscription and you are ready."), new AideRow("Nom d’utilisateur", "Username"), new AideRow("reçu de votre fournisseur", "from your provider"), new AideRow("Lien de la liste", "List link"), new AideRow("Ajouter ma liste", "Add my list"), new AideRow("RACCOURCI", "SHORTCUT"), new AideRow("Remplir avec mon téléphone", "Fill in with my phone"), new AideRow("Scannez, tapez sur le téléphone : tout arrive sur la TV.", "Scan, type on the phone: everything arrives on the TV."), new AideRow("Fichier texte", "Text file"), new AideRow("Clé USB ou mémoire de la TV", "USB stick or TV memory"), new AideRow("Restaurer ma sauvegarde", "Restore my backup"), new AideRow("Vous aviez déjà quavoLix", "You already had quavoLix"), new AideRow("%1$d jours offerts", "%1$d days free"), new AideRow("Essai gratuit, rien à payer aujourd’hui.", "Free trial, nothing to pay today."), new AideRow("Ensuite : %1$s, une seule fois, pour cet appareil.", "Then: %1$s, one time only, for this device."), new AideRow("Activer ma licence maintenant", "Activate my licence now"));

    /**
     * Returns the shared instance built when the class loads.
     */
    public static final Map<String, String> getEN_REFERENCE_0154() {
        return EN_REFERENCE_0154;
    }
}
