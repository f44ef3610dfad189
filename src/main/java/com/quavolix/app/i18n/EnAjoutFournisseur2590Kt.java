/*
 * Supplies the English strings for the add-provider window and its three ways to enter account
 * details: QR code, text file, or the form typed with the remote. They are French-to-English pairs
 * kept in one static map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Textes de la fenêtre "Ajouter mon fournisseur" : les trois façons
 * d'entrer un identifiant (QR code, fichier texte, formulaire à la
 * télécommande).
 */
public final class EnAjoutFournisseur2590Kt {

    /**
     * Each row's French text is kept exactly as written, including its kind of apostrophe. The
     * two-step instruction has a \n on both sides, so each numbered step stays on its own line in
     * either language. The row about the local network keeps one %1$s string argument in the same
     * place.
     */
    private static final Map<String, String> EN_AJOUT_2590 = Ranges.mapOf(
            new Pair("Ajouter mon fournisseur", "Add my provider"),
            new Pair("Trois façons d’entrer vos identifiants IPTV. La première est la plus simple.", "Three ways to enter your IPTV details. The first one is the easiest."),
            new Pair("Le plus simple", "Easiest"),
            new Pair("1. Même Wi-Fi que la télé, puis scannez ce code avec l’appareil photo.\n2. Tapez l’adresse, l’identifiant et le mot de passe, puis « Envoyer à la télé ».", "1. Same Wi-Fi as the TV, then scan this code with the camera.\n2. Type the address, username and password, then “Send to the TV”."),
            new Pair("Reste sur votre réseau local (non chiffré) · valable 10 min · sans appareil photo : %1$s", "Stays on your local network (not encrypted) · valid 10 min · no camera: %1$s"),
            new Pair("CHOISIR UN FICHIER", "CHOOSE A FILE"),
            new Pair("À partir d’un fichier texte", "From a text file"),
            new Pair("Sur une clé USB ou dans la mémoire de la télé : un fichier .txt de 3 lignes (serveur, identifiant, mot de passe).", "On a USB key or in the TV’s memory: a .txt file with 3 lines (server, username, password)."),
            new Pair("ou saisissez à la télécommande", "or type with the remote"),
            new Pair("La télé n'est pas sur un réseau local (Wi-Fi ou câble) : le QR code n'est pas disponible.", "The TV is not on a local network (Wi-Fi or cable): the QR code is not available."),
            new Pair("La télé n'a pas pu ouvrir la réception. Utilisez un fichier texte ou le formulaire.", "The TV could not open the receiver. Use a text file or the form.")
    );

    /**
     * Returns the single map built when the class loads; every call gives the same object.
     */
    public static Map<String, String> getEN_AJOUT_2590() {
        return EN_AJOUT_2590;
    }
}
