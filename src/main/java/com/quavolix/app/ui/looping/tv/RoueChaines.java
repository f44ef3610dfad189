/*
 * Shows the channel list as a wheel. Eleven recycled row views are placed along an arc around a
 * fixed card that shows the selected channel. A float scroll position is animated toward the
 * page's channel index. On each step, rows whose slot now holds a different channel are rebound,
 * rows outside the window are released, and the rest are placed, rotated and faded through
 * RegleRoue. Keys, touch steps and clicks act by writing or reading the page's channel index.
 * rafraichir resyncs the wheel from the page's list and index.
 */
package com.quavolix.app.ui.looping.tv;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.common.KeyRepeat;
import com.quavolix.app.ui.looping.commun.CadreLooping;
import com.quavolix.app.ui.looping.tactile.DoigtLooping;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;
import com.quavolix.app.ui.tv.TvPageGuideKt;
import com.quavolix.app.ui.tv.TvPageVoixKt;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.ranges.IntRange;
import unnamed.MathUtils;
import kotlin.Unit;
import unnamed.ViewUtils;

public final class RoueChaines extends FrameLayout {

  /**
   * Must equal RegleRoue.LIGNES, because lierToutes indexes this array with RegleRoue.ligne.
   */
  private static final int LIGNES = 11;

  public static final int ZONE_HAUTEUR = 690;
  public static final int LARGEUR_CARTE = 520;
  public static final int HAUTEUR_CARTE = 132;

  public static final int X_CARTE = 84;
  public static final int CENTRE_DANS_ZONE = 278;

  public static final long DUREE_MS = 200;

  public static final Companion Companion = new Companion();

  private final TvPage page;
  private final MarvinVues vues;
  private final Function0 versListe;
  private final Function0 versApercu;

  private final float rayon;

  private final int centreY;
  private final int largeurLigne;
  private final int hauteurLigne;

  private final int gauche;

  private final LigneChaine[] lignes = new LigneChaine[LIGNES];

  private final LigneChaine carte;

  private CadreLooping cadreCarte;

  /**
   * Fractional channel index currently drawn at the centre. While animating, it lies between two
   * channels.
   */
  private float position;
  private List<CatalogItem> listeVue;
  /**
   * The -1 start makes the first rafraichir see a size change and do a full rebind.
   */
  private int total = -1;
  private final DoigtLooping doigt;

  /**
   * Whole-channel target of the running or last animation; rafraichir compares it to skip
   * restarting the same move.
   */
  private int cibleAnimee = -1;

  private ValueAnimator animation;

  public RoueChaines(
    TvPage page,
    MarvinVues vues,
    Function0 versListe,
    Function0 versApercu
  ) {
    super(page.getActivity$app());
    this.page = page;
    this.vues = vues;
    this.versListe = versListe;
    this.versApercu = versApercu;

    rayon = vues.px(1485f);
    centreY = vues.px(CENTRE_DANS_ZONE);
    largeurLigne = vues.px(470);
    hauteurLigne = vues.px(100);
    gauche = vues.px(X_CARTE);

    for (int i = 0; i < LIGNES; i++) {
      lignes[i] = new LigneChaine(Objects.requireNonNull(getContext()), vues, false);
    }
    carte = new LigneChaine(Objects.requireNonNull(getContext()), vues, true);

    // Touch is delegated with the row height as the supplier and deplacer as the step callback;
    // the final callback does nothing.
    doigt = new DoigtLooping(
      Objects.requireNonNull(getContext()),
      true,
      () -> (float) hauteurLigne,
      pas -> {
        deplacer(pas);
        return Unit.INSTANCE;
      },
      (dx, dy) -> Unit.INSTANCE
    );

    setId(View.generateViewId());

    setFocusable(true);
    setFocusableInTouchMode(false);
    setClipChildren(true);
    ViewUtils.retirerContour(this);

    carte.setProgrammeHote(item -> findProgramFor(item));

    for (LigneChaine ligne : lignes) {
      // Captured by the click lambdas, so each listener acts on its own row.
      LigneChaine v = ligne;
      v.setProgrammeHote(item -> findProgramFor(item));
      addView(
        v,
        new FrameLayout.LayoutParams(
          largeurLigne,
          hauteurLigne
        )
      );
      // Rows stay hidden until lierToutes binds them and placer shows them.
      v.setVisibility(INVISIBLE);
      v.setOnClickListener(view -> onLigneClick(v));
      v.setOnLongClickListener(view -> onLigneLongClick(v));
    }

    FrameLayout.LayoutParams parametresCarte = new FrameLayout.LayoutParams(
      vues.px(LARGEUR_CARTE),
      vues.px(HAUTEUR_CARTE)
    );
    parametresCarte.leftMargin = vues.px(X_CARTE);
    // Centres the card vertically on centreY, the same line the wheel turns around.
    parametresCarte.topMargin = centreY - vues.px(HAUTEUR_CARTE) / 2;
    addView(carte, parametresCarte);
    cadreCarte = CadreLooping.Companion.poser(carte, vues, 30);
    brancherDoigtCarte();

    cibleAnimee = -1;
  }

