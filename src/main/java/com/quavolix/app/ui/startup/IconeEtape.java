/*
 * Draws a small animated icon for one startup step, using one of four hand-drawn scenes chosen by
 * the genre given at construction. The caller sends the step's state, progress fraction and
 * optional count through maj. maj repaints the view and, when the step has just entered the
 * running state, starts a Runnable that reposts itself and raises the frame counter every PAS_MS
 * milliseconds. onDraw dispatches on the genre; each scene reads the shared fields etat, fraction,
 * nombre and trame, and asks RegleLignesChargement whether to animate and which channel, episode,
 * fill level or tile count to draw. Every scene reuses one Paint and one RectF, so each drawing
 * step sets its own style and colour first.
 */
package com.quavolix.app.ui.startup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.quavolix.app.i18n.Tr;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;
import unnamed.ArrayUtils;
import kotlin.Triple;
import kotlin.Pair;

/**
 * L'icône d'une étape, garnie d'une scène **par genre** et animée tant que l'étape avance :
 * une télé qui zappe, un seau de popcorn qui se remplit, une grille de guide qui s'allume,
 * un épisode qui défile.
 *
 * La scène est choisie par l'appelant ({@link RegleLignesChargement#genre}) ; le nombre affiché
 * (chaînes, épisodes) lui est transmis par {@link #maj}.
 *
 * <h3>L'animation</h3>
 * Un battement toutes les {@link #PAS_MS} ms, qui **s'arrête entièrement** dès que l'étape
 * n'avance plus ou que la vue est détachée. C'est {@link RegleLignesChargement#anime}.
 */
public final class IconeEtape extends View {

  /**
   * Fixed for the life of the view; onDraw switches on it at every draw.
   */
  private final RegleLignesChargement.Genre genre;
  /**
   * Starts as WAITING, so the first maj that brings RUNNING counts as a transition and starts the
   * beat.
   */
  private StartupMaintenancePage.RingState etat = StartupMaintenancePage.RingState.WAITING;
  private float fraction = 0f;
  /**
   * The count shown by the TV and episode scenes; null means unknown, which makes the TV zapping
   * run over 99 channels and the finished episode scene show OK.
   */
  private Integer nombre = null;
  /** Image du battement en cours — elle décide de la couleur éclairée et du texte affiché. */
  private int trame = 0;

  /**
   * Shared by every scene and by texte; its style, colour, alpha and text settings carry over
   * between draws, so each step sets what it needs before drawing.
   */
  private final Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF aire = new RectF();

  public IconeEtape(Context context, RegleLignesChargement.Genre genre) {
    super(context);
    this.genre = genre;
  }

  /** Battement : tant que la vue est attachée et que l'étape avance, on bat ; sinon on s'arrête. */
  private final Runnable battement = new Runnable() {
    @Override public void run() {
      // This check is what ends the loop: once maj moves etat off RUNNING, or the view leaves the
      // window, the tick returns without reposting and no callback stays queued.
      if (!RegleLignesChargement.INSTANCE.anime(etat) || !isAttachedToWindow()) return;
      // trame is never reset, so a step that resumes carries on from the frame it reached; the
      // scenes only read it through modulo cycles.
      trame++;
      invalidate();
      postDelayed(this, PAS_MS);
    }
  };

  /** Met la scène à jour selon l'étape en cours ; relance le battement quand l'étape se met à avancer. */
  public void maj(StartupMaintenancePage.RingState etat, float fraction, Integer nombre) {
    // Read before etat is overwritten, so the beat is posted only on a not-running to running
    // transition and repeated maj calls while running do not stack a second chain of callbacks.
    boolean avantEtat = RegleLignesChargement.INSTANCE.anime(this.etat);
    this.etat = etat;
    this.fraction = fraction;
    this.nombre = nombre;
    // Repaints on every call, even when only fraction or nombre changed, because the popcorn fill
    // and the guide tiles follow fraction.
    invalidate();
    boolean apresEtat = RegleLignesChargement.INSTANCE.anime(etat);
    if (apresEtat && !avantEtat) {
      removeCallbacks(battement);
      postDelayed(battement, PAS_MS);
    }
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Restarts the beat dropped at detach when the step is still running.
    if (RegleLignesChargement.INSTANCE.anime(etat)) {
      removeCallbacks(battement);
      postDelayed(battement, PAS_MS);
    }
  }

