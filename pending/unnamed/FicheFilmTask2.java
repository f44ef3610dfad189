/*
 * Captures a film page, its DonneesFicheFilm, an AutreVersionLecture and a position for a later
 * run. Kind 0 calls lireAutreQualite, and any other kind calls lireAutreVersion, both with the
 * same captured arguments.
 */
package unnamed;

import com.quavolix.app.fiche.AutreVersionLecture;
import com.quavolix.app.fiche.DonneesFicheFilm;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;

public final class FicheFilmTask2 implements Runnable {

    public final byte kind;

    public final PageFicheFilm page;

    public final DonneesFicheFilm donnees;

    public final AutreVersionLecture version;

    public final long position;

    public FicheFilmTask2(PageFicheFilm pageFicheFilm, DonneesFicheFilm donneesFicheFilm, AutreVersionLecture autreVersionLecture, long position, byte kind) {
        this.kind = kind;
        this.page = pageFicheFilm;
        this.donnees = donneesFicheFilm;
        this.version = autreVersionLecture;
        this.position = position;
    }

    @Override
    public final void run() {
        // Only kind 0 selects lireAutreQualite; every other value runs lireAutreVersion.
        switch (this.kind) {
            case 0:
                PageFicheFilm.lireAutreQualite(this.page, this.donnees, this.version, this.position);
                break;
            default:
                PageFicheFilm.lireAutreVersion(this.page, this.donnees, this.version, this.position);
                break;
        }
    }
}
