/*
 * Draws an EPG grid of at most six channel rows into one canvas: a time header, then for each
 * visible row a channel cell and the programme blocks that fall in the current window, then a red
 * "now" line on top. All data is read through Source on every draw. The caller steers the view
 * with debutFenetre, premiere, choisie and programmeChoisi; the setters do not invalidate, so a
 * redraw must be requested after changing them. A touch release is turned back into a (channel,
 * time) pair for surToucher. The Paint and Rect objects are scratch objects shared by every draw
 * helper, so each helper sets colour, size and typeface again before drawing.
 */
package com.quavolix.app.ui.marvin.guide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.quavolix.app.epg.EpgGuideProgram;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.RegleLignePreparation;
import com.quavolix.app.ui.marvin.MarvinCouleurs;
import com.quavolix.app.ui.marvin.MarvinVues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function2;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/**
 * Grille EPG dessinée dans un seul canvas, sur 6 lignes au plus.
 *
 * Ligne y (0..5) = chaîne premiere+y. Le composant ne défile pas tout seul :
 * c'est debutFenetre/premiere qui fixent la fenêtre et la 1re ligne visible.
 */
public final class GuideGrille extends View {

    /**
     * Data provider, queried for each row on every draw with 0-based channel positions below
     * getTotal(). A null programmes list is drawn as still loading, an empty one as having no
     * programme.
     */
    public interface Source {
        int getTotal();

        String nom(int position);

        Bitmap logo(int position);

        List<EpgGuideProgram> programmes(int position);

        boolean aRevoir(int position, EpgGuideProgram programme);

        boolean rappel(int position, EpgGuideProgram programme);
    }

    private final MarvinVues v;

    /**
     * Pixel sizes fixed once in the constructor. pasLigne is larger than hauteurLigne, so
     * consecutive rows are separated by a gap of pasLigne - hauteurLigne.
     */
    private final int hauteurEntete, largeurChaines, ecart, hauteurLigne, pasLigne;
    private final SimpleDateFormat heure = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * fondP serves fills, outlines and bitmap drawing; texteP serves all text. Both are
     * reconfigured before each use.
     */
    private final Paint fondP = new Paint(Paint.ANTI_ALIAS_FLAG), texteP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Rect rect = new Rect();

    private Source source;
    /**
     * Start of the displayed window in milliseconds, used both to place blocks and to convert
     * touches into times.
     */
    private long debutFenetre;
    /**
     * Channel index drawn on row 0; row y shows channel premiere + y.
     */
    private int premiere;
    private int choisie;
    /**
     * The selected programme is found again by start time and title, not by object identity.
     */
    private EpgGuideProgram programmeChoisi;
    private boolean enPreparation, chargement;
    private Function2 surToucher;

    public GuideGrille(MarvinVues v) {
        super(v.getActivity());
        this.v = v;
        // Starts true, so an empty or absent source reads as loading until the caller clears it.
        this.chargement = true;
        hauteurEntete = v.px(56);
        largeurChaines = v.px(260);
        ecart = v.px(12);
        hauteurLigne = v.px(70);
        pasLigne = v.px(78);
        setFocusable(true);
        // The view takes key focus but not touch-mode focus; touches still reach onTouchEvent
        // because the view is clickable.
        setFocusableInTouchMode(false);
        setClickable(true);
    }

    /** Hauteur totale (réserve 6 lignes, vides ou non). */
    public int hauteur() {
        // With px(n) = n, 56 + 6 * 78 = 524, whatever the channel count.
        return hauteurEntete + 6 * pasLigne;
    }

    private float taille(int prf) {
        return v.getUi().vhText(v.partTexte(prf));
    }

    private float xDe(float fraction) {
        // Maps a 0..1 fraction of the window onto the area right of the channel column and gap.
        // Width 1260, column 260, gap 12: xDe(0.5) = 272 + 0.5 * 988 = 766.
        return largeurChaines + ecart + fraction * (getWidth() - largeurChaines - ecart);
    }

