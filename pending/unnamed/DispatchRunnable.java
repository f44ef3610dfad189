/*
 * Packs a deferred call into a Runnable, so one class can be posted for many different actions,
 * each chosen by a byte. run() reads kind, casts target and argument to the types that branch
 * expects, and either forwards them to a static helper or does the work inline: swapping a
 * renderer's surface, copying playlist variants from one key to another, running a runnable with a
 * completion signal, or reporting to a player. The caller must pair kind with matching objects; a
 * mismatch shows up only when run executes, as a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.impl.StartStopToken;
import androidx.work.impl.background.greedy.TimeLimiter;

import com.quavolix.app.cast.relais.ServeurRelais;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.famille.TempsEcranMoniteur;
import com.quavolix.app.lofareplay.DecisionLofa;
import com.quavolix.app.lofareplay.SentinelleLofa;
import com.quavolix.app.recherche.TravailIndex;
import com.quavolix.app.saisiemobile.ServeurSaisie;
import com.quavolix.app.series.SeriesBootstrap;
import com.quavolix.app.series.SeriesSynchronizer;
import com.quavolix.app.telecommande.ServeurTelecommande;
import com.quavolix.app.testdebit.TestDebit;
import com.quavolix.app.tonight.TonightGuide;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageFiltresKt;
import com.quavolix.app.ui.series.SeriesEpisodesKt;
import com.quavolix.app.ui.series.SeriesLectureKt;
import com.quavolix.app.ui.series.SeriesPage;
import com.quavolix.app.ui.settings.ServicesEnLigneKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.settings.TvOrganizationPage;
import com.quavolix.app.ui.startup.StartupMaintenancePage;
import com.quavolix.app.ui.tonight.TonightPage;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageCycleKt;
import com.quavolix.app.ui.tv.TvPageListesKt;
import com.quavolix.app.update.UpdateCoordinator;
import com.quavolix.app.update.UpdateInfo;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;

/* Runs one of several deferred actions on two captured values; kind selects the action. */
public final class DispatchRunnable implements Runnable {
    /**
     * Cases 0 to 28 have their own branches; every other byte value, negatives included, falls to
     * the default branch, which expects an lb2 target and a pb2 argument.
     */
    public final byte kind;
    /**
     * Its type depends on kind; it is usually the object acted on, but case 23 passes a String
     * here and case 19 an AtomicBoolean.
     */
    public final Object target;
    public final Object argument;


