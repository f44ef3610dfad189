/*
 * Streams a JSON array of catalog entries and keeps only the max entries with the latest effective
 * date, without building the whole list. lire(InputStream) drives a Lecteur over the characters.
 * Each object is parsed for a few fields while its raw text is captured, then filtered and offered
 * to a bounded heap keyed by RecentAdditions.effectiveMs. Retained lines are ordered by their
 * running index and prefixed with that index under CHAMP_ORDRE. ecrire can write them back to a
 * file as a new array, and lire(File) first unwraps the file through ListeCompressee.
 */
package com.quavolix.app.chargement;

import com.quavolix.app.catalog.RecentAdditions;
import com.quavolix.app.net.ListeCompressee;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.ComparisonUtils;
import kotlin.text.Charsets;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.EmptyList;
import kotlin.collections.SetsKt;

/**
 * Extraction en flux des titres les plus récents d'une liste enregistrée : ne retient
 * que les N titres les plus récents, sans construire toute la liste. Les lignes
 * retenues gardent leur index dans la liste d'origine (champ {@link #CHAMP_ORDRE})
 * pour qu'on puisse les y retrouver ensuite.
 *
 * @param champId nom du champ identifiant les entrées
 * @param max nombre maximum de titres à retenir
 * @param masquees catégories dont les titres sont écartés
 */
public final class LesPlusRecentes {

  /**
   * Key placed as the first member of each retained object; it holds the entry's running index
   * among the entries that passed the filters.
   */
  public static final String CHAMP_ORDRE = "_ordre_liste";
  public static final Companion Companion = new Companion();

  private final String champId;
  private final int max;
  private final java.util.Set<String> masquees;

  public LesPlusRecentes(String champId, int max, java.util.Set<String> masquees) {
    this.champId = champId;
    this.max = max;
    this.masquees = masquees;
  }

  // Valeurs par défaut selon le masque : 200 titres au plus, aucune catégorie masquée.
  public LesPlusRecentes(String champId, int max, Set masquees, int masque, DefaultConstructorMarker marqueur) {
    // Only bits 2 and 4 of masque are tested: masque 2 forces max to 200 but keeps masquees,
    // masque 4 keeps max and swaps masquees for k40.a, and masque 6 does both.
    this(champId, (masque & 2) != 0 ? 200 : max, (masque & 4) != 0 ? SetsKt.emptySet() : masquees);
  }

  /**
   * Écrit les lignes retenues dans un fichier local, telles quelles, séparées par
   * des virgules et entre crochets.
   */
  public final void ecrire(Resultat resultat, File dest) {
    // Any IOException, including one raised while closing the writer, leaves through relancer
    // unchecked, so callers get it without a throws clause.
    try {
      List<String> retenus = resultat.getRetenus();
      OutputStreamWriter ecrivain = new OutputStreamWriter(
          new FileOutputStream(dest), Charsets.UTF_8);
      try (BufferedWriter w = new BufferedWriter(ecrivain, 8192)) {
        w.write("[");
        boolean premier = true;
        for (String ligne : retenus) {
          if (!premier) w.write(",");
          premier = false;
          w.write(ligne);
        }
        w.write("]");
      }
    } catch (IOException e) {
      // relancer never returns; the throw only tells the compiler that this branch ends here.
      throw relancer(e);
    }
  }

  /** Lit la liste depuis un fichier ouvert via {@link ListeCompressee} — cf. {@link #lire(InputStream)}. */
  public final Resultat lire(File source) throws IOException {
    try (BufferedInputStream brut = new BufferedInputStream(
        new FileInputStream(source), 65536)) {
      // Parsing reads the stream returned by ListeCompressee, not brut directly; the only close
      // done here is brut's, when the try ends.
      InputStream flux = ListeCompressee.INSTANCE.ouvrir(brut).getFlux();
      return lire(flux);
    }
  }

  /** Relance une exception contrôlée sans la déclarer. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException relancer(Throwable t) throws T {
    // T is inferred as RuntimeException at the call site, so the checked exception escapes
    // undeclared; because of erasure the cast does nothing at run time.
    throw (T) t;
  }

  /** Une entrée retenue : sa date effective et la position de sa ligne d'origine. */
  public static final class Retenu {
    private final long date;
    private final int ordre;
    private final String texte;