    @Override
    public void onDraw(Canvas c) {
        Source s = source;

        // Entête: une graduation par créneau tombant dans la fenêtre.
        for (long t : RegleGuide.INSTANCE.graduations(debutFenetre)) {
            Float fraction = RegleGuide.INSTANCE.fractionTrait(t, debutFenetre);
            // Ticks outside the window give null and are skipped.
            if (fraction == null) continue;
            ecrire(c, heure.format(new Date(t)), xDe(fraction), hauteurEntete - v.px(14f), 22,
                    MarvinCouleurs.INSTANCE.getTexteGris(), false, v.px(120));
        }

        // The header is already drawn, so the time labels stay visible while the empty-state
        // message is shown.
        if (s == null || s.getTotal() == 0) {
            ecrire(c, Tr.INSTANCE.t(chargement ? "Chargement du guide…" : "Aucune chaîne"), 0,
                    hauteurEntete + v.px(44f), 26, MarvinCouleurs.INSTANCE.getTexteGris(), false, getWidth());
            return;
        }

        // Capped at 6 and at the channels left: total 10, premiere 7 gives 3 rows.
        int visibles = Math.min(6, s.getTotal() - premiere);
        for (int y = 0; y < visibles; y++) {
            int position = premiere + y;
            if (position >= s.getTotal()) break;
            float top = hauteurEntete + y * pasLigne;
            dessinerChaine(c, s, position, top);
            dessinerProgrammes(c, s, position, top);
        }
        // Drawn after all rows so the line sits above the blocks.
        dessinerTrait(c, visibles);
    }

    private void dessinerChaine(Canvas c, Source s, int position, float top) {
        // The selected channel gets a middle tone even without focus; the strong highlight also
        // needs focus.
        boolean colonne = position == choisie;
        boolean surligne = colonne && hasFocus();
        MarvinCouleurs m = MarvinCouleurs.INSTANCE;

        fondP.setColor(surligne ? m.getChoixFond() : colonne ? m.getCaseHaute() : m.getCaseFond());
        r.set(0, top, largeurChaines, top + hauteurLigne);
        c.drawRoundRect(r, v.px(12), v.px(12), fondP);

        float milieu = top + hauteurLigne / 2f;
        String num = String.valueOf(position + 1);
        texteP.setTextSize(taille(22));
        texteP.setTypeface(Typeface.DEFAULT);
        texteP.setColor(surligne ? m.getChoixTexteDoux() : m.getTexteGris());
        // The number is centred on x = px(36); a baseline at the middle plus a third of the text
        // size roughly centres it vertically.
        c.drawText(num, v.px(36) - texteP.measureText(num) / 2f, milieu + taille(22) / 3f, texteP);

        float logoL = v.px(44);
        r.set(v.px(56), milieu - logoL / 2f, v.px(56) + logoL, milieu + logoL / 2f);
        Bitmap logo = s.logo(position);
        if (logo != null && !logo.isRecycled()) {
            // Fits the logo inside the 44-px square while keeping its aspect ratio: an 88x44 logo
            // gives ratio min(0.5, 1) = 0.5 and is drawn as 44x22, centred.
            float ratio = Math.min(r.width() / logo.getWidth(), r.height() / logo.getHeight());
            float w = logo.getWidth() * ratio, h = logo.getHeight() * ratio;
            rect.set(0, 0, logo.getWidth(), logo.getHeight());
            c.drawBitmap(logo, rect,
                    new RectF(r.centerX() - w / 2f, r.centerY() - h / 2f, r.centerX() + w / 2f, r.centerY() + h / 2f), fondP);
        } else {
            // A missing or recycled bitmap is replaced by a plain rounded square.
            fondP.setColor(surligne ? m.getCaseHaute() : m.getTrait());
            c.drawRoundRect(r, v.px(10), v.px(10), fondP);
        }

        // The name starts at 112 and may use largeurChaines - 124 pixels, leaving a 12-px right
        // margin.
        ecrire(c, s.nom(position), v.px(112), milieu + taille(24) / 3f, 24,
                surligne ? m.getChoixTexte() : m.getTexte(), true, largeurChaines - v.px(124));
    }

