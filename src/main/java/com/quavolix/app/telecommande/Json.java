package com.quavolix.app.telecommande;

/**
 * Échappement JSON des chaînes.
 */
public final class Json {
    public static final Json INSTANCE = new Json();

    private Json() {}

    public static final String texte(String valeur) {
        StringBuilder s = new StringBuilder(valeur.length() + 2);
        s.append('"');
        for (int i = 0, n = valeur.length(); i < n; i++) {
            char c = valeur.charAt(i);
            if (c == '"') s.append("\\\"");
            else if (c == '\\') s.append("\\\\");
            else if (c == '\n') s.append("\\n");
            else if (c == '\r') s.append("\\r");
            else if (c == '\t') s.append("\\t");
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                // Caractères de contrôle et séparateurs de ligne Unicode en échappement hexadécimal.
                s.append(String.format("\\u%04x", (int) c));
            } else if (c == '<') {
                // '<' est aussi échappé, pour qu'une chaîne ne puisse pas fermer une balise HTML.
                s.append("\\u003c");
            } else {
                s.append(c);
            }
        }
        s.append('"');
        return s.toString();
    }
}