    public Retenu(long date, int ordre, String texte) {
      this.date = date;
      this.ordre = ordre;
      this.texte = texte;
    }

    public final long getDate() {
      return date;
    }

    public final int getOrdre() {
      return ordre;
    }

    public final String getTexte() {
      return texte;
    }
  }

  /**
   * Raw text of the few fields lire needs: id comes from the key named champId, nom from name or
   * title, and any field absent from the object stays null.
   */
  public static final class Objet {
    private final String id;
    private final String nom;
    private final String categorie;
    private final String ajout;
    private final String modifie;

    public Objet(String id, String nom, String categorie,
        String ajout, String modifie) {
      this.id = id;
      this.nom = nom;
      this.categorie = categorie;
      this.ajout = ajout;
      this.modifie = modifie;
    }

    public final String getAjout() {
      return ajout;
    }

    public final String getCategorie() {
      return categorie;
    }

    public final String getId() {
      return id;
    }

    public final String getModifie() {
      return modifie;
    }

    public final String getNom() {
      return nom;
    }
  }

  /** Résultat : le nombre de titres lus et les lignes retenues, dans l'ordre de la liste d'origine. */
  public static final class Resultat {
    /**
     * Counts every entry that passed the id, name and category checks, even when max is zero and
     * nothing is retained.
     */
    private final int titres;
    private final List<String> retenus;

    public Resultat(int titres, List<String> retenus) {
      this.titres = titres;
      this.retenus = retenus;
    }

    public final List<String> getRetenus() {
      return retenus;
    }

    public final int getTitres() {
      return titres;
    }
  }

  public final Resultat lire(InputStream flux) throws IOException {
    final Comparator<Retenu> cmpDate = new Comparator<Retenu>() {
      @Override
      public int compare(Retenu a, Retenu b) {
        return ComparisonUtils.compareValues(a.getDate(), b.getDate());
      }
    };
    // À date égale, le rang le plus élevé passe en tête du tas et sort en premier.
    final Comparator<Retenu> cmpRang = new Comparator<Retenu>() {
      @Override
      public int compare(Retenu a, Retenu b) {
        int c = cmpDate.compare(a, b);
        if (c != 0) return c;
        return ComparisonUtils.compareValues(b.getOrdre(), a.getOrdre());
      }
    };
    Lecteur l = new Lecteur(
        new InputStreamReader(flux, Charsets.UTF_8));
    // PriorityQueue rejects an initial capacity below 1, hence the clamp: max 0 gives 2 and max
    // 200 gives 201.
    int cap = (max < 1 ? 1 : max) + 1;
    PriorityQueue<Retenu> tas = new PriorityQueue<>(cap, cmpRang);
    l.blancs();
    // Input that does not open with an array after blanks yields zero titles and EmptyList.INSTANCE instead of
    // an error.
    if (l.voir() != '[') return new Resultat(0, EmptyList.INSTANCE);
    l.suivant();
    int titres = 0;
    while (true) {
      l.blancs();
      int c = l.voir();
      // Both the closing bracket and end of stream end the loop, so a truncated array still
      // returns what was retained so far.
      if (c < 0 || c == ']') break;
      if (c == ',') {
        l.suivant();
        continue;
      }
      if (c != '{') {
        // Valeur autre qu'un objet : sautée sans être matérialisée.
        if (c == '}') l.suivant();
        else l.sauterValeur();
        continue;
      }
      Objet obj = l.objet(champId);
      // null means the stream ended inside the object; the next turn sees end of input and leaves
      // the loop.
      if (obj == null) continue;
      String id = obj.getId();
      if (id == null || StringUtils.isBlank(id)) continue;
      String nom = obj.getNom();
      if (nom == null || StringUtils.isBlank(nom)) continue;
      if (!masquees.isEmpty() && obj.getCategorie() != null
          && masquees.contains(obj.getCategorie())) continue;
      // ordre counts only entries that passed the checks above, so skipped or masked entries leave
      // no gaps. It is taken before the max test so that titres stays right.
      int ordre = titres++;
      if (max <= 0) continue;
      long d = RecentAdditions.INSTANCE.effectiveMs(
          obj.getAjout(), obj.getModifie(), null, null);
      // Until the heap holds max entries every title enters. After that a title replaces the head
      // only with a strictly later date, so a date equal to the head's keeps the entry already
      // held.
      if (tas.size() < max) {
        // The captured text becomes a String only on admission; it must be read here, before the
        // next objet call resets the capture.
        String ligne = l.texteCapture();
        tas.add(new Retenu(d, ordre, ligne));
      } else {
        Retenu tete = tas.peek();
        if (d > tete.getDate()) {
          tas.poll();
          String ligne = l.texteCapture();
          tas.add(new Retenu(d, ordre, ligne));
        }
      }
    }
    List<Retenu> ordonnes = CollectionUtils.sortedWith(tas,
        new Comparator<Retenu>() {
          @Override
          public int compare(Retenu a, Retenu b) {
            return ComparisonUtils.compareValues(a.getOrdre(), b.getOrdre());
          }
        });
    List<String> retenus = new ArrayList<>(IterableUtils.collectionSizeOrDefault(ordonnes, 10));
    for (Retenu r : ordonnes) {
      // The captured text always starts with the object's opening brace, which substring(1) drops
      // so the index becomes the first member: ordre 3 and {"name":"A"} give
      // {"_ordre_liste":3,"name":"A"}.
      retenus.add("{\"" + CHAMP_ORDRE + "\":" + r.getOrdre() + ","
          + r.getTexte().substring(1));
    }
    return new Resultat(titres, retenus);
  }

