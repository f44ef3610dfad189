/*
 * Holds the English text for the phone remote-control screens, keyed by the French text the app
 * shows. The map is built once as a static final field from pairs of French and English strings.
 * Its one getter hands it out unchanged, so every caller sees the same instance. Nothing here
 * looks up or formats text; callers do the lookup by key.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnTelecommande2700Kt {
    /**
     * Each pair is French first, English second. Map keys compare with equals, so the French must
     * match the shown text character for character: the double space in "‹  Précédente" and the
     * ellipsis character in the search hint must stay. The numbered setup steps keep their \n
     * breaks in the same places, so the list lays out the same way in both languages.
     */
    private static final Map<String, String> EN_TELECOMMANDE_2700 = Ranges.mapOf(new Pair("quavoLix : télécommande", "quavoLix: remote control"), new Pair("Rechercher une chaîne…", "Search for a channel…"), new Pair("‹  Précédente", "‹  Previous"), new Pair("Suivante  ›", "Next  ›"), new Pair("Voir plus", "Show more"), new Pair("Liste protégée : donnez le code sur la télé.", "Protected list: enter the code on the TV."), new Pair("Connexion perdue. Scannez de nouveau le code sur la télé.", "Connection lost. Scan the code on the TV again."), new Pair("En cours de lecture", "Now playing"), new Pair("Téléphone", "Phone"), new Pair("Télécommande téléphone", "Phone remote control"), new Pair("1. Branchez votre téléphone sur le même Wi-Fi que la télé.\n2. Scannez ce code avec l'appareil photo.\n3. Commandez la télé depuis le téléphone : chaînes, lecture, son et volume.", "1. Connect your phone to the same Wi-Fi as the TV.\n2. Scan this code with the camera.\n3. Control the TV from the phone: channels, playback, sound and volume."), new Pair("Reste sur votre réseau local ; la page n'est pas chiffrée. La télécommande s'arrête avec « Déconnecter », en fermant quavoLix, ou après une heure sans utilisation.", "Stays on your local network; the page is not encrypted. The remote stops with “Disconnect”, when you close quavoLix, or after an hour without use."), new Pair("Téléphone connecté ✓", "Phone connected ✓"), new Pair("En attente du téléphone…", "Waiting for the phone…"), new Pair("Déconnecter", "Disconnect"), new Pair("Lecteur", "Player"), new Pair("Le format se change en plein écran sur la télé.", "The format can be changed in full screen on the TV."), new Pair("Replay en cours : les commandes sont sur la télé.", "Replay in progress: use the TV for the controls."), new Pair("Aucun sous-titre annoncé par ce flux.", "No subtitles announced by this stream."), new Pair("Commandez la télé avec votre téléphone : chaînes, films, séries, lecture, son et volume. Le téléphone doit être sur le même Wi-Fi que la télé.", "Control the TV with your phone: channels, movies, series, playback, sound and volume. The phone must be on the same Wi-Fi as the TV."), new Pair("Télécommande", "Remote control"), new Pair("Commander la télé avec votre téléphone", "Control the TV with your phone"), new Pair("Afficher le code", "Show the code"), new Pair("Volume", "Volume"), new Pair("Muet", "Mute"), new Pair("■ Arrêter", "■ Stop"), new Pair("Aucune lecture en cours.", "Nothing is playing."), new Pair("Ouvrez la page TV sur la télé pour voir les chaînes.", "Open the TV page on the TV to see the channels."), new Pair("Rechercher un film", "Search for a movie"), new Pair("Rechercher une série", "Search for a series"), new Pair("Versions", "Versions"), new Pair("Épisodes", "Episodes"), new Pair("Aucun résultat.", "No results."), new Pair("La télé n'a pas pu lancer la lecture.", "The TV could not start playback."));

    /**
     * Returns the one map built at class initialisation without copying it, so each call yields
     * the same object.
     */
    public static final Map<String, String> getEN_TELECOMMANDE_2700() {
        return EN_TELECOMMANDE_2700;
    }
}