    private void dessinerProgrammes(Canvas c, Source s, int position, float top) {
        List<EpgGuideProgram> programmes = s.programmes(position);
        long maintenant = System.currentTimeMillis();
        float marge = v.px(3);

        // The placeholder spans the whole window: null shows the loading text, an empty list the
        // text chosen by RegleLignePreparation from enPreparation.
        if (programmes == null || programmes.isEmpty()) {
            r.set(xDe(0) + marge, top, xDe(1) - marge, top + hauteurLigne);
            fondP.setColor(MarvinCouleurs.INSTANCE.getBarreAide());
            c.drawRoundRect(r, v.px(10), v.px(10), fondP);
            String msg = programmes == null ? Tr.INSTANCE.t("Chargement…")
                    : RegleLignePreparation.INSTANCE.sansProgramme(enPreparation, Tr.INSTANCE.t("Pas de programme dans le guide"));
            ecrire(c, msg, r.left + v.px(12), top + hauteurLigne / 2f + taille(20) / 3f, 20,
                    MarvinCouleurs.INSTANCE.getTexteGris(), false, r.width() - v.px(24));
            return;
        }

        for (EpgGuideProgram p : programmes) {
            // The result carries the block's start fraction and length fraction within the window;
            // null means the programme is outside it.
            Pair morceau = RegleGuide.INSTANCE.morceau(p.getStartMillis(), p.getStopMillis(), debutFenetre);
            if (morceau == null) continue;
            float debut = ((Number) morceau.getFirst()).floatValue(), longueur = ((Number) morceau.getSecond()).floatValue();
            r.set(xDe(debut) + marge, top, xDe(debut + longueur) - marge, top + hauteurLigne);
            // Blocks left no wider than the margin after trimming are skipped.
            if (r.width() <= marge) continue;

            RegleGuide.Etat etat = RegleGuide.INSTANCE.etat(p.getStartMillis(), p.getStopMillis(), maintenant);
            boolean surligne = position == choisie && programmeChoisi != null
                    && programmeChoisi.getStartMillis() == p.getStartMillis()
                    && EqualsUtil.areEqual(programmeChoisi.getTitle(), p.getTitle());
            boolean choisiFocus = surligne && hasFocus();
            MarvinCouleurs m = MarvinCouleurs.INSTANCE;

            // Colour priority: focused selection, then past, then on air, then upcoming.
            fondP.setColor(choisiFocus ? m.getChoixFond()
                    : etat == RegleGuide.Etat.PASSE ? m.getBarreAide()
                    : etat == RegleGuide.Etat.EN_COURS ? m.getCaseHaute()
                    : m.getCaseFond());
            c.drawRoundRect(r, v.px(10), v.px(10), fondP);
            if (surligne && !choisiFocus) {
                // Repère du programme "courant d'action" quand la grille a perdu le focus.
                fondP.setStyle(Paint.Style.STROKE);
                fondP.setStrokeWidth(v.px(2));
                fondP.setColor(m.getTexteGris());
                c.drawRoundRect(r, v.px(10), v.px(10), fondP);
                // fondP is shared, so the fill style must be restored for the next fill.
                fondP.setStyle(Paint.Style.FILL);
            }

            float largeurTexte = r.width() - v.px(24);
            String titre = StringUtils.isEmpty(p.getTitle()) ? Tr.INSTANCE.t("Programme") : p.getTitle();
            ecrire(c, titre, r.left + v.px(12), top + v.px(31), 21,
                    choisiFocus ? m.getChoixTexte() : etat == RegleGuide.Etat.PASSE ? m.getTexteGris() : m.getTexte(),
                    true, largeurTexte);

            // "à revoir" appears only on past programmes and the bell only on upcoming ones.
            String aRevoir = etat == RegleGuide.Etat.PASSE && s.aRevoir(position, p) ? Tr.INSTANCE.t("à revoir") : null;
            String bell = etat == RegleGuide.Etat.A_VENIR && s.rappel(position, p) ? "🔔" : null;
            // Subtitle: start time followed by the optional tags, joined with " · ".
            String sous = CollectionUtils.joinToString(ArrayUtils.listOfNotNull(heure.format(new Date(p.getStartMillis())), aRevoir, bell),
                    " · ", null, null, null, 62);
            ecrire(c, sous, r.left + v.px(12), top + v.px(55), 16,
                    choisiFocus ? m.getChoixTexteDoux() : m.getTexteGris(), false, largeurTexte);
        }
    }