  /** Lecteur JSON minimal, en flux, tamponné, avec capture textuelle d'un objet. */
  public static final class Lecteur {
    private final Reader source;

    /**
     * Characters are read in blocks of 65536; pos is the next unread slot and fin is one past the
     * last valid one.
     */
    private final char[] tampon = new char[65536];

    private int pos;

    private int fin;

    /**
     * Holds the raw text of the current object across refills; debutCapture marks where the part
     * not yet copied starts in tampon, and captureActive is set only while objet runs.
     */
    private final StringBuilder capture = new StringBuilder(2048);

    private int debutCapture;

    private boolean captureActive;

    /**
     * Scratch builder shared by chaine and valeurSimple; each result is copied out with toString
     * before the builder is reused.
     */
    private final StringBuilder mot = new StringBuilder(256);

    public Lecteur(Reader source) {
      this.source = source;
    }

    /**
     * Expects the reader to sit on the opening quote, which the first suivant consumes. A
     * backslash consumes the following character so an escaped quote does not end the string, and
     * end of stream also stops it.
     */
    private final void sauterChaine() throws IOException {
      suivant();
      while (true) {
        int c = suivant();
        if (c < 0 || c == '"') return;
        if (c == 92) suivant();
      }
    }

    /**
     * Also skips U+FEFF, so a byte order mark before the array does not make lire reject the
     * input.
     */
    public final void blancs() throws IOException {
      while (true) {
        int c = voir();
        if (c == ' ' || c == '\n' || c == '\r'
            || c == '\t' || c == '\uFEFF') {
          pos++;
        } else {
          return;
        }
      }
    }

    public final String chaine() throws IOException {
      suivant();
      mot.setLength(0);
      while (true) {
        int c = suivant();
        if (c < 0 || c == '"') return mot.toString();
        if (c == 92) {
          int e = suivant();
          switch (e) {
            case 110:
              mot.append('\n');
              break;
            case 116:
              mot.append('\t');
              break;
            case 114:
              mot.append('\r');
              break;
            case 98:
              mot.append('\b');
              break;
            case 102:
              mot.append('\f');
              break;
            case 117:
              int code = 0;
              for (int i = 0; i < 4; i++) {
                int chiffre = Character.digit(suivant(), 16);
                if (chiffre < 0) chiffre = 0;
                code = code * 16 + chiffre;
              }
              mot.append((char) code);
              break;
            // Escapes such as \" \\ and \/ yield the escaped character itself; a backslash at end
            // of stream adds nothing.
            default:
              if (e >= 0) mot.append((char) e);
              break;
          }
        } else {
          mot.append((char) c);
        }
      }
    }

