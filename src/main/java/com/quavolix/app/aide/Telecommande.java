/*
 * Draws a stylised remote control onto a Canvas inside a given rectangle, and every size comes
 * from that rectangle so the drawing scales. dessine lays out the body first, then the round
 * direction pad and the OK key with an optional long-press ring, then the Back, Home, channel and
 * volume keys. It hands the triangles to tri and the pill keys to bouton, which uses etiquette to
 * fit each label. The Paint, Path and RectF fields are reused by every helper, so each step sets
 * its colour and size before drawing, and two drawing calls must not overlap.
 */
package com.quavolix.app.aide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quavolix.app.i18n.Tr;

import java.util.Set;

/**
 * La télécommande dessinée : pavé de direction, OK, retour, accueil, chaînes et volume.
 * Les touches appuyées sont mises en surbrillance avec la couleur d'accent.
 */
public final class Telecommande {
    /**
     * ARGB colour for pressed keys; halo reuses its red, green and blue with a new alpha.
     */
    private final int couleurAccent;
    /**
     * Only picks the darker body shade; the pad and key colours are the same in both modes.
     */
    private final boolean sombre;
    private final Paint fond = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texte = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chemin = new Path();
    /**
     * Scratch rectangle shared by the OK ring and the key halos, refilled before each use.
     */
    private final RectF r = new RectF();

    public Telecommande(int couleurAccent, boolean sombre) {
        this.couleurAccent = couleurAccent;
        this.sombre = sombre;
        trait.setStyle(Paint.Style.STROKE);
        texte.setTypeface(Typeface.DEFAULT_BOLD);
        // Centred alignment means every drawText call passes the key's centre x, not its left
        // edge.
        texte.setTextAlign(Paint.Align.CENTER);
    }

    /** [progressionLongPress] entre 0 et 1 : l'anneau autour de OK pendant un appui long. */
    public final void dessine(Canvas canvas, RectF zone, Set<? extends Touche> appuis, float progressionLongPress) {
        // The body width is the smaller of 80% of the zone width and 40% of its height. For a
        // 500x1000 zone both give 400, so padRayon becomes 160.
        float cote = Math.min(zone.width() * 0.8f, zone.height() * 0.4f);
        float cx = zone.centerX();
        float cy0 = zone.top + zone.height() * 0.02f;

        fond.setColor(Color.rgb(
            sombre ? 38 : 48,
            sombre ? 44 : 54,
            sombre ? 56 : 68));
        // The body fills the zone height minus a 2% margin at the top and bottom.
        RectF corps = new RectF(cx - cote / 2, cy0, cx + cote / 2, zone.bottom - zone.height() * 0.02f);
        canvas.drawRoundRect(corps, cote * 0.3f, cote * 0.3f, fond);

        float padCx = corps.centerX();
        // The pad centre sits 22% down the body, and its radius is 40% of the body width.
        float padCy = corps.top + corps.height() * 0.22f;
        float padRayon = cote * 0.4f;

        fond.setColor(Color.rgb(70, 78, 96));
        canvas.drawCircle(padCx, padCy, padRayon, fond);

        // Triangles de direction.
        tri(canvas, appuis, padCx, padCy, padRayon, 0f, -1f, Touche.HAUT);
        tri(canvas, appuis, padCx, padCy, padRayon, 0f, 1f, Touche.BAS);
        tri(canvas, appuis, padCx, padCy, padRayon, -1f, 0f, Touche.GAUCHE);
        tri(canvas, appuis, padCx, padCy, padRayon, 1f, 0f, Touche.DROITE);

        // OK
        boolean okActif = appuis.contains(Touche.OK) || appuis.contains(Touche.OK_LONG);
        fond.setColor(okActif ? couleurAccent : Color.rgb(98, 108, 130));
        canvas.drawCircle(padCx, padCy, padRayon * 0.4f, fond);

        // Progression du long press : un anneau blanc qui se dessine.
        if (progressionLongPress > 0f) {
            trait.setColor(Color.WHITE);
            trait.setStrokeWidth(padRayon * 0.1f);
            r.set(padCx - padRayon * 0.52f, padCy - padRayon * 0.52f, padCx + padRayon * 0.52f, padCy + padRayon * 0.52f);
            canvas.drawArc(r, -90f, progressionLongPress * 360f, false, trait);
        }
        texte.setColor(Color.WHITE);
        texte.setTextSize(padRayon * 0.32f);
        // Lowering the baseline by 0.34 of the text size makes the glyphs look vertically centred
        // on the pad.
        canvas.drawText("OK", padCx, padCy + texte.getTextSize() * 0.34f, texte);

        // Retour, accueil, chaînes et volume.
        float milieuY = corps.top + corps.height() * 0.44f;
        float boutonH = padRayon * 0.46f;
        float boutonW = padRayon * 0.95f;

        bouton(canvas, new RectF(padCx - boutonW, milieuY, padCx - padRayon * 0.05f, milieuY + boutonH), "↩ " + Tr.INSTANCE.t("RETOUR"), appuis.contains(Touche.RETOUR), padRayon * 0.22f);
        bouton(canvas, new RectF(padCx + padRayon * 0.05f, milieuY, padCx + boutonW, milieuY + boutonH), "⌂", false, padRayon * 0.3f);

        // The channel and volume keys start 60% down the body; the second row sits one key height
        // plus espace lower.
        float basY = corps.top + corps.height() * 0.6f;
        float petitH = padRayon * 0.52f;
        float espace = padRayon * 0.14f;
        bouton(canvas, new RectF(padCx - boutonW, basY, padCx - padRayon * 0.05f, basY + petitH), "CH +", appuis.contains(Touche.CH_PLUS), padRayon * 0.24f);
        bouton(canvas, new RectF(padCx - boutonW, basY + petitH + espace, padCx - padRayon * 0.05f, 2 * petitH + basY + espace), "CH −", appuis.contains(Touche.CH_MOINS), padRayon * 0.24f);
        bouton(canvas, new RectF(padCx + padRayon * 0.05f, basY, padCx + boutonW, basY + petitH), "VOL +", appuis.contains(Touche.VOL_PLUS), padRayon * 0.24f);
        bouton(canvas, new RectF(padCx + padRayon * 0.05f, basY + petitH + espace, padCx + boutonW, 2 * petitH + basY + espace), "VOL −", appuis.contains(Touche.VOL_MOINS), padRayon * 0.24f);
    }

