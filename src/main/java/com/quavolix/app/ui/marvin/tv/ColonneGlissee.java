/*
 * A vertical LinearLayout that turns vertical drags into whole-row steps plus a short fling
 * momentum. onInterceptTouchEvent records the touch-down point and resets the VelocityTracker,
 * then claims the gesture once RegleBandeTv.gestePourLaColonne accepts it. onTouchEvent converts
 * the accumulated drag into row counts passed to surLignes. On release, it sets elanRestant from
 * the fling speed, and pasElan spends that one row every 60 ms on the main thread. A tap reaching
 * this view that never became a drag calls surAppuiHorsLigne.
 */
package com.quavolix.app.ui.marvin.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ColonneGlissee extends LinearLayout {
    /**
     * The touch-down point, used to measure how far the finger has moved before a drag is
     * recognized.
     */
    private float departX;
    private float departY;
    /**
     * The last Y seen while dragging. Each move adds dernierY minus the new Y to reste, so moving
     * the finger up gives a positive amount.
     */
    private float dernierY;
    /**
     * Rows of momentum still to scroll. The sign gives the direction and 0 means no momentum is
     * pending.
     */
    private int elanRestant;

    /**
     * True once the current gesture belongs to this column. onInterceptTouchEvent returns it to
     * take events away from children.
     */
    private boolean glisse;

    /**
     * Set when the touch-down reached this view itself while not dragging. A release with it still
     * set counts as a tap outside the rows.
     */
    private boolean horsLigne;

    private final Handler minuterie;
    private final Runnable pasElan;
    /**
     * Scaled touch slop for this context, passed to RegleBandeTv.gestePourLaColonne.
     */
    private final int seuil;

    private Function0 surAppuiHorsLigne;

    private Function1<? super Integer, ?> surLignes;

    /**
     * Supplies the current row height in pixels. It is read on every move and on release, so it
     * follows layout changes.
     */
    private final Function0 ligneHauteurPx;
    /**
     * Drag distance in pixels not yet turned into whole rows. It carries over between moves, so
     * slow drags still add up.
     */
    private float reste;

    /**
     * Tracker for the current gesture, null between gestures. liberer recycles it.
     */
    private VelocityTracker vitesse;
    @Deprecated
    public static final long PAS_ELAN_MS = 60L;
    private static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }
    }

    public ColonneGlissee(Context context, Function0 ligneHauteurPx) {
        super(context);
        context.getClass();
        ligneHauteurPx.getClass();
        this.ligneHauteurPx = ligneHauteurPx;
        this.seuil = ViewConfiguration.get(context).getScaledTouchSlop();
        // Bound to the main looper, so pasElan and its surLignes calls run on the UI thread.
        this.minuterie = new Handler(Looper.getMainLooper());
        // défile d'une ligne à chaque pas jusqu'à épuiser l'élan
        this.pasElan = new Runnable() {
            @Override
            public void run() {
                if (ColonneGlissee.this.elanRestant == 0) {
                    return;
                }
                // Steps one row toward zero, e.g. elanRestant 3 calls surLignes with +1 three
                // times, 60 ms apart.
                int i = ColonneGlissee.this.elanRestant > 0 ? 1 : -1;
                ColonneGlissee.this.elanRestant -= i;
                Function1 surLignes = ColonneGlissee.this.getSurLignes();
                if (surLignes != null) {
                    surLignes.invoke(Integer.valueOf(i));
                }
                if (ColonneGlissee.this.elanRestant == 0) {
                    return;
                }
                // Reposts itself only while momentum remains. arreterElan removes any pending
                // post.
                ColonneGlissee.this.minuterie.postDelayed(this, PAS_ELAN_MS);
            }
        };
        // Orientation 1 is LinearLayout.VERTICAL. Clipping is turned off, so children drawn beyond
        // the bounds or padding stay visible.
        setOrientation(1);
        setClipChildren(false);
        setClipToPadding(false);
    }

    private final void arreterElan() {
        // Momentum is stopped both ways: a run that is already executing sees zero, and the queued
        // post is removed.
        this.elanRestant = 0;
        this.minuterie.removeCallbacks(this.pasElan);
    }

    private final void commencerGlisse(MotionEvent motionEvent) {
        if (this.glisse) {
            return;
        }
        RegleBandeTv regleBandeTv = RegleBandeTv.INSTANCE;
        // Only the offset from the touch-down point is judged, with no momentum in progress. Once
        // the drag is accepted, it starts from the current Y, so the movement within the slop is
        // not added to reste.
        if (regleBandeTv.gestePourLaColonne(false, motionEvent.getX() - this.departX, motionEvent.getY() - this.departY, this.seuil)) {
            this.glisse = true;
            this.dernierY = motionEvent.getY();
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps ancestors from intercepting the rest of this gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private final void liberer() {
        VelocityTracker velocityTracker = this.vitesse;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        this.vitesse = null;
    }

    public final Function0 getSurAppuiHorsLigne() {
        return this.surAppuiHorsLigne;
    }

    public final Function1<? super Integer, ?> getSurLignes() {
        return this.surLignes;
    }

    @Override
    public void onDetachedFromWindow() {
        // Pending momentum posts and the tracker must not outlive the view.
        arreterElan();
        liberer();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        event.getClass();
        switch (event.getActionMasked()) {
            case 0:
                // Whether momentum was running is read before arreterElan clears it, so that flag
                // can still decide whether to claim this touch.
                boolean enElan = this.elanRestant != 0;
                arreterElan();
                this.departX = event.getX();
                this.departY = event.getY();
                this.dernierY = event.getY();
                this.reste = 0.0f;
                this.horsLigne = false;
                VelocityTracker velocityTracker = this.vitesse;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                VelocityTracker tracker = VelocityTracker.obtain();
                tracker.addMovement(event);
                this.vitesse = tracker;
                // The offsets passed are zero, so the result depends only on enElan and
                // RegleBandeTv's rule.
                boolean gestePourLaColonne = RegleBandeTv.INSTANCE.gestePourLaColonne(enElan, 0.0f, 0.0f, this.seuil);
                this.glisse = gestePourLaColonne;
                if (gestePourLaColonne) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
                break;
            case 1:
            case 3:
                // An unclaimed gesture frees the tracker here. A claimed one keeps it for the
                // fling computation in onTouchEvent.
                if (!this.glisse) {
                    liberer();
                }
                break;
            case 2:
                VelocityTracker suivi = this.vitesse;
                if (suivi != null) {
                    suivi.addMovement(event);
                }
                commencerGlisse(event);
                break;
        }
        return this.glisse;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getClass();
        // The down event was already added in onInterceptTouchEvent, so it is skipped to avoid
        // counting it twice.
        if (event.getActionMasked() != 0) {
            VelocityTracker velocityTracker = this.vitesse;
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
        }
        switch (event.getActionMasked()) {
            case 0:
                this.horsLigne = !this.glisse;
                break;
            case 1:
                if (this.glisse) {
                    VelocityTracker suivi = this.vitesse;
                    if (suivi != null) {
                        // Velocity is computed in pixels per second.
                        suivi.computeCurrentVelocity(1000);
                    }
                    RegleBandeTv regleBandeTv = RegleBandeTv.INSTANCE;
                    VelocityTracker suiviFinal = this.vitesse;
                    float yVelocity = suiviFinal != null ? suiviFinal.getYVelocity() : 0.0f;
                    // The sign is flipped so an upward fling, which has a negative Y speed, gives
                    // positive momentum, matching the direction of an upward drag in reste.
                    this.elanRestant = regleBandeTv.elan(-yVelocity, ((Number) this.ligneHauteurPx.invoke()).intValue());
                    if (this.elanRestant != 0) {
                        this.minuterie.postDelayed(this.pasElan, PAS_ELAN_MS);
                    }
                } else if (this.horsLigne) {
                    Function0 clickAction = this.surAppuiHorsLigne;
                    if (clickAction != null) {
                        clickAction.invoke();
                    }
                }
                // Both flags are reset after every release, so the next gesture starts unclaimed
                // and is not taken for a tap.
                this.glisse = false;
                this.horsLigne = false;
                liberer();
                break;
            case 2:
                commencerGlisse(event);
                if (!this.glisse) {
                    // The finger is still inside the slop, so the event is consumed but nothing
                    // scrolls yet.
                    return true;
                }
                this.reste += this.dernierY - event.getY();
                this.dernierY = event.getY();
                int intValue = ((Number) this.ligneHauteurPx.invoke()).intValue();
                int lignesDuGlisse = RegleBandeTv.INSTANCE.lignesDuGlisse(this.reste, intValue);
                if (lignesDuGlisse != 0) {
                    // Only whole rows are taken out of reste, e.g. reste 130 with 48 px rows and a
                    // result of 2 leaves 34 for later moves.
                    this.reste -= lignesDuGlisse * intValue;
                    Function1 actionCallback = this.surLignes;
                    if (actionCallback != null) {
                        actionCallback.invoke(Integer.valueOf(lignesDuGlisse));
                    }
                }
                break;
            case 3:
                // A cancelled gesture gets neither momentum nor a tap.
                this.glisse = false;
                this.horsLigne = false;
                liberer();
                break;
        }
        return true;
    }

    public final void setSurAppuiHorsLigne(Function0 clickAction) {
        this.surAppuiHorsLigne = clickAction;
    }

    public final void setSurLignes(Function1<? super Integer, ?> actionCallback) {
        this.surLignes = actionCallback;
    }
}
