/*
 * Holds the pure decision rules behind the startup step icons and the status text, as a stateless
 * singleton reached through INSTANCE. IconeEtape asks it whether to animate and which channel,
 * episode, fill level and tile count to draw. The other methods map a step's label, count triplet,
 * state and measured progress to a scene genre, a count, an opacity, a displayed fraction and a
 * status line built from the Mots words.
 */
package com.quavolix.app.ui.startup;

import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.MathUtils;
import kotlin.Triple;
import kotlin.Pair;

/**
 * Les règles de l'écran de chargement qui **ne touchent pas au dessin**, isolées du dessin
 * pour pouvoir être vérifiées à part.
 */
public final class RegleLignesChargement {

  /** Une étape ne s'anime que tant qu'elle tourne. */
  public boolean anime(StartupMaintenancePage.RingState etat) {
    // Only RUNNING animates; WAITING, DONE, SKIPPED and FAILED all draw still.
    return etat == StartupMaintenancePage.RingState.RUNNING;
  }

  /**
   * Quelle scène dessiner pour une étape. Fait **sur le libellé de l'étape** et non sur son
   * contenu.
   */
  public Genre genre(String libelle, String tvChannels, String movies, String series, String tvGuide) {
    String l = libelle;
    // Exact string comparisons in a fixed order; the first matching label wins, and anything
    // unmatched falls to AUTRE.
    if (l.equals(tvChannels)) return Genre.TV;
    if (l.equals(movies)) return Genre.FILMS;
    if (l.equals(series)) return Genre.SERIES;
    if (l.equals(tvGuide)) return Genre.GUIDE;
    return Genre.AUTRE;
  }

  /** Le nombre à afficher pour un genre, pris dans le triplet à la place du genre, ou null. */
  public Integer nombre(Genre genre, Triple saIcone) {
    switch (genre) {
      // The triplet slots map first to TV, second to FILMS and third to SERIES; GUIDE and AUTRE
      // never show a count.
      case TV:     return saIcone != null ? (Integer) saIcone.getFirst() : null;
      case FILMS:  return saIcone != null ? (Integer) saIcone.getSecond() : null;
      case SERIES: return saIcone != null ? (Integer) saIcone.getThird() : null;
      default:     return null;
    }
  }

  /** Opacité de l'icône : atténuée tant que l'étape attend. */
  public float opacite(StartupMaintenancePage.RingState etat) {
    if (etat == StartupMaintenancePage.RingState.WAITING) return 0.45f;
    return 1f;
  }

  /** Combien de carreaux du guide s'allument pour une étape donnée. */
  public int casesAllumees(float fraction, int cases) {
    // The fraction is clamped before multiplying and the result truncated, so a tile lights only
    // once its full share is reached: 0.35 of 10 gives 3, and 1.2 gives 10.
    int n = (int) (MathUtils.clamp(fraction, 0f, 1f) * cases);
    return MathUtils.clamp(n, 0, cases);
  }

  /** Hauteur remplie du seau de popcorn, en fraction de sa hauteur (au plus 0,9). */
  public float remplissagePot(float fraction) {
    // 0.5 gives 0.45 of the bucket; any value at or above 1 gives 0.9.
    return MathUtils.clamp(fraction, 0f, 1f) * 0.9f;
  }

  /** Le n-ième épisode « vu », en (saison, épisode) : 9 saisons de 8 épisodes, en boucle. */
  public Pair episode(int trame) {
    int t = trame < 0 ? 0 : trame;
    // Eight episodes per season and nine seasons, then back to the start: frame 10 gives (2, 3),
    // and frame 72 wraps to (1, 1).
    return new Pair(((t / 8) % 9) + 1, (t % 8) + 1);
  }

