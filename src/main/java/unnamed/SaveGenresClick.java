/*
 * The save button of the « Ce soir » genres dialog: writes every genre with its box and redraws
 * the page. The kind is the caller's tag for this listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.telephone.reglages.PageGuideTv;
import com.quavolix.app.tonight.Genre;
import com.quavolix.app.tonight.TvGenres;

public final class SaveGenresClick implements DialogInterface.OnClickListener {
    private final Genre[] genres;
    private final PageGuideTv page;
    private final TvGenres.Choice choice;
    private final boolean[] coches;

    public SaveGenresClick(Genre[] genres, PageGuideTv page, TvGenres.Choice choice, boolean[] coches, byte kind) {
        this.genres = genres;
        this.page = page;
        this.choice = choice;
        this.coches = coches;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PageGuideTv.enregistrerGenres(genres, page, choice, coches, dialog, which);
    }
}
