/*
 * A stateless singleton that builds the subtitle choices for a page. codes() puts the list
 * together: "off", then the empty code, then language values taken from TrackPreferences. code()
 * reads from that list by index, liste() turns it into labelled options with the current selection
 * marked, and texte() gives the label for a single code. Each call rebuilds the list from scratch,
 * so all three methods see the same order.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.playback.TrackPreferences;
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;

/** La règle des sous-titres de la fiche : les codes proposés, la liste de
 * choix et le libellé d'un code. */
public final class RegleSousTitresFiche {

    public static final RegleSousTitresFiche INSTANCE = new RegleSousTitresFiche();
    private RegleSousTitresFiche() {}

    // Le code à l'index donné, ou null hors de la liste.
    public final String code(int index) {
        // An index below zero or past the end gives null instead of throwing, through
        // CollectionUtils.getOrNull.
        return CollectionUtils.getOrNull(index, codes());
    }

    // "off" = aucun sous-titre, "" = automatique ; puis des langues de
    // TrackPreferences.LANGUAGES.
    public final List<String> codes() {
        List<String> base = ArrayUtils.listOf(new String[]{"off", ""});
        // The shared language list is sliced with the argument 3, and each row's first value becomes a
        // code; the casts assume every element is a Pair whose first value is a String.
        Iterable lang = CollectionUtils.take(TrackPreferences.Companion.getLANGUAGES(), 3);
        ArrayList<String> codes = new ArrayList<String>(IterableUtils.collectionSizeOrDefault(lang, 10));
        for (Iterator<Pair> __t = ((Iterable<Pair>) lang).iterator(); __t.hasNext();) {
        	String l = (String) __t.next().getFirst();
			codes.add(l);
		}
	
        return CollectionUtils.plus(base, codes);
    }

    // La liste de choix, avec l'index du code actuel (0 s'il est inconnu).
    public final ListeChoixFiche liste(String codeActuel) {
        List<String> codes = codes();
        String titre = TextesFiche.INSTANCE.sousTitres();
        ArrayList<OptionFiche> options = new ArrayList<>(IterableUtils.collectionSizeOrDefault(codes, 10));
        for (Iterator<String> __t = codes.iterator(); __t.hasNext();) {
        	String code = __t.next();
        	// The empty code becomes the automatic option, with a second explanatory line. Every
        	// other code gets only a name from nomLangue and no second line.
        	options.add(code.length() == 0
            ? new OptionFiche(TextesFiche.INSTANCE.auto(),
            		TextesFiche.INSTANCE.commeLeFilmLesPropose(),
            				false)
            : new OptionFiche(EntreeCatalogue.Companion.nomLangue(code), null, false));
		}
		// A null current code is looked up as the empty automatic code, and a code that is not
		// found falls back to index 0. For example, null gives 1, "off" gives 0, and an absent
		// language also gives 0.
		int position = codes.indexOf(codeActuel == null ? "" : codeActuel);
		int index = position < 0 ? 0 : position;
        return new ListeChoixFiche(titre, options, index);
    }

    // Le libellé d'un code (null → automatique).
    public final String texte(String code) {
        // Null, the empty code and "off" are handled first. Any other value is passed
        // to nomLangue.
        if (code == null || code.length() == 0) return TextesFiche.INSTANCE.auto();
        if (code.equals("off")) return TextesFiche.INSTANCE.aucun();
        return EntreeCatalogue.Companion.nomLangue(code);
    }
}
