/*
 * Shows guide-refresh progress in one text line pinned to the top end of a host view.
 * suivreAvancementGuide starts a polling loop, run by the tour class, whose display step passes
 * each AvancementGuideTv.Affichage to montrer. montrer fills the line through ligne and, for the
 * finished state, posts a delayed task. cacherSiFini later hides the line, but only if it still
 * shows the finished text. The line is found again by its tag on every call, so all calls for one
 * host share one TextView.
 */
package com.quavolix.app.ui.common;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.tv.AvancementGuideTv;

import unnamed.TacheDifferee;
import unnamed.ErreurImpossible;
import unnamed.EqualsUtil;

public final class LigneAvancementGuideKt {
    private static final String TAG_LIGNE_GUIDE = "ligne_avancement_guide";
    private static final long PAS_MS = 2000;
    private static final long FIN_VISIBLE_MS = 4000;
    /**
     * Width cap as a share of the host width: a 1920 px host gives a cap of 864 px.
     */
    private static final float LARGEUR_MAX = 0.45F;

    public static void cacherSiFini(SuiviGuide guide, TextView view) {
        montrer$lambda$3(guide, view);
    }

    // Retrouve la ligne d'avancement sur l'hôte ou la crée en haut à droite
    private static final TextView ligne(SuiviGuide suivi) {
        TextView cree;
        // The tag lookup is the only memory of the line, so if the line is removed from the host,
        // the next call builds a new one.
        View findViewWithTag = suivi.getHote().findViewWithTag("ligne_avancement_guide");
        TextView existante = findViewWithTag instanceof TextView ? (TextView) findViewWithTag : null;
        TextView t = existante;
        if (t == null) {
            TextView tv = (TextView) suivi.getNouvelleLigne().invoke();
            tv.setTag("ligne_avancement_guide");
            tv.setTextColor(-1);
            tv.setIncludeFontPadding(false);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER);
            tv.setFocusable(false);
            tv.setBackgroundColor(Color.argb(150, 0, 0, 0));
            // Vertical padding is two fifths of the margin, rounded down: a margin of 24 gives 9
            // px.
            tv.setPadding(suivi.getMarge(), (suivi.getMarge() * 2) / 5, suivi.getMarge(), (suivi.getMarge() * 2) / 5);
            ViewGroup hote = suivi.getHote();
            // The two margins set below inset the line from the top and end edges.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            lp.topMargin = suivi.getMarge();
            lp.setMarginEnd(suivi.getMarge());
            hote.addView(tv, lp);
            cree = tv;
        } else {
            cree = t;
        }
        TextView deja = cree;
        // A width of 0 means the host is not laid out yet; the cap is then skipped and applied on
        // a later call.
        if (suivi.getHote().getWidth() > 0) {
            deja.setMaxWidth((int) (suivi.getHote().getWidth() * LARGEUR_MAX));
        }
        return deja;
    }

    static final void montrer(SuiviGuide $guide, AvancementGuideTv.Affichage affichage) {
        if (affichage instanceof AvancementGuideTv.Affichage.EnCours) {
            TextView v = ligne($guide);
            v.setText(Tr.INSTANCE.f("Mise à jour du guide · %1$s : %2$d sur %3$d", ((AvancementGuideTv.Affichage.EnCours) affichage).getGuide(), Integer.valueOf(((AvancementGuideTv.Affichage.EnCours) affichage).getFaits()), Integer.valueOf(((AvancementGuideTv.Affichage.EnCours) affichage).getTotal())));
            v.setVisibility(View.VISIBLE);
        } else if (EqualsUtil.areEqual(affichage, AvancementGuideTv.Affichage.Rattachement.INSTANCE)) {
            TextView v2 = ligne($guide);
            v2.setText(Tr.INSTANCE.t("Guide : rattachement aux chaînes…"));
            v2.setVisibility(View.VISIBLE);
        } else if (EqualsUtil.areEqual(affichage, AvancementGuideTv.Affichage.Fini.INSTANCE)) {
            TextView v3 = ligne($guide);
            v3.setText(Tr.INSTANCE.t("Guide à jour"));
            v3.setVisibility(View.VISIBLE);
            // The delayed hide checks the text first, so a progress message shown within those
            // 4000 ms keeps the line up.
            $guide.getHandler().postDelayed(new TacheDifferee($guide, v3, (byte) 25), FIN_VISIBLE_MS);
        } else if (EqualsUtil.areEqual(affichage, AvancementGuideTv.Affichage.Rien.INSTANCE)) {
            // Rien leaves the line as the previous state left it, visible or not.
            return;
        } else {
            ErreurImpossible.throwNoBranch();
        }
    }

    // Cache la ligne si elle affiche encore « Guide à jour »
    private static final void montrer$lambda$3(SuiviGuide $guide, TextView v) {
        if (!((Boolean) $guide.getFermee().invoke()).booleanValue()) {
            if (EqualsUtil.areEqual(v.getText(), Tr.INSTANCE.t("Guide à jour"))) {
                v.setVisibility(View.GONE);
            }
        }
    }

    public static final void suivreAvancementGuide(SuiviGuide suivi) {
        suivi.getClass();
        // One rule instance per call, reused by every tick of that loop.
        AvancementGuideTv regle = new AvancementGuideTv();
        TourAvancementGuide tour = new TourAvancementGuide(suivi, regle);
        suivi.getHandler().postDelayed(tour, PAS_MS);
    }
}
