/*
 * Stand-in: one call of the licence server's client (also used for the messages server). executer
 * makes the request through java.net.HttpURLConnection (method, headers, JSON body, the client's
 * connect timeout and redirect setting) and gives back the status code and the body's text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class lm1 {
    public final ClientHttp client;
    public final h7 requete;

    public lm1(ClientHttp client, h7 requete) {
        this.client = client;
        this.requete = requete;
    }

    public fr1 executer() throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) new URL(requete.url).openConnection();
        try {
            connexion.setConnectTimeout((int) client.connectTimeoutMs);
            connexion.setInstanceFollowRedirects(client.followRedirects);
            connexion.setRequestMethod(requete.methode);
            for (Map.Entry<String, String> entete : requete.entetes.entrySet()) {
                connexion.setRequestProperty(entete.getKey(), entete.getValue());
            }
            if (requete.corps != null) {
                connexion.setRequestProperty("Content-Type", requete.corps.type.valeur);
                connexion.setDoOutput(true);
                try (OutputStream sortie = connexion.getOutputStream()) {
                    sortie.write(requete.corps.texte.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connexion.getResponseCode();
            InputStream flux = code >= 400 ? connexion.getErrorStream() : connexion.getInputStream();
            String texte = "";
            if (flux != null) {
                try (InputStream entree = flux) {
                    texte = new String(entree.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new fr1(requete, code, new hr1(texte));
        } finally {
            connexion.disconnect();
        }
    }
}
