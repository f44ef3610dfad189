package com.quavolix.app.telephone.reglages;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.ui.common.DialogButtons;

import java.util.Calendar;

import unnamed.Failure;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;

/** La fenêtre « À propos et licences » : version, crédits, licences, mentions. */
public final class APropos {
    public static final APropos INSTANCE = new APropos();

    private APropos() {}

    /**
     * Each call rebuilds the text, so a change of language in Tr and the year are picked up at the
     * next opening.
     */
    public static final void ouvrir(CadreTelephone cadre) {
        Activity activity = cadre.getActivity();
        String version;
        { Object p;
          // Any throwable from the package lookup is caught and replaced by a Failure instance, so a
          // failed lookup never stops the dialog from opening.
          try { p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); }
          catch ( Throwable ta) { p = new Failure(ta); }
          // A Failure result becomes a null PackageInfo and leaves version null; the version line then
          // shows « ? » instead of a number.
          PackageInfo pi = (PackageInfo) (p instanceof Failure ? null : p);
          version = (pi != null) ? pi.versionName : null;
        }
        Tr tr = Tr.INSTANCE;
        // Paragraph order here is display order; tr.f puts the version into the first line and the
        // current year into the last.
        String corps = CollectionUtils.joinToString(
                ArrayUtils.listOf(new String[]{
                        tr.f("Version %1$s", (version == null ? "?" : version)),
                        tr.t("Créé par Studio Lumen avec l\u2019aide de l\u2019IA"),
                        tr.t("Conçu et réalisé pour Studio Lumen par Paul Martin, seul auteur et seul développeur d\u2019easyTv. Édité par Studio Lumen. Tous droits réservés : toute copie, reprise ou diffusion du code, des textes ou des images sans accord écrit est interdite."),
                        tr.t("La mascotte Zapéo et sa petite musique sont la propriété intégrale de Paul Martin, qui en détient tous les droits."),
                        tr.t("quavoLix lit l\u2019abonnement IPTV que vous avez souscrit auprès de votre fournisseur. quavoLix ne fournit, n\u2019héberge ni ne vend aucun contenu ni aucune chaîne."),
                        tr.t("LICENCES"),
                        tr.t("AndroidX Media3 (ExoPlayer, HLS, interface du lecteur) — Apache License 2.0"),
                        tr.t("ZXing (QR code de l\u2019aide TMDB) — Apache License 2.0"),
                        tr.t("FFmpeg 8.1.3 (décodage du son AC3, E-AC3, DTS… quand la box ne sait pas le faire) — GNU LGPL 2.1 ou ultérieure, intégré à la bibliothèque libffmpegJNI ; extension FFmpeg de Media3 — Apache License 2.0. Code source de FFmpeg, script de compilation et offre écrite : https://editeur.example/licences/ ; texte de la licence : https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
                        tr.t("Kotlin et bibliothèques AndroidX — Apache License 2.0"),
                        tr.t("Texte de la licence Apache 2.0 : https://www.apache.org/licenses/LICENSE-2.0"),
                        ThemeColors.concat(tr.t("Données des fiches : The Movie Database (TMDB). "), TmdbClient.Companion.attribution()),
                        tr.t("Données complémentaires : Wikidata — CC0 1.0 (domaine public)"),
                        tr.t("Sous-titres en ligne : OpenSubtitles.com (API), avec le compte de l\u2019utilisateur"),
                        tr.f("Studio Lumen — © %1$d Studio Lumen. Tous droits réservés.", Calendar.getInstance().get(1))
                }), "\n\n", null, null, null, 62);
        // Only a close button is offered; the dialog has no other action.
        DialogButtons.INSTANCE.builder(activity)
                .setTitle(tr.t("À propos et licences")).setMessage(corps)
                .setPositiveButton(tr.t("Fermer"), null).show();
    }
}
