/*
 * Probes the device for an AAC encoder and keeps the answer in a process-wide flag that possible()
 * reads. It also locates the relay folder in the app cache and clears it, and picks a local IPv4
 * address to give the TV. Each probe wraps any Throwable in Failure and reports it to Erreurs under
 * "cast". It then carries on with a fallback value instead of rethrowing.
 */
package com.quavolix.app.cast.relais;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.quavolix.app.messages.Erreurs;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import unnamed.StringUtils;
import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.EqualsUtil;
import unnamed.EmptyList;
import kotlin.io.FilesKt;

/** Ce que l'appareil sait faire pour relayer : où écrire le tampon, quelle adresse
 *  donner à la télé, s'il a un encodeur AAC. */
public final class CapaciteRelais {

    private CapaciteRelais() { }

    public static final CapaciteRelais INSTANCE = new CapaciteRelais();

    /**
     * Stays null until verifier finishes its first probe. Only verifier writes it, to TRUE or
     * FALSE.
     */
    private static volatile Boolean encodeurAac;

    // Efface le tampon du relais ; une erreur est seulement notée.
    public static void menage(final Context contexte) {
        Object resultat;
        try {
            resultat = FilesKt.deleteRecursively(dossier(contexte));
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("cast", "effacer le tampon du relais", erreur);
        }
    }

    // Cherche une seule fois un encodeur AAC ; en cas d'erreur, il est tenu pour absent.
    public static void verifier(final Context contexte) {
        // Once a value is stored, later calls return here and skip both the codec scan and the
        // menage call below.
        if (encodeurAac != null) {
            return;
        }
        Object resultat;
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(
                    MediaCodecList.REGULAR_CODECS).getCodecInfos();
            boolean trouve = false;
            // Decoders are skipped. The scan stops at the first encoder with a supported type that
            // StringUtils.equalsIgnoreCase accepts against "audio/mp4a-latm", the MediaCodec MIME type for AAC.
            for (MediaCodecInfo info : codecInfos) {
                if (info.isEncoder()) {
                    String[] supportedTypes = info.getSupportedTypes();
                    for (String supportedType : supportedTypes) {
                        if (StringUtils.equalsIgnoreCase(supportedType, "audio/mp4a-latm")) {
                            trouve = true;
                            break;
                        }
                    }
                    if (trouve) {
                        break;
                    }
                }
            }
            resultat = Boolean.valueOf(trouve);
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("cast", "chercher l'encodeur AAC", erreur);
        }
        // A failed scan stores FALSE rather than null, so the early return prevents any retry.
        encodeurAac = (Boolean) (resultat instanceof Failure ? Boolean.FALSE : resultat);
        menage(contexte);
    }

    public static boolean possible() {
        Boolean resolvedValue = encodeurAac;
        return EqualsUtil.areEqual(resolvedValue, Boolean.TRUE);
    }

    public static File dossier(final Context contexte) {
        // Going through the application context gives the same cache/relais path whichever Context
        // is passed. The folder is not created here.
        return new File(contexte.getApplicationContext().getCacheDir(), "relais");
    }

    /** Adresse IPv4 locale de l'appareil, de préférence sur le même réseau que la télé ;
     *  null si aucune. */
    public static String ipAppareil(final String ipTele) {
        List vide = EmptyList.INSTANCE;
        Object resultat;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces. EmptyList.INSTANCE is then
            // iterated instead, so the filters below see nothing.
            Iterable toutesInterfaces = interfaces != null ? Collections.list(interfaces) : null;
            Iterable interfaces2 = toutesInterfaces == null ? vide : toutesInterfaces;
            List<NetworkInterface> interfacesActives = new ArrayList<>();
            for (Object element : interfaces2) {
                NetworkInterface it = (NetworkInterface) element;
                if (it.isUp() && !it.isLoopback()) {
                    interfacesActives.add(it);
                }
            }
            List<InetAddress> adresses = new ArrayList<>();
            for (NetworkInterface element : interfacesActives) {
                Enumeration<InetAddress> enumeration = element.getInetAddresses();
                List<InetAddress> addresses = Collections.list(enumeration);
                CollectionUtils.addAll(adresses, addresses);
            }
            List<Inet4Address> ipv4 = new ArrayList<>();
            for (InetAddress element : adresses) {
                if (element instanceof Inet4Address) {
                    ipv4.add((Inet4Address) element);
                }
            }
            List<Inet4Address> ipv4Locales = new ArrayList<>();
            for (Inet4Address element : ipv4) {
                if (element.isSiteLocalAddress()) {
                    ipv4Locales.add(element);
                }
            }
            List<String> textes = new ArrayList<>(IterableUtils.collectionSizeOrDefault(ipv4Locales, 10));
            for (Inet4Address element : ipv4Locales) {
                String hostAddress = element.getHostAddress();
                // A null host address becomes "", which the next filter removes.
                if (hostAddress == null) {
                    hostAddress = "";
                }
                textes.add(hostAddress);
            }
            List<String> textesNonVides = new ArrayList<>();
            for (String element : textes) {
                if (element.length() > 0) {
                    textesNonVides.add(element);
                }
            }
            resultat = textesNonVides;
        } catch (Throwable t) {
            resultat = new Failure(t);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("cast", "lire l'adresse de l'appareil", erreur);
        }
        // After a failure, EmptyList.INSTANCE is searched instead of the address list.
        List list = (List) (!(resultat instanceof Failure) ? resultat : vide);
        // Without ipTele, reseauTele stays null and the loop never matches, so CollectionUtils.firstOrNull decides.
        String reseauTele = ipTele != null ? StringUtils.substringBeforeLast(ipTele, '.') : null;
        String trouvee = null;
        for (Object element : list) {
            String it = (String) element;
            // The first address whose StringUtils.substringBeforeLast value equals the TV's wins. Order follows interface
            // enumeration, then each interface's address enumeration.
            if (reseauTele != null && StringUtils.substringBeforeLast(it, '.').equals(reseauTele)) {
                trouvee = it;
                break;
            }
        }
        return trouvee == null ? (String) CollectionUtils.firstOrNull(list) : trouvee;
    }
}
