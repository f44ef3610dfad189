/*
 * Decides from plain millisecond timestamps whether the guide configuration should be read again
 * from the server, using the fixed waits declared here.
 */
package com.quavolix.app.epgcore.internal;

public final class RythmeConfigGuides {

    public static final RythmeConfigGuides INSTANCE = new RythmeConfigGuides();

    /** Au plus une lecture par jour quand le fichier est en place. */
    public static final long QUOTIDIEN_MS = 86_400_000L;

    /** Sans fichier, l'attente après un échec avant de réessayer. */
    public static final long ATTENTE_SANS_FICHIER_MS = 600_000L;

    /** Avec un fichier, l'attente après un échec avant de réessayer. */
    public static final long ATTENTE_APRES_ECHEC_MS = 3_600_000L;

    private RythmeConfigGuides() {}

    /** Faut-il lire la configuration depuis le serveur ?
     *  Avec un fichier en place : pas plus d'une lecture par 24 heures,
     *  et une heure d'attente après un échec.
     *  Sans fichier : réessai après dix minutes d'attente suivant un échec,
     *  et sans attente s'il n'y a pas eu d'échec. */
    public boolean aRafraichir(
        boolean fichierPresent,
        long dernierImport,
        long maintenant,
        boolean echecPrecedent,
        long prochainEssai
    ) {
        // horloge reculée : l'écart compte comme infini
        final long attenteErreur = maintenant > prochainEssai ? Long.MAX_VALUE
            : prochainEssai - maintenant;
        // Without a file, a previous failure is the only gate: with echecPrecedent false the
        // answer is always true, whatever the times.
        if (!fichierPresent) {
            return !echecPrecedent || attenteErreur >= ATTENTE_SANS_FICHIER_MS;
        }
        // horloge reculée : l'écart compte comme infini
        final long ecart = dernierImport <= prochainEssai ? prochainEssai - dernierImport
            : Long.MAX_VALUE;
        // Both gaps must pass. Each one was set to Long.MAX_VALUE when its subtraction would have
        // gone negative, so neither comparison sees a negative number. Example: dernierImport 0
        // and prochainEssai 90_000_000 give ecart 90_000_000, which is over QUOTIDIEN_MS, so the
        // result then depends on attenteErreur reaching 3_600_000.
        return ecart >= QUOTIDIEN_MS && attenteErreur >= ATTENTE_APRES_ECHEC_MS;
    }
}
