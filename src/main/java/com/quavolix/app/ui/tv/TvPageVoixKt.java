/*
 * Turns a channel and its EPG program into spoken text for the activity's LectureVoix, along three
 * paths. A long OK press in fullscreen reads the banner, lireSiDemande reads a program when the
 * voice mode allows it, and voixSurCurseur hands the item under the cursor to the page's cursor
 * voice with a key and callbacks. Every path gets the reader through voix(), so nothing is spoken
 * outside MainActivity. Times are always passed as minutes since local midnight.
 */
package com.quavolix.app.ui.tv;

import android.app.Activity;
import android.view.KeyEvent;

import com.quavolix.app.MainActivity;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.confort.LectureVoix;
import com.quavolix.app.confort.ModeVoix;
import com.quavolix.app.confort.PhraseVocale;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.tv.NomChaine;
import com.quavolix.app.tv.TvRepository;

import java.util.Calendar;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.RetourClickListener;
import unnamed.ChoisirPinCallback;

/** Lecture vocale depuis la page TV : bandeau plein écran, programme sur demande et sous le curseur. */
public final class TvPageVoixKt {
    /** Vrai quand le curseur ne doit pas parler : plein écran affiché ou page libérée. */
    private static final boolean ignorerCurseur(TvPage t) {
        return t.getFullscreenOverlay$app() != null || t.getReleased$app();
    }

    /** [PhraseVocale.programme] dans la langue courante. */
    private static final String phraseProgramme(CatalogItem chaine,
                                               TvRepository.EpgProgram programme) {
        // A null program gives null times, title and description, while the channel name is always
        // passed.
        var sys = Tr.INSTANCE.getLanguage();
        Integer debut = minutesDuJour(programme != null ? programme.getStartMillis() : null);
        Integer fin = minutesDuJour(programme != null ? programme.getEndMillis() : null);
        return PhraseVocale.INSTANCE.programme(sys, NomChaine.INSTANCE.affiche(chaine), debut, fin,
                (programme != null ? programme.getTitle() : null),
                null,
                (programme != null ? programme.getDescription() : null));
    }

    /** Minutes écoulées depuis minuit à l’heure locale, ou null sans instant. */
    public static final Integer minutesDuJour(Long millis) {
        if (millis == null) {
            return null;
        }
        // Uses the default time zone, so 14:35 local time gives 14*60+35 = 875; the date part is
        // dropped.
        var c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Le [LectureVoix] de l’activité — null hors de [MainActivity]. */
    public static final LectureVoix voix(TvPage t) {
        Activity a = t.getActivity$app();
        MainActivity m = a instanceof MainActivity ? (MainActivity) a : null;
        return m != null ? m.voix$app() : null;
    }

    /** OK maintenu en plein écran : lit le bandeau de la chaîne en cours si le mode voix le
     *  demande. Renvoie vrai si l’appui est consommé. */
    public static final boolean lireBandeauPleinEcran(TvPage t, KeyEvent e) {
        // Only a long press of DPAD center or Enter qualifies; returning false lets other handlers
        // see short presses and other keys.
        if (!e.isLongPress() || (e.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER
                && e.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        var lv = voix(t);
        // With no reader, or a voice mode that does not read the banner, the press is not
        // consumed.
        if (lv == null || !ModeVoix.INSTANCE.lireLeBandeau(lv.mode())) {
            return false;
        }
        // Chaîne en lecture si son index est valide, sinon celle sous le curseur.
        List<CatalogItem> visibles = t.getChannels$app();
        int taille = t.getChannels$app().size();
        int enCours = t.getPlayingChannelIndex$app();
        // Example: with 10 channels and a playing index of -1 or 12, the cursor index is used
        // instead, and getOrNull then guards that index too.
        int cible = enCours >= 0 && enCours < taille
                ? t.getPlayingChannelIndex$app() : t.getChannelIndex$app();
        var chaine = CollectionUtils.getOrNull(cible, visibles);
        if (chaine == null) {
            return false;
        }
        // Programs are looked up by external id in the page's row map. A missing entry still reads
        // the channel name, with a null title and end time.
        var pgm = t.getRowPrograms$app().get(chaine.getExternalId());
        lv.lire(PhraseVocale.INSTANCE.bandeau(Tr.INSTANCE.getLanguage(),
                NomChaine.INSTANCE.affiche(chaine), (pgm != null ? pgm.getTitle() : null),
                minutesDuJour((pgm != null ? pgm.getEndMillis() : null))));
        return true;
    }

    /** Lit le programme de [chaine] si le mode voix le prévoit pour un OK maintenu. */
    public static final void lireSiDemande(TvPage t, CatalogItem chaine, TvRepository.EpgProgram programme) {
        var lv = voix(t);
        // The second argument tells the voice mode whether fullscreen is showing, so the same mode
        // can decide differently in and out of fullscreen.
        if (lv == null || !ModeVoix.INSTANCE.lireSurOkMaintenu(lv.mode(), t.getFullscreenOverlay$app() != null)) {
            return;
        }
        lv.lire(phraseProgramme(chaine, programme));
    }

    /** Signale au curseur vocal la chaîne et le programme sous le curseur ; la clé
     *  « id|début|titre » identifie ce qui est survolé. */
    public static final void voixSurCurseur(TvPage t,
                                           CatalogItem chaine,
                                           TvRepository.EpgProgram programme) {
        if (t.getReleased$app()) {
            return;
        }
        String externalId = chaine.getExternalId();
        Long debut = programme != null ? programme.getStartMillis() : null;
        // A missing program or start becomes 0 and a missing title becomes an empty string, so the
        // key is never null. For example, id 42 with no program gives 42|0|.
        long debutMillis = debut != null ? debut : 0L;
        String titre = programme != null ? programme.getTitle() : null;
        if (titre == null) {
            titre = "";
        }
        var cle = externalId + "|" + debutMillis + "|" + titre;
        // No phrase is built here; ChoisirPinCallback receives the channel and program instead of
        // a finished phrase.
        t.getVoixCurseur$app().surCurseur(cle, new RetourClickListener(t, (byte) 6),
                new ChoisirPinCallback(chaine, programme, (byte) 21));
    }

    private static final String phraseSurCurseur(CatalogItem chaine,
                                                TvRepository.EpgProgram programme) {
        return phraseProgramme(chaine, programme);
    }

    /** Points d’entrée des rappels passés au curseur vocal. */
    public static final String phraseProgrammeCurseur(CatalogItem c,
                                                       TvRepository.EpgProgram programme_en_cours) {
        return phraseSurCurseur(c, programme_en_cours);
    }

    public static final boolean voixCurseurIgnoree(TvPage t) {
        return ignorerCurseur(t);
    }
}
