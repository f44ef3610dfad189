/*
 * Holds a film's data, an alternate version and a position so that acting on that version waits
 * until invoke. kind 0 goes to lectureAutreVersion$lambda$10 and any other kind to
 * lectureDeVersion$lambda$3, and both receive the three values in the same order.
 */
package unnamed;

import com.quavolix.app.fiche.AutreVersionLecture;
import com.quavolix.app.fiche.DonneesFicheFilm;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import kotlin.jvm.functions.Function0;

public final class PageFicheFilmAction implements Function0 {
    public final byte kind;
    public final AutreVersionLecture version;
    public final long position;
    public final DonneesFicheFilm film;

    /**
     * position is a primitive long, so unlike the object fields it always holds a value.
     */
    public PageFicheFilmAction(DonneesFicheFilm donneesFicheFilm, AutreVersionLecture autreVersionLecture, long position, byte kind) {
        this.kind = kind;
        this.film = donneesFicheFilm;
        this.version = autreVersionLecture;
        this.position = position;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PageFicheFilm.lectureAutreVersion$lambda$10(this.film, this.version, this.position);
            default:
                return PageFicheFilm.lectureDeVersion$lambda$3(this.film, this.version, this.position);
        }
    }
}
