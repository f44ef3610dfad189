/*
 * SeekBar with a 0–1000 scale that shows a Horloge's position and buffer, and edits a seek target
 * with the D-pad or touch. While editing, target moves and is reported through onPreview, and the
 * clock seeks only on commit. cancelPreview or losing focus drops the edit without seeking. The
 * bar shows the editing target first, then an outside pendingTarget, then the clock position.
 * onInteraction runs after every change. Progress updates only when refresh is called, directly or
 * through setPendingTarget and the edit paths.
 */
package com.quavolix.app.vod.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.boutonsjeu.StyleBarreJeu;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.Viewport;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MathUtils;

public final class VodTimeline extends SeekBar {

    /**
     * Matches setMax(1000) and the ×1000 scaling in refresh.
     */
    @Deprecated
    public static final int SCALE = 1000;
    private static final Companion Companion = new Companion(null);
    private final int accent;
    /**
     * True from the first arrow key or touch until commit or cancel. target means something only
     * while this is true.
     */
    private boolean editing;
    private final Horloge horloge;
    /**
     * Set from outside, for example to a grouped skip target, and shown when no edit is in
     * progress.
     */
    private Long pendingTarget;
    private long target;
    private final Function0 onInteraction;
    private final Function1 onPreview;

    /**
     * On phones the track and thumb are sized in dp and rounded. For example, at density 2.75 the
     * track is (int)(11 + 0.5) = 11 px. Otherwise both sizes come from the screen height. The bar
     * is dimmed to 0.85 alpha until it gets focus, and it cannot take focus in touch mode.
     */
    public VodTimeline(Context context, Horloge horloge, int accent, Function1 onPreview, Function0 onInteraction) {
        super(context);
        context.getClass();
        horloge.getClass();
        onPreview.getClass();
        onInteraction.getClass();
        this.horloge = horloge;
        this.accent = accent;
        this.onPreview = onPreview;
        this.onInteraction = onInteraction;
        setId(View.generateViewId());
        setMax(SCALE);
        setFocusable(true);
        setFocusableInTouchMode(false);
        setContentDescription(Tr.INSTANCE.t("Position de lecture. Gauche ou droite pour choisir, OK pour y aller, Retour pour annuler."));
        if (Viewport.INSTANCE.getTelephone()) {
            float density = getResources().getDisplayMetrics().density;
            StyleBarreJeu styleBarreJeu = StyleBarreJeu.INSTANCE;
            setProgressDrawable(styleBarreJeu.pisteTelephone(accent, (int) ((4.0f * density) + 0.5f)));
            setThumbTintList(null);
            setThumb(styleBarreJeu.curseurTelephone(accent, (int) ((14.0f * density) + 0.5f)));
            setSplitTrack(false);
        } else {
            int heightPixels = getResources().getDisplayMetrics().heightPixels;
            StyleBarreJeu styleBarreJeu2 = StyleBarreJeu.INSTANCE;
            setProgressDrawable(styleBarreJeu2.piste(accent, styleBarreJeu2.hauteurPiste(heightPixels)));
            setThumbTintList(null);
            setThumb(styleBarreJeu2.curseur(accent, heightPixels));
            setSplitTrack(false);
        }
        setAlpha(0.85f);
        setOnFocusChangeListener(this::handleFocusChange);
    }

    private final boolean canSeek() {
        return this.horloge.peutSauter();
    }

    /**
     * Seeks to the target clamped to [0, duration] only while editing and seekable. In every case
     * it ends the edit, clears the preview with null, refreshes and notifies.
     */
    private final void commit() {
        if (this.editing && canSeek()) {
            Horloge horloge = this.horloge;
            horloge.sauter(MathUtils.clamp(this.target, 0L, horloge.duree()));
        }
        this.editing = false;
        this.onPreview.invoke(null);
        refresh();
        this.onInteraction.invoke();
    }

