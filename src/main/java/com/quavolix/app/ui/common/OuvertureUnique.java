/*
 * Ensures that only one dialog per call site is showing. cle$app derives a key from the call
 * stack. remplacer$app dismisses the dialog stored under that key if it is a different one that is
 * still showing, then records the new dialog. Dialogs are held through weak references in one
 * process-wide static map, so the map never keeps a dialog alive.
 */
package com.quavolix.app.ui.common;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.StringUtils;

public final class OuvertureUnique {
    public static final OuvertureUnique INSTANCE = new OuvertureUnique();
    private static final HashMap<String, WeakReference<Dialog>> ouverts = new HashMap<>();

    private static final boolean remplacer$lambda$1(Map.Entry e) {
        e.getClass();
        Dialog dialog = (Dialog) ((WeakReference) e.getValue()).get();
        // True when the dialog has been collected or is no longer showing, which marks its entry
        // for removal.
        return !(dialog != null && dialog.isShowing());
    }

    private OuvertureUnique() {
    }

    // Clé tirée du premier appelant hors de cette classe et des boutons de dialogue
    public final String cle$app() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        stackTrace.getClass();
        StackTraceElement stackTraceElement = null;
        int length = stackTrace.length;
        int i = 0;
        while (true) {
            if (i < length) {
                StackTraceElement trace = stackTrace[i];
                String className = trace.getClassName();
                className.getClass();
                // This is a contains test, so frames of OuvertureUniqueKt are skipped as well, and
                // the key names the code that called showUnique, in the form Class:method:line.
                if (!StringUtils.contains(className, "com.quavolix.app.ui.common.OuvertureUnique", false)) {
                    String className2 = trace.getClassName();
                    className2.getClass();
                    if (!StringUtils.contains(className2, "com.quavolix.app.ui.common.DialogButtons", false)) {
                        stackTraceElement = trace;
                        break;
                    }
                }
                i++;
            } else {
                break;
            }
        }
        // With no qualifying frame, every such call shares the key ?.
        return stackTraceElement == null ? "?" : stackTraceElement.getClassName() + ":" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
    }

    public final void remplacer$app(String cle, Dialog dialog) {
        cle.getClass();
        dialog.getClass();
        WeakReference<Dialog> weakReference = ouverts.get(cle);
        Dialog precedent = weakReference != null ? weakReference.get() : null;
        // Registering the same dialog again does not dismiss it; an error from dismiss is ignored
        // and the new entry is still stored.
        if (precedent != null && precedent != dialog && precedent.isShowing()) {
            try {
                precedent.dismiss();
            } catch (Throwable th) {
            }
        }
        ouverts.put(cle, new WeakReference<>(dialog));
        // Au-delà de 64 entrées, on oublie les dialogues fermés ou disparus
        if (ouverts.size() > 64) {
            Iterable entrees = ouverts.entrySet();
            entrees.getClass();
            Iterator it = entrees.iterator();
            while (it.hasNext()) {
                if (remplacer$lambda$1((Map.Entry) it.next())) {
                    it.remove();
                }
            }
        }
    }
}
