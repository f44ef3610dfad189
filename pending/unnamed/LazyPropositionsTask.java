/*
 * Defers one of five calls on film sheet, series sheet or guide page data until invoke runs,
 * keeping the arguments in generic fields. Kinds 0 to 2 come from the general constructor, and
 * kinds 3 and 4 from the two PageMesChainesGuides constructors. invoke casts the fields back by
 * kind, so each constructor's field order must match its branch.
 */
package unnamed;

import com.quavolix.app.epgcore.ChaineGuide;
import com.quavolix.app.epgcore.FicheChaineGuide;
import com.quavolix.app.epgcore.PreparationPropositions;
import com.quavolix.app.fiche.DonneesFicheFilm;
import com.quavolix.app.fiche.DonneesFicheSerie;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.ui.guides.PageMesChainesGuides;

import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;

public final class LazyPropositionsTask implements Function0 {
   public final byte kind;
   public final int position;
   public final Object target;
   public final Object first;
   public final Object second;
   public final Object list;

   /**
    * Kind 3 stores name in first, fiche in second and chaine in list, the order in which branch 3
    * casts them.
    */
   public LazyPropositionsTask(int position, PageMesChainesGuides page, String name, FicheChaineGuide fiche, ChaineGuide chaine) {
      this.kind = 3;
      this.position = position;
      this.target = page;
      this.first = name;
      this.second = fiche;
      this.list = chaine;
   }

   /**
    * Kind 4 puts chaine in first and name in list, the reverse of kind 3.
    */
   public LazyPropositionsTask(PageMesChainesGuides page, ChaineGuide chaine, PreparationPropositions preparation, int position, String name) {
      this.kind = 4;
      this.target = page;
      this.first = chaine;
      this.second = preparation;
      this.position = position;
      this.list = name;
   }

   /**
    * The kind given here must be 0, 1 or 2. second must be a Pair for 0 and 2 and a FilmDetails for
    * 1, and target must be the matching DonneesFicheFilm or DonneesFicheSerie.
    */
   public LazyPropositionsTask(Object target, int position, Map map, Object second, List list, byte kind) {
      this.kind = kind;
      this.target = target;
      this.position = position;
      this.first = map;
      this.second = second;
      this.list = list;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return DonneesFicheFilm.u((DonneesFicheFilm) this.target, this.position, (Map) this.first, (Pair) this.second, (List) this.list);
         case 1:
            return DonneesFicheFilm.o((DonneesFicheFilm) this.target, this.position, (Map) this.first, (FilmRepository.FilmDetails) this.second, (List) this.list);
         case 2:
            return DonneesFicheSerie.m((DonneesFicheSerie) this.target, this.position, (Map) this.first, (Pair) this.second, (List) this.list);
         case 3:
            return PageMesChainesGuides.j(this.position, (PageMesChainesGuides) this.target, (String) this.first, (FicheChaineGuide) this.second, (ChaineGuide) this.list);
         // Any kind from 4 up, or a negative one, takes this branch.
         default:
            return PageMesChainesGuides.t((PageMesChainesGuides) this.target, (ChaineGuide) this.first, (PreparationPropositions) this.second, this.position, (String) this.list);
      }
   }
}
