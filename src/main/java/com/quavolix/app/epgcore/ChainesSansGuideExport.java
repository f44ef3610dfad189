/*
 * Builds a plain-text report of the channels that have no guide, plus the name of the file to save
 * it under. texte sorts the details by provider name, ignoring case, and writes one block per
 * channel. Labels come translated from Tr, and the private raison and origine helpers turn enum
 * values into readable text. lignesCandidats and ligneCandidat give a shorter listing of
 * candidates on their own.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.i18n.Tr;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.CandidateFormatter;
import unnamed.CollectionUtils;
import unnamed.ErreurImpossible;
import unnamed.MediaUtil;
import unnamed.ThemeColors;

/**
 * Le rapport des chaînes « sans guide », en clair, et le nom du fichier
 * dans lequel on l'enregistre.
 */
public final class ChainesSansGuideExport {
    public static final ChainesSansGuideExport INSTANCE = new ChainesSansGuideExport();

    private ChainesSansGuideExport() {
    }

    /// Le rapport, en clair, trié par nom chez le fournisseur (sans tenir compte de la casse).
    public static final String texte(List<DetailSansGuide> details) {
        // The header with the count comes first, then a blank line. Each channel block ends with
        // an empty line, so blocks stay apart.
        StringBuilder sb = new StringBuilder();
        Tr tr = Tr.INSTANCE;
        int nombre = details.size();
        Object[] args = new Object[1];
        args[0] = Integer.valueOf(nombre);
        sb.append(tr.f("Chaînes sans guide : %1$d", args));
        sb.append("\n\n");
        // Lowering with Locale.ROOT keeps the order the same whatever the device language. The
        // provider name must not be null here, or toLowerCase fails.
        Comparator<DetailSansGuide> parNom = (premier, second) -> MediaUtil.compareValues(
                premier.getNomFournisseur().toLowerCase(Locale.ROOT),
                second.getNomFournisseur().toLowerCase(Locale.ROOT));
        List tries = CollectionUtils.sortedWith(details, parNom);
        Iterator<DetailSansGuide> it = tries.iterator();
        while (it.hasNext()) {
            DetailSansGuide detailSansGuide = it.next();
            // The provider name is written twice: once as the block's heading, then again on its
            // own labelled line.
            sb.append(detailSansGuide.getNomFournisseur());
            sb.append("\n  ");
            Tr tr2 = Tr.INSTANCE;
            sb.append(tr2.t("Nom chez le fournisseur"));
            sb.append(" : ");
            sb.append(detailSansGuide.getNomFournisseur());
            sb.append('\n');
            String nomChoisi = detailSansGuide.getNomChoisi();
            // The chosen-name line appears only when a name was set. A missing category or guide
            // id prints a translated placeholder instead.
            if (nomChoisi != null) {
                sb.append("  ");
                sb.append(tr2.t("Nom choisi"));
                sb.append(" : ");
                sb.append(nomChoisi);
                sb.append('\n');
            }
            sb.append("  ");
            sb.append(tr2.t("Catégorie"));
            sb.append(" : ");
            String categorie = detailSansGuide.getCategorie();
            if (categorie == null) {
                categorie = tr2.t("aucune");
            }
            sb.append(categorie);
            sb.append("\n  ");
            sb.append(tr2.t("Identifiant de guide du fournisseur"));
            sb.append(" : ");
            String identifiantGuide = detailSansGuide.getIdentifiantGuide();
            if (identifiantGuide == null) {
                identifiantGuide = tr2.t("aucun");
            }
            sb.append(identifiantGuide);
            sb.append("\n  ");
            sb.append(tr2.t("Nom nettoyé"));
            sb.append(" : ");
            sb.append(detailSansGuide.getNomNettoye());
            sb.append("\n  ");
            sb.append(tr2.t("Pays retenu"));
            sb.append(" : ");
            // A known country is followed by its origin in parentheses, so FR with origin NOM
            // gives "FR (lu dans le nom)" in French. A null origin leaves empty parentheses.
            sb.append(detailSansGuide.getPays() == null ? tr2.t("aucun") : detailSansGuide.getPays() + " (" + INSTANCE.origine(detailSansGuide.getOriginePays()) + ")");
            sb.append("\n  ");
            sb.append(tr2.t("Raison de l’absence"));
            sb.append(" : ");
            sb.append(INSTANCE.raison(detailSansGuide.getRaison()));
            sb.append('\n');
            if (detailSansGuide.getCandidats().isEmpty()) {
                sb.append("  ");
                sb.append(tr2.t("Candidats"));
                sb.append(" : ");
                sb.append(tr2.t("aucun nom proche"));
                sb.append('\n');
            } else {
                sb.append("  ");
                sb.append(tr2.t("Candidats"));
                sb.append(" :\n");
                // Une ligne numérotée à partir de 1 par candidat.
                int rang = 0;
                for (CandidatGuide candidat : detailSansGuide.getCandidats()) {
                    rang++;
                    // Each candidate line shows name, guide and note out of 100, for example "
                    // 2. Name — guide — 87/100".
                    sb.append("    ");
                    sb.append(rang);
                    sb.append(". ");
                    sb.append(candidat.getNom());
                    sb.append(" — ");
                    sb.append(candidat.getGuide());
                    sb.append(" — ");
                    sb.append(candidat.getNote());
                    sb.append("/100\n");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public final String lignesCandidats(DetailSansGuide detail) {
        // No candidates gives a single indented placeholder line. Otherwise the items are joined
        // with an empty separator, so each formatted item has to end its own line.
        if (detail.getCandidats().isEmpty()) {
            return "   " + Tr.INSTANCE.t("aucun nom proche") + "\n";
        }
        return CollectionUtils.joinToString(detail.getCandidats(), "", null, null, new CandidateFormatter((byte) 27), 30);
    }

    public static CharSequence ligneCandidat(CandidatGuide c) {
        return formatCandidateLine(c);
    }

    private static final CharSequence formatCandidateLine(CandidatGuide candidatGuide) {
        // Example: name "A", guide "B" and note 80 give "   → A · B · 80/100" followed by a
        // newline.
        return "   → " + candidatGuide.getNom() + " · " + candidatGuide.getGuide() + " · " + candidatGuide.getNote() + "/100\n";
    }

    public static final String nomDuFichier(long quand) {
        // The pattern gives year, month and day, a hyphen, then hours and minutes with no
        // separators. Locale.ROOT keeps the digits ASCII.
        return "TvZapeo-chaines-sans-guide-" + ThemeColors.formatDate(quand, new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT)) + ".txt";
    }

    private final String raison(ChainesSansGuide.Raison raison) {
        // Switching on a null reason throws NullPointerException, unlike origine, which turns null
        // into an empty string.
        switch (raison) {
            case DISPARUE:
                return Tr.INSTANCE.t("chaîne disparue");
            case SANS_EQUIVALENT:
                return Tr.INSTANCE.t("aucun guide public (streaming, événement)");
            case PAYS_DIFFERENT:
                return Tr.INSTANCE.t("pays différent : un guide a ce nom, mais pour un autre pays");
            case PLUSIEURS_CANDIDATS:
                return Tr.INSTANCE.t("plusieurs chaînes de guide ressemblent à ce nom");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    private final String origine(OriginePays origine) {
        // A null origin yields an empty string, which texte puts inside the parentheses.
        if (origine == null) {
            return "";
        }
        switch (origine) {
            case NOM:
                return Tr.INSTANCE.t("lu dans le nom");
            case CATEGORIE:
                return Tr.INSTANCE.t("lu dans la catégorie");
            case CHAINE_CONNUE:
                return Tr.INSTANCE.t("chaîne connue");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