  @Override public void onDetachedFromWindow() {
    // Drops any pending tick so the Runnable does not fire for a detached view.
    removeCallbacks(battement);
    super.onDetachedFromWindow();
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    switch (genre) {
      case TV:     tele(canvas);    break;
      case FILMS:  popcorn(canvas); break;
      case GUIDE:  grille(canvas);  break;
      case SERIES: episodes(canvas); break;
      // Steps whose label matched no known genre reuse the guide grid.
      case AUTRE:  grille(canvas);  break;
      // Reached only if Genre gains a value that is not listed here.
      default:     ErreurImpossible.throwNoBranch(); break;
    }
  }

  // ── les quatre scènes, dessinées à la main ──────────────────────────────

  /** Télé : un poste sombre à deux oreilles, à l'écran qui change de couleur et de numéro. */
  private void tele(Canvas canvas) {
    // All coordinates are fractions of the current width l and height h, so the scene scales to
    // whatever size the layout gives the view.
    float l = getWidth(), h = getHeight();
    peinture.setStyle(Paint.Style.STROKE);
    peinture.setStrokeWidth(h * 0.05f);
    peinture.setColor(GRIS);
    canvas.drawLine(l * 0.42f, h * 0.24f, l * 0.32f, h * 0.04f, peinture);
    canvas.drawLine(l * 0.58f, h * 0.24f, l * 0.68f, h * 0.04f, peinture);

    peinture.setStyle(Paint.Style.FILL);
    peinture.setColor(CADRE);
    aire.set(l * 0.08f, h * 0.22f, l * 0.92f, h * 0.98f);
    canvas.drawRoundRect(aire, h * 0.12f, h * 0.12f, peinture);

    // A skipped step counts as finished, the same as DONE, for both the screen colour and the OK
    // label.
    boolean finie = etat == StartupMaintenancePage.RingState.DONE || etat == StartupMaintenancePage.RingState.SKIPPED;
    // Priority order: finished gives VERT, FAILED gives ORANGE, running cycles through the five
    // ECRANS by frame (frame 7 gives index 2), and anything else gives GRIS.
    peinture.setColor(finie ? VERT
        : etat == StartupMaintenancePage.RingState.FAILED ? ORANGE
        : RegleLignesChargement.INSTANCE.anime(etat) ? ECRANS[trame % ECRANS.length]
        : GRIS);
    aire.set(l * 0.14f, h * 0.30f, l * 0.86f, h * 0.90f);
    canvas.drawRoundRect(aire, h * 0.07f, h * 0.07f, peinture);

    // Follows the same states but has no FAILED case, so a failed step shows TV; while running,
    // frame 3 with 10 channels gives CH 2 (21 % 10 + 1).
    String texte = finie ? Tr.INSTANCE.t("OK")
        : RegleLignesChargement.INSTANCE.anime(etat)
            ? Tr.INSTANCE.f("CH %1$d", RegleLignesChargement.INSTANCE.chaine(trame, nombre))
            : Tr.INSTANCE.t("TV");
    texte(canvas, texte, l / 2f, h * 0.60f, h * 0.24f, Color.WHITE);
  }