  private TvRepository.EpgProgram findProgramFor(CatalogItem item) {
    return page.getRowPrograms$app().get(item.getExternalId());
  }

  private void onLigneClick(LigneChaine ligne) {
    int size = page.getChannels$app().size();
    int rang = ligne.getRang();
    // The rank is checked because a row can be unbound (-1) or still hold a rank from a longer
    // list.
    if (rang >= 0 && rang < size) TvPageChainesKt.okOnChannel(page, ligne.getRang());
  }

  private boolean onLigneLongClick(LigneChaine ligne) {
    int size = page.getChannels$app().size();
    int rang = ligne.getRang();
    if (rang >= 0 && rang < size) TvPageChainesKt.showChannelMenu(page, ligne.getRang());
    return true;
  }

  private void brancherDoigtCarte() {
    carte.setOnClickListener(view -> {
      int size = page.getChannels$app().size();
      if (size > 0) {
        // The page index is clamped into the list, since it may lie outside it.
        TvPageChainesKt.okOnChannel(page, MathUtils.clamp(page.getChannelIndex$app(), 0, size - 1));
      }
    });
    carte.setOnLongClickListener(view -> {
      int size = page.getChannels$app().size();
      if (size > 0) {
        TvPageChainesKt.showChannelMenu(page, MathUtils.clamp(page.getChannelIndex$app(), 0, size - 1));
      }
      return true;
    });
  }

  private void aller(int cibleEntiere) {
    // Cancelling first stops two animators from writing position. The new one starts from the
    // current position, so a move in progress carries on smoothly.
    if (animation != null) animation.cancel();
    cibleAnimee = cibleEntiere;
    lierToutes(false);

    ValueAnimator animateur = ValueAnimator.ofFloat(position, cibleEntiere);
    animateur.setDuration(DUREE_MS);
    animateur.setInterpolator(new DecelerateInterpolator());
    animateur.addUpdateListener(anim -> appliquerPosition((Float) anim.getAnimatedValue()));
    animateur.start();
    animation = animateur;
  }

  private void appliquerPosition(float nouvellePosition) {
    position = nouvellePosition;
    lierToutes(false);
    placer();
  }

  private void deplacer(int delta) {
    final int total = page.getChannels$app().size();
    if (total == 0) return;
    // Clamped to the list: index 3, delta -7 and 50 channels give 0.
    final int cible = RegleRoue.INSTANCE.borner(page.getChannelIndex$app() + delta, total);
    // At either end nothing changes, so no selection update or program lookup runs.
    if (cible == page.getChannelIndex$app()) return;
    page.setChannelIndex$app(cible);

    TvPageChainesKt.updateChannelSelection(page, false);
    // The program update is passed to KeyRepeat.settle and reads the index again when it runs, so
    // it uses the index current at that time rather than cible.
    KeyRepeat.INSTANCE.settle(this, () -> {
      CatalogItem item = CollectionUtils.getOrNull(page.getChannelIndex$app(), page.getChannels$app());
      if (item == null) return Unit.INSTANCE;
      TvPageGuideKt.updateModernFocusedProgram(page, page.getChannelIndex$app(), item, findProgramFor(item));
      return Unit.INSTANCE;
    });
  }

