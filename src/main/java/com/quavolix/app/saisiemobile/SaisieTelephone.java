/*
 * Opens a phone input session in four steps: find the device's private IPv4 address, draw a random
 * token, start a ServeurSaisie for a Formulaire, and return the URL to encode as a QR code. If a
 * step fails, it returns a translated failure message instead. adresseLocale and qr catch every
 * error, log it through Erreurs and return null rather than throwing. Inside ouvrirSession, no
 * server starts without an address, and the same token goes to both the server and the URL. The
 * caller keeps the Session and ends the server with arreter.
 */
package com.quavolix.app.saisiemobile;

import android.graphics.Bitmap;

import com.quavolix.app.fournisseur.Saisie;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import unnamed.CallbackAdapter;
import unnamed.CollectionUtils;
import unnamed.ComparisonUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import unnamed.IterableUtils;
import unnamed.ResultUtils;
import kotlin.Unit;
import unnamed.StringUtils;

/**
 * Orchestration de la « saisie sur le téléphone » : serveur intégré, QR code et adresse locale.
 *
 * <p>La détection réseau garde les interfaces actives, hors boucle locale et non virtuelles, en
 * préférant le Wi-Fi et le câble, puis retient la première adresse IPv4 privée. Un consommateur appelle
 * {@link #ouvrirSession} pour obtenir une {@link Ouverture} : une {@link Session} prête (adresse à
 * afficher en QR, puis {@link Session#arreter}) ou un échec, en déposant le formulaire qui porte les
 * champs et leur traitement.
 *
 * <p>Les messages produits ici passent par {@link Tr}.
 */
public final class SaisieTelephone {
    /**
     * Ouverture d'une session de saisie.
     */
    public static abstract class Ouverture {
        /**
         * Session prête ; elle apporte l'adresse et le contrôle du serveur.
         */
        public static final class Prete extends Ouverture {
            private final Session session;

            public Prete(Session session) {
                this.session = session;
            }

            public final Session getSession() {
                return this.session;
            }
        }

        /**
         * Échec de l'ouverture, avec le message à afficher.
         */
        public static final class Echec extends Ouverture {
            private final String message;

            public Echec(String message) {
                this.message = message;
            }

            public final String getMessage() {
                return this.message;
            }
        }

        private Ouverture() {
        }

        public Ouverture(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }

    /**
     * Pairs the URL shown to the phone with the server that answers it; the holder ends the
     * session with arreter.
     */
    public static final class Session {
        private final String adresse;
        private final ServeurSaisie serveur;

        public Session(String adresse, ServeurSaisie serveur) {
            this.adresse = adresse;
            this.serveur = serveur;
        }

        public final String getAdresse() {
            return this.adresse;
        }

        public final boolean getActif() {
            // Asks the server on every call instead of storing the state.
            return this.serveur.getActif();
        }

        public final void arreter() {
            this.serveur.arreter();
        }
    }

    public static final SaisieTelephone INSTANCE = new SaisieTelephone();
    /**
     * 31 characters; the letters i, l and o and the digits 0 and 1 are absent.
     */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

    private SaisieTelephone() {
    }

    private static final Bitmap qr(String contenu, int tailleCellule) {
        Object failureValue;
        try {
            Integer numValueOf = Integer.valueOf(1);
            // The encoder receives a single hint, a margin of 1.
            Map mapSingletonMap = Collections.singletonMap(EncodeHintType.MARGIN, numValueOf);
            BitMatrix matrice = new QRCodeWriter().encode(contenu, BarcodeFormat.QR_CODE, tailleCellule, tailleCellule, mapSingletonMap);
            int hauteur = matrice.getHeight();
            int largeur = matrice.getWidth();
            // Pixels are stored row by row at index ligne * largeur + colonne, the layout
            // createBitmap reads for an array of width largeur.
            int[] pixels = new int[largeur * hauteur];
            for (int ligne = 0; ligne < hauteur; ligne++) {
                for (int colonne = 0; colonne < largeur; colonne++) {
                    // noir pour un module allumé, blanc sinon
                    pixels[(ligne * largeur) + colonne] = matrice.get(colonne, ligne) ? -16777216 : -1;
                }
            }
            failureValue = Bitmap.createBitmap(pixels, largeur, hauteur, Bitmap.Config.ARGB_8888);
        } catch (Throwable th) {
            // Any failure while encoding or drawing is kept as a Failure, logged below, and seen
            // by callers only as null.
            failureValue = new Failure(th);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(failureValue);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("saisiemobile", "dessiner le code QR", erreur);
        }
        return (Bitmap) (failureValue instanceof Failure ? null : failureValue);
    }

    public static final Bitmap qrBitmap(String contenu, int tailleCellule) {
        return qr(contenu, tailleCellule);
    }