    /** Un triangle de direction du pavé, en surbrillance si sa touche est appuyée. */
    private void tri(Canvas canvas, Set<? extends Touche> appuis, float padCx, float padCy, float padRayon,
            float dx, float dy, Touche touche) {
        boolean actif = appuis.contains(touche);
        // The triangle centre sits 0.74 radius from the pad centre along (dx, dy), and demi is
        // half of its base.
        float ecart = padRayon * 0.74f;
        float demi = padRayon * 0.2f;
        if (actif) {
            // A translucent accent disc is drawn behind a pressed arrow before the arrow itself.
            fond.setColor(halo(80));
            canvas.drawCircle(padCx + dx * ecart, padCy + dy * ecart, padRayon * 0.34f, fond);
        }
        fond.setColor(actif ? couleurAccent : Color.rgb(150, 160, 182));
        chemin.reset();
        // Only the sign of dy or dx counts, and dy is tested first; (0, 0) would fall through to
        // the right-pointing branch.
        if (dy < 0) {
            // The tip points outward, just past ecart, and the base faces the pad centre.
            chemin.moveTo(padCx, padCy - ecart - demi * 0.2f);
            chemin.lineTo(padCx - demi, padCy - ecart + demi);
            chemin.lineTo(padCx + demi, padCy - ecart + demi);
        } else if (dy > 0) {
            chemin.moveTo(padCx, padCy + ecart + demi * 0.2f);
            chemin.lineTo(padCx - demi, padCy + ecart - demi);
            chemin.lineTo(padCx + demi, padCy + ecart - demi);
        } else if (dx < 0) {
            chemin.moveTo(padCx - ecart - demi * 0.2f, padCy);
            chemin.lineTo(padCx - ecart + demi, padCy - demi);
            chemin.lineTo(padCx - ecart + demi, padCy + demi);
        } else {
            chemin.moveTo(padCx + ecart + demi * 0.2f, padCy);
            chemin.lineTo(padCx + ecart - demi, padCy - demi);
            chemin.lineTo(padCx + ecart - demi, padCy + demi);
        }
        chemin.close();
        canvas.drawPath(chemin, fond);
    }

    private void bouton(Canvas canvas, RectF zone, String label, boolean actif, float tailleTexte) {
        if (actif) {
            fond.setColor(halo(80));
            r.set(zone);
            // A negative inset enlarges the halo by 18% of the key height on every side.
            r.inset(-zone.height() * 0.18f, -zone.height() * 0.18f);
            canvas.drawRoundRect(r, zone.height() * 0.6f, zone.height() * 0.6f, fond);
        }
        fond.setColor(actif ? couleurAccent : Color.rgb(98, 108, 130));
        // A corner radius of half the height makes pill-shaped keys.
        canvas.drawRoundRect(zone, zone.height() * 0.5f, zone.height() * 0.5f, fond);
        etiquette(canvas, label, zone, tailleTexte);
    }

    private void etiquette(Canvas canvas, String label, RectF zone, float taille) {
        texte.setColor(Color.WHITE);
        texte.setTextSize(taille);
        float limite = zone.width() * 0.86f;
        float largeur = texte.measureText(label);
        // Example: at size 20, a label 120 wide in a 100-wide key (limite 86) is redrawn at
        // 20*86/120, about 14.3. The positive-width check keeps the division from ever dividing by
        // zero.
        if (largeur > limite && largeur > 0f) texte.setTextSize(taille * limite / largeur);
        canvas.drawText(label, zone.centerX(), zone.centerY() + texte.getTextSize() * 0.34f, texte);
    }

    /** La couleur d'accent avec la transparence donnée. */
    private int halo(int alpha) {
        return Color.argb(alpha, Color.red(couleurAccent), Color.green(couleurAccent), Color.blue(couleurAccent));
    }
}
