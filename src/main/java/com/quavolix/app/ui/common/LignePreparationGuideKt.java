/*
 * Builds and reuses the on-screen row that reports guide preparation: a compact waiting mascot
 * beside a one-line text on a dark band. suivrePreparationGuide creates the holders that keep the
 * row and its text between ticks, and it posts the first tick at once, with no delay. The display
 * step calls vue, which returns the stored pair or builds a new one with ligneMascotte and adds it
 * to the host.
 */
package com.quavolix.app.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.ui.attente.AttenteMascotte;

import kotlin.Pair;
import unnamed.BoolBox;
import unnamed.ContextHolder;

public final class LignePreparationGuideKt {
    // Réutilise la ligne déjà créée ou l'ajoute à l'hôte
    static final Pair vue(ContextHolder contextHolder, SuiviPreparation suiviPreparation, ContextHolder contextHolder2) {
        // The row is reused only when both holders are filled; otherwise a new row is built and
        // both holders are overwritten.
        LinearLayout l = (LinearLayout) contextHolder.value;
        if (l != null) {
            TextView t = (TextView) contextHolder2.value;
            if (t != null) {
                return new Pair(l, t);
            }
        }
        TextView tv = (TextView) suiviPreparation.getNouvelleLigne().invoke();
        tv.setTextColor(-1);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setFocusable(false);
        Context context = suiviPreparation.getHote().getContext();
        context.getClass();
        LinearLayout ligne = ligneMascotte(context, tv, suiviPreparation.getMarge());
        ViewGroup hote = suiviPreparation.getHote();
        // The row is placed with the tracker's own gravity and half the margin on top.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, suiviPreparation.getGravite());
        lp.topMargin = suiviPreparation.getMarge() / 2;
        hote.addView(ligne, lp);
        contextHolder.value = ligne;
        contextHolder2.value = tv;
        return new Pair(ligne, tv);
    }

    public static final LinearLayout ligneMascotte(Context context, TextView texte, int marge) {
        context.getClass();
        texte.getClass();
        AttenteMascotte mascotte = new AttenteMascotte(context, AttenteMascotte.Mode.COMPACTE);
        mascotte.setFocusable(false);
        LinearLayout ligne = new LinearLayout(context);
        // Horizontal orientation, with children centred vertically.
        ligne.setOrientation(0);
        ligne.setGravity(Gravity.CENTER_VERTICAL);
        ligne.setFocusable(false);
        ligne.setBackgroundColor(Color.argb(170, 0, 0, 0));
        // With a margin of 16, the band is padded 8 at the start, 4 top and bottom and 16 at the
        // end, and the mascot below is 48 by 48.
        ligne.setPadding(marge / 2, marge / 4, marge, marge / 4);
        ligne.addView(mascotte, new LinearLayout.LayoutParams(marge * 3, marge * 3));
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(marge / 2);
        ligne.addView(texte, lp);
        return ligne;
    }

    public static final void suivrePreparationGuide(SuiviPreparation suiviPreparation) {
        suiviPreparation.getClass();
        // Each call gets its own holders, so calling this twice runs two loops that each add their
        // own row.
        ContextHolder vue = new ContextHolder();
        ContextHolder texte = new ContextHolder();
        BoolBox avait = new BoolBox();
        TourPreparationGuide tour = new TourPreparationGuide(suiviPreparation, vue, avait, texte);
        suiviPreparation.getHandler().post(tour);
    }
}
