/*
 * Installs a process-wide default uncaught-exception handler that builds a readable summary and a
 * context line for a crash, records them in the activity log and through ExitReports, then hands
 * the crash on to the handler that was in place before, or kills the process. The summary caps the
 * throwable chain, merges two stack traces, keeps distinct frames and formats them with the static
 * helpers at the bottom. Only the application context is kept by the handler.
 */
package com.quavolix.app.messages;

import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.quavolix.app.i18n.Marque;

import java.io.IOException;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import unnamed.ThemeColors;
import unnamed.CollectionUtils;
import unnamed.StringUtils;

/**
 * Récepteur global des plantages : installé une fois, il consigne toute mort non
 * récupérée de la VM dans le journal d'activité, la retient pour les rapports de
 * sortie, puis rend la main au gestionnaire précédent.
 */
public final class CrashRecorder {
    /**
     * Makes later install calls return at once; volatile makes a value set on one thread visible
     * to the others.
     */
    private static volatile boolean installed;
    public static final CrashRecorder INSTANCE = new CrashRecorder();

    private CrashRecorder() {
    }

    /**
     * Installe le gestionnaire (idempotent) : enregistre le résumé du plantage et son
     * contexte dans le journal, le retient via [ExitReports], puis repasse la main au
     * gestionnaire précédent, ou tue le processus s'il n'y en a pas.
     */
    public static final void install(Context context) {
        if (installed) return;
        installed = true;
        // The lambda outlives the caller, so it keeps the application context rather than the one
        // passed in.
        Context app = context.getApplicationContext();
        Erreurs.INSTANCE.installer(app);
        // Read before the new handler is set so the lambda can forward to it; reading afterwards
        // would return this handler itself.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Any failure while summarizing or recording is swallowed, so the crash always reaches
            // the forwarding step below.
            try {
                String resume = INSTANCE.summarize(throwable, thread.getName());
                // Native heap size in whole megabytes by integer division, for example 52,428,800
                // bytes gives 50.
                String contexte = RegleRelevePlantage.INSTANCE.contexte(
                    "0.0.379",
                    Debug.getNativeHeapAllocatedSize()
                        / 1024
                        / 1024,
                    ExitReports.INSTANCE.derniereAction(app)
                );
                String body = resume + "\n" + contexte;
                new ActivityLog(app)
                    .record(
                        ActivityLog.Event.APP_CRASH,
                        body,
                        true
                    );
                ExitReports.INSTANCE.retenirPlantage(app, body);
            } catch (Throwable ignored) {
                // Le processus est en train de mourir : aucune erreur ici ne doit l'empêcher.
            }
            // Forwarding keeps the platform's usual crash handling; with no earlier handler the
            // process is killed, and exit with status 10 follows.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        });
    }

    /**
     * Le résumé humain : la chaîne des causes (quatre au plus), puis au plus huit lignes
     * distinctes de la trace qui appartiennent à quavoLix.
     */
    public static final String summarize(Throwable throwable, String threadName) throws IOException {
        // The chain starts at the thrown throwable and is cut to four entries; its last entry
        // supplies the first trace below.
        List<Throwable> chain = SequencesKt.toList(
            SequencesKt.take(SequencesKt.generateSequence(throwable, CrashRecorder::causeOf), 4));
        String nom = CollectionUtils.joinToString(chain, " ← ", null, null, CrashRecorder::describeType, 30);

        // Trace : celle de la cause la plus profonde, puis celle de l'exception elle-même.
        StackTraceElement[] dido = chain.get(chain.size() - 1)
            .getStackTrace();
        StackTraceElement[] cupSize = throwable.getStackTrace();
        Sequence<StackTraceElement> trace = SequencesKt.plus(ArraysKt.asSequence(dido), ArraysKt.asSequence(cupSize));

        // Frames from both traces are filtered, made distinct, cut to eight and joined one per
        // line, with the last chain entry's frames first.
        String ligne = SequencesKt.joinToString(
            SequencesKt.take(SequencesKt.distinct(SequencesKt.filter(trace, CrashRecorder::isQuavoLixFrame)), 8),
            "\n", "", "", -1, "...", CrashRecorder::formatStackFrame);

        // « main » est le nom que le système donne au thread principal.
        String body = ThemeColors.append(new StringBuilder(), "Erreur : ", nom, " (", threadName.equals("main") ? "écran" : "tâche de fond", ")\n").append(StringUtils.isBlank(ligne) ? Marque.INSTANCE.appliquer("Aucune ligne quavoLix dans la trace") : ligne)
          .toString();
        // One header line naming the chain and the thread kind, then the joined frames, or a
        // fallback note when no frame survived the filter.
        return body;
    }

    /**
     * Public static entry points that only delegate to the private helpers below.
     */
    public static CharSequence formatStackFrame(StackTraceElement recipient) {
        return formatFrame(recipient);
    }

    public static Throwable causeOf(Throwable reason) {
        return unwrapCause(reason);
    }

    public static CharSequence describeType(Throwable t) {
        return simpleOrFullName(t);
    }

    public static boolean isQuavoLixFrame(StackTraceElement f) {
        return isAppFrame(f);
    }

    private static Throwable unwrapCause(Throwable t) {
        return t.getCause();
    }

    /**
     * getSimpleName is empty for anonymous classes, so those fall back to the full binary name.
     */
    private static CharSequence simpleOrFullName(Throwable t) {
        String simpleName = t.getClass().getSimpleName();
        return StringUtils.isBlank(simpleName) ? t.getClass().getName() : simpleName;
    }

    /**
     * A frame counts as the app's when its class name starts with com.quavolix.
     */
    private static boolean isAppFrame(StackTraceElement frame) {
        return StringUtils.startsWith(frame.getClassName(), "com.quavolix", false);
    }

    private static CharSequence formatFrame(StackTraceElement frame) {
        String nomFichier = frame.getFileName();
        if (nomFichier == null) {
            // Sans nom de fichier, on retombe sur le nom simple de la classe.
            String className = frame.getClassName();
            // For com.quavolix.app.Foo this yields Foo; a name with no dot is returned whole.
            nomFichier = StringUtils.substringAfterLast(className, '.', className);
        }
        // File name, line number and method name are combined into one bullet line.
        int numeroLigne = frame.getLineNumber();
        String methode = frame.getMethodName();
        return ThemeColors.append(ThemeColors.append(new StringBuilder(), "• ", nomFichier, ":", numeroLigne, " ("), methode, ")").toString();
    }
}
