/*
 * Merges programme lists from several sources into one timeline with no overlaps. Entries are read
 * in list order, and each line is shifted by its entry's offset. A line is kept only if the Grille
 * still has its whole interval free, so earlier entries win every conflict and a partly
 * overlapping later line is dropped rather than trimmed. Kept lines become Sortie objects tagged
 * with their source, sorted by start.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ListSorter;
import unnamed.StringUtils;

/**
 * Fusion des guides de PLUSIEURS sources : chaque émission revendique sa plage dans une [Grille]
 * commune, donc les émissions fusionnées ne se superposent jamais.
 */
public final class FusionGuide {
    /**
     * Holds no state; each fusionner call builds its own Grille.
     */
    final public static FusionGuide INSTANCE = new FusionGuide();

    private FusionGuide() {}

    /** Une ligne du guide d'une source. */
    public static final class Ligne {
        /**
         * Same time unit as Entree's offset, which is added to both bounds.
         */
        private final long debut;
        private final long fin;
        private final String titre;
        private final String description;
        private final String genre;
        private final String image;

        public Ligne(final long debut, final long fin, final String titre, final String description, final String genre, final String image) {
            this.debut = debut;
            this.fin = fin;
            this.titre = titre;
            this.description = description;
            this.genre = genre;
            this.image = image;
        }
        // Valeurs par défaut (chaîne vide) selon le masque : 8 description, 16 genre, 32 image.
        public Ligne(final long debut, final long fin, final String titre, final String description, final String genre, final String image, final int NONNULL_MASK, final DefaultConstructorMarker NONNULL_MARKER) {
            this(debut, fin, titre, (NONNULL_MASK & 8) != 0 ? "" : description, (NONNULL_MASK & 16) != 0 ? "" :genre, (NONNULL_MASK & 32) != 0 ? "" :image);
        }


        public long getDebut() {
            return debut;
        }

        public long getFin() {
            return fin;
        }

        public String getTitre() {
            return titre;
        }

        public String getDescription() {
            return description;
        }


        public String getGenre() {
            return genre;
        }

        public String getImage() {
            return image;
        }
    }

    /** Une entrée à fusionner : un identifiant de source, son DÉCALAGE propre, ses lignes. */
    public static final class Entree {
        private final String source;
        /**
         * Added to both bounds of every line of this entry; a negative value shifts lines earlier.
         */
        private final long decalage;
        private final List<Ligne> programmes;

        public Entree(final String source, final long decalage, final List<Ligne> programmes) {
            this.source = source;
            this.decalage = decalage;
            this.programmes = programmes;
        }

        public String getSource() {
            return source;
        }

        public long getDecalage() {
            return decalage;
        }

        public List<Ligne> getProgrammes() {
            return programmes;
        }
    }

    /** Une émission FUSIONNÉE : métadonnées de la ligne et source qui l'a fournie. */
    public static final class Sortie {
        /**
         * Bounds already include the entry offset. Sortie has no image field, so Ligne's image is
         * not carried into the merged output.
         */
        private final long debut;
        private final long fin;
        private final String titre;
        private final String description;
        private final String source;
        private final String genre;

        public Sortie(long debut, long fin, String titre, String description,
        String source, String genre) {
            this.debut = debut;
            this.fin = fin;
            this.titre = titre;
            this.description = description;
            this.source = source;
            this.genre = genre;
        }

        // Genre par défaut (chaîne vide) si le bit 32 du masque est posé.
        public Sortie(long debut, long fin, String titre, String description, String source, String genre, int masque, DefaultConstructorMarker marqueur) {
            this(debut, fin, titre, description, source, (masque & 32) != 0 ? "" : genre);
        }

        public long getDebut() {
            return debut;
        }
        public long getFin() {
            return fin;
        }

        public String getTitre() {
            return titre;
        }

        public String getDescription() {
            return description;
        }

        public String getSource() {
            return source;
        }

