/*
 * Paints its text with a horizontal gradient that runs between the two accent colours and is
 * rebuilt on every size change to span the view's width, which Math.max keeps at least one pixel.
 */
package com.quavolix.app.ui.looping.tv;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavolix.app.ui.looping.StyleLooping;

public final class NumeroDegrade extends TextView {

  public NumeroDegrade(@NonNull Context contexte) {
    super(contexte);
  }

  @Override
  public void onSizeChanged(int w, int h, int ancienV, int ancienH) {
    super.onSizeChanged(w, h, ancienV, ancienH);
    int accent = StyleLooping.INSTANCE.accent(getContext());
    int accent2 = StyleLooping.INSTANCE.accent2(accent);
    getPaint().setShader(new LinearGradient(0, 0, Math.max(w, 1), 0, accent, accent2, Shader.TileMode.CLAMP));
  }
}
