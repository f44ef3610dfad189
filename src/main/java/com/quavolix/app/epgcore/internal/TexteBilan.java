/*
 * Builds the user-facing import summary strings through Tr: an age phrase from a delay, a readable
 * reason from a BilanSource outcome, the full line for each outcome, and the breakdown of linking
 * methods. ligne calls raison and age, so changing a reason text changes every failure line and
 * every not-applicable line.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.i18n.Tr;

import java.text.NumberFormat;
import java.util.ArrayList;

import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.ArrayUtils;

/** Le texte du bilan d'importation, sans Android.
 *  Les causes d'erreur reçues sont classées ici en quelques raisons lisibles. */
public final class TexteBilan {

    public static final TexteBilan INSTANCE = new TexteBilan();

    private TexteBilan() {}

    private static final long MINUTE = 60_000L;
    private static final long HEURE = 3_600_000L;
    private static final long JOUR = 86_400_000L;

    public String age(long delaiMs) {
        // Thresholds are checked in rising order and the divisions truncate. 90_000 ms gives 1
        // min. 47 hours still shows in hours, since the hour form runs up to two days. 3 days
        // shows 3 j. Any negative delay falls into this first branch.
        if (delaiMs < MINUTE) return Tr.INSTANCE.t("à l’instant");
        if (delaiMs < HEURE) return Tr.INSTANCE.f("il y a %1$d min", (int) (delaiMs / MINUTE));
        if (delaiMs < 2 * JOUR) return Tr.INSTANCE.f("il y a %1$d h", (int) (delaiMs / HEURE));
        return Tr.INSTANCE.f("il y a %1$d j", (int) (delaiMs / JOUR));
    }

    public String raison(BilanSource bilan) {
        switch (bilan.getIssue()) {
            case OK:
            case OK_COUPE:
            case OK_INCHANGE:
                // Successful outcomes have no reason, and ligne never calls raison for them.
                return "";
            case AUCUNE_CHAINE:
                return Tr.INSTANCE.t("aucune chaîne reconnue dans votre liste");
            case SANS_OBJET:
                return Tr.INSTANCE.t("moins de 3 chaînes reconnues dans votre liste");
            case AUCUN_PROGRAMME:
                return Tr.INSTANCE.t("aucun programme dans le fichier");
            case ANNULE:
                // une interruption, pas une panne
                return Tr.INSTANCE.t("interrompu : la suite reprendra où il s’est arrêté");
            case ERREUR:
                // The detail is matched as an exact string against the listed names. A detail that
                // is unknown or null falls back to the generic read-error text.
                final String detail = bilan.getDetail();
                if (detail != null) {
                    switch (detail) {
                        case "UnknownHostException":
                        case "SocketTimeoutException":
                        case "SSLHandshakeException":
                        case "ConnectException":
                        case "SocketException":
                        case "InterruptedIOException":
                        case "IOException":
                        case "SSLException":
                            return Tr.INSTANCE.t("le réseau a coupé ou le serveur ne répond pas");
                        case "TruncatedTooEarly":
                            return Tr.INSTANCE.t("guide coupé trop tôt : l’ancien guide est gardé");
                        case "XmlPullParserException":
                        case "ZipException":
                        case "EOFException":
                            return Tr.INSTANCE.t("fichier abîmé : il sera téléchargé de nouveau");
                        default:
                            return Tr.INSTANCE.t("erreur de lecture du fichier");
                    }
                }
                return Tr.INSTANCE.t("erreur de lecture du fichier");
            default:
                return "";
        }
    }

    /** La ligne du bilan d'une source, suivie de l'âge de l'importation. */
    public String ligne(BilanSource bilan, long delaiMs) {
        switch (bilan.getIssue()) {
            case OK:
                return Tr.INSTANCE.f("OK, %1$s chaînes reliées, %2$s programmes, %3$s",
                        nombre(bilan.getChainesReliees()), nombre(bilan.getProgrammesLus()), age(delaiMs));
            case OK_COUPE:
                return Tr.INSTANCE.f("OK (fichier coupé par le fournisseur), %1$s chaînes reliées, %2$s programmes, %3$s",
                        nombre(bilan.getChainesReliees()), nombre(bilan.getProgrammesLus()), age(delaiMs));
            case OK_INCHANGE:
                return Tr.INSTANCE.f("OK, fichier inchangé, %1$s", age(delaiMs));
            case AUCUNE_CHAINE:
            case SANS_OBJET:
                // AUCUNE_CHAINE and SANS_OBJET share the not-applicable form, and only the reason
                // text tells them apart.
                return Tr.INSTANCE.f("sans objet : %1$s, %2$s", raison(bilan), age(delaiMs));
            case ANNULE:
                // ANNULE uses the failure form, with its own reason saying the work will resume.
                return Tr.INSTANCE.f("échec : %1$s, %2$s", raison(bilan), age(delaiMs));
            case ERREUR:
            default:
                return Tr.INSTANCE.f("échec : %1$s, %2$s", raison(bilan), age(delaiMs));
        }
    }

    // un nombre groupé selon la langue de l'écran
    private String nombre(Number n) {
        // Grouping follows Tr's current locale, so the separator in 12 345 depends on the screen
        // language.
        return NumberFormat.getIntegerInstance(Tr.INSTANCE.locale()).format(n);
    }

    /** Le détail du rattachement, palier par palier :
     *  "12 345 par identifiant, 3 par nom exact". */
    public String rattachement(BilanSource bilan) {
        // This list fixes the display order, which differs from the enum's declaration order:
        // IDENTIFIANT_PROCHE is shown before NOM_PROCHE.
        final java.util.List<Pair> options = ArrayUtils.listOf(new Pair[]{
                new Pair(TypeRattachement.IDENTIFIANT, Tr.INSTANCE.t("par identifiant")),
                new Pair(TypeRattachement.NOM_EXACT, Tr.INSTANCE.t("par nom exact")),
                new Pair(TypeRattachement.NOM_COMPACT, Tr.INSTANCE.t("par nom sans espaces")),
                new Pair(TypeRattachement.IDENTIFIANT_PROCHE, Tr.INSTANCE.t("par identifiant du fournisseur")),
                new Pair(TypeRattachement.NOM_PROCHE, Tr.INSTANCE.t("par nom à une lettre près")),
                new Pair(TypeRattachement.CHOIX, Tr.INSTANCE.t("par votre choix"))
        });
        final java.util.List<String> morceaux = new ArrayList<>();
        for (Pair o : options) {
            final Integer nb = bilan.getRattachement().get(o.getFirst());
            // Methods missing from the map or with a zero count are left out entirely.
            if (nb != null && nb > 0) morceaux.add(nombre(nb) + " " + o.getSecond());
        }
        return CollectionUtils.joinToString(morceaux, ", ", null, null, null, 62);
    }
}