  /**
   * À quel numéro de chaîne en est le zapping. Avec `channels > 0`, le numéro ne dépasse jamais
   * le compte déclaré ; sinon il tourne sur 99.
   */
  public int chaine(int trame, Integer channels) {
    // A null, zero or negative count falls back to 99.
    int plafond = channels != null ? channels : 0;
    if (plafond <= 0) plafond = 99;
    // Steps by 7 channels each frame: with 10 channels, frames 0, 1 and 2 give 1, 8 and 5.
    return ((trame * 7) % plafond) + 1;
  }

  /** La fraction affichée : 0 en attente, la mesure (au plus 0,99, jamais sous le plancher) en cours, 1 ensuite. */
  public float fraction(StartupMaintenancePage.RingState etat, float mesuree, float plancher) {
    switch (etat) {
      case WAITING:  return 0f;
      // Capped at 0.99 so a running step never looks complete, while the floor wins over a lower
      // measure: a measure of 0.02 with a floor of 0.05 gives 0.05, and a measure of 1.0 gives
      // 0.99.
      case RUNNING:  return Math.max(plancher, MathUtils.clamp(mesuree, 0f, .99f));
      default:       return 1f;
    }
  }

  /**
   * L'action en cours dans la bulle : du texte brut, tel qu'il s'affiche dans le flux.
   * Le nombre de chaînes y est ajouté avant « Terminé » quand il est connu.
   */
  public String statut(
      StartupMaintenancePage.RingState etat,
      float fraction,
      String detailCourt,
      Integer nombreDeChaines,
      Mots mots,
      Function1 nombreSuffixe // Nombre de chaînes sous forme lisible.
  ) {
    // The callback runs only for a positive count; null or zero leaves no summary.
    String libelle = nombreDeChaines != null && nombreDeChaines > 0 ? (String) nombreSuffixe.invoke(nombreDeChaines) : null;
    switch (etat) {
      case WAITING:  return mots.getEnAttente();
      case DONE:     return statutAvec(libelle, mots.getTermine());
      // A skipped step prefers its short detail over the up-to-date word.
      case SKIPPED:  return statutAvec(libelle, detailCourt != null ? detailCourt : mots.getAJour());
      // A failed step never carries the count summary.
      case FAILED:   return detailCourt != null ? detailCourt : mots.getEchec();
      case RUNNING:
        // When a short detail exists, the count summary replaces it if there is one.
        if (detailCourt != null) return libelle != null ? libelle : detailCourt;
        // The percentage is truncated and capped at 99: 0.456 gives 45 %, shown as summary · 45 %
        // when a count is known.
        int pct = (int) (MathUtils.clamp(fraction, 0f, .99f) * 100);
        return statutAvec(libelle, pct + " %");
      default: ErreurImpossible.throwNoBranch();
      return null;
    }
  }

  /** Joint le bilan d'une étape à son statut (« bilan · statut ») ; sans bilan, le statut seul. */
  private String statutAvec(String bilan, String fin) {
    return bilan != null ? (bilan + " " + "·" + " " + fin) : fin;
  }

  /** Les mots de statut, tels qu'ils apparaissent dans le flux. */
  public static final class Mots {
    private final String termine;
    private final String aJour;
    private final String echec;
    private final String enAttente;

    public Mots(String termine, String aJour, String echec, String enAttente) {
      this.termine = termine;
      this.aJour = aJour;
      this.echec = echec;
      this.enAttente = enAttente;
    }

    public String getEnAttente() { return enAttente; }
    public String getEchec() { return echec; }
    public String getAJour() { return aJour; }
    public String getTermine() { return termine; }
  }

  /** Les cinq genres de scène que {@link #genre} sait classer. */
  public enum Genre {
    TV, FILMS, SERIES, GUIDE, AUTRE;

    /**
     * Built once from values() and returned by getEntries.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() { return $ENTRIES; }
  }

  /**
   * The single shared instance; the private constructor prevents any other.
   */
  public static final RegleLignesChargement INSTANCE = new RegleLignesChargement();

  private RegleLignesChargement() {}
}