        public String getGenre() {
            return genre;
        }
    }

    /**
     * Plages déjà posées, indexées par début, pour décider "l'intervalle est libre en
     * O(log n)".
     */
    public static final class Grille {
        /**
         * Maps start to end for every placed range. poser inserts only ranges that libre accepts,
         * so stored ranges never overlap and checking the two neighbours of debut is enough.
         */
        private final TreeMap<Long, Long> prises = new TreeMap<>();

        public boolean libre(final long debut, final long fin) {
            // Nearest range starting at or before debut; it conflicts if it ends after debut. With
            // {100→200}, libre(150,250) fails here because 200 > 150, while libre(200,300) passes.
            Map.Entry<Long, Long> plageAvant = this.prises.floorEntry(debut);
            if (plageAvant != null && plageAvant.getValue() > debut) {
                return false;
            }

            // Nearest range starting at or after debut; it conflicts unless it starts at or after
            // fin. With {100→200}, libre(50,150) fails because 100 < 150, while libre(50,100) is
            // free.
            Map.Entry<Long, Long> plageApres = this.prises.ceilingEntry(debut);
            return plageApres == null || plageApres.getKey() >= fin;
        }

        /**
         * Pose la plage si elle est libre ; deux plages qui se touchent par un bord ne se recouvrent pas.
         */
        public boolean poser(final long debut, final long fin) {
            if (!this.libre(debut, fin)) {
                return false;
            } else {
                this.prises.put(debut, fin);
                return true;
            }
        }
    }

    /**
     * Fusionne les lignes de plusieurs sources, dans l'ordre des entrées : une ligne (décalée) n'est gardée
     * que si sa plage est encore libre dans la grille. La sortie est triée par début.
     */
    public static final List<Sortie> fusionner(List<Entree> entrees)  {
        // A fresh grid per call, so separate merges never block each other.
        FusionGuide.Grille grille = new FusionGuide.Grille();
        ArrayList<Sortie> fusion = new ArrayList<>();
        Iterator<Entree> iterateurEntrees = entrees.iterator();

        while (iterateurEntrees.hasNext()) {
            FusionGuide.Entree entree = iterateurEntrees.next();
            Iterator<Ligne> iterateurLignes = entree.getProgrammes().iterator();

            while (iterateurLignes.hasNext()) {
                FusionGuide.Ligne ligne = iterateurLignes.next();
                // For example, a line from 1000 to 2000 with offset −300 becomes 700 to 1700.
                long debutAjuste = ligne.getDebut() + entree.getDecalage();
                long finAjustee = ligne.getFin() + entree.getDecalage();
                // Empty or inverted lines are skipped before they reach the grid, so a zero-length
                // range never enters it.
                if (finAjustee <= debutAjuste) {
                    continue;
                }
                // A rejected line is lost entirely. With 600–660 already placed, a later source's
                // 630–690 is dropped, and 660–720 would be kept since touching ends do not
                // overlap.
                if (!grille.poser(debutAjuste, finAjustee)) {
                    continue;
                }
                // Only the title is trimmed; a blank title gets the "Programme" placeholder.
                String titre = StringUtils.trim(ligne.getTitre()).toString();
                if (titre.length() == 0) {
                    titre = "Programme";
                }

                fusion.add(new FusionGuide.Sortie(debutAjuste, finAjustee, titre, ligne.getDescription(), entree.getSource(), ligne.getGenre()));
            }
        }

        // The sort is needed because lines are added in source order: a later source can fill a
        // gap earlier in time than lines already added.
        if (fusion.size() > 1) {
            ListSorter.sortWith(new Comparator() {
                public final int compare(Object premiere, Object seconde) {
                    return Long.compare(((FusionGuide.Sortie) premiere).getDebut(), ((FusionGuide.Sortie) seconde).getDebut());
                }
            }, fusion);
        }

        return fusion;
    }
}