    /**
     * Called with pos on the opening brace, so the capture begins with it.
     */
    public final Objet objet(String champId) throws IOException {
      capture.setLength(0);
      captureActive = true;
      debutCapture = pos;
      suivant();
      String id = null;
      String nom = null;
      String categorie = null;
      String ajout = null;
      String modifie = null;
      try {
        while (true) {
          blancs();
          int c = voir();
          if (c < 0) return null;
          if (c == '}') {
            suivant();
            return new Objet(id, nom, categorie,
                ajout, modifie);
          }
          if (c == ',') {
            suivant();
            continue;
          }
          if (c != '"') {
            if (c == ']') suivant();
            else sauterValeur();
            continue;
          }
          String cle = chaine();
          blancs();
          // A missing colon is tolerated; the value is read from wherever the reader stands.
          if (voir() == ':') suivant();
          blancs();
          if (EqualsUtil.areEqual(cle, champId)) {
            id = valeurSimple();
          } else if (EqualsUtil.areEqual(cle, "name")
              || EqualsUtil.areEqual(cle, "title")) {
            String v = valeurSimple();
            // A null or container value for name or title keeps an earlier name; for the other
            // keys the last occurrence wins.
            if (v != null) nom = v;
          } else if (EqualsUtil.areEqual(cle, "category_id")) {
            categorie = valeurSimple();
          } else if (EqualsUtil.areEqual(cle, "added")) {
            ajout = valeurSimple();
          } else if (EqualsUtil.areEqual(cle, "last_modified")) {
            modifie = valeurSimple();
          } else {
            sauterValeur();
          }
        }
      } finally {
        // Appends the part of the object still in tampon since the last refill. Together with
        // remplir this yields the exact source text, even when the object spans several blocks.
        if (pos > debutCapture) capture.append(tampon, debutCapture, pos - debutCapture);
        captureActive = false;
      }
    }

    /**
     * In a container, depth starts at 0 and the opening bracket raises it to 1, so the matching
     * close returns after being consumed. Strings are skipped whole, so brackets inside them are
     * not counted. A scalar stops before its delimiter without consuming it.
     */
    public final void sauterValeur() throws IOException {
      int c = voir();
      if (c == '"') {
        sauterChaine();
        return;
      }
      if (c == '{' || c == '[') {
        int prof = 0;
        while (true) {
          int d = voir();
          if (d < 0) return;
          if (d == '"') {
            sauterChaine();
            continue;
          }
          if (d == '{' || d == '[') prof++;
          else if (d == '}' || d == ']') {
            prof--;
            if (prof == 0) {
              pos++;
              return;
            }
          }
          pos++;
        }
      } else {
        while (true) {
          int d = voir();
          if (d < 0) return;
          if (d == ','
              || d == '}' || d == ']') return;
          pos++;
        }
      }
    }

    public final int suivant() throws IOException {
      // Returns -1 at end of stream; callers test for negative values instead of catching an
      // exception.
      if (pos >= fin && !remplir()) return -1;
      return tampon[pos++];
    }

    private final boolean remplir() throws IOException {
      // Before the block is overwritten, its captured part is saved, and debutCapture restarts at
      // 0 in the new block.
      if (captureActive && fin > debutCapture) {
        capture.append(tampon, debutCapture, fin - debutCapture);
      }
      int n = source.read(tampon, 0, tampon.length);
      pos = 0;
      debutCapture = 0;
      // At end of stream fin becomes 0, so later calls to voir and suivant keep returning -1.
      fin = n < 0 ? 0 : n;
      return n > 0;
    }

    public final String texteCapture() {
      return capture.toString();
    }

    /**
     * Bare tokens such as true or 1700000000 come back as their text. The literal null gives null,
     * and so does a nested object or array, which is skipped.
     */
    public final String valeurSimple() throws IOException {
      int c = voir();
      if (c == '"') return chaine();
      if (c == '{' || c == '[') {
        sauterValeur();
        return null;
      }
      mot.setLength(0);
      while (true) {
        int d = voir();
        if (d < 0) break;
        if (d == ','
            || d == '}' || d == ']'
            || d == ' ' || d == '\n'
            || d == '\r' || d == '\t') break;
        mot.append((char) d);
        pos++;
      }
      String m = mot.toString();
      return m.equals("null") ? null : m;
    }

    /**
     * Same as suivant, but without advancing pos.
     */
    public final int voir() throws IOException {
      if (pos >= fin && !remplir()) return -1;
      return tampon[pos];
    }
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