  /** Popcorn : le seau qui se remplit avec l'avancement, les grains qui sautent par-dessus. */
  private void popcorn(Canvas canvas) {
    float l = getWidth(), h = getHeight();
    float gauche = l * 0.30f, droite = l * 0.70f, haut = h * 0.30f, bas = h * 0.98f;
    float largeur = droite - gauche;
    // bandes alternées rouge/rose
    int bandes = 5;
    for (int i = 0; i < bandes; i++) {
      peinture.setStyle(Paint.Style.FILL);
      peinture.setColor(i % 2 == 0 ? ROUGE : ROSE);
      canvas.drawRect(gauche + largeur * i / bandes, haut, gauche + largeur * (i + 1) / bandes, bas, peinture);
    }
    // le remplissage crème, au rythme de l'avancement
    float plein = RegleLignesChargement.INSTANCE.remplissagePot(fraction);
    peinture.setColor(CREME);
    canvas.drawRect(gauche, bas - (bas - haut) * plein, droite, bas, peinture);
    // des grains qui sautent
    if (RegleLignesChargement.INSTANCE.anime(etat)) {
      for (int i = 0; i < 3; i++) {
        // The grains sit three frames apart in an eight-frame cycle: at frame 5, grain 0 has vol
        // 5/8, grain 1 is back at 0 and grain 2 has vol 3/8.
        float vol = ((trame + i * 3) % 8) / 8f; // 0 en bas → 1 en l'air
        float x = gauche + largeur * (0.2f + 0.3f * i) + (i == 1 ? -1 : 1) * l * 0.08f * vol;
        // The sine makes a hop: height is 0 at vol 0, peaks 0.26 h above the rim at vol 0.5, and
        // falls back as vol nears 1.
        float y = haut - h * 0.26f * (float) Math.sin(vol * Math.PI);
        peinture.setColor(CREME);
        // Fades as the cycle advances, from full opacity at vol 0 down to about 121 at vol 7/8.
        peinture.setAlpha((int) (255 * (1f - 0.6f * vol)));
        canvas.drawCircle(x, y, h * 0.07f, peinture);
        // Restores full opacity because later drawing shares peinture.
        peinture.setAlpha(255);
      }
    }
  }

  /** Guide des programmes : les bandeaux de la grille qui s'allument les uns après les autres. */
  private void grille(Canvas canvas) {
    float l = getWidth(), h = getHeight();
    RegleLignesChargement r = RegleLignesChargement.INSTANCE;
    // Outside the running state the fraction is ignored: waiting lights no tile, and DONE, SKIPPED
    // or FAILED light every tile.
    float avancee = r.anime(etat) ? fraction : (etat == StartupMaintenancePage.RingState.WAITING ? 0f : 1f);
    int allumees = r.casesAllumees(avancee, CASES.size());
    // Four rows share 78 % of the height below a 14 % top margin, which matches the row indices 0
    // to 3 in CASES.
    float largeur = l * 0.84f, haut = h * 0.14f, gauche = l * 0.08f, ligne = h * 0.78f / 4f;
    int i = 0;
    for (Triple c : CASES) {
      int rang = ((Number) c.getFirst()).intValue();
      float de = ((Number) c.getSecond()).floatValue();
      float a = ((Number) c.getThird()).floatValue();
      peinture.setStyle(Paint.Style.FILL);
      // Tiles light in list order, row by row from left to right; lit tiles cycle through the
      // three TEINTES by index, and unlit ones use the translucent PISTE.
      peinture.setColor(i < allumees ? TEINTES[i % TEINTES.length] : PISTE);
      // The 2-pixel inset on each side leaves a gap between neighbouring tiles.
      aire.set(gauche + largeur * de + 2f, haut + ligne * rang + 2f,
               gauche + largeur * a - 2f, haut + ligne * (rang + 1) - 2f);
      canvas.drawRoundRect(aire, 4f, 4f, peinture);
      i++;
    }
  }

  /** Épisodes : le numéro posé sur une « affiche », qui s'incrémente tant que l'étape avance. */
  private void episodes(Canvas canvas) {
    float l = getWidth(), h = getHeight();
    peinture.setStyle(Paint.Style.FILL);
    peinture.setColor(VIOLET);
    aire.set(l * 0.06f, h * 0.20f, l * 0.94f, h * 0.90f);
    canvas.drawRoundRect(aire, h * 0.10f, h * 0.10f, peinture);

    String texte;
    if (RegleLignesChargement.INSTANCE.anime(etat)) {
      // While running, the season and episode come from the frame; frame 10 gives S02 E03.
      Pair ep = RegleLignesChargement.INSTANCE.episode(trame);
      texte = Tr.INSTANCE.f("S%1$02d E%2$02d", ((Number) ep.getFirst()).intValue(), ((Number) ep.getSecond()).intValue());
    } else if (etat == StartupMaintenancePage.RingState.WAITING) {
      texte = Tr.INSTANCE.f("S%1$02d E%2$02d", 1, 1);
    } else {
      // Any other finished state shows the count if it is known, otherwise OK.
      texte = nombre != null ? String.valueOf(nombre) : Tr.INSTANCE.t("OK");
    }
    texte(canvas, texte, l / 2f, h * 0.55f, h * 0.22f, LILAS);
  }

