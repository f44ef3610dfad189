/*
 * Buffers remote-control digit presses in typed and reports through three callbacks: onTyping with
 * the partial entry, onNumber with the committed value, and onPrevious. handle is the only input.
 * handle, cancel and finish all remove the pending commit Runnable before touching the buffer, so
 * a timer left from an earlier digit never commits a later entry.
 */
package com.quavolix.app.ui.tv;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.NumberParser;

/**
 * Saisie d'un numéro de chaîne à la télécommande : les chiffres s'accumulent (affichés suivis
 * de « _ ») et le numéro est validé après une pause de {@link #COMMIT_MS} ou dès
 * {@link #MAX_DIGITS} chiffres. Un 0 en tête, ou la touche de chaîne précédente, revient à la
 * chaîne précédente.
 */
public final class ChannelNumberEntry {
    private final Function1 onTyping;
    private final Function1 onNumber;
    private final Function0 onPrevious;
    private final Handler handler;
    private final StringBuilder typed;
    private final Runnable commit;

    public ChannelNumberEntry(Function1 onTyping, Function1 onNumber, Function0 onPrevious) {
        onTyping.getClass();
        onNumber.getClass();
        onPrevious.getClass();
        this.onTyping = onTyping;
        this.onNumber = onNumber;
        this.onPrevious = onPrevious;
        this.handler = new Handler(Looper.getMainLooper());
        this.typed = new StringBuilder();
        this.commit = () -> commitPending(this);
    }

    public static void commitPending(ChannelNumberEntry channelNumberEntry) {
        finishEntry(channelNumberEntry);
    }

    private static final void finishEntry(ChannelNumberEntry $this) {
        $this.finish();
    }

    /**
     * Parses the buffer in base 10, then clears it; an empty buffer parses to null and nothing is
     * reported. For example, typed "12" gives onNumber(12).
     */
    private final void finish() {
        handler.removeCallbacks(commit);
        Integer num = NumberParser.toIntOrNull(10, typed.toString());
        StringBuilder sb = typed;
        sb.getClass();
        sb.setLength(0);
        if (num != null && num.intValue() > 0) onNumber.invoke(num);
    }

    /** 229 : KEYCODE_LAST_CHANNEL. */
    private final boolean isOurKey(int code) {
        return code == 229 || Companion.digitOf$app(code) != null;
    }

    /**
     * Drops the buffer and the pending commit without reporting anything.
     */
    public final void cancel() {
        handler.removeCallbacks(commit);
        StringBuilder sb = typed;
        sb.getClass();
        sb.setLength(0);
    }

    public final boolean handle(KeyEvent event) {
        event.getClass();
        // For events other than ACTION_DOWN (0), nothing happens, but true is returned for keys
        // this class owns, so their key-up is consumed along with the key-down.
        if (event.getAction() != 0) return isOurKey(event.getKeyCode());
        if (event.getKeyCode() == 229) {
            // Cancelling first drops any half-typed number so it cannot be committed after the
            // jump back.
            cancel();
            onPrevious.invoke();
            return true;
        }
        Integer digit = Companion.digitOf$app(event.getKeyCode());
        if (digit == null) return false;
        int digit2 = digit.intValue();
        // Les répétitions d'une touche maintenue sont avalées.
        if (event.getRepeatCount() > 0) return true;
        if (typed.length() == 0 && digit2 == 0) {
            // Un 0 en tête revient à la chaîne précédente.
            onPrevious.invoke();
            return true;
        }
        typed.append(digit2);
        handler.removeCallbacks(commit);
        // Four digits, the value of MAX_DIGITS, commit at once: 1, 2, 3, 4 reports 1234 without
        // waiting.
        if (typed.length() >= 4) {
            finish();
            return true;
        }
        // After 1 then 2 the callback receives "12_"; the 1500 ms timer restarts with every digit.
        onTyping.invoke(((Object) typed) + "_");
        handler.postDelayed(commit, COMMIT_MS);
        return true;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * KEYCODE_0..9 are 7..16 and KEYCODE_NUMPAD_0..9 are 144..153, so code 12 gives 5 and 147
         * gives 3; any other code gives null.
         */
        public final Integer digitOf$app(int code) {
            if (7 <= code && code < 17) {
                return Integer.valueOf(code - 7);
            }
            if (144 <= code && code < 154) {
                return Integer.valueOf(code - 144);
            }
            return null;
        }
    }

    public static final int MAX_DIGITS = 4;
    public static final long COMMIT_MS = 1500;
    public static final Companion Companion = new Companion(null);
}
