/*
 * Wraps a stored list as a one-argument function: kind picks one of seven helpers, each given the
 * list and the argument cast to the type that helper takes.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.metadata.CorrespondanceTmdb;
import com.quavolix.app.organisation.OrganisationMoteur;
import com.quavolix.app.recherche.FiltreLarge;
import com.quavolix.app.recherche.LectureCatalogueKt;
import com.quavolix.app.ui.marvin.favoris.FavorisMarvinPageKt;
import com.quavolix.app.ui.marvin.historique.HistoriqueMarvinPageKt;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.collections.IndexedValue;

// Calls one of several list-based helpers, chosen by kind.
public final class DispatchFunction implements Function1 {
	public final byte kind;

	public final List items;

	@Override
	public final Object invoke(Object arg) {
		List items = this.items;
		// Kind 0 and any kind outside 0 to 5 pass the list first, kinds 1 to 5 pass the argument
		// first. Kinds 1 and 3 take an Integer, 2, 4 and 5 a String, 0 an IndexedValue and the
		// rest a SQLiteDatabase; a wrong argument type throws ClassCastException.
		switch (this.kind) {
			case 0:
				return CorrespondanceTmdb.comparerEcartAnnee(items,(IndexedValue) arg);
			case 1:
				return FavorisMarvinPageKt.aideFiltres((Integer) arg, items);
			case 2:
				return FiltreLarge.orLikeClause((String) arg, items);
			case 3:
				return HistoriqueMarvinPageKt.aidesFiltres((Integer) arg, items);
			case 4:
				return LectureCatalogueKt.correspondCorrige((String) arg, items);
			case 5:
				return LectureCatalogueKt.correspondNomChoisi((String) arg, items);
			default:
				return OrganisationMoteur.insererLignes(items, (SQLiteDatabase) arg);
		}
	}

	public DispatchFunction(List list, byte kind) {
		this.kind = kind;
		this.items = list;
	}
}