    /**
     * Only stores the values; nothing checks that kind fits the objects until run casts them.
     */
    public DispatchRunnable(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0: {
                ReplayPage page = (ReplayPage) target;
                ReplayPageFiltresKt.invalidateProgramList((ListView) argument, page);
                break;
            }
            case 1:
                ((g) target).f((Typeface) argument);
                break;
            case 2:
                SentinelleLofa.signalerPanne((SentinelleLofa) target, (DecisionLofa.Panne) argument);
                break;
            case 3:
                SeriesBootstrap.synchronize((SeriesSynchronizer) target, (ConnectionProfile) argument);
                break;
            case 4:
                SeriesEpisodesKt.restoreEpisodeFocus((SeriesPage) target, (String) argument);
                break;
            case 5:
                SeriesLectureKt.startPlayback((SeriesPage) target, (BoolBox) argument);
                break;
            case 6:
                SeriesPage.focusView((SeriesPage) target, (View) argument);
                break;
            case 7:
                ServeurRelais.lancerAccueil((ServeurRelais) target, (ServerSocket) argument);
                break;
            case 8:
                ServeurRelais.lancerClient((ServeurRelais) target, (Socket) argument);
                break;
            case 9:
                ServeurSaisie.acceptConnections((ServeurSaisie) target, (ServerSocket) argument);
                break;
            case 10:
                ServeurSaisie.handleClient((ServeurSaisie) target, (Socket) argument);
                break;
            case 11:
                ServeurTelecommande.acceptConnections((ServeurTelecommande) target, (ServerSocket) argument);
                break;
            case 12:
                ServeurTelecommande.handleClient((ServeurTelecommande) target, (Socket) argument);
                break;
            case 13:
                ServicesEnLigneKt.updateStatusText((SettingsPage) target, (TextView) argument);
                break;
            case 14:
                SettingsPage.focusView((SettingsPage) target, (View) argument);
                break;
            case 15: {
                // Case 15 switches the renderer to a new SurfaceTexture: its fields are updated
                // first, then each listener gets the new Surface through b0, and only after that
                // are the previous texture and surface released, so listeners have been handed the
                // new Surface before the old one is freed.
                oy1 renderer = (oy1) target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) argument;
                int i = oy1.w;
                SurfaceTexture oldTexture = renderer.r;
                Surface oldSurface = renderer.s;
                Surface newSurface = new Surface(surfaceTexture);
                renderer.r = surfaceTexture;
                renderer.s = newSurface;
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                // during the callbacks neither disturb the loop nor change who is called for this
                // swap.
                for (p70 listener : (CopyOnWriteArrayList<p70>) renderer.a) {
                    listener.a.b0(newSurface);
                }
                // Both old values are null on the first swap, so these checks let that call
                // release nothing.
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
                break;
            }
            case 16:
                StartupMaintenancePage.showIn((StartupMaintenancePage) target, (FrameLayout) argument);
                break;
            case 17: {
                // Case 17 applies an update's key mappings to a tracker: each entry maps sourceKey
                // to targetKey, and when the source is known but the target is not, every variant
                // gets a URI for the target, the tracker's collections and the playlists indexed
                // by URI are updated, and the target joins known.
                pz0 loader = (pz0) target;
                oz1 update = (oz1) argument;
                fs1 holder = ((qz1) loader.d).e;
                holder.getClass();
                cl0 tracker = (cl0) holder.d;
                zu.s(tracker.k);
                jp0 entries = update.e;
                HashSet known = tracker.h;
                hp0 iterator = entries.listIterator(0);
                while (iterator.hasNext()) {
                    mz1 entry = (mz1) iterator.next();
                    String sourceKey = entry.a;
                    nz1 mapping = entry.c;
                    String targetKey = entry.b;
                    // clone every variant of an already known key under a new key
                    if (known.contains(sourceKey) && !known.contains(targetKey)) {
                        // newUris and oldUris grow in step, one pair per accepted variant, so
                        // index i in one list matches index i in the other; the playlist loop
                        // below pairs them that way.
                        gp0 newUris = new gp0(4);
                        gp0 oldUris = new gp0(4);
                        jp0 variants = tracker.d;
                        to1 overrides = mapping.c;
                        int size = variants.size();
                        int i = 0;
                        while (i < size) {
                            Object item = variants.get(i);
                            i++;
                            yl0 variant = (yl0) item;
                            Uri uri = (Uri) variant.b.get(sourceKey);
                            String variantId = variant.a.b;
                            // getClass() on a null URI throws NullPointerException, so every
                            // variant must already hold a URI under sourceKey.
                            uri.getClass();
                            Uri newUri;
                            // An override keyed by the variant id takes precedence: a variant
                            // whose id is in overrides gets that stored URI, and cl0.b builds one
                            // from the old URI and the mapping only for the others.
                            if (overrides.containsKey(variantId)) {
                                newUri = (Uri) overrides.get(variantId);
                                newUri.getClass();
                            } else {
                                newUri = cl0.b(uri, mapping).build();
                            }
                            if (newUri != null) {
                                newUris.b(newUri);
                                oldUris.b(uri);
                            }
                        }
                        // The same pair of lists is passed to cl0.d for each of the tracker's
                        // collections e, f and g.
                        cl0.d(entry, tracker.e, newUris, oldUris);
                        cl0.d(entry, tracker.f, newUris, oldUris);
                        cl0.d(entry, tracker.g, newUris, oldUris);
                        // Once targetKey is in known, a later entry with the same target fails the
                        // check above and is skipped, so each target key is handled once per
                        // update.
                        known.add(targetKey);
                        fs1 listenerHolder = tracker.b;
                        oo1 newList = newUris.f();
                        oo1 oldList = oldUris.f();
                        HashMap byUri = ((lx) listenerHolder.d).o;
                        zu.s(newList.o == oldList.o);
                        // Pairs the i-th new URI with the i-th old one: the playlist registered
                        // under the old URI records the new URI for targetKey, gains or extends a
                        // bundle for it, and is also registered under the new URI, so lookups by
                        // either URI reach the same playlist.
                        for (int index = 0; index < newList.o; index++) {
                            kx playlist = (kx) byUri.get(oldList.get(index));
                            // An old URI with no registered playlist makes getClass() throw
                            // NullPointerException here.
                            playlist.getClass();
                            Uri uri = (Uri) newList.get(index);
                            playlist.a.b.put(targetKey, uri);
                            HashMap bundles = playlist.b;
                            jx bundle = (jx) bundles.get(uri);
                            // A URI that already has a bundle only gets targetKey added to its d
                            // collection; otherwise a new jx is created for it.
                            if (bundle == null) {
                                bundles.put(uri, new jx(playlist.d, uri, targetKey));
                            } else {
                                bundle.d.add(targetKey);
                            }
                            byUri.put(uri, playlist);
                        }
                    }
                }
                // These two steps run once, after every entry has been handled, not per entry.
                tracker.m = update.d;
                tracker.e(-9223372036854775807L);
                break;
            }
            case 18:
                TempsEcranMoniteur.retirerBandeauSiCourant((TempsEcranMoniteur) target, (TextView) argument);
                break;
            case 19:
                TestDebit.runIfActive((AtomicBoolean) target, (Function0) argument);
                break;
            case 20:
                TimeLimiter.a((TimeLimiter) target, (StartStopToken) argument);
                break;
            case 21:
                TonightPage.showResult((TonightPage) target, (TonightGuide.Result) argument);
                break;
            case 22: {
                // Case 22 runs the wrapped runnable and signals done in a finally block, so
                // done.a() happens even when the runnable throws; the exception still leaves run
                // afterwards.
                Runnable runnable = (Runnable) target;
                m62 done = (m62) argument;
                try {
                    runnable.run();
                } finally {
                    done.a();
                }
                break;
            }
            case 23:
                TravailIndex.boucleConstruction((String) target, (TravailIndex) argument);
                break;
            case 24:
                TvOrganizationPage.loadProfile((TvOrganizationPage) target, (ConnectionProfile) argument);
                break;
            case 25:
                TvPageCycleKt.runIfActive((TvPage) target, (Function0) argument);
                break;
            case 26:
                TvPageListesKt.showDefinitionDialog((TvPage) target, (Map) argument);
                break;
            case 27:
                UpdateCoordinator.showUpdate((Activity) target, (UpdateInfo) argument);
                break;
            case 28: {
                // Case 28 reports the text to the player's collector under event code 1019,
                // reading the event time once so the call and the xv payload carry the same value.
                lb2 owner = (lb2) target;
                String text = (String) argument;
                mb2 listener = owner.b;
                String tag = z92.a;
                mw collector = ((p70) listener).a.r;
                e5 eventTime = collector.k();
                collector.l(eventTime, 1019, new xv(eventTime, text, (byte) 0));
                break;
            }
            default: {
                // The default branch stores the size on the player before passing it to player.m.g
                // with code 25, so the field already holds the value being passed along.
                lb2 owner = (lb2) target;
                pb2 size = (pb2) argument;
                mb2 listener = owner.b;
                String tag = z92.a;
                t70 player = ((p70) listener).a;
                player.m0 = size;
                player.m.g(25, new qc(size, (byte) 12));
                break;
            }
        }
    }
}