  private void lierToutes(boolean recycler) {
    final IntRange presentes = RegleRoue.INSTANCE.presentes(position, total);

    for (int canal = presentes.getFirst(); canal <= presentes.getLast(); canal++) {
      final LigneChaine ligne = lignes[RegleRoue.INSTANCE.ligne(canal)];
      // A row is rebound only when its slot now holds another channel, or when recycling forces
      // it. Otherwise it is just refreshed.
      if (recycler || ligne.getRang() != canal) {
        ligne.lier(canal, CollectionUtils.getOrNull(canal, page.getChannels$app()));
      } else ligne.rafraichir(CollectionUtils.getOrNull(canal, page.getChannels$app()));
    }
    for (LigneChaine ligne : lignes) {
      if (ligne.getRang() < 0) continue;
      // Rows that left the window are released with rank -1, which placer and the click handlers
      // skip.
      if (presentes.getFirst() > ligne.getRang() || ligne.getRang() > presentes.getLast()) {
        ligne.setRang(-1);
        ligne.setVisibility(INVISIBLE);
      }
    }
  }

  private void lierCarte() {
    // borner returns 0 for an empty or never-loaded list; if no item is found, the card is hidden.
    final int canal = RegleRoue.INSTANCE.borner(page.getChannelIndex$app(), total);
    final CatalogItem item = CollectionUtils.getOrNull(canal, page.getChannels$app());
    carte.setVisibility(item == null ? INVISIBLE : VISIBLE);
    if (item == null) return;
    carte.lier(canal, item, canal == page.getPlayingChannelIndex$app());
  }

  private void placer() {
    for (LigneChaine ligne : lignes) {
      if (ligne.getRang() < 0) continue;
      final float delta = ligne.getRang() - position;
      final float opacite = RegleRoue.INSTANCE.opacite(delta);
      // Rows that are almost transparent are hidden instead of drawn.
      if (opacite > 0.01f) {
        dessinerLigne(ligne, delta, opacite);
      } else {
        ligne.setVisibility(INVISIBLE);
      }
    }
  }

  private void dessinerLigne(LigneChaine ligne, float delta, float opacite) {
    final float angle = RegleRoue.INSTANCE.angle(delta);
    ligne.setVisibility(VISIBLE);
    // Final alpha is the curve opacity times the edge fade at the row's on-screen y.
    ligne.setAlpha(opacite * fondu(
      centreY + RegleRoue.INSTANCE.decalageY(rayon, angle)
    ));
    // Rotating about a point a quarter of the way in keeps the left part of the row near the arc
    // while it tilts.
    ligne.setPivotX(largeurLigne * 0.25f);
    ligne.setPivotY(hauteurLigne / 2f);
    ligne.setX(gauche + RegleRoue.INSTANCE.decalageX(rayon, angle));
    ligne.setY(
      centreY
        + RegleRoue.INSTANCE.decalageY(rayon, angle)
        - hauteurLigne / 2f
    );
    ligne.setRotation(angle);
  }

