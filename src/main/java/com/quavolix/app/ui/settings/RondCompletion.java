/*
 * A custom view that draws a percentage ring: a full track circle, a coloured arc for the value,
 * and the number with a percent sign centred inside. montrer stores the value and requests a
 * redraw, and onDraw derives every size from the current width and height.
 */
package com.quavolix.app.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.MathUtils;
import unnamed.ThemeColors;

final class RondCompletion extends View {
   private int pourcent;
   private final int couleur;
   private final Paint fond;
   private final Paint arc;
   private final Paint texte;
   private final RectF cadre;

   public RondCompletion(Context context, int couleur) {
      super(context);
      this.couleur = couleur;
      // Flag 1 is ANTI_ALIAS_FLAG. The track and arc paints are stroked, and the arc uses round
      // caps in the given colour.
      Paint ringPaint = new Paint(1);
      Paint.Style style = Paint.Style.STROKE;
      ringPaint.setStyle(style);
      Pal pal = Pal.INSTANCE;
      ringPaint.setColor(pal.getLINE());
      this.fond = ringPaint;
      Paint arcPaint = new Paint(1);
      arcPaint.setStyle(style);
      arcPaint.setStrokeCap(Paint.Cap.ROUND);
      arcPaint.setColor(couleur);
      this.arc = arcPaint;
      Paint textPaint = new Paint(1);
      textPaint.setColor(pal.getTEXT());
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setFakeBoldText(true);
      this.texte = textPaint;
      this.cadre = new RectF();
   }

   public final void montrer(int valeur) {
      // Values are clamped to 0..100, so 150 shows as 100 and -5 as 0.
      this.pourcent = MathUtils.clamp(valeur, 0, 100);
      this.invalidate();
   }

   @Override
   public void onDraw(Canvas toile) {
      // The stroke is a tenth of the width, e.g. 10 px for a 100 px view. The oval is inset by
      // that amount so the thick stroke stays inside the view.
      float strokeWidth = (float)this.getWidth() * 0.1F;
      this.fond.setStrokeWidth(strokeWidth);
      this.arc.setStrokeWidth(strokeWidth);
      this.cadre.set(strokeWidth, strokeWidth, (float)this.getWidth() - strokeWidth, (float)this.getHeight() - strokeWidth);
      toile.drawOval(this.cadre, this.fond);
      // The arc starts at the top (-90 degrees) and sweeps clockwise by pourcent times 3.6, so 75
      // gives 270 degrees.
      toile.drawArc(this.cadre, -90.0F, (float)this.pourcent * 360.0F / 100.0F, false, this.arc);
      this.texte.setTextSize((float)this.getHeight() * 0.24F);
      String label = ThemeColors.concat(this.pourcent, " %");
      float centerX = (float)this.getWidth() / 2.0F;
      float centerY = (float)this.getHeight() / 2.0F;
      float descent = this.texte.descent();
      // Vertically centre the text on the middle of the view.
      toile.drawText(label, centerX, centerY - (this.texte.ascent() + descent) / 2.0F, this.texte);
   }
}
