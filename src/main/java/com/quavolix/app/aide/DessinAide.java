/*
 * Draws one help gesture per frame. It shows either a remote control with the keys of the current
 * step lit, drawn by Telecommande, or a tablet whose finger animation is painted here. setGeste
 * stores the gesture and resets the start time, and onDraw derives every animation phase from the
 * milliseconds elapsed since then, so all loops restart together when the gesture changes. Each
 * onDraw that paints something posts the next frame itself, which keeps the animation running. The
 * two Paint objects and the bounds rectangle are shared scratch state, so every step sets its
 * colour and size before drawing.
 */
package com.quavolix.app.aide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.List;
import java.util.Set;

import unnamed.ErreurImpossible;
import unnamed.EmptySet;

/**
 * Dessine un geste de l'aide : soit la télécommande, avec les touches de
 * l'étape en cours mises en avant, soit la tablette, avec un doigt qui joue
 * le geste. Le dessin se refait à chaque image tant qu'un geste est affiché.
 */
public final class DessinAide extends View {

    private final int accent;
    private final boolean dark;

    /**
     * true = version tablette (les gestes du doigt) ; false = télécommande.
     */
    private final boolean tactile;
    private final Telecommande telecommande;
    /**
     * Shared by every drawing step, so each step sets the colour it needs before use; line is
     * switched to stroke style once, in the constructor.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused for tiles, buttons, keys and rings instead of allocating a new one
     * for each shape.
     */
    private final RectF bounds = new RectF();

    private Geste geste = null;
    /**
     * Start of the current gesture's animation in uptime milliseconds; onDraw subtracts it from
     * the clock to get t, and setGeste resets it.
     */
    private long debut = SystemClock.uptimeMillis();

    public DessinAide(Context context, int accent, boolean dark, boolean tactile) {
        super(context);
        this.accent = accent;
        this.dark = dark;
        this.tactile = tactile;
        telecommande = new Telecommande(accent, dark);
        line.setStyle(Paint.Style.STROKE);
    }

    /**
     * Couleur d'accent avec une transparence donnée (auréole, pulsation).
     * @noinspection MagicNumber
     */
    private final int halo(int alpha) {
        // Keeps the accent's red, green and blue and replaces only its alpha: halo(70) gives the
        // accent at 70 out of 255 opacity.
        return Color.argb(alpha, Color.red(accent), Color.green(accent), Color.blue(accent));
    }

    /**
     * Un doigt : un rond blanc, plus ou moins opaque, cerclé de l'accent.
     * @noinspection MagicNumber
     */
    private final void poserDoigt(Canvas c, float cx, float cy, float r, int v) {
        fill.setColor(Color.argb(v, 0xFF, 0xFF, 0xFF));
        c.drawCircle(cx, cy, r, fill);
        line.setColor(accent);
        // The accent ring scales with the finger, so a radius of 20 px gives a 3.6 px stroke.
        line.setStrokeWidth(0.18f * r);
        c.drawCircle(cx, cy, r, line);
    }

