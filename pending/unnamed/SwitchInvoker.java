/*
 * Adapts a two-argument Function2 call to one of twenty-one fixed handlers, chosen by a byte kind
 * set at construction, with one captured target object passed along. Most kinds cast the target
 * and both arguments to the handler's parameter types and forward to a static method of an app
 * class, returning its result. Kinds 13 and 14 instead run a text search inline and return a
 * Pair of match index and match length, or null when nothing matches. The kind must agree
 * with the target's actual type, or the casts throw ClassCastException.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.cast.relais.ExtractionRelais;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.hote.MajFournisseurDemarrage;
import com.quavolix.app.lofavod.SuiviDemarrage;
import com.quavolix.app.lofavod.TestConnexionVod;
import com.quavolix.app.maintenance.DetailCheckStore;
import com.quavolix.app.messagesclient.RegleFournisseurDifficile;
import com.quavolix.app.messagesclient.SuiviFournisseur;
import com.quavolix.app.recherche.TravailIndex;
import com.quavolix.app.synchroimageson.SynchroImageSon;
import com.quavolix.app.telephone.demarrage.MenageTelephone;
import com.quavolix.app.telephone.lecture.LecteurReplay;
import com.quavolix.app.telephone.lecture.LecteurVod;
import com.quavolix.app.telephone.lecture.LecteurVod$brancherEcranAllume$ecoute$1;
import com.quavolix.app.telephone.reglages.PageComptesCles;
import com.quavolix.app.ui.guides.PageMesChainesGuides;
import com.quavolix.app.ui.looping.AnneauAffiches;
import com.quavolix.app.ui.marvin.fiche.LecteurMarvin;
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage;
import com.quavolix.app.ui.recherche.ActionsEmission;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import com.quavolix.app.vod.player.VodPlayerEngine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.Pair;

public final class SwitchInvoker implements Function2 {
    /**
     * Fixed per instance and read on every invoke; values 0 to 19 have their own branch, and any
     * other byte value, negative ones included, takes the default branch.
     */
    public final byte kind;
    /**
     * Its type depends on kind: an app object for most kinds, an SQLiteDatabase for 2, a char
     * array for 13, a List of strings for 14 and a String for 15.
     */
    public final Object target;

    public SwitchInvoker(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Stays null unless a search branch finds a match, so for kinds 13 and 14 a null return
        // means not found.
        Object result = null;
        byte kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                return ActionsEmission.loadId$lambda$14((ActionsEmission) target, (String) p1, (ImageView) p2);
            case 1:
                return AnneauAffiches.toucherDoigt$lambda$4((AnneauAffiches) target, (Float) p1, (Float) p2);
            case 2:
                // Here the captured target is the database, and both arguments are strings.
                return DetailCheckStore.hasColumn$lambda$2((SQLiteDatabase) target, (String) p1, (String) p2);
            case 3:
                return ExtractionRelais.ecrireSon$lambda$2((ExtractionRelais) target, (ByteBuffer) p1, (Long) p2);
            case 4:
                return LecteurMarvin.chargerVignette$lambda$3((LecteurMarvin) target, (String) p1, (ImageView) p2);
            case 5:
                return LecteurReplay.chargerVignette$lambda$3((LecteurReplay) target, (String) p1, (ImageView) p2);
            case 6:
                // The target is the listener object rather than the LecteurVod itself, and both
                // arguments are ExoPlayer instances.
                return LecteurVod.brancherEcranAllume$lambda$4$lambda$0((LecteurVod$brancherEcranAllume$ecoute$1) target, (ExoPlayer) p1, (ExoPlayer) p2);
            case 7:
                return MajFournisseurDemarrage.onProbeProgress$lambda$10((MajFournisseurDemarrage) target, (Integer) p1, (Integer) p2);
            case 8:
                return MenageTelephone.afficherProgression$lambda$12((MenageTelephone) target, (String) p1, (Integer) p2);
            case 9:
                return PageComptesCles.resultatTestOpenSubtitles((PageComptesCles) target, (Boolean) p1, (String) p2);
            case 10:
                return PageMesChainesGuides.trouverGuidePhoto$lambda$23((PageMesChainesGuides) target, (CatalogItem) p1, (Function0) p2);
            case 11:
                return ReplayMarvinPage.chargerPosterDetail$lambda$12((ReplayMarvinPage) target, (String) p1, (ImageView) p2);
            case 12:
                return ReplayPage.loadId$lambda$10((ReplayPage) target, (String) p1, (ImageView) p2);
            case 13:
                {
                    // First occurrence of any of the characters, as (index, length 1)
                    int index = StringSearch.indexOfAny((CharSequence) p1, (char[]) target, (Integer) p2, false);
                    // A negative index from StringSearch.indexOfAny means no character matched,
                    // and null is returned in place of a pair.
                    if (index >= 0) {
                        result = new Pair(index, 1);
                    }
                    return result;
                }
            case 14:
                {
                    // First occurrence of any of the strings, as (index, matched length)
                    List list = (List) target;
                    CharSequence sequence = (CharSequence) p1;
                    int startIndex = (Integer) p2;
                    Pair found = null;
                    // With exactly one candidate the search goes through StringSearch.indexOf, and
                    // the matched string is kept so its length can be reported below.
                    if (list.size() == 1) {
                        int size = list.size();
                        if (size == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (size != 1) {
                            ErreurImpossible.throwIllegalArgument("List has more than one element.");
                            return result;
                        }
                        String single = (String) list.get(0);
                        int index = StringSearch.indexOf(sequence, single, startIndex, false, 4);
                        if (index >= 0) {
                            found = new Pair(index, single);
                        }
                    } else {
                        // A negative start is clamped to 0 so the scan never tests positions
                        // before the sequence.
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        // Candidate start positions run upward one at a time from startIndex to
                        // the range's last value.
                        Progression indices = new StepRange(startIndex, sequence.length(), 1);
                        // Plain Strings use String.regionMatches directly; other CharSequence
                        // types go through StringSearch.regionMatches.
                        boolean isString = sequence instanceof String;
                        int step = indices.step;
                        int last = indices.last;
                        // The scan runs only when the range is nonempty for its step direction; a
                        // start past the end leaves found null and the call returns null.
                        if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                            while (true) {
                                String match = null;
                                // Candidates are tried in list order at each position, and the
                                // first that matches wins even if a later one is longer: in "abcd"
                                // with the list ["c", "cd"] the scan reaches index 2 and returns
                                // (2, 1), not (2, 2).
                                for (Object item : list) {
                                    String candidate = (String) item;
                                    boolean matches = isString
                                            ? candidate.regionMatches(0, (String) sequence, startIndex, candidate.length())
                                            : StringSearch.regionMatches(candidate, 0, sequence, startIndex, candidate.length(), false);
                                    if (matches) {
                                        match = candidate;
                                        break;
                                    }
                                }
                                if (match != null) {
                                    found = new Pair(startIndex, match);
                                    break;
                                }
                                // Stops once the last position has been tested instead of stepping
                                // beyond the range.
                                if (startIndex == last) {
                                    break;
                                }
                                startIndex += step;
                            }
                        }
                    }
                    if (found != null) {
                        // found holds the matched string itself; it is turned into (index, length)
                        // so both search kinds return the same shape.
                        result = new Pair(found.getFirst(), ((String) found.getSecond()).length());
                    }
                    return result;
                }
            case 15:
                // For this kind the captured target is a String, passed as the handler's first
                // argument.
                return SuiviFournisseur.suiviAccesRefuse$lambda$9((String) target, (RegleFournisseurDifficile.Suivi) p1, (Long) p2);
            case 16:
                return SynchroImageSon.imageAffichee$lambda$2((SynchroImageSon) target, (Long) p1, (Long) p2);
            case 17:
                return TestConnexionVod.createChoiceButton$lambda$6((TestConnexionVod) target, (String) p1, (Function0) p2);
            case 18:
                return TravailIndex.majAvancement$lambda$2((TravailIndex) target, (Integer) p1, (Integer) p2);
            case 19:
                return VodFullscreenPlayer.onPlayerEngineChanged$lambda$0((VodFullscreenPlayer) target, (ExoPlayer) p1, (ExoPlayer) p2);
            // Reached for kind 20 and for every other value not listed above.
            default:
                return VodPlayerEngine.refuserHorsFichier$lambda$2((SuiviDemarrage) target, (Long) p1, (Long) p2);
        }
    }
}
