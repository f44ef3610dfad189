/*
 * Tracks the state of each step of a backup or restore and renders it as text. The
 * ProgressReporter callbacks and failRunning() update the states and details maps, then call
 * onChange. text() walks the steps list in its given order and produces one line per step through
 * describeStep(). A step that was never reported reads as PENDING. Every method that reads or
 * changes the maps is synchronized on the instance, so a worker can report progress while another
 * thread calls text().
 */
package com.quavolix.app.backup;

import com.quavolix.app.i18n.Tr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.ErreurImpossible;
import unnamed.MeasureFunction;
import unnamed.ThemeColors;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import unnamed.CollectionUtils;
import unnamed.EnumEntriesFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.StringUtils;

public final class BackupProgress implements ProgressReporter {

    public enum Step {
        CONFIG("Lecture de la configuration"),
        SHEETS("Fiches films et séries"),
        SAVE_APP("Enregistrement dans quavoLix"),
        SAVE_TV("Copie sur la TV (Documents/quavoLix)"),
        ANDROID("Demande à Android (sauvegarde Google)"),
        FIND_USB("Recherche de la clé USB"),
        WRITE_USB("Écriture sur la clé USB"),
        READ_FILE("Lecture du fichier"),
        CHECK("Vérification du fichier"),
        APPLY("Remise des fournisseurs et des réglages");

        private final String fr;

        Step(String fr) {
            this.fr = fr;
        }

        public final String getFr() {
            return this.fr;
        }

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
    }

    public enum State {
        PENDING,
        RUNNING,
        DONE,
        FAILED;

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
    }

    private final List<Step> steps;
    private final Function0 onChange;
    private final HashMap<Step, State> states;
    private final HashMap<Step, String> details;

    public BackupProgress(List<? extends Step> steps, Function0 onChange) {
        this.steps = (List<Step>) steps;
        this.onChange = onChange;
        this.states = new HashMap<>();
        this.details = new HashMap<>();
    }

    /**
     * When bit 2 of i is set, the passed onChange is ignored and a no-op callback is used in its
     * place.
     */
    public /* synthetic */ BackupProgress(List steps, Function0 onChange, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(steps, (i & 2) != 0 ? (Function0) BackupProgress::_init_$lambda$0 : onChange);
    }

    private static final Unit _init_$lambda$0() {
        return Unit.INSTANCE;
    }

    public static CharSequence lineOf(BackupProgress progress, Step step) {
        return text$lambda$4(progress, step);
    }

    public static Unit noChange() {
        return _init_$lambda$0();
    }

    @Override
    public synchronized void running(Step step) {
        this.states.put(step, State.RUNNING);
        // Starting a step drops any earlier detail, so a rerun step does not keep old text.
        this.details.remove(step);
        changed();
    }

    @Override
    public synchronized void done(Step step, String detail) {
        this.states.put(step, State.DONE);
        // A detail is kept only when it is non-null and StringUtils.isBlank rejects it; otherwise any earlier
        // detail is removed.
        if (detail != null && !StringUtils.isBlank(detail)) {
            this.details.put(step, detail);
        } else {
            this.details.remove(step);
        }
        changed();
    }

    @Override
    public synchronized void failed(Step step, String reason) {
        this.states.put(step, State.FAILED);
        // The reason is stored as given; a null reason leaves the line without a detail suffix.
        this.details.put(step, reason);
        changed();
    }

    /**
     * Only the first RUNNING step, in the order of steps, is marked as failed. If no step is
     * running, nothing changes and onChange is not called.
     */
    public final synchronized void failRunning(String reason) {
        Step unfinished = null;
        Iterator it = this.steps.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object element = it.next();
            if (state((Step) element) == State.RUNNING) {
                unfinished = (Step) element;
                break;
            }
        }
        Step step = unfinished;
        if (step != null) {
            this.states.put(step, State.FAILED);
            this.details.put(step, reason);
            changed();
        }
    }

    public final synchronized State state(Step step) {
        State it = this.states.get(step);
        return it == null ? State.PENDING : it;
    }

    public final synchronized String text() {
        // Steps are rendered in list order and separated by newlines.
        return CollectionUtils.joinToString(this.steps, "\n", null, null, new MeasureFunction(this, (byte) 5), 30);
    }

    private final CharSequence describeStep(Step step) {
        State state = state(step);
        String symbol;
        switch (state) {
            case PENDING:
                symbol = "○";
                break;
            case RUNNING:
                symbol = "⏳";
                break;
            case DONE:
                symbol = "✓";
                break;
            case FAILED:
                symbol = "✗";
                break;
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
        String label = Tr.INSTANCE.t(step.getFr());
        String detail = this.details.get(step);
        // Labels are the French step names passed through Tr. For example, CHECK in the DONE state
        // with detail "3 Mo" renders as "✓ Vérification du fichier : 3 Mo".
        return ThemeColors.concat(symbol, " ", label, detail != null ? " : ".concat(detail) : "");
    }

    private final void changed() {
        // Callers hold the instance lock here, so onChange runs while that lock is held.
        this.onChange.invoke();
    }

    private static final CharSequence text$lambda$4(BackupProgress this$0, Step it) {
        return this$0.describeStep(it);
    }
}
