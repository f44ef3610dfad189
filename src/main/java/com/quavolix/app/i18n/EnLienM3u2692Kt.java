/*
 * Supplies English text for entering an M3U playlist link instead of provider credentials,
 * including the phone pairing instructions. One static map holds these texts, built when the class
 * is initialised and read through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnLienM3u2692Kt {
    private static final Map<String, String> EN_LIEN_M3U_2692 = Ranges.mapOf(
        new Pair("ou, à la place, un lien de playlist M3U", "or, instead, an M3U playlist link"),
        new Pair("Lien de la playlist M3U", "M3U playlist link"),
        new Pair("Le lien doit commencer par http:// ou https://.", "The link must start with http:// or https://."),
        new Pair("1. Même Wi-Fi que la télé, puis scannez ce code avec l’appareil photo.\n2. Tapez l’adresse, l’identifiant et le mot de passe (ou un lien de playlist M3U), puis « Envoyer à la télé ».", "1. Same Wi-Fi as the TV, then scan this code with the camera.\n2. Type the address, username and password (or an M3U playlist link), then \u201cSend to the TV\u201d.")
    );
    public static Map<String, String> getEN_LIEN_M3U_2692() {
        return EN_LIEN_M3U_2692;
    }
}