    public static final String nouveauJeton() {
        SecureRandom secureRandom = new SecureRandom();
        IntProgression intRange = new IntRange(1, 10);
        ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(intRange, 10));
        Iterator it = intRange.iterator();
        while (it.hasNext()) {
            ((IntIterator) it).nextInt();
            // Each step draws one character uniformly from ALPHABET with SecureRandom. The range
            // value is unused and only sets how many characters are drawn.
            arrayList.add(Character.valueOf(ALPHABET.charAt(secureRandom.nextInt(ALPHABET.length()))));
        }
        return CollectionUtils.joinToString(arrayList, "", null, null, null, 62);
    }

    public static final String adresseLocale() {
        Object failureValue;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            ArrayList<NetworkInterface> interfaces = Collections.list(networkInterfaces);
            ArrayList<NetworkInterface> actives = new ArrayList<>();
            for (NetworkInterface nf : interfaces) {
                if (nf.isUp() && !nf.isLoopback() && !nf.isVirtual()) {
                    actives.add(nf);
                }
            }
            // Wi-Fi et câble avant les autres interfaces
            Iterable iterableSortedWith = CollectionUtils.sortedWith(actives, new Comparator() {
                @Override
                public int compare(Object t, Object t2) {
                    NetworkInterface it = (NetworkInterface) t;
                    String name = it.getName();
                    // Names starting with wlan or eth rank 0 and all others rank 1. Example:
                    // [rmnet0, wlan0] is ordered wlan0, rmnet0.
                    Integer numValueOf = Integer.valueOf(StringUtils.startsWith(name, "wlan", false) ? 0 : StringUtils.startsWith(it.getName(), "eth", false) ? 0 : 1);
                    NetworkInterface it2 = (NetworkInterface) t2;
                    String name2 = it2.getName();
                    return ComparisonUtils.compareValues(numValueOf, Integer.valueOf(StringUtils.startsWith(name2, "wlan", false) ? 0 : StringUtils.startsWith(it2.getName(), "eth", false) ? 0 : 1));
                }
            });
            ArrayList arrayList = new ArrayList();
            Iterator it = iterableSortedWith.iterator();
            // Addresses are collected in interface rank order, so the first match below comes from
            // the best-ranked interface that has one.
            while (it.hasNext()) {
                Enumeration<InetAddress> inetAddresses = ((NetworkInterface) it.next()).getInetAddresses();
                ArrayList<InetAddress> iterableList = Collections.list(inetAddresses);
                CollectionUtils.addAll(arrayList, iterableList);
            }
            ArrayList arrayList2 = new ArrayList();
            for (Object adresse : arrayList) {
                if (adresse instanceof Inet4Address) {
                    arrayList2.add(adresse);
                }
            }
            Inet4Address inet4Address = null;
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                Inet4Address next = (Inet4Address) it2.next();
                // isSiteLocalAddress accepts the private ranges 10/8, 172.16/12 and 192.168/16.
                // Public and link-local addresses are passed over.
                if (next.isSiteLocalAddress()) {
                    inet4Address = next;
                    break;
                }
            }
            // With no private IPv4 address the result is null, which ouvrirSession turns into a
            // failure message.
            failureValue = inet4Address != null ? inet4Address.getHostAddress() : null;
        } catch (Throwable th) {
            failureValue = new Failure(th);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(failureValue);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("saisiemobile", "chercher l'adresse locale", erreur);
        }
        return (String) (failureValue instanceof Failure ? null : failureValue);
    }

    /**
     * Ne transmet au rappel que les fichiers de fournisseur reçus.
     */
    public static Unit relayerFichier(Function1 callback, Object valeur) {
        // Any other value is ignored, and the result is always Unit.INSTANCE.
        Saisie.Fichier fichier = valeur instanceof Saisie.Fichier ? (Saisie.Fichier) valeur : null;
        if (fichier != null) {
            callback.invoke(fichier);
        }
        return Unit.INSTANCE;
    }

    public static final Ouverture ouvrirSession(Function1 callback) {
        // Uses the fixed provider form, and wraps the callback in a CallbackAdapter before it
        // reaches the server.
        return ouvrirSession(FormulaireFournisseur.INSTANCE, new CallbackAdapter(callback, (byte) 9));
    }

    public static final Ouverture ouvrirSession(Formulaire formulaire, Function1 callback) {
        // The address is checked first, so no server is started when the device has no local
        // network address.
        String strAdresseLocale = adresseLocale();
        if (strAdresseLocale == null) {
            return new Ouverture.Echec(Tr.INSTANCE.t("La télé n'est pas sur un réseau local (Wi-Fi ou câble) : le QR code n'est pas disponible."));
        }
        // The token is drawn before the server is built, so the server and the URL carry the same
        // value.
        String jeton = nouveauJeton();
        ServeurSaisie serveurSaisie = new ServeurSaisie(jeton, formulaire, callback);
        // When the server cannot start, no Session is created and nothing needs stopping.
        if (!serveurSaisie.demarrer()) {
            return new Ouverture.Echec(Tr.INSTANCE.t("La télé n'a pas pu ouvrir la réception. Utilisez un fichier texte ou le formulaire."));
        }
        return new Ouverture.Prete(new Session("http://" + strAdresseLocale + ':' + serveurSaisie.getPort() + "/?t=" + jeton, serveurSaisie));
    }
}