    /** Trait "maintenant" sur toute la hauteur de la zone visible. */
    private void dessinerTrait(Canvas c, int visibles) {
        long maintenant = System.currentTimeMillis();
        Float fraction = RegleGuide.INSTANCE.fractionTrait(maintenant, debutFenetre);
        if (fraction == null) return;
        float x = xDe(fraction);
        fondP.setColor(MarvinCouleurs.INSTANCE.getRouge());
        // The bar runs from below the time label down to the bottom of the last visible block,
        // excluding the trailing gap. With 3 rows: 56 + 3 * 78 - 8 = 282.
        c.drawRect(x - v.px(1.5f), v.px(26), x + v.px(1.5f),
                hauteurEntete + visibles * pasLigne - (pasLigne - hauteurLigne), fondP);
        String heureMaintenant = ThemeColors.formatDate(maintenant, heure);
        texteP.setTextSize(taille(17));
        texteP.setTypeface(Typeface.DEFAULT_BOLD);
        texteP.setColor(Color.WHITE);
        // The label background is the text width plus 10 px of padding on each side, centred on
        // the line.
        r.set(x - v.px(10) - texteP.measureText(heureMaintenant) / 2f, 0,
                x + v.px(10) + texteP.measureText(heureMaintenant) / 2f, v.px(26));
        c.drawRoundRect(r, v.px(6), v.px(6), fondP);
        c.drawText(heureMaintenant, x - texteP.measureText(heureMaintenant) / 2f, r.centerY() + taille(17) / 3f, texteP);
    }

    private void ecrire(Canvas c, String texte, float x, float baseline, int prf, int couleur, boolean gras, float largeur) {
        // The paint is set up before the width test, so even a call that draws nothing leaves
        // texteP configured.
        texteP.setTextSize(taille(prf));
        texteP.setColor(couleur);
        texteP.setTypeface(gras ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A zero or negative width draws nothing, as ellipsize would have no room.
        if (largeur <= 0) return;
        c.drawText(TextUtils.ellipsize(texte, (TextPaint) texteP, largeur, TextUtils.TruncateAt.END).toString(), x, baseline, texteP);
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws so the selection switches between the filled highlight and the outline.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // Casting truncates toward zero, so touches just above the rows also give 0; the
            // explicit hauteurEntete test excludes them. A y of 56 + 160 gives 160 / 78 = row 2.
            int y = (int) ((e.getY() - hauteurEntete) / pasLigne);
            if (e.getY() >= hauteurEntete && y >= 0 && y < 6) {
                float debut = largeurChaines + ecart;
                // Clamped to 0..0.999 and then scaled by 9E06 ms, so the middle of the area gives
                // debutFenetre + 4,500,000.
                float fraction = MathUtils.clamp((e.getX() - debut) / (getWidth() - debut), 0f, 0.999f);
                if (surToucher != null)
                    surToucher.invoke(premiere + y, debutFenetre + (long) (fraction * 9E06F));
            }
        }
        // Always consumes the event so the later events of the gesture, including ACTION_UP, keep
        // arriving.
        return true;
    }

    public Source getSource() { return source; }
    public void setSource(Source source) { this.source = source; }
    public long getDebutFenetre() { return debutFenetre; }
    public void setDebutFenetre(long debutFenetre) { this.debutFenetre = debutFenetre; }
    public int getPremiere() { return premiere; }
    public void setPremiere(int premiere) { this.premiere = premiere; }
    public int getChoisie() { return choisie; }
    public void setChoisie(int choisie) { this.choisie = choisie; }
    public EpgGuideProgram getProgrammeChoisi() { return programmeChoisi; }
    public void setProgrammeChoisi(EpgGuideProgram programmeChoisi) { this.programmeChoisi = programmeChoisi; }
    public boolean getEnPreparation() { return enPreparation; }
    public void setEnPreparation(boolean enPreparation) { this.enPreparation = enPreparation; }
    public boolean getChargement() { return chargement; }
    public void setChargement(boolean chargement) { this.chargement = chargement; }
    public Function2 getSurToucher() { return surToucher; }
    public void setSurToucher(Function2 surToucher) { this.surToucher = surToucher; }
}
