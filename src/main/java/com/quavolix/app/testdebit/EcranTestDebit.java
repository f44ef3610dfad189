/*
 * Builds and drives the speed-test screen. construire adds the step list, the two-bar chart and a
 * hidden decision area to a caller's LinearLayout, and it must run first: every later method does
 * nothing while those views are null. As the test progresses it calls etape, mesure and
 * mesureImpossible. These only record state in EtapesView and GraphiqueDebit, whose own per-frame
 * loops redraw while the views are attached. montrerDecision ends the sequence by filling the
 * decision area and, if asked, starting a once-per-second countdown on the main-thread handler.
 * The countdown, the button action and arreter all share the termine flag, so surOk runs at most
 * once per instance.
 */
package com.quavolix.app.testdebit;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.UiKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import unnamed.MathUtils;
import unnamed.StringUtils;
import kotlin.Unit;
import unnamed.StyleTextKt;

/**
 * Ecran du test de débit : la liste des étapes, le graphique des deux débits mesurés
 * (votre Internet et le fournisseur) et, à la fin, la zone de décision avec son bouton.
 * Tout tourne sur le fil d'interface via [Handler].
 */
public final class EcranTestDebit {

    private static final int VERT = Color.rgb(0x43, 0xA0, 0x47);
    private static final int BLEU = Color.rgb(0x29, 0xB6, 0xF6);
    private static final int AMBRE = Color.rgb(0xFF, 0xB3, 0x00);
    private static final int ORANGE = Color.rgb(0xFB, 0x8C, 0x00);
    private static final int ROUGE = Color.rgb(0xE5, 0x39, 0x35);

    /**
     * Step states stored per row in EtapesView; etape and montrerDecision never overwrite ECHEC,
     * so a failed step keeps its orange badge to the end.
     */
    public static final int ATTENTE = 0;
    public static final int EN_COURS = 1;
    public static final int FAIT = 2;
    public static final int ECHEC = 3;

    private final Activity activity;
    private final UiKit ui;
    /**
     * Colours supplied by the caller: accent for the title, the running ring and the waiting glow;
     * encre for ordinary text; doux for muted text and tick lines; piste for the empty bar track.
     */
    private final int accent;
    private final int encre;
    private final int doux;
    private final int piste;
    /**
     * Label of the first step, placed ahead of the three fixed translated labels.
     */
    private final String etape1;

    /**
     * Bound to the main looper so the countdown callbacks touch views on the UI thread; arreter
     * removes the pending callback from this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EtapesView etapes;
    private GraphiqueDebit graphique;
    private LinearLayout zoneDecision;
    private Button bouton;
    /**
     * Pending countdown callback, kept so arreter can cancel it. termine is only ever set to true,
     * so once a decision is validated or stopped, no further validation happens on this instance.
     */
    private Runnable decompte;
    private boolean termine;

    public EcranTestDebit(Activity activity, UiKit ui, int accent, int encre, int doux, int piste,
                          String etape1) {
        this.activity = activity;
        this.ui = ui;
        this.accent = accent;
        this.encre = encre;
        this.doux = doux;
        this.piste = piste;
        this.etape1 = etape1;
    }

    /** Variante sans [etape1] : le libellé par défaut. */
    public EcranTestDebit(Activity activity, UiKit ui, int accent, int encre, int doux, int piste) {
        this(activity, ui, accent, encre, doux, piste, null, 0x40, null);
    }

    /** Variante à arguments par défaut : le bit 0x40 de [defauts] remplace [etape1] par le libellé par défaut. */
    public EcranTestDebit(Activity activity, UiKit ui, int accent, int encre, int doux, int piste,
                          String etape1, int defauts, DefaultConstructorMarker marqueur) {
        this(activity, ui, accent, encre, doux, piste,
                (defauts & 0x40) != 0 ? Tr.INSTANCE.t("Fermeture du flux chez le fournisseur") : etape1);
    }