    /**
     * Version tablette : la tablette, sa grille, ses boutons (retour, accueil,
     * carré) et ses touches de volume, avec l'animation du geste du doigt.
     * @noinspection MagicNumber
     */
    private final void tablette(Canvas c, Doigt doigt, long t) {
        // The tablet keeps a 3:2 shape: l is capped at 94% of the width and at 1.45 times the
        // height, so h = l / 1.5 stays under about 97% of the height. In a 1000 x 500 zone, l =
        // min(940, 725) = 725 and h is about 483, centred. Relies on onDraw having set zone first.
        float l = Math.min(zone.width() * 0.94f, zone.height() * 1.45f);
        float h = l / 1.5f;
        float x0 = zone.centerX() - l / 2;
        float y0 = zone.centerY() - h / 2;
        RectF body = new RectF(x0, y0, x0 + l, y0 + h);

        // Le gabarit : un rectangle avec des coins franchement arrondis, sobre.
        fill.setColor(dark ? 0xFF262C38 : 0xFF303644);
        c.drawRoundRect(body, 0.08f * h, 0.08f * h, fill);

        // L'écran en creux, au-dessus de la rangée de boutons.
        RectF screen = new RectF(body);
        screen.inset(0.06f * h, 0.06f * h);
        screen.bottom = screen.bottom - 0.08f * h;
        fill.setColor(0xFF101622);
        c.drawRoundRect(screen, 0.03f * h, 0.03f * h, fill);

        // Une grille de vignettes pour que le geste ait un sens.
        float cell = screen.width() / 5f;
        // With five columns and four rows of spacing, the loops lay out a 4 x 3 grid of tiles 0.9
        // cell wide and 0.9 row high. The last column ends at 4.55 cells and the last row at 3.6
        // rows, both inside the screen.
        float row = screen.height() / 4f;
        fill.setColor(0xFF2C364C);
        for (int yy = 0; yy < 3; yy++) {
            for (int xx = 0; xx < 4; xx++) {
                bounds.set(
                        screen.left + (xx * 1.05f + 0.5f) * cell,
                        screen.top + (yy * 1.15f + 0.4f) * row,
                        screen.left + (xx * 1.05f + 1.4f) * cell,
                        screen.top + (yy * 1.15f + 1.3f) * row);
                c.drawRoundRect(bounds, row * 0.12f, row * 0.12f, fill);
            }
        }

        // La rangée de boutons, sous l'écran.
        float baseY = screen.bottom + 0.07f * h;
        float bouton = 0.035f * h;

        // Retour : un triangle, à gauche ; pour le geste RETOUR il clignote et
        // porte une auréole.
        fill.setColor(doigt == Doigt.RETOUR && (t / 600) % 2 == 0L
                ? accent
                : 0xFF96A0B6);
        // The colour chosen above blinks every 600 ms: (t / 600) % 2 is 0 for t from 0 to 599 and
        // from 1200 to 1799, when the triangle takes the accent.
        float gx = body.centerX() - 0.12f * l;
        Path fleche = new Path();
        fleche.moveTo(gx - bouton, baseY);
        fleche.lineTo(gx + bouton, baseY - bouton);
        fleche.lineTo(gx + bouton, baseY + bouton);
        fleche.close();
        c.drawPath(fleche, fill);

        if (doigt == Doigt.RETOUR) {
            fill.setColor(halo(70));
            c.drawCircle(gx, baseY, 2.4f * bouton, fill);
        }

        // Le bouton d'écran d'accueil, au milieu.
        fill.setColor(0xFF96A0B6);
        c.drawCircle(body.centerX(), baseY, bouton, fill);

        // Un carré, à droite.
        float mx = body.centerX() + 0.12f * l;
        bounds.set(mx - bouton, baseY - bouton, mx + bouton, baseY + bouton);
        // Takes the grey still set on fill for the home button.
        c.drawRect(bounds, fill);

        // Volume : deux petites touches sur la tranche du haut ; pour le geste
        // VOLUME, l'auréole passe de l'une à l'autre.
        boolean sort = doigt == Doigt.VOLUME;
        fill.setColor(sort ? accent : 0xFF626C82);
        // Flips every 700 ms: the first volume key glows while t / 700 is even, the second while
        // it is odd.
        boolean hausse = (t / 700) % 2 == 0L;
        bounds.set(body.right - 0.30f * l, body.top - bouton, body.right - 0.21f * l, body.top);
        c.drawRoundRect(bounds, 0.02f * h, 0.02f * h, fill);
        if (sort && hausse) {
            fill.setColor(halo(90));
            c.drawRoundRect(bounds, 0.02f * h, 0.02f * h, fill);
            // The halo replaced fill's colour, so the accent is restored before the second key is
            // drawn; on the other paths fill still holds the colour chosen before the first key.
            fill.setColor(accent);
        }
        bounds.set(body.right - 0.19f * l, body.top - bouton, body.right - 0.10f * l, body.top);
        c.drawRoundRect(bounds, 0.02f * h, 0.02f * h, fill);
        if (sort && !hausse) {
            fill.setColor(halo(90));
            c.drawRoundRect(bounds, 0.02f * h, 0.02f * h, fill);
        }

        // Une touche au milieu de l'écran, avec une petite animation du mode.
        RectF touche = new RectF(
                screen.left + 1.55f * cell,
                screen.top + 1.55f * row,
                screen.left + 2.45f * cell,
                screen.top + 2.45f * row);

        switch (doigt) {
            case TOUCHER:
                tap(c, touche, t, 0.06f * h);
                break;
            case GLISSER: {
                // Le doigt traverse l'écran de droite à gauche.
                float g = (t % 1600) / 1600f;
                // g runs from 0 to just under 1 every 1600 ms, so the finger moves from 75% to 25%
                // of the screen width. At t = 800, g = 0.5 and the finger sits at the centre.
                float xd = screen.left + (0.75f - g * 0.5f) * screen.width();
                poserDoigt(c, xd, screen.centerY(), 0.06f * h, 200);
                break;
            }
            case APPUI_LONG: {
                // Le doigt reste posé sur la touche, et un anneau se remplit à
                // mesure que l'appui dure.
                fill.setColor(0xFF465470);
                c.drawRoundRect(touche, row * 0.12f, row * 0.12f, fill);
                poserDoigt(c, touche.centerX(), touche.centerY(), 0.06f * h, 200);
                // The ring fills over 1500 ms, then stays full for the last 500 ms of each
                // 2-second cycle. At t = 750, j = 0.5 and half the circle is drawn.
                float j = (t % 2000) / 1500f;
                if (j > 1f) j = 1f;
                line.setColor(0xFFFFFFFF);
                line.setStrokeWidth(0.06f * h * 0.25f);
                bounds.set(
                        touche.centerX() - 0.06f * h * 1.6f, touche.centerY() - 0.06f * h * 1.6f,
                        touche.centerX() + 0.06f * h * 1.6f, touche.centerY() + 0.06f * h * 1.6f);
                // Starts at the top (-90 degrees) and sweeps clockwise by j of a full turn, on a
                // ring 1.6 times the finger radius.
                c.drawArc(bounds, -90f, 360f * j, false, line);
                break;
            }
            case VIDEO: {
                // L'écran vide ; la barre de boutons apparaît par moments, et un
                // doigt touche l'écran.
                fill.setColor(0xFF101622);
                // Repaints the screen over the tile grid drawn earlier, so the film view looks
                // empty.
                c.drawRoundRect(screen, 0.03f * h, 0.03f * h, fill);
                // The bar is hidden for the first 500 ms of every 2-second cycle and shown for the
                // rest, so it appears just after the tap begins.
                if ((t % 2000) > 500L) {
                    fill.setColor(0xC8000000);
                    bounds.set(screen.left, screen.bottom - row * 0.9f, screen.right, screen.bottom);
                    c.drawRect(bounds, fill);
                    for (int i = 0; i < 3; i++) {
                        fill.setColor(i == 1 ? accent : 0xFF96A0B6);
                        // Three dots 0.7 cell apart around the screen centre, with the middle one
                        // in the accent.
                        c.drawCircle(screen.centerX() + (i - 1) * cell * 0.7f, screen.bottom - row * 0.45f, row * 0.22f, fill);
                    }
                }
                float petite = cell * 0.4f;
                tap(c, new RectF(
                        screen.centerX() - petite, screen.top + 1.1f * row,
                        screen.centerX() + petite, screen.top + 1.9f * row), t, 0.06f * h);
                break;
            }
            case VOLUME:
            case RETOUR:
                // Traité plus haut, avec les boutons de la tablette.
                break;
            default:
                ErreurImpossible.throwNoBranch();
        }
    }

