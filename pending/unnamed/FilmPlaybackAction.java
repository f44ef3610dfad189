/*
 * Holds a film's playback data, its detail screen and the fullscreen player so a menu choice can
 * run later through invoke. kind 0 goes to autresQualitesItems$lambda$8 and any other kind to
 * autresVersionsItems$lambda$22, with the same three values passed in the same order.
 */
package unnamed;

import com.quavolix.app.fiche.LectureFilm;
import com.quavolix.app.ui.looping.fiche.FicheFilmLooping;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import kotlin.jvm.functions.Function0;

public final class FilmPlaybackAction implements Function0 {
    public final byte kind;
    public final LectureFilm film;
    public final FicheFilmLooping looping;
    public final VodFullscreenPlayer player;

    public FilmPlaybackAction(LectureFilm lectureFilm, FicheFilmLooping ficheFilmLooping, VodFullscreenPlayer vodFullscreenPlayer, byte kind) {
        this.kind = kind;
        this.film = lectureFilm;
        this.looping = ficheFilmLooping;
        this.player = vodFullscreenPlayer;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return FicheFilmLooping.autresQualitesItems$lambda$8(this.film, this.looping, this.player);
            default:
                return FicheFilmLooping.autresVersionsItems$lambda$22(this.film, this.looping, this.player);
        }
    }
}