    /**
     * Losing focus cancels an edit in progress, so a target that was never confirmed cannot be
     * committed later.
     */
    private final void handleFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            cancelPreview();
        }
        setAlpha(hasFocus ? 1.0f : 0.85f);
        this.onInteraction.invoke();
    }

    /**
     * Priority: the editing target, then pendingTarget, then the clock position. A negative
     * pendingTarget or position is shown as 0.
     */
    private final long shownPosition() {
        long longValue;
        if (this.editing) {
            return this.target;
        }
        Long l = this.pendingTarget;
        if (l != null) {
            longValue = l.longValue();
        } else {
            longValue = this.horloge.position();
        }
        if (longValue < 0) {
            return 0;
        }
        return longValue;
    }

    /**
     * 2.7% of the screen height, with a 10 dp minimum. For example, a height of 1080 px at density
     * 2 gives 29 px, which is above the 20 px minimum.
     */
    private final int toonHauteur() {
        int i = (int) (getResources().getDisplayMetrics().heightPixels * 0.027f);
        int minimum = (int) (10.0f * getResources().getDisplayMetrics().density);
        return i < minimum ? minimum : i;
    }

    /**
     * Diameter is 4% of the screen height, with a 14 dp minimum. The focused state is added before
     * the empty state set because a StateListDrawable uses the first state that matches, and the
     * empty set matches every state.
     */
    private final StateListDrawable toonThumb() {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (getResources().getDisplayMetrics().heightPixels * 0.04f);
        int minimum = (int) (14.0f * density);
        if (size < minimum) {
            size = minimum;
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pastille(density, size, this.accent));
        stateListDrawable.addState(new int[0], pastille(density, size, Color.rgb(255, 210, 63)));
        return stateListDrawable;
    }

    /**
     * Shape 1 is an oval, here a circle of the given size with a 3 dp dark outline.
     */
    private static final GradientDrawable pastille(float density, int size, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(color);
        gradientDrawable.setStroke((int) (3.0f * density), Color.rgb(11, 6, 20));
        gradientDrawable.setSize(size, size);
        return gradientDrawable;
    }

    /**
     * Three layers: an outlined white background, a clipped light inner bar as the secondary
     * progress, and clipped accent stripes as the progress. The SeekBar finds the layers by these
     * ids and sets the clip levels. The inner height is the track height minus both strokes, at
     * least 2. For example, 29 px at density 2 gives 29 − 12 = 17. Inner layers are inset by the
     * stroke so they sit inside the outline.
     */
    private final LayerDrawable toonTrack() {
        float density = getResources().getDisplayMetrics().density;
        int toonHauteur = toonHauteur();
        int stroke = (int) (density * 3.0f);
        int innerHeight = toonHauteur - (stroke * 2);
        if (innerHeight < 2) {
            innerHeight = 2;
        }
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setShape(0);
        gradientDrawable2.setCornerRadius(toonHauteur / 2.0f);
        gradientDrawable2.setColor(-1);
        gradientDrawable2.setStroke(stroke, Color.rgb(11, 6, 20));
        gradientDrawable2.setSize(0, toonHauteur);
        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setShape(0);
        float radius = innerHeight / 2.0f;
        gradientDrawable3.setCornerRadius(radius);
        gradientDrawable3.setColor(Color.rgb(226, 212, 244));
        gradientDrawable3.setSize(0, innerHeight);
        // Stripes alternate the accent with a darker shade of it
        int darker = Color.rgb((int) (Color.red(this.accent) * 0.72f), (int) (Color.green(this.accent) * 0.72f), (int) (Color.blue(this.accent) * 0.72f));
        RayuresDrawable rayuresDrawable = new RayuresDrawable(this.accent, darker, innerHeight * 0.9f, radius);
        // Gravity 8388611 is START and orientation 1 is horizontal, so the fill grows from the
        // start edge as the level rises.
        ClipDrawable clipDrawable = new ClipDrawable(gradientDrawable3, 8388611, 1);
        ClipDrawable clipDrawable2 = new ClipDrawable(rayuresDrawable, 8388611, 1);
        Drawable[] drawableArr = {gradientDrawable2, clipDrawable, clipDrawable2};
        LayerDrawable layerDrawable = new LayerDrawable(drawableArr);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        layerDrawable.setLayerHeight(0, toonHauteur);
        layerDrawable.setLayerGravity(0, 16);
        for (int layer = 1; layer < 3; layer++) {
            layerDrawable.setLayerHeight(layer, innerHeight);
            layerDrawable.setLayerGravity(layer, 16);
            layerDrawable.setLayerInset(layer, stroke, 0, stroke, 0);
        }
        return layerDrawable;
    }

    /**
     * All three layers are 6 dp high and centred vertically (gravity 16). Only the progress layer
     * uses the accent colour.
     */
    private final LayerDrawable trackDrawable() {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (density * 6.0f);
        AppTheme theme = AppTheme.INSTANCE;
        GradientDrawable gradientDrawable = bar(height, theme.fill(Color.rgb(203, 211, 224)));
        ClipDrawable clipDrawable = clipped(height, theme.fill(Color.rgb(170, 181, 200)));
        ClipDrawable clipDrawable2 = clipped(height, this.accent);
        Drawable[] drawableArr = new Drawable[3];
        drawableArr[0] = gradientDrawable;
        drawableArr[1] = clipDrawable;
        drawableArr[2] = clipDrawable2;
        LayerDrawable layerDrawable = new LayerDrawable(drawableArr);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        for (int layer = 0; layer < 3; layer++) {
            layerDrawable.setLayerHeight(layer, height);
            layerDrawable.setLayerGravity(layer, 16);
        }
        return layerDrawable;
    }

    /**
     * Shape 0 is a rectangle. A corner radius of half the height makes both ends fully rounded.
     */
    private static final GradientDrawable bar(int height, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius(height / 2.0f);
        gradientDrawable.setColor(color);
        gradientDrawable.setSize(0, height);
        return gradientDrawable;
    }

    private static final ClipDrawable clipped(int height, int color) {
        return new ClipDrawable(bar(height, color), 8388611, 1);
    }

    /**
     * Returns whether an edit was in progress. Unlike commit, it never seeks.
     */
    public final boolean cancelPreview() {
        if (!this.editing) {
            return false;
        }
        this.editing = false;
        this.onPreview.invoke(null);
        refresh();
        this.onInteraction.invoke();
        return true;
    }

    public final boolean getEditing() {
        return this.editing;
    }

    public final Long getPendingTarget() {
        return this.pendingTarget;
    }

    /**
     * Key codes: 21 and 22 are D-pad left and right, 23 is D-pad centre and 66 is Enter. OK
     * commits only on the first press, not on auto-repeats, and is always consumed. Arrows are
     * consumed even when seeking isn't possible, so they don't move focus away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        if (keyCode != 21 && keyCode != 22) {
            if (keyCode != 23 && keyCode != 66) {
                return super.onKeyDown(keyCode, keyEvent);
            }
            if (keyEvent.getRepeatCount() == 0) {
                commit();
            }
            return true;
        }
        if (!canSeek()) {
            return true;
        }
        // The first arrow starts the edit from pendingTarget if set, otherwise from the clock
        // position, so it continues a grouped skip in progress.
        if (!this.editing) {
            long longValue;
            Long l = this.pendingTarget;
            if (l != null) {
                longValue = l.longValue();
            } else {
                longValue = this.horloge.position();
            }
            this.target = longValue < 0 ? 0L : longValue;
        }
        this.editing = true;
        // The step grows while the key is held down
        long step = keyEvent.getRepeatCount() < 4 ? 10000 : keyEvent.getRepeatCount() < 12 ? 30000 : keyEvent.getRepeatCount() < 25 ? 60000 : 300000;
        if (keyCode == 21) {
            step = -step;
        }
        long newTarget = MathUtils.clamp(this.target + step, 0L, this.horloge.duree());
        this.target = newTarget;
        this.onPreview.invoke(Long.valueOf(newTarget));
        refresh();
        this.onInteraction.invoke();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        if (keyCode != 66) {
            switch (keyCode) {
                case 21:
                case 22:
                case 23:
                    break;
                default:
                    return super.onKeyUp(keyCode, keyEvent);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.getClass();
        if (!isEnabled() || !canSeek() || getWidth() <= 0) {
            return super.onTouchEvent(motionEvent);
        }
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != 0) {
            if (actionMasked == 1) {
                commit();
                performClick();
                return true;
            }
            if (actionMasked != 2) {
                if (actionMasked != 3) {
                    return true;
                }
                cancelPreview();
                return true;
            }
        }
        // Down or move: the preview follows the finger
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops a parent such as a scroll container from taking the gesture while the finger
            // drags.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        float x = motionEvent.getX() - getPaddingLeft();
        int trackWidth = (getWidth() - getPaddingLeft()) - getPaddingRight();
        // For example, width 1000 with 20 px padding on each side and x = 500 gives 480 / 960 =
        // 0.5. With a duration of 3600000 ms, the target is 1800000 ms. The minimum width of 1
        // avoids dividing by zero.
        float fraction = MathUtils.clamp(x / (trackWidth < 1 ? 1 : trackWidth), 0.0f, 1.0f);
        long newTarget = MathUtils.clamp((long) (this.horloge.duree() * fraction), 0L, this.horloge.duree());
        this.target = newTarget;
        this.editing = true;
        this.onPreview.invoke(Long.valueOf(newTarget));
        refresh();
        this.onInteraction.invoke();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * A duration of 0 or less clears both bars. Otherwise the values are scaled to 0–1000. For
     * example, a shown position of 900000 out of 3600000 gives 250. The secondary bar uses the
     * clock's tampon value the same way. The multiply is done in long before the division.
     */
    public final void refresh() {
        Long valueOf;
        long duree = this.horloge.duree();
        if (duree <= 0) {
            valueOf = null;
        } else {
            valueOf = Long.valueOf(duree);
        }
        long longValue = valueOf != null ? valueOf.longValue() : 0L;
        if (longValue <= 0) {
            setProgress(0);
            setSecondaryProgress(0);
            return;
        }
        setProgress((int) ((MathUtils.clamp(shownPosition(), 0L, longValue) * SCALE) / longValue));
        setSecondaryProgress((int) ((MathUtils.clamp(this.horloge.tampon(), 0L, longValue) * SCALE) / longValue));
    }

    /**
     * Refreshes right away. Setting null goes back to showing the clock position, unless an edit
     * is in progress.
     */
    public final void setPendingTarget(Long l) {
        this.pendingTarget = l;
        refresh();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
