/*
 * Maps the French texts of the first-start screen to English: the list entry fields, the phone
 * shortcut, file import, backup restore and the trial offer. They are stored as one static map
 * that the getter exposes.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0154Kt {
    /**
     * Keys are matched by exact text, so the typographic apostrophe in entries like "Nom
     * d’utilisateur" is part of the key. In the "%1$d jours offerts" pair the number stays first
     * in English: given 14 it reads "14 days free". The %1$s slot in the "Ensuite" pair keeps its
     * place between the colon and the comma.
     */
    private static final Map<String, String> EN_REFERENCE_0154 = Ranges.mapOf(new Pair("Premier démarrage en un seul écran : choisissez la langue, ajoutez votre liste, et c’est parti. Les fenêtres automatiques s’affichent maintenant une à la fois.", "First start on a single screen: choose the language, add your list, and you are ready. Automatic windows now appear one at a time."), new Pair("Mode sombre, menu à gauche, programme TV de votre pays : tout se change dans les Réglages.", "Dark mode, menu on the left, TV guide for your country: everything can be changed in Settings."), new Pair("Bienvenue sur quavoLix", "Welcome to quavoLix"), new Pair("Ajoutez l’abonnement de votre fournisseur IPTV, et c’est parti.", "Add your IPTV provider’s subscription and you are ready."), new Pair("Nom d’utilisateur", "Username"), new Pair("reçu de votre fournisseur", "from your provider"), new Pair("Lien de la liste", "List link"), new Pair("Ajouter ma liste", "Add my list"), new Pair("RACCOURCI", "SHORTCUT"), new Pair("Remplir avec mon téléphone", "Fill in with my phone"), new Pair("Scannez, tapez sur le téléphone : tout arrive sur la TV.", "Scan, type on the phone: everything arrives on the TV."), new Pair("Fichier texte", "Text file"), new Pair("Clé USB ou mémoire de la TV", "USB stick or TV memory"), new Pair("Restaurer ma sauvegarde", "Restore my backup"), new Pair("Vous aviez déjà quavoLix", "You already had quavoLix"), new Pair("%1$d jours offerts", "%1$d days free"), new Pair("Essai gratuit, rien à payer aujourd’hui.", "Free trial, nothing to pay today."), new Pair("Ensuite : %1$s, une seule fois, pour cet appareil.", "Then: %1$s, one time only, for this device."), new Pair("Activer ma licence maintenant", "Activate my licence now"));

    /**
     * Returns the shared instance built when the class loads.
     */
    public static final Map<String, String> getEN_REFERENCE_0154() {
        return EN_REFERENCE_0154;
    }
}
