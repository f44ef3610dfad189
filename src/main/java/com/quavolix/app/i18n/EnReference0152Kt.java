/*
 * Holds a fixed French-to-English table for the licence card, trial countdown, price and
 * device-code texts. Each Pair pairs a French key with its English value. Ranges.mapOf gathers
 * the pairs into one map, built once when the class is first used, and the getter hands that same
 * map to every caller.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0152Kt {
    /**
     * Lookups must match the French key exactly, including typographic apostrophes, guillemets and
     * the middle dot, so a key cannot be edited without its callers. Positional placeholders such
     * as %1$d must survive in the English value: given 5, "Encore %1$d jours" becomes "5 days
     * left". The last two pairs keep the same date-pattern letters in a new order, so d MMMM yyyy
     * becomes MMMM d, yyyy.
     */
    private static final Map<String, String> EN_REFERENCE_0152 = Ranges.mapOf(new Pair("Réglages › Ma licence : une carte en couleur dit où en est l’essai (jours restants, date de fin), le prix est visible, et la carte « Cet appareil » montre le code à donner pour l’aide.", "Settings › My licence: a coloured card shows where the trial stands (days left, end date), the price is visible, and the “This device” card shows the code to give for help."), new Pair("ESSAI GRATUIT", "FREE TRIAL"), new Pair("ESSAI TERMINÉ", "TRIAL ENDED"), new Pair("Encore %1$d jours", "%1$d days left"), new Pair("Dernier jour d’essai", "Last day of the trial"), new Pair("Votre essai est terminé", "Your trial has ended"), new Pair("Licence non vérifiée", "Licence not checked yet"), new Pair("jusqu’au %1$s", "until %1$s"), new Pair("se termine aujourd’hui à %1$s", "ends today at %1$s"), new Pair("Activez la licence pour continuer à regarder", "Activate the licence to keep watching"), new Pair("payée le %1$s · pour cet appareil", "paid on %1$s · for this device"), new Pair("pour cet appareil", "for this device"), new Pair("1 jour utilisé", "1 day used"), new Pair("%1$d jours utilisés", "%1$d days used"), new Pair("une seule fois", "one time only"), new Pair("Pas d’abonnement", "No subscription"), new Pair("Pour cet appareil", "For this device"), new Pair("Mises à jour comprises", "Updates included"), new Pair("Paiement unique, sans abonnement", "One-time payment, no subscription"), new Pair("Reçu envoyé par e-mail", "Receipt sent by e-mail"), new Pair("Nouvel appareil ? Une licence couvre un appareil. Installez TvZapeo sur l’autre appareil et activez-y une licence.", "New device? One licence covers one device. Install TvZapeo on the other device and activate a licence there."), new Pair("Mon reçu et mon compte", "My receipt and account"), new Pair("Merci pour votre achat", "Thank you for your purchase"), new Pair("CET APPAREIL", "THIS DEVICE"), new Pair("Cet appareil", "This device"), new Pair("%1$s · code %2$s", "%1$s · code %2$s"), new Pair("Besoin d’aide ? %1$s · indiquez ce code", "Need help? %1$s · give this code"), new Pair("Essai gratuit : encore %1$d jours", "Free trial: %1$d days left"), new Pair("EEEE d MMMM", "EEEE, MMMM d"), new Pair("d MMMM yyyy", "MMMM d, yyyy"));

    /**
     * Returns the one shared instance; no copy is made here.
     */
    public static final Map<String, String> getEN_REFERENCE_0152() {
        return EN_REFERENCE_0152;
    }
}
