/*
 * Detects a provider in difficulty and writes the message about it. Suivi keeps rolling timestamp
 * lists for failures, refusals, reconnections and empty buffers, plus the day numbers on which the
 * guide did not answer. Each record method adds the event, prunes entries outside its window
 * through its expiry filter, and reports whether its threshold is reached. Callers pass the current
 * time to every method and clear state with reponduBien or guideRepondu after a success. The outer
 * object builds per-server keys, extracts host names, numbers days and formats each Cas text with
 * the local time or date.
 */
package com.quavolix.app.messagesclient;

import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import unnamed.CollectionUtils;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ErreurImpossible;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;

/**
 * LE FOURNISSEUR EN DIFFICULTÉ — repère qu'il ne répond plus, refuse, coupe ou n'envoie
 * plus le guide, et rédige le texte à montrer.
 */
public final class RegleFournisseurDifficile {

    public static final RegleFournisseurDifficile INSTANCE = new RegleFournisseurDifficile();

    private RegleFournisseurDifficile() {
    }

    /** Les cas de difficulté du fournisseur. */
    public enum Cas {
        /**
         * Each code is the fixed string that cle puts before the server name.
         */
        NE_REPOND_PLUS("ne_repond_plus"),
        REFUSE("refuse"),
        COUPURES("coupures"),
        /** Pas son flux en souffrance : son programme. */
        GUIDE_ABSENT("guide_absent");

        private static final EnumEntries entries = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return entries;
        }

        private final String code;

        Cas(String code) {
            this.code = code;
        }

