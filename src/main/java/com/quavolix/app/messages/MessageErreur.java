/*
 * Turns a Throwable into one short display line. It gathers the trimmed message and a description
 * of the immediate cause, then joins them with a middle dot. The result passes through
 * MasqueRapports.masquer, has all whitespace collapsed to single spaces, and is cut by
 * MasqueRapports.tronquer to MAX characters. An error with neither a message nor a cause yields an
 * empty string.
 */
package com.quavolix.app.messages;

import com.quavolix.app.rapports.MasqueRapports;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.CollectionUtils;
import unnamed.StringUtils;

public final class MessageErreur {

    public static final MessageErreur INSTANCE = new MessageErreur();

    private MessageErreur() {
    }

    /** Longueur maximale de la ligne rendue. */
    public static final int MAX = 300;

    /**
     * Une ligne lisible : le message de l'erreur et sa cause immédiate.
     *
     * On tronque à la toute fin, après avoir tout assemblé et masqué.
     */
    public static final String ligne(Throwable e) {
        List<String> morceaux = new ArrayList<String>();

        String message = e.getMessage();
        if (message != null) {
            String propre = StringUtils.trim(message).toString();
            if (!(propre.length() <= 0)) {
                morceaux.add("Message : " + propre);
            }
        }

        Throwable cause = e.getCause();
        // The identity check skips a throwable that names itself as its cause; causes deeper than
        // one level are never read.
        if (cause != null && cause != e) {
            String nomCause = cause.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full class name is used instead.
            if (StringUtils.isBlank(nomCause)) {
                nomCause = cause.getClass().getName();
            }
            String messageCause = cause.getMessage();
            String detailCause = null;
            if (messageCause != null) {
                String propre = StringUtils.trim(messageCause).toString();
                if (propre.length() > 0) {
                    detailCause = propre;
                }
            }
            // A cause without a usable message still appears by class name alone, as in "Cause :
            // IOException".
            morceaux.add("Cause : " + nomCause + (detailCause != null ? " : " + detailCause : ""));
        }

        if (morceaux.isEmpty()) {
            return "";
        }

        // Masque le texte assemblé, puis le remet sur une seule ligne.
        String court = MasqueRapports.INSTANCE.masquer(
                CollectionUtils.joinToString(morceaux, " · ", null, null, null, 62));

        // Flattening after masking turns line breaks and tabs from either message into single
        // spaces.
        Pattern espaces = Pattern.compile("\\s+");
        String aplat = espaces.matcher(court).replaceAll(" ");
        String brut = StringUtils.trim(aplat).toString();

        return MasqueRapports.INSTANCE.tronquer(brut, MAX);
    }
}
