/*
 * Holds a fixed French-to-English table for the licence card, trial countdown, price and
 * device-code texts. Each AideRow pairs a French key with its English value. Ranges.mapOf gathers
 * the pairs into one map, built once when the class is first used, and the getter hands that same
 * map to every caller.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import unnamed.AideRow;

public final class EnReference0152Kt {
    /**
     * Lookups must match the French key exactly, including typographic apostrophes, guillemets and
     * the middle dot, so a key cannot be edited without its callers. Positional placeholders such
     * as %1$d must survive in the English value: given 5, "Encore %1$d jours" becomes "5 days
     * left". The last two pairs keep the same date-pattern letters in a new order, so d MMMM yyyy
     * becomes MMMM d, yyyy.
     */
    private static final Map<String, String> EN_REFERENCE_0152 = Ranges.mapOf(new AideRow("Réglages › Ma licence : une carte en couleur dit où en est l’essai (jours restants, date de fin), le prix est visible, et la carte « Cet appareil » montre le code à donner pour l’aide.", "Settings › My licence: a coloured card shows where the trial stands (days left, end date), the price is visible, and the “This device” card shows the code to give for help."), new AideRow("ESSAI GRATUIT", "FREE TRIAL"), new AideRow("ESSAI TERMINÉ", "TRIAL ENDED"), new AideRow("Encore %1$d jours", "%1$d days left"), new AideRow("Dernier jour d’essai", "Last day of the trial"), new AideRow("Votre essai est terminé", "Your trial has ended"), new AideRow("Licence non vérifiée", "Licence not checked yet"), new AideRow("jusqu’au %1$s", "until %1$s"), new AideRow("se termine aujourd’hui à %1$s", "ends today at %1$s"), new AideRow("Activez la licence pour continuer à regarder", "Activate the licence to keep watching"), new AideRow("payée le %1$s · pour cet appareil", "paid on %1$s · for this device"), new AideRow("pour cet appareil", "for this device"), new AideRow("1 jour utilisé", "1 day used"), new AideRow("%1$d jours utilisés", "%1$d days used"), new AideRow("une seule fois", "one time only"), new AideRow("Pas d’abonnement", "No subscription"), new AideRow("Pour cet appareil", "For this device"), new AideRow("Mises à jour comprises", "Updates included"), new AideRow("Paiement unique, sans abonnement", "One-time payment, no subscription"), new AideRow("Reçu envoyé par e-mail", "Receipt sent by e-mail"), new AideRow("Nouvel appareil ? Une licence couvre un appareil. Installez TvZapeo sur l’autre appareil et activez-y une licence.", "New device? One licence covers one device. Install TvZapeo on the other device and activate a licence there."), new AideRow("Mon reçu et mon compte", "My receipt and account"), new AideRow("Merci pour votre achat", "Thank you for your purchase"), new AideRow("CET APPAREIL", "THIS DEVICE"), new AideRow("Cet appareil", "This device"), new AideRow("%1$s · code %2$s", "%1$s · code %2$s"), new AideRow("Besoin d’aide ? %1$s · indiquez ce code", "Need help? %1$s · give this code"), new AideRow("Essai gratuit : encore %1$d jours", "Free trial: %1$d days left"), new AideRow("EEEE d MMMM", "EEEE, MMMM d"), new AideRow("d MMMM yyyy", "MMMM d, yyyy"));

    /**
     * Returns the one shared instance; no copy is made here.
     */
    public static final Map<String, String> getEN_REFERENCE_0152() {
        return EN_REFERENCE_0152;
    }
}
