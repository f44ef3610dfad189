/*
 * Maps the French texts of the setup wizard to English and exposes them through one static getter.
 * It covers each step in turn: language, country, provider, interface and text size. The map holds
 * text only and runs none of the steps, restarts or fallbacks that the texts describe.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0139AssistantKt {
    /**
     * Every key here is fixed text with no placeholder, so each English value can be shown
     * directly. Keys with apostrophes use the typographic form, so a lookup with an ASCII
     * apostrophe, as in "l'appli", finds no entry. Skip and Finish come first as shared button
     * labels, then each step's title followed by its explanation.
     */
    private static final Map<String, String> EN_REFERENCE_0139_ASSISTANT = Ranges.mapOf(new Pair("Passer", "Skip"), new Pair("Terminer", "Finish"), new Pair("Votre langue", "Your language"), new Pair("La langue des menus et des textes. Si vous en changez, l\u2019appli redémarre dans cette langue.", "The language of menus and texts. If you change it, the app restarts in that language."), new Pair("Votre pays", "Your country"), new Pair("Pour recevoir le guide des programmes de votre pays et ranger le catalogue.", "To receive the TV guide of your country and sort the catalogue."), new Pair("Recherche des pays\u2026", "Looking for countries\u2026"), new Pair("La liste des pays n\u2019a pas pu être reçue. Le guide suivra la langue de cet appareil ; vous pourrez choisir le pays plus tard dans les Réglages.", "The list of countries could not be received. The guide will follow the language of this device; you can choose the country later in Settings."), new Pair("Votre fournisseur", "Your provider"), new Pair("Ajoutez l\u2019abonnement de votre fournisseur de télévision.", "Add the subscription of your TV provider."), new Pair("Avec votre téléphone : scannez le code QR affiché, puis remplissez les informations sur le téléphone.", "With your phone: scan the QR code shown, then fill in the details on the phone."), new Pair("Avec la télécommande : tapez l\u2019adresse, le nom d\u2019utilisateur et le mot de passe donnés par votre fournisseur.", "With the remote: type the address, user name and password given by your provider."), new Pair("Votre interface", "Your interface"), new Pair("Choisissez la présentation des menus. Vous pourrez la changer plus tard dans les Réglages.", "Choose how the menus look. You can change it later in Settings."), new Pair("Si vous changez d\u2019interface, l\u2019appli redémarre une fois, à la fin.", "If you change the interface, the app restarts once, at the end."), new Pair("Choisissez la taille la plus confortable à lire.", "Choose the size that is most comfortable to read."));

    /**
     * Returns the same static map on every call, so each call only reads a field.
     */
    public static final Map<String, String> getEN_REFERENCE_0139_ASSISTANT() {
        return EN_REFERENCE_0139_ASSISTANT;
    }
}
