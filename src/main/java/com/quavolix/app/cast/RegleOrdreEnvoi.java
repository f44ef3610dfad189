package com.quavolix.app.cast;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * L'ordre des étapes d'un envoi Cast, d'une reprise sur le téléphone et d'un zapping.
 */
public final class RegleOrdreEnvoi {

    public static final RegleOrdreEnvoi INSTANCE = new RegleOrdreEnvoi();

    private RegleOrdreEnvoi() {
    }

    /**
     * @return l'issue de l'envoi ; la télé est libérée si elle refuse le chargement.
     */
    public static Issue envoyer(Etapes etapes) throws InterruptedException {
        etapes.noterReprise();
        etapes.arreterTelephone();
        if (!etapes.attendreConnexionRendue()) return Issue.CONNEXION_NON_RENDUE;
        if (!etapes.versionPasse()) return Issue.VERSION_REFUSEE;
        etapes.occuperParTele();
        if (!etapes.chargerSurTele()) {
            etapes.libererTele();
            return Issue.REFUSE_PAR_LA_TELE;
        }
        return Issue.ENVOYE;
    }

    /**
     * @return {@code true} si la lecture a repris sur le téléphone, à la position lue sur la télé.
     */
    public static boolean reprendre(EtapesReprise etapes) throws InterruptedException {
        // la position est lue avant l'arrêt de la télé
        long position = etapes.positionTele();

        etapes.arreterTele();
        etapes.attendreTeleArretee();
        etapes.libererTele();
        if (!etapes.attendreConnexionRendue()) return false;
        etapes.reprendreTelephone(position);
        return true;
    }

    /**
     * Le zapping : un nouvel envoi sur une télé qui joue déjà ; la télé est libérée à chaque échec.
     */
    public static Issue zapper(EtapesZapping etapes) throws InterruptedException {
        etapes.fermerFluxTele();

        etapes.attendreTeleArretee();
        etapes.noterFermeture();
        if (!etapes.attendrePause()) {
            etapes.libererTele();
            return Issue.CONNEXION_NON_RENDUE;
        }
        if (!etapes.versionPasse()) {
            etapes.libererTele();
            return Issue.VERSION_REFUSEE;
        }

        etapes.occuperParTele();
        if (!etapes.chargerSurTele()) {
            etapes.libererTele();
            return Issue.REFUSE_PAR_LA_TELE;
        }
        return Issue.ENVOYE;
    }

    public interface Etapes {
        void noterReprise() throws InterruptedException;

        void arreterTelephone() throws InterruptedException;

        boolean attendreConnexionRendue() throws InterruptedException;

        default boolean versionPasse() throws InterruptedException {
            return true;
        }

        void occuperParTele();

        boolean chargerSurTele() throws InterruptedException;

        void libererTele();
    }

    public interface EtapesReprise {
        void arreterTele() throws InterruptedException;

        boolean attendreConnexionRendue() throws InterruptedException;

        boolean attendreTeleArretee() throws InterruptedException;

        void libererTele();

        long positionTele();

        void reprendreTelephone(long position);
    }

    public interface EtapesZapping {
        void fermerFluxTele() throws InterruptedException;

        boolean attendreTeleArretee() throws InterruptedException;

        void noterFermeture() throws InterruptedException;

        boolean attendrePause() throws InterruptedException;

        default boolean versionPasse() throws InterruptedException {
            return true;
        }

        void occuperParTele();

        boolean chargerSurTele() throws InterruptedException;

        void libererTele();
    }

    public enum Issue {ENVOYE, CONNEXION_NON_RENDUE, REFUSE_PAR_LA_TELE, VERSION_REFUSEE;

		private static final EnumEntries ENTREES = EnumEntriesFactory.enumEntries(values());

		public static EnumEntries getEntries() {
			return ENTREES;
		}}
}
