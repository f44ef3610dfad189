/*
 * Runnable that carries a target object and an int and, when run, applies the int to the target
 * through the handler that kind selects. Most kinds cast target to a page class and pass the int
 * to a static helper. Kinds 0, 1 and 3 instead reach into audio-focus and player objects. Each
 * kind must be paired with a target of the matching type, otherwise the cast throws
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;

import com.quavolix.app.aide.Nouveautes;
import com.quavolix.app.confort.LectureVoix;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.guidemagazine.PageUneMagazine;
import com.quavolix.app.telephone.pages.plus.PageGuide;
import com.quavolix.app.ui.films.FilmFicheKt;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.looping.listes.PageListeLooping;
import com.quavolix.app.ui.marvin.catalogue.PageListeMarvin;
import com.quavolix.app.ui.marvin.fiche.FicheMarvin;
import com.quavolix.app.ui.recherche.PageRechercheLoupe;
import com.quavolix.app.ui.series.SeriesFicheKt;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageCycleKt;

public final class UiActionTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final int value;

    public UiActionTask(Object obj, int i, byte b) {
        this.kind = b;
        this.target = obj;
        this.value = i;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        int i = this.value;
        Object obj = this.target;
        switch (b) {
            // Kind 0 hands the int straight to the dispatcher's listener as the focus-change
            // value.
            case 0:
                ((AudioFocusDispatcher) obj).listener.onAudioFocusChange(i);
                return;
            case 1:
                AudioFocusTarget focusTarget = ((AudioFocusRelay) obj).target;
                String tag = PlatformInfo.tag;
                // Kind 1 stores the new value in the player's state queue and queues a command
                // that carries the same int.
                final StateQueue queue = ((PlayerAudioFocusTarget) focusTarget).player.stateQueue;
                final IntValueCommand command = new IntValueCommand(i, (byte) 2);
                queue.getClass();
                // Must run on the queue's handler thread.
                Checks.checkState(Looper.myLooper() == ((HandlerHolder) queue.handlerWrapper).handler.getLooper());
                // pendingCount is raised before the command is enqueued and before setValue runs,
                // so the queue counts the command before the stored value changes.
                queue.pendingCount++;
                queue.enqueue(new QueueCommand(queue, command, (byte) 15));
                Integer previousValue = (Integer) queue.currentValue;
                queue.setValue(i);
                return;
            case 2:
                EpgPage.setDescriptionMaxLines((EpgPage) obj, i);
                return;
            case 3:
                // Kind 3 creates one event stamp and shares it between the sent event 1034 and the
                // action built for it, so both refer to the same stamp.
                PlaybackEventCollector collector = ((PlayerEngine) obj).eventCollector;
                final EventStamp eventStamp = collector.createEventStamp();
                collector.sendEvent(eventStamp, 1034, new EventAction(eventStamp, i, (byte) 1));
                return;
            case 4:
                FicheMarvin.defilerVers((FicheMarvin) obj, i);
                return;
            case 5:
                FilmFicheKt.selectFilmAndFocus((FilmPage) obj, i);
                return;
            case 6:
                LectureVoix.onTtsInit((LectureVoix) obj, i);
                return;
            case 7:
                Nouveautes.programmerDifere((Activity) obj, i);
                return;
            case 8:
                PageGuide.scrollToNow((PageGuide) obj, i);
                return;
            case 9:
                PageListeLooping.montrerChoisiGen((PageListeLooping) obj, i);
                return;
            case 10:
                PageListeMarvin.rafraichirSiGeneration((PageListeMarvin) obj, i);
                return;
            case 11:
                PageRechercheLoupe.restoreScroll((PageRechercheLoupe) obj, i);
                return;
            case 12:
                PageUneMagazine.applyResumeMaxLines((PageUneMagazine) obj, i);
                return;
            case 13:
                SeriesFicheKt.selectSeriesItem((SeriesPage) obj, i);
                return;
            // Kinds 14 and above, and negative kinds, select a channel on a TvPage.
            default:
                TvPageCycleKt.selectChannelIfActive((TvPage) obj, i);
                return;
        }
    }
}