  @Override
  public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    CadreLooping.Companion.montrer(carte, cadreCarte, gainFocus, vues);
  }

  @Override
  public void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    placer();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return doigt.intercepter(ev);
  }

  // Fades rows out as they approach the top or bottom edge of the view.
  private float fondu(float yEcran) {
    // Before layout, when the height is 0, the design height of 690 scaled by vues.px is used
    // instead.
    final float premiere = getHeight() > 0 ? getHeight() : vues.px(690);
    // Fade is the distance to the nearer edge over 0.8 row heights: with a row height of 100, a
    // row 40 pixels from the edge gets 40 / 80 = 0.5.
    return MathUtils.clamp(Math.min(yEcran, premiere - yEcran) / (hauteurLigne * 0.80f), 0f, 1f);
  }

  @Override
  public boolean onKeyDown(int code, KeyEvent evenement) {
    final int total = page.getChannels$app().size();
    switch (code) {
      case KeyEvent.KEYCODE_PAGE_DOWN:
        deplacer(RegleRoue.INSTANCE.SAUT_DE_PAGE);
        return true;
      case KeyEvent.KEYCODE_PAGE_UP:
        deplacer(-RegleRoue.INSTANCE.SAUT_DE_PAGE);
        return true;
      case KeyEvent.KEYCODE_CHANNEL_DOWN:
        deplacer(RegleRoue.INSTANCE.SAUT_DE_PAGE);
        return true;
      case KeyEvent.KEYCODE_CHANNEL_UP:
        deplacer(-RegleRoue.INSTANCE.SAUT_DE_PAGE);
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
        // At the first channel, or with no channels, Up hands off to versListe only on the first
        // press, not on repeats, and the key is consumed either way.
        if (total == 0 || page.getChannelIndex$app() <= 0) {
          if (evenement.getRepeatCount() == 0) versListe.invoke();
          return true;
        }
        deplacer(-RegleRoue.INSTANCE.pas(evenement.getRepeatCount()));
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        // At the last channel Down is left unhandled, so the event can move focus elsewhere.
        if (total == 0 || page.getChannelIndex$app() >= total - 1) return false;
        deplacer(RegleRoue.INSTANCE.pas(evenement.getRepeatCount()));
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        versApercu.invoke();
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        if (total == 0) return true;
        final int canal = MathUtils.clamp(page.getChannelIndex$app(), 0, total - 1);
        // The first press clears the long-press flag. The first repeat sets it, calls
        // lireSiDemande with the item and its program, and opens the menu. Later repeats do
        // nothing, because the flag is already set.
        if (evenement.getRepeatCount() == 0) {
          page.setCenterLongPressed$app(false);
        } else if (!page.getCenterLongPressed$app()) {
          page.setCenterLongPressed$app(true);
          CatalogItem markedWord_ = CollectionUtils.getOrNull(canal, page.getChannels$app());
          if (markedWord_ != null) {
            TvPageVoixKt.lireSiDemande(page, markedWord_, page.getRowPrograms$app().get(markedWord_.getExternalId()));
          }
          TvPageChainesKt.showChannelMenu(page, canal);
        }
        return true;
      default:
        return super.onKeyDown(code, evenement);
    }
  }

  @Override
  public boolean onKeyUp(int code, KeyEvent evenement) {
    if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
      && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return super.onKeyUp(code, evenement);
    final int total = page.getChannels$app().size();
    // A short press selects the channel. After a long press, or a cancelled event, the release
    // does nothing. The flag is then reset for the next press.
    if (total > 0
      && !page.getCenterLongPressed$app()
      && !evenement.isCanceled()) {
      TvPageChainesKt.okOnChannel(page, MathUtils.clamp(page.getChannelIndex$app(), 0, total - 1));
    }
    page.setCenterLongPressed$app(false);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return doigt.toucher(ev);
  }

  public final float[] placeCarte(View ref) {
    int[] w1 = new int[2], w2 = new int[2];
    carte.getLocationInWindow(w1);
    ref.getLocationInWindow(w2);
    // The card's offset from ref in window coordinates, so the array is left, top, right and
    // bottom relative to ref.
    float rx = w1[0] - w2[0], ry = w1[1] - w2[1];
    return new float[] {
      rx, ry, rx + carte.getWidth(), ry + carte.getHeight()
    };
  }

  public void rafraichir() {
    if (page.getReleased$app()) return;
    final List<CatalogItem> liste = page.getChannels$app();
    // A different list object or a new size forces a full rebind, because slots may now hold stale
    // channels.
    boolean resetRow_ = liste != listeVue || liste.size() != total;
    listeVue = liste;
    total = liste.size();
    final int cible = RegleRoue.INSTANCE.borner(page.getChannelIndex$app(), total);
    // When not attached to a window, the wheel jumps straight to the target, with no animation.
    if (resetRow_ || !isAttachedToWindow()) {
      if (animation != null) animation.cancel();
      position = cible;
      cibleAnimee = cible;
      lierToutes(true);
      placer();
    } else if (cible != cibleAnimee) {
      aller(cible);
    } else {
      lierToutes(false);
    }
    // The card is rebound on every call, so it also follows changes to the playing channel.
    lierCarte();
  }

  public static final class Companion {
    private Companion() {}
  }
}