    /**
     * Construit l'écran dans [root] (les anneaux, puis le graphique ; la zone de décision est
     * créée masquée et ne prend la place qu'à la question).
     */
    public void construire(LinearLayout root) {
        List<String> libelles = ArrayUtils.listOf(
                etape1,
                Tr.INSTANCE.t("Mesure de votre Internet"),
                Tr.INSTANCE.t("Mesure de la vitesse du fournisseur"),
                Tr.INSTANCE.t("Choix de la meilleure qualité"));
        etapes = new EtapesView(libelles);
        // Four rows of vh(0.054) each, one per label; EtapesView.onDraw splits this height evenly
        // among them.
        LinearLayout.LayoutParams pe = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.054f) * 4);
        pe.topMargin = ui.vh(0.012f);
        root.addView(etapes, pe);

        graphique = new GraphiqueDebit();
        LinearLayout.LayoutParams pg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, graphique.hauteurVoulue());
        pg.topMargin = ui.vh(0.014f);
        root.addView(graphique, pg);

        zoneDecision = new LinearLayout(activity);
        zoneDecision.setOrientation(LinearLayout.VERTICAL);
        // GONE rather than INVISIBLE, so the area takes no space until montrerDecision fills and
        // shows it.
        zoneDecision.setVisibility(View.GONE);
        LinearLayout.LayoutParams pd = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pd.topMargin = ui.vh(0.016f);
        root.addView(zoneDecision, pd);
    }

    /**
     * Signale un changement d'étape : les étapes précédentes sont faites, celle-ci en cours,
     * les suivantes en attente (un échec reste affiché), et seule la barre de la phase en cours
     * est animée.
     */
    public void etape(TestDebit.Etape etape) {
        if (etapes != null) {
            // Relies on the Etape ordinals following the label order, 0 to 3. mesureImpossible
            // assumes the same order when it fails row 1 for Internet and row 2 for the provider.
            // Example: FOURNISSEUR at index 2 marks rows 0 and 1 done, row 2 running and row 3
            // waiting, except any row already in ECHEC.
            int index = etape.ordinal();
            for (int i = 0; i < 4; i++) {
                if (etapes.lire(i) == ECHEC) continue;
                if (i < index) etapes.etat(i, FAIT);
                else if (i == index) etapes.etat(i, EN_COURS);
                else etapes.etat(i, ATTENTE);
            }
            if (graphique != null) {
                // Only the bar of the phase being measured gets the shimmer or the searching glow;
                // every other step leaves both bars idle.
                graphique.actifs(etape == TestDebit.Etape.INTERNET, etape == TestDebit.Etape.FOURNISSEUR);
                if (etape == TestDebit.Etape.DECISION) graphique.actifs(false, false);
            }
        }
    }

    /** Une mesure arrive ([mesureTerminee] = la barre se pose exactement sur cette valeur). */
    public void mesure(boolean internet, long bps, boolean mesureTerminee) {
        // No redraw is requested here because the chart's animation loop invalidates every frame
        // while it is attached.
        if (graphique != null) graphique.valeur(internet, bps, mesureTerminee);
    }

    /**
     * La mesure n'a pas pu être faite : la barre affiche « non mesuré » et l'étape
     * correspondante passe en échec (pastille orange).
     */
    public void mesureImpossible(boolean internet) {
        if (graphique != null) graphique.impossible(internet);
        // Rows 1 and 2 are the Internet and provider measurement steps in the label list built by
        // construire.
        if (etapes != null) etapes.etat(internet ? 1 : 2, ECHEC);
    }

    /**
     * Fait apparaître la question : le titre, le résumé et le bouton OK. Avec un délai, le bouton
     * décompte les secondes puis valide tout seul.
     */
    public void montrerDecision(String titre, String corps, int secondesAttente,
                                Function2<? super String, ? super Function0<Unit>, ? extends Button> creerBouton, Function0<Unit> surOk) {
        if (etapes != null) {
            for (int i = 0; i < 4; i++) {
                // Every step that did not fail is shown as done, including steps that were never
                // reached.
                if (etapes.lire(i) != ECHEC) etapes.etat(i, FAIT);
            }
        }
        if (graphique != null) graphique.actifs(false, false);

        if (zoneDecision == null) return;
        // Cleared first so that a repeated call replaces the previous title, text and button
        // instead of stacking them.
        zoneDecision.removeAllViews();

        TextView titreV = new TextView(activity);
        titreV.setTextColor(accent);
        StyleTextKt.styleText(ui, titreV, 0.027f, Typeface.BOLD, false);
        titreV.setMaxLines(2);
        titreV.setText(titre);
        zoneDecision.addView(titreV);

        TextView corpsV = new TextView(activity);
        corpsV.setTextColor(encre);
        ui.textPx(corpsV, 0.0205f);
        corpsV.setIncludeFontPadding(false);
        corpsV.setMaxLines(9);
        corpsV.setLineSpacing(0f, 1.12f);
        corpsV.setText(corps);
        corpsV.setPadding(0, ui.vh(0.010f), 0, ui.vh(0.004f));
        zoneDecision.addView(corpsV);

        // Mutable holder so the anonymous countdown runnable can decrement the remaining seconds
        // it captures.
        final Ref.IntRef restant = new Ref.IntRef();
        restant.element = secondesAttente;
        final Function1 formatteur = i -> Tr.INSTANCE.f("OK  \u00b7  %1$d s", i);

        // The caller's factory builds the button from a label and an action. With a delay the
        // label starts at the full count, for example "OK · 5 s"; otherwise it is plain OK. The
        // action goes through finishDecision, so a press and the countdown cannot both validate.
        final Button b = (Button) creerBouton.invoke(secondesAttente > 0
                        ? (String) formatteur.invoke(secondesAttente)
                        : Tr.INSTANCE.t("OK"),
                (Function0<Unit>) () -> {
                    finishDecision(surOk);
                    return Unit.INSTANCE;
                });
        bouton = b;
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.touch(ui.vh(0.068f)));
        pb.topMargin = ui.vh(0.010f);
        zoneDecision.addView(b, pb);
        zoneDecision.setVisibility(View.VISIBLE);
        // Posted so the focus request runs after the button has been added to the now-visible
        // area.
        b.post(() -> b.requestFocus());

        // Trace for secondesAttente = 3: after 1 s restant is 2 and the label shows 2 s; after 2 s
        // it shows 1 s; after 3 s restant reaches 0, termine is set and surOk runs once with no
        // further reschedule.
        if (secondesAttente > 0) {
            decompte = new Runnable() {
                @Override
                public void run() {
                    // A press or an arreter call in the meantime sets termine, so a callback
                    // already queued does nothing and does not repost itself.
                    if (termine) return;
                    restant.element--;
                    if (restant.element <= 0) {
                        termine = true;
                        surOk.invoke();
                    } else {
                        b.setText("      " + formatteur.invoke(restant.element));
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(decompte, 1000);
        }
    }

    /** Arrête le décompte ; aucune validation ne sera plus faite ensuite. */
    public void arreter() {
        // Setting the flag also blocks the button action, because finishDecision checks the same
        // flag before calling surOk.
        termine = true;
        if (decompte != null) handler.removeCallbacks(decompte);
        decompte = null;
    }

    private void finishDecision(Function0 surOk) {
        // Returns if the countdown or arreter already ended the decision. Otherwise the flag is
        // set before the countdown is cancelled and surOk is called, so a second press cannot
        // validate twice.
        if (termine) return;
        termine = true;
        arreter();
        surOk.invoke();
    }

    // ── Le graphique : une barre par mesure, placée sur la règle des débits ───────────

    /**
     * Les deux barres (votre Internet, le fournisseur) et la règle des paliers SD / 720p /
     * 1080p / 4K. La position affichée rejoint à chaque image la position cible.
     */
    public final class GraphiqueDebit extends View {

        /**
         * Index 0 is the Internet bar and index 1 the provider bar. valeur, impossible and actifs
         * pick a bar by this order, and onDraw stacks them top to bottom.
         */
        final List<Barre> barres = ArrayUtils.listOf(
                new Barre(Tr.INSTANCE.t("Votre Internet")),
                new Barre(Tr.INSTANCE.t("Le fournisseur")));

        private final Paint texte = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint remplissage = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint reflet = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ligne = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clip = new Path();
        // Paliers de qualité : libellé et débit utile requis (bit/s)
        private final List<Pair> reperes = ArrayUtils.listOf(
                new Pair("SD", 2_000_000L),
                new Pair("720p", 4_000_000L),
                new Pair("1080p", 8_000_000L),
                new Pair("4K", 25_000_000L));

        /**
         * Shared with the animation loop: phase cycles from 0 to 1 for the shimmer and the glow,
         * dernier is the previous frame time (0 means no frame yet), and attache stops the loop
         * once it is false.
         */
        float phase;
        long dernier;
        boolean attache;

        private final BoucleGraphiqueDebit boucle =
                new BoucleGraphiqueDebit(this);

        public GraphiqueDebit() {
            super(activity);
            ligne.setStrokeWidth(2f);
        }

        public int hauteurVoulue() {
            return ui.vh(0.205f);
        }

        public void valeur(boolean internet, long bps, boolean final_) {
            Barre b = barres.get(internet ? 0 : 1);
            // Setting the target only changes where the bar is heading; the loop eases the
            // displayed position toward it over the following frames.
            b.setCible(bps);
            b.setImpossible(false);
            // mesure is only ever set to true, here, and never cleared, so once a final value
            // arrives valeurAffichee may switch to the exact target.
            if (final_) b.setMesure(true);
        }

        public void impossible(boolean internet) {
            Barre b = barres.get(internet ? 0 : 1);
            b.setImpossible(true);
            // The target returns to zero so the bar slides back toward the zero position, while
            // onDraw shows non mesuré instead of a rate.
            b.setCible(0L);
            b.setActif(false);
            invalidate();
        }

        public void actifs(boolean tourInternet, boolean tourFournisseur) {
            barres.get(0).setActif(tourInternet);
            barres.get(1).setActif(tourFournisseur);
            invalidate();
        }

        private long valeurAffichee(Barre b) {
            float p = MathUtils.clamp(b.getAffiche(), 0f, 1f);
            // Square of the clamped position, scaled to 40,000,000 bit/s: position 0.5 gives 0.25
            // × 4E07 = 10,000,000, shown as 10.0 Mbit/s.
            long bps = (long) (p * p * 4E07f);
            // Once the measurement is final and the bar sits within 0.002 of its target position,
            // the exact target replaces the value recomputed from the position.
            if (b.getMesure() && Math.abs(p - RegleDebit.INSTANCE.positionGraphique(b.getCible())) < 0.002f) {
                return b.getCible(); // barre posée : on affiche la vraie valeur, sans erreur d'arrondi
            }
            return bps;
        }

        // Couleur selon le débit utile (70 % du débit mesuré) comparé aux paliers
        private int couleurPour(long bps) {
            // Only 70 % of the measured rate counts, compared against the same thresholds as the
            // reperes list. Example: 10,000,000 bit/s gives 7,000,000 usable, which is at least
            // 4,000,000 but under 8,000,000, so AMBRE.
            double utile = bps * 0.7;
            if (utile >= 25_000_000) return BLEU;
            if (utile >= 8_000_000) return VERT;
            if (utile >= 4_000_000) return AMBRE;
            if (utile >= 2_000_000) return ORANGE;
            return ROUGE;
        }

        private int eclaircir(int c, float a) {
            // Each channel moves a fraction a of the way to 255. With a = 0.25, a channel of 100
            // becomes 100 + 155 × 0.25 = 138.75, truncated to 138.
            int r = (int) (Color.red(c) + (255 - Color.red(c)) * a);
            int g = (int) (Color.green(c) + (255 - Color.green(c)) * a);
            int b = (int) (Color.blue(c) + (255 - Color.blue(c)) * a);
            return Color.rgb(r, g, b);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            attache = true;
            // Resetting dernier makes the first frame after attaching use a fixed 16 ms step
            // instead of the whole time spent detached.
            dernier = 0;
            // Restarts the loop, which stopped reposting itself when attache became false.
            postOnAnimation(boucle);
        }

        @Override
        public void onDetachedFromWindow() {
            attache = false;
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas c) {
            float w = getWidth();

            // Chaque bande : le nom et la valeur sur la même ligne, puis la barre en dessous.
            float tNom = ui.vhText(0.021f);
            float tVal = ui.vhText(0.0175f);
            float hBarre = ui.vh(0.034f);
            // Each band takes 40 % of the view height. Band i starts at i × pile, with the name on
            // its first text line and the bar 1.55 name heights below the band top.
            float pile = getHeight() * 0.40f;
            float rBase = hBarre / 2f;
            float hautBarre = 1.55f * tNom;

            ligne.setColor(Color.argb(110, Color.red(doux), Color.green(doux), Color.blue(doux)));

            for (int i = 0; i < barres.size(); i++) {
                Barre b = barres.get(i);
                float y0 = i * pile;
                float ligneNom = y0 + tNom;
                float top = y0 + hautBarre;

                // ── Nom, en haut de la bande ──
                texte.setTypeface(Typeface.DEFAULT_BOLD);
                texte.setTextSize(tNom);
                texte.setColor(encre);
                c.drawText(b.getNom(), 0f, ligneNom, texte);

                // ── La valeur, sur la même ligne, alignée à droite ──
                texte.setTypeface(Typeface.DEFAULT_BOLD);
                String val;
                if (b.getImpossible()) {
                    val = Tr.INSTANCE.t("non mesuré");
                    texte.setColor(ORANGE);
                } else if (b.getActif() && b.getCible() <= 0) {
                    texte.setColor(doux);
                    val = "\u2026";
                } else if (b.getCible() <= 0 && !b.getActif() && !b.getMesure()) {
                    val = Tr.INSTANCE.t("en attente");
                    texte.setColor(doux);
                    texte.setTypeface(Typeface.DEFAULT);
                } else {
                    long bpsAff = valeurAffichee(b);
                    val = String.format(Locale.getDefault(), "%.1f Mbit/s", bpsAff / 1_000_000.0);
                    // La couleur suit la valeur cible, pas la valeur en cours d'animation.
                    texte.setColor(b.getCible() > 0 ? couleurPour(b.getCible()) : doux);
                }
                // Right-aligned by subtracting the measured text width from the view width.
                c.drawText(val, w - texte.measureText(val), ligneNom, texte);

                // ── La barre : la piste, puis la capsule remplie ──
                rect.set(0, top, w, top + hBarre);
                remplissage.setShader(null);
                remplissage.setColor(piste);
                c.drawRoundRect(rect, rBase, rBase, remplissage);   // piste
                float bw = MathUtils.clamp(b.getAffiche() * w, 0f, w);

                // Below 0.6 of the corner radius no fill is drawn. Above it, the fill is at least
                // one bar height wide so that both rounded ends stay whole.
                if (bw > rBase * 0.6f) {
                    // With no target yet, the colour comes from 1 bit/s, which always falls in the
                    // lowest band.
                    long bpsPleine = b.getCible() > 0 ? b.getCible() : 1;
                    int col = couleurPour(bpsPleine);
                    rect.set(0, top, Math.max(bw, rBase * 2), top + hBarre);
                    remplissage.setShader(new LinearGradient(0, top, 0, top + hBarre,
                            new int[]{eclaircir(col, 0.25f), col}, null, Shader.TileMode.CLAMP));
                    c.drawRoundRect(rect, rBase, rBase, remplissage);
                    remplissage.setShader(null);
                    if (b.getActif()) {
                        // Reflet qui balaie la barre pendant la mesure
                        c.save();
                        clip.reset();
                        clip.addRoundRect(rect, rBase, rBase, Path.Direction.CW);
                        c.clipPath(clip);
                        float ww = hBarre * 3f;
                        // As phase runs from 0 to 1, rx moves from one highlight width left of the
                        // bar to one width past its right end, so the streak fully enters and
                        // leaves. The clip keeps it inside the capsule.
                        float rx = -ww + (rect.width() + ww * 2) * phase;
                        reflet.setShader(new LinearGradient(rx, 0, rx + ww, 0,
                                new int[]{Color.argb(0, 255, 255, 255), Color.argb(130, 255, 255, 255),
                                        Color.argb(0, 255, 255, 255)}, null, Shader.TileMode.CLAMP));
                        c.drawRect(rect, reflet);
                        c.restore();
                    }
                } else if (b.getActif()) {
                    // Pas encore de résultat : une lueur qui va et vient au début de la piste.
                    float mv = ((float) Math.sin(phase * 6.2831f) * 0.5f + 0.5f) * (w * 0.10f);
                    remplissage.setColor(Color.argb(150, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    // mv swings between 0 and 10 % of the width once per phase cycle, moving a
                    // small capsule near the start of the track.
                    rect.set(mv, top, mv + rBase * 2.4f, top + hBarre);
                    c.drawRoundRect(rect, rBase, rBase, remplissage);
                }
            }

            // ── Repères des paliers : un trait à travers les barres et le libellé en dessous ──
            float basBarres = pile + hautBarre + hBarre;
            // basBarres is the bottom of the second bar, since band 1 starts at pile. The tier
            // labels sit 1.35 small text heights below it.
            float labelY = basBarres + 1.35f * tVal;
            texte.setTextSize(tVal);
            for (Pair m : reperes) {
                String nom = (String) m.getFirst();
                long v = ((Number) m.getSecond()).longValue();
                float x = RegleDebit.INSTANCE.positionGraphique(v) * w;
                // Each tick runs from just above the first bar to just below the second, at the
                // chart position of the tier's rate.
                c.drawLine(x, hautBarre - tVal * 0.3f, x, basBarres + tVal * 0.2f, ligne);
                // Palier atteint : toutes les barres mesurées y arrivent en débit utile
                List<Barre> mesurees = new ArrayList<>();
                for (Barre b : barres) {
                    if (b.getCible() > 0) mesurees.add(b);
                }
                // A tier counts as reached only when at least one bar has a target and every bar
                // with a target reaches it in usable rate. Example: targets of 12,000,000 and
                // 6,000,000 give 8,400,000 and 4,200,000 usable, so 720p is reached but 1080p is
                // not.
                boolean atteint = !mesurees.isEmpty();
                for (Barre b : mesurees) {
                    if (!(b.getCible() * 0.7 >= v)) {
                        atteint = false;
                        break;
                    }
                }
                texte.setTypeface(atteint ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                texte.setColor(atteint ? VERT : doux);
                float aw = texte.measureText(nom);
                // Centred on the tick, but clamped so the label never runs past either edge.
                c.drawText(nom, MathUtils.clamp(x - aw / 2f, 0f, w - aw), labelY, texte);
            }
        }
    }

    // ── La liste des étapes : un anneau ou une pastille par étape, puis son libellé ────

    public final class EtapesView extends View {
        private final List<String> libelles;
        private final int[] etats;
        private final Paint texte = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final Path coche = new Path();

        float angle;
        long dernier;
        boolean attache;

        private final BoucleEtapes boucle =
                new BoucleEtapes(this);

        public EtapesView(List<String> libelles) {
            super(activity);
            this.libelles = libelles;
            etats = new int[libelles.size()];
            trait.setStyle(Paint.Style.STROKE);
            trait.setStrokeCap(Paint.Cap.ROUND);
        }

        public void etat(int i, int etat) {
            // Out-of-range indexes are ignored, and an unchanged state skips the redraw.
            if (i < 0 || i >= etats.length || etats[i] == etat) return;
            etats[i] = etat;
            invalidate();
        }

        public int lire(int i) {
            // Out-of-range reads report ATTENTE, the same value a new int array holds for rows
            // never set.
            return i >= 0 && i < etats.length ? etats[i] : ATTENTE;
        }

        private String points() {
            // One to three dots, changing every 400 ms; the animation loop keeps redrawing, so the
            // dots advance.
            int n = (int) ((SystemClock.uptimeMillis() / 400) % 3) + 1;
            return StringUtils.repeat(n, ".");
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            attache = true;
            dernier = 0;
            postOnAnimation(boucle);
        }

        @Override
        public void onDetachedFromWindow() {
            attache = false;
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas c) {
            // The height is split evenly among the rows. The marker radius is 26 % of a row, and
            // each label starts 2.2 radii right of the marker centre.
            float ligne = getHeight() / (float) libelles.size();
            float taille = ui.vhText(0.0235f);
            texte.setTextSize(taille);
            float r = ligne * 0.26f;
            trait.setStrokeWidth(Math.max(2f, r * 0.30f));

            for (int i = 0; i < libelles.size(); i++) {
                float cy = ligne * i + ligne / 2f;
                float cx = r * 1.3f;
                switch (etats[i]) {
                    case EN_COURS:
                        trait.setColor(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)));
                        arc.set(cx - r, cy - r, cx + r, cy + r);
                        c.drawArc(arc, 0f, 360f, false, trait);
                        trait.setColor(accent);
                        // A 100° arc drawn over a faint full ring, starting at the angle advanced
                        // by the animation loop.
                        c.drawArc(arc, angle, 100f, false, trait);
                        break;
                    case FAIT:
                        plein.setColor(VERT);
                        c.drawCircle(cx, cy, r, plein);
                        trait.setColor(Color.WHITE);
                        trait.setStrokeWidth(Math.max(2f, r * 0.24f));
                        coche.reset();
                        coche.moveTo(cx - r * 0.48f, cy + r * 0.02f);
                        coche.lineTo(cx - r * 0.12f, cy + r * 0.38f);
                        coche.lineTo(cx + r * 0.52f, cy - r * 0.36f);
                        c.drawPath(coche, trait);
                        // Restores the ring stroke width because trait is shared with the EN_COURS
                        // case.
                        trait.setStrokeWidth(Math.max(2f, r * 0.30f));
                        break;
                    case ECHEC:
                        plein.setColor(ORANGE);
                        c.drawCircle(cx, cy, r, plein);
                        texte.setColor(Color.WHITE);
                        texte.setTypeface(Typeface.DEFAULT_BOLD);
                        // Saved and restored because the same Paint draws the row's label right
                        // after.
                        float tOld = texte.getTextSize();
                        texte.setTextSize(r * 1.5f);
                        c.drawText("!", cx - texte.measureText("!") / 2f, cy + r * 0.52f, texte);
                        texte.setTextSize(tOld);
                        break;
                    default:
                        plein.setColor(Color.argb(90, Color.red(doux), Color.green(doux), Color.blue(doux)));
                        c.drawCircle(cx, cy, r * 0.34f, plein);
                        break;
                }
                texte.setColor(etats[i] == ATTENTE ? doux : encre);
                texte.setTypeface(etats[i] == EN_COURS ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                String txt = libelles.get(i) + (etats[i] == EN_COURS ? points() : "");
                // The baseline is moved down by about a third of the text size so the label is
                // centred vertically on the marker.
                c.drawText(txt, cx + r * 2.2f, cy + taille * 0.34f, texte);
            }
        }
    }
}
