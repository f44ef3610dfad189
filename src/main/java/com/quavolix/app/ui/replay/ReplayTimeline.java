/*
 * A seek bar for replay playback that works in milliseconds through callbacks supplying the total,
 * available and current position, scaled onto a 0..1000 progress range. Touch drags and D-pad keys
 * enter an editing state in which a target position is previewed through onPreview without
 * seeking; OK, Enter or lifting the touch commits it through onCommit, while losing focus or
 * cancelPreview drops it and previews the real position again. Every target is clamped to
 * 0..min(available, total), and onInteraction fires after each change. Outside editing, progress
 * is recomputed from the position callbacks only in refresh.
 */
package com.quavolix.app.ui.replay;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.quavolix.app.i18n.Tr;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.MathUtils;
import unnamed.TimelineFocusListener;

public final class ReplayTimeline extends SeekBar {
    /**
     * True while a previewed target is pending; refresh leaves the progress untouched in that
     * state.
     */
    private boolean editing;
    private final Function0 availableMs;
    private final Function0 onInteraction;
    private final Function1 onPreview;
    private final Function1 onCommit;
    private final Function0 positionMs;
    private final Function0 totalMs;
    /**
     * Pending seek position in milliseconds, meaningful only while editing.
     */
    private long target;

    public ReplayTimeline(Context context, Function0 totalMs, Function0 availableMs, Function0 positionMs, Function1 onPreview, Function1 onCommit, Function0 onInteraction) {
        super(context);
        context.getClass();
        totalMs.getClass();
        availableMs.getClass();
        positionMs.getClass();
        onPreview.getClass();
        onCommit.getClass();
        onInteraction.getClass();
        this.totalMs = totalMs;
        this.availableMs = availableMs;
        this.positionMs = positionMs;
        this.onPreview = onPreview;
        this.onCommit = onCommit;
        this.onInteraction = onInteraction;
        setId(View.generateViewId());
        // Progress is per mille of the total: progress 250 with a total of 7,200,000 ms maps to
        // 1,800,000 ms.
        setMax(1000);
        setFocusable(true);
        setContentDescription(Tr.INSTANCE.t("Position dans le programme. Gauche ou droite pour déplacer, OK pour valider, Retour pour annuler."));
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code (fromUser false), as in refresh and previewBy, is ignored
                // here so it never starts an edit.
                if (!fromUser || !canSeek()) {
                    return;
                }
                editing = true;
                // Multiplying before dividing keeps precision in whole milliseconds, and the
                // result is then clamped to the available range.
                target = clamp((((Number) ReplayTimeline.this.totalMs.invoke()).longValue() * progress) / getMax());
                ReplayTimeline.this.onPreview.invoke(target);
                ReplayTimeline.this.onInteraction.invoke();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A drag starts from the real playback position, raised to 0 if negative.
                target = ((Number) ReplayTimeline.this.positionMs.invoke()).longValue();
                if (target < 0) {
                    target = 0L;
                }
                editing = true;
                ReplayTimeline.this.onInteraction.invoke();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                commit();
            }
        });
        setOnFocusChangeListener(new TimelineFocusListener(this, (byte) 20));
    }

    public static void handleFocusChange(ReplayTimeline replayTimeline, View view, boolean hasFocus) {
        applyFocusChange(replayTimeline, view, hasFocus);
    }

    private static final void applyFocusChange(ReplayTimeline replayTimeline, View view, boolean hasFocus) {
        // Losing focus cancels any pending preview; focus also sets opacity to 1.0 when focused
        // and 0.75 otherwise.
        if (!hasFocus) {
            replayTimeline.cancelPreview();
        }
        replayTimeline.setAlpha(hasFocus ? 1.0f : 0.75f);
        replayTimeline.onInteraction.invoke();
    }

    private final boolean canSeek() {
        return ((Number) this.totalMs.invoke()).longValue() > 0;
    }

    // Keeps a position within what is already available, never past the total.
    private final long clamp(long position) {
        long available = ((Number) this.availableMs.invoke()).longValue();
        long total = ((Number) this.totalMs.invoke()).longValue();
        // The upper bound is available clamped to 0..total, with a negative total treated as 0;
        // for example available 90,000 and total 60,000 allow at most 60,000, and a position of -5
        // becomes 0.
        return MathUtils.clamp(position, 0L, MathUtils.clamp(available, 0L, total >= 0L ? total : 0L));
    }

    /**
     * Returns whether there was an edit to cancel; progress is recomputed from the real position,
     * and that position, floored at 0, is previewed again.
     */
    public final boolean cancelPreview() {
        if (!this.editing) {
            return false;
        }
        this.editing = false;
        refresh();
        long position = ((Number) this.positionMs.invoke()).longValue();
        this.onPreview.invoke(position < 0 ? 0L : position);
        this.onInteraction.invoke();
        return true;
    }

    public final void commit() {
        // The target is clamped again at commit time because the available range comes from a
        // callback and can differ from when it was previewed; editing is cleared even when nothing
        // was committed.
        if (this.editing && canSeek()) {
            this.onCommit.invoke(Long.valueOf(clamp(this.target)));
        }
        this.editing = false;
        refresh();
        this.onInteraction.invoke();
    }

    public final boolean getEditing() {
        return this.editing;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        // 21 and 22 are KeyEvent's D-pad left and right codes; they are consumed even when seeking
        // is impossible, so the default SeekBar handling never sees them. Steps are 10,000 ms, or
        // 60,000 ms from the tenth repeat onward.
        if (keyCode == 21 || keyCode == 22) {
            if (!canSeek()) {
                return true;
            }
            // Larger steps once the key has been held down for a while.
            previewBy(keyCode == 21 ? -(keyEvent.getRepeatCount() >= 10 ? 60000L : 10000L) : keyEvent.getRepeatCount() >= 10 ? 60000L : 10000L);
            return true;
        }
        // 23 and 66 are D-pad center and Enter; only the first press commits, and repeats from
        // holding the key are swallowed.
        if (keyCode == 23 || keyCode == 66) {
            if (keyEvent.getRepeatCount() == 0) {
                commit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        keyEvent.getClass();
        // Key-up for the same four keys is consumed too, matching onKeyDown, so the base class
        // never handles only half of a press.
        if (keyCode != 21 && keyCode != 22 && keyCode != 23 && keyCode != 66) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * Returns the new target, or the raw current position when seeking is off. The first step of
     * an edit starts from the playback position and later steps add onto the pending target, so
     * two right presses from 30,000 ms preview 40,000 and then 50,000 if the available range
     * allows.
     */
    public final long previewBy(long deltaMs) {
        if (!canSeek()) {
            return ((Number) this.positionMs.invoke()).longValue();
        }
        if (!this.editing) {
            this.target = ((Number) this.positionMs.invoke()).longValue();
            if (this.target < 0) {
                this.target = 0L;
            }
        }
        this.editing = true;
        long clamped = clamp(this.target + deltaMs);
        this.target = clamped;
        // The total is positive here because canSeek was checked above; progress is target * 1000
        // / total, so 50,000 of 200,000 gives 250.
        setProgress((int) ((clamped * getMax()) / ((Number) this.totalMs.invoke()).longValue()));
        this.onPreview.invoke(Long.valueOf(clamped));
        this.onInteraction.invoke();
        return clamped;
    }

    public final void refresh() {
        // A zero or negative total disables the bar and ends any edit.
        setEnabled(canSeek());
        if (!isEnabled()) {
            this.editing = false;
        }
        if (this.editing) {
            return;
        }
        long total = ((Number) this.totalMs.invoke()).longValue();
        // Outside editing, the position is clamped to 0..total before scaling, so a position past
        // the end shows as full progress (1000).
        setProgress(total <= 0 ? 0 : (int) ((MathUtils.clamp(((Number) this.positionMs.invoke()).longValue(), 0L, total) * getMax()) / total));
    }
}