  private void texte(Canvas canvas, String texte, float x, float y, float taille, int couleur) {
    peinture.setStyle(Paint.Style.FILL);
    peinture.setColor(couleur);
    peinture.setTextSize(taille);
    peinture.setTypeface(Typeface.DEFAULT_BOLD);
    peinture.setTextAlign(Paint.Align.CENTER);
    Paint.FontMetrics fm = peinture.getFontMetrics();
    // ascent is negative and descent positive, so subtracting half their sum lowers the baseline
    // until the glyphs are centred vertically on y.
    canvas.drawText(texte, x, y - (fm.ascent + fm.descent) / 2f, peinture);
  }

  /**
   * The delay between beats, used both for the first post in maj and for each repost.
   */
  @Deprecated
  public static final long PAS_MS = 120L;

  private static final Companion Companion = new Companion(null);

  private static final int GRIS = Color.rgb(0x88, 0x87, 0x80);
  private static final int CADRE = Color.rgb(0x44, 0x44, 0x41);
  private static final int VERT = Color.rgb(0x0F, 0x6E, 0x56);
  private static final int ORANGE = Color.rgb(0xBA, 0x75, 0x17);
  private static final int[] ECRANS = {
      Color.rgb(0x18, 0x5F, 0xA5), Color.rgb(0x99, 0x3C, 0x1D), Color.rgb(0x3C, 0x34, 0x89),
      Color.rgb(0x0F, 0x6E, 0x56), Color.rgb(0x85, 0x4F, 0x0B),
  };
  private static final int ROUGE = Color.rgb(0xA3, 0x2D, 0x2D);
  private static final int ROSE = Color.rgb(0xF7, 0xC1, 0xC1);
  private static final int CREME = Color.rgb(0xFA, 0xEE, 0xDA);
  private static final int VIOLET = Color.rgb(0x26, 0x21, 0x5C);
  private static final int LILAS = Color.rgb(0xCE, 0xCB, 0xF6);
  private static final int PISTE = Color.argb(70, 0x88, 0x87, 0x80);
  private static final int[] TEINTES = {
      Color.rgb(0x5D, 0xCA, 0xA5), Color.rgb(0x18, 0x5F, 0xA5), Color.rgb(0x7F, 0x77, 0xDD),
  };
  /** Les carreaux du guide : (rangée, début, fin), colonnes en fractions de la largeur. */
  private static final List<Triple> CASES = ArrayUtils.listOf(new Triple[]{
      new Triple(0, 0f, .25f), new Triple(0, .25f, .75f), new Triple(0, .75f, 1f),
      new Triple(1, 0f, .5f),  new Triple(1, .5f, 1f),
      new Triple(2, 0f, .25f), new Triple(2, .25f, .5f),  new Triple(2, .5f, 1f),
      new Triple(3, 0f, .75f), new Triple(3, .75f, 1f)
  });

  /**
   * Exposes the colour constants and the tile list; the arrays and the list are returned as they
   * are, not copied.
   */
  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {}

    public final int getCADRE() { return IconeEtape.CADRE; }
    public final List<Triple> getCASES() { return IconeEtape.CASES; }
    public final int getCREME() { return IconeEtape.CREME; }
    public final int[] getECRANS() { return IconeEtape.ECRANS; }
    public final int getGRIS() { return IconeEtape.GRIS; }
    public final int getLILAS() { return IconeEtape.LILAS; }
    public final int getORANGE() { return IconeEtape.ORANGE; }
    public final int getPISTE() { return IconeEtape.PISTE; }
    public final int getROSE() { return IconeEtape.ROSE; }
    public final int getROUGE() { return IconeEtape.ROUGE; }
    public final int[] getTEINTES() { return IconeEtape.TEINTES; }
    public final int getVERT() { return IconeEtape.VERT; }
    public final int getVIOLET() { return IconeEtape.VIOLET; }
  }
}