        public final String getCode() {
            return this.code;
        }
    }

    /** Le texte d'un cas, déjà tourné pour le journal. */
    public static final class Texte {
        private final String titre;
        private final String ceQuiSePasse;

        public Texte(String titre, String ceQuiSePasse) {
            this.titre = titre;
            this.ceQuiSePasse = ceQuiSePasse;
        }

        public final String getCeQuiSePasse() {
            return this.ceQuiSePasse;
        }

        public final String getTitre() {
            return this.titre;
        }
    }

    /**
     * Les seuils des règles de [Suivi], et les fenêtres de temps dans lesquelles ils comptent.
     */
    public static final class Seuils {
        public static final int ECHECS_DE_SUITE = 3;
        public static final long ECHECS_FENETRE_MS = 10 * 60_000L;

        public static final int REFUS_DE_SUITE = 3;
        public static final long REFUS_FENETRE_MS = 60 * 60_000L;

        public static final int RECONNEXIONS = 5;
        public static final long COUPURES_FENETRE_MS = 30 * 60_000L;

        /**
         * Empty buffers have no window of their own; reserveEstExpiree uses COUPURES_FENETRE_MS.
         */
        public static final int RESERVE_A_ZERO = 3;

        /**
         * The value 2 matches the two earlier days that guideSansReponse checks besides the
         * current one.
         */
        public static final int JOURS_GUIDE_SANS_REPONSE = 2;

        public static final Seuils INSTANCE = new Seuils();

        private Seuils() {
        }
    }

    /** Ce qui s'est passé récemment avec le fournisseur. */
    public static final class Suivi {

        /** Les heures des échecs sans réponse. */
        private final ArrayList<Long> echecs = new ArrayList<Long>();

        /** Les refus récents : heure et serveur. */
        private final ArrayList<Pair> refus = new ArrayList<Pair>();

        /** Les heures des reconnexions. */
        private final ArrayList<Long> reconnexions = new ArrayList<Long>();

        /** Les heures où la réserve d'un flux est tombée à zéro. */
        private final ArrayList<Long> reservesAZero = new ArrayList<Long>();

        /** Les jours (voir [numeroDeJour]) où le guide n'a pas répondu. */
        private final TreeSet<Integer> joursSansGuide = new TreeSet<Integer>();

        /**
         * Note une réserve à zéro ; vrai à partir de 3 en moins de 30 minutes.
         */
        public final boolean reserveAZero(long maintenant) {
            // The event is added before pruning, so the current call always counts toward the
            // threshold.
            this.reservesAZero.add(maintenant);
            CollectionUtils.removeAll((Long heure) -> reserveExpiree(maintenant, heure), this.reservesAZero);
            // The literal 3 is compared here rather than Seuils.RESERVE_A_ZERO, so editing Seuils
            // alone leaves this rule unchanged.
            if (this.reservesAZero.size() < 3) {
            	return false;
            }
            return true;
        }

        /**
         * Note un échec sans réponse ; vrai à partir de 3 en moins de 10 minutes.
         */
        public final boolean pasDeReponse(long maintenant) {
            this.echecs.add(maintenant);
            // Failures at 0, 4 and 9 minutes make the third call true. One more at 12 minutes
            // drops the one at 0 and still leaves three.
            CollectionUtils.removeAll((Long heure) -> echecExpire(maintenant, heure), this.echecs);
            // Uses the literal 3, not Seuils.ECHECS_DE_SUITE.
            if (this.echecs.size() < 3) {
            	return false;
            }
            return true;
        }

        /**
         * Note une reconnexion ; vrai à partir de 5 en moins de 30 minutes.
         */
        public final boolean reconnexion(long maintenant) {
            this.reconnexions.add(maintenant);
            CollectionUtils.removeAll((Long heure) -> reconnexionExpiree(maintenant, heure), this.reconnexions);
            // Uses the literal 5, not Seuils.RECONNEXIONS, so both must change together.
            if (this.reconnexions.size() < 5) {
            	return false;
            }
            return true;
        }

        /**
         * Note un refus d'accès par un serveur.
         *
         * true quand 3 serveurs distincts ont refusé en moins d'une heure.
         */
        public final boolean accesRefuse(long maintenant, String serveur) {
            // Each refusal is stored with its server, so distinct hosts can be counted after
            // pruning.
            this.refus.add(new Pair(Long.valueOf(maintenant), serveur));
            CollectionUtils.removeAll((Pair t) -> refusExpire(maintenant, t), this.refus);
            // Fewer than three stored refusals cannot name three servers, so the set is only built
            // past that point.
            if (this.refus.size() >= 3) {
                ArrayList<Pair> refusRecents = this.refus;
                ArrayList serveurs = new ArrayList(IterableUtils.collectionSizeOrDefault(refusRecents, 10));
                int i = 0;
                int size = refusRecents.size();
                while (i < size) {
                    Object element = refusRecents.get(i);
                    i++;
                    serveurs.add((String) ((Pair) element).getSecond());
                }
                // Duplicates collapse in the set: three refusals all from one host give a set of
                // size 1 and return false.
                if (CollectionUtils.toList(CollectionUtils.toMutableSet(serveurs)).size() >= 3) {
                	return true;
                }
            }
            return false;
        }

        // Filtres d'expiration, appelés à chaque élagage.

        public static boolean reserveExpiree(long maintenant, long heure) {
            return reserveEstExpiree(maintenant, heure);
        }

        public static boolean reconnexionExpiree(long maintenant, long heure) {
            return reconnexionEstExpiree(maintenant, heure);
        }

        public static boolean refusExpire(long maintenant, Pair t) {
            return refusEstExpire(maintenant, t);
        }

        public static boolean echecExpire(long maintenant, long heure) {
            return echecEstExpire(maintenant, heure);
        }

        /** Le fournisseur a bien répondu : on oublie les échecs et les refus. */
        public final void reponduBien() {
            // Reconnections and empty buffers are not reset here; they only age out of their
            // windows.
            this.echecs.clear();
            this.refus.clear();
        }

        private static final boolean refusEstExpire(long maintenant, Pair t) {
            // horodatage holds the Long stored by accesRefuse, read back through Number.
            return maintenant - ((Number) t.getFirst()).longValue() > Seuils.REFUS_FENETRE_MS;
        }

        private static final boolean echecEstExpire(long maintenant, long heure) {
            // The comparison is strict: a failure exactly 10 minutes old is kept, and one a
            // millisecond older is dropped.
            return maintenant - heure > Seuils.ECHECS_FENETRE_MS;
        }

        private static final boolean reconnexionEstExpiree(long maintenant, long heure) {
            return maintenant - heure > Seuils.COUPURES_FENETRE_MS;
        }

        private static final boolean reserveEstExpiree(long maintenant, long heure) {
            // Empty buffers age out on the same 30-minute window as reconnections.
            return maintenant - heure > Seuils.COUPURES_FENETRE_MS;
        }

        /**
         * Le guide a répondu : on oublie les jours sans réponse.
         */
        public final void guideRepondu() {
            this.joursSansGuide.clear();
        }

        /**
         * Note un jour sans réponse du guide.
         *
         * Les jours de plus d'une semaine sont oubliés ; vrai quand le guide n'a répondu ni
         * ce jour-là ni les deux jours précédents.
         */
        public final boolean guideSansReponse(int jourCourant) {
            // Adding the same day twice keeps a single entry, since the set ignores duplicates.
            this.joursSansGuide.add(Integer.valueOf(jourCourant));
            Iterable jours = this.joursSansGuide;
            Iterator it = jours.iterator();
            while (it.hasNext()) {
                // Days more than seven before today are dropped: with today at 100, day 92 goes
                // and day 93 stays.
                if (guideEstAncien(jourCourant, ((Number) it.next()).intValue())) {
                    it.remove();
                }
            }
            // All three of today, yesterday and the day before must be in the set. Days 98, 99 and
            // 100 give true; a gap at 99 gives false.
            Iterable plage = MathUtils.rangeTo(0, 2);
            if (!(plage instanceof Collection) || !((Collection) plage).isEmpty()) {
                Iterator it2 = plage.iterator();
                while (true) {
                    IntIterator iterateur = (IntIterator) it2;
                    // Running out of offsets means every checked day was present.
                    if (!iterateur.hasNext()) {
                        return true;
                    }
                    if (!this.joursSansGuide.contains(Integer.valueOf(jourCourant - iterateur.nextInt()))) {
                        return false;
                    }
                }
            } else {
                return true;
            }
        }

        private static final boolean guideEstAncien(int jourCourant, int t) {
            return t < jourCourant - 7;
        }
    }

    /** La clé d'un cas pour un serveur. */
    public static final String cle(Cas cas, String serveur) {
        // REFUSE with server "abc" gives "refuse|abc".
        return cas.getCode() + "|" + serveur;
    }

    /** L'hôte seul d'une adresse, en minuscules. */
    public static final String serveurDe(String url) {
        if (url == null) {
            return "";
        }
        if (StringUtils.isBlank(url)) {
            return "";
        }
        // Drops everything up to "://" when present (otherwise keeps the whole trimmed string),
        // then cuts at the first '/' and at '?'.
        String corps = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substringAfter(StringUtils.trim(url).toString(), "://", StringUtils.trim(url).toString()), '/'), '?');
        // Removes credentials before the last '@', cuts the port at ':', then lowercases with the
        // root locale so the result does not depend on the device language.
        return StringUtils.substringBefore(StringUtils.substringAfterLast(corps, '@', corps), ':').toLowerCase(Locale.ROOT);
    }

    /** Le jour d'une date sous forme de numéro : année × 366 + jour de l'année. */
    public static final int numeroDeJour(long maintenant) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(maintenant);
        // Calendar fields 1 and 6 are YEAR and DAY_OF_YEAR, read in the default time zone. The
        // factor 366 keeps day numbers rising from one year to the next.
        return (cal.get(1) * 366) + cal.get(6);
    }

    /** Un champ de Calendar à l'instant donné. */
    private static final int heureDe(long maintenant, int champ) {
        // Each call builds a fresh Calendar in the default time zone; texte calls this once per
        // field it prints.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(maintenant);
        return cal.get(champ);
    }

    public static final Texte texte(Cas cas, String serveur, long maintenant) {
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, giving a 24-hour time such as 07:05.
        String heure = String.format(Locale.ROOT, "%02d:%02d", Arrays.copyOf(new Object[] { Integer.valueOf(heureDe(maintenant, 11)), Integer.valueOf(heureDe(maintenant, 12)) }, 2));
        // Fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH counts from 0, hence the +1:
        // month index 2 prints as 03.
        String date = String.format(Locale.ROOT, "%02d/%02d/%04d", Arrays.copyOf(new Object[] { Integer.valueOf(heureDe(maintenant, 5)), Integer.valueOf(heureDe(maintenant, 2) + 1), Integer.valueOf(heureDe(maintenant, 1)) }, 3));
        // NE_REPOND_PLUS and COUPURES use the time, GUIDE_ABSENT uses the date, and REFUSE uses
        // neither.
        switch (cas) {
            case NE_REPOND_PLUS:
                return new Texte(Tr.INSTANCE.f("« %1$s » ne répond plus", serveur), Tr.INSTANCE.f("Depuis %1$s, le fournisseur de votre abonnement « %2$s » ne répond plus. Votre connexion internet fonctionne : c’est son service qui est arrêté ou saturé.", heure, serveur));
            case REFUSE:
                return new Texte(Tr.INSTANCE.f("« %1$s » refuse la connexion", serveur), Tr.INSTANCE.f("Le fournisseur de votre abonnement « %1$s » refuse d’ouvrir les chaînes et les films. Souvent, l’abonnement est terminé ou déjà utilisé sur un autre appareil.", serveur));
            case COUPURES:
                return new Texte(Tr.INSTANCE.f("« %1$s » a des difficultés", serveur), Tr.INSTANCE.f("Depuis %1$s, sur votre abonnement « %2$s », l’image se fige, le son saute et certaines chaînes ne s’ouvrent plus. Votre connexion internet fonctionne bien : c’est le service de votre fournisseur qui ne suit pas. TvZapeo réessaie tout seul, mais ne peut pas le réparer.", heure, serveur));
            case GUIDE_ABSENT:
                return new Texte(Tr.INSTANCE.f("« %1$s » n’envoie plus le programme TV", serveur), Tr.INSTANCE.f("Depuis le %1$s, le fournisseur de votre abonnement « %2$s » n’envoie plus le programme des chaînes. Les chaînes marchent, mais le guide reste vide pour elles.", date, serveur));
            default:
                // Reached only by a Cas constant that has no case of its own above.
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