    /**
     * Un appui : l'auréole s'étire et s'efface, et le doigt reste bien visible.
     * @noinspection MagicNumber
     */
    private final void tap(Canvas c, RectF cellule, long t, float r) {
        // j runs from 0 to 1 every 1400 ms. The halo's alpha falls from 160 to 0 while its radius
        // grows from r to 2.6 r, so at j = 0.5 the alpha is 80 and the radius 1.8 r. The finger is
        // drawn last so it stays on top.
        float j = (t % 1400) / 1400f;
        fill.setColor(halo((int) (160f * (1f - j))));
        c.drawCircle(cellule.centerX(), cellule.centerY(), r * (1f + j * 1.6f), fill);
        poserDoigt(c, cellule.centerX(), cellule.centerY(), r, 220);
    }

    public final Geste getGeste() {
        return geste;
    }

    /**
     * La zone du dessin : toute la vue.
     */
    private final RectF zone = new RectF();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lance le redessin à chaque image.
        postInvalidateOnAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // An unsized view or a missing gesture returns before the next frame is posted, so the
        // frame loop stops until something invalidates the view again, as setGeste does.
        if (w <= 0 || h <= 0) {
            return;
        }
        Geste g = geste;
        if (g == null) {
            return;
        }
        long t = SystemClock.uptimeMillis() - debut;
        // Must come before tablette, which sizes everything from zone.
        zone.set(0, 0, w, h);
        if (tactile) {
            tablette(canvas, g.getDoigt(), t);
            // Requests the next frame; this call is what keeps the tablet animation going.
            postInvalidateOnAnimation();
            return;
        }
        // Each frame lasts IMAGE_MS and the list loops. With four frames, t = 2000 gives 2000 /
        // 700 = 2, then 2 % 4 = 2, the third frame. An empty list lights no key.
        List<Set<Touche>> images = g.getImages();
        Set touches = images.isEmpty()
                ? EmptySet.INSTANCE
                : images.get((int) ((t / GestesAide.IMAGE_MS) % images.size()));
        float intensite;
        // Only a held OK gets a filling ring, on the same 1500 ms fill and 500 ms hold cycle as
        // the tablet's long press; otherwise the intensity stays 0.
        if (g.getOkMaintenu()) {
            // Le cercle se remplit puis recommence.
            float j = (t % 2000) / 1500f;
            intensite = j > 1f ? 1f : j;
        } else {
            intensite = 0f;
        }
        telecommande.dessine(canvas, zone, touches, intensite);
        postInvalidateOnAnimation();
    }

    public final void setGeste(Geste geste) {
        // Compared by reference, so passing the same gesture again keeps the running animation. A
        // different gesture resets debut and invalidates, which also restarts the frame loop if it
        // had stopped.
        if (this.geste != geste) {
            this.geste = geste;
            debut = SystemClock.uptimeMillis();
            invalidate();
        }
    }
}
