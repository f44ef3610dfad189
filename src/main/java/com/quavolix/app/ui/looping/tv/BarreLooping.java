/*
 * Draws a horizontal progress bar: a translucent rounded track across the whole view, with a
 * gradient-filled rounded bar on top whose width follows a fraction from 0 to 1. The track colour
 * is picked on every draw from the theme's dark flag. The fill gradient is rebuilt only when the
 * size changes, so setFraction just stores the value and asks for a redraw.
 */
package com.quavolix.app.ui.looping.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.looping.StyleLooping;

import unnamed.MathUtils;

public final class BarreLooping extends View {

  private final Paint piste    = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rempli   = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF boite    = new RectF();
  /**
   * Fill level, kept within 0 to 1 by setFraction; at 0 only the track is drawn.
   */
  private float fraction;

  public BarreLooping(@NonNull Context contexte) {
    super(contexte);
    setFocusable(false);
  }

  public float getFraction() { return fraction; }

  @Override
  public void onDraw(@NonNull Canvas canvas) {
    piste.setColor(AppTheme.INSTANCE.getDark()
        ? Color.argb(60, 255, 255, 255) : Color.argb(50, 17, 28, 55));

    float r = getHeight() / 2f;
    boite.set(0, 0, getWidth(), getHeight());
    canvas.drawRoundRect(boite, r, r, piste);

    if (fraction > 0) {
      // The fill is never narrower than the view is tall, so its round caps stay whole: width 400,
      // height 8 and fraction 0.01 give 8 rather than 4.
      boite.set(0, 0, Math.max(getWidth() * fraction, getHeight()), getHeight());
      canvas.drawRoundRect(boite, r, r, rempli);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int aw, int ah) {
    super.onSizeChanged(w, h, aw, ah);
    int color = StyleLooping.INSTANCE.accent(getContext());
    int color2 = StyleLooping.INSTANCE.accent2(color);
    rempli.setShader(new LinearGradient(0, 0, Math.max(w, 1), 0, color, color2, Shader.TileMode.CLAMP));
  }

  public void setFraction(float fraction) {
    fraction = MathUtils.clamp(fraction, 0f, 1f);
    // An unchanged value skips invalidate, so repeated updates with the same fraction cause no
    // redraw.
    if (fraction == this.fraction) return;
    this.fraction = fraction;
    invalidate();
  }
}
