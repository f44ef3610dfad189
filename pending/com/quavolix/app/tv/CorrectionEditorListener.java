/*
 * Keyboard action listener for the correction field. It forwards each editor action, along with
 * the stored field, correction and ContextHolder, to a static validation method of
 * CrayonChaine.Correction chosen by kind.
 */
package com.quavolix.app.tv;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.ContextHolder;

/**
 * Écouteur d'action clavier du champ de correction : selon son type, il
 * délègue à l'une des deux validations de {@link CrayonChaine.Correction}.
 */
public final class CorrectionEditorListener implements TextView.OnEditorActionListener {
    public final byte kind;
    public final EditText editText;
    public final CrayonChaine.Correction correction;
    public final ContextHolder callback;

    public CorrectionEditorListener(EditText editText, CrayonChaine.Correction correction, ContextHolder context, byte kind) {
        this.kind = kind;
        this.editText = editText;
        this.correction = correction;
        this.callback = context;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent event) {
        // Kind 0 goes to validerParToucheEntree and any other value goes to validerParTouche. The
        // returned boolean tells Android whether the action was handled.
        switch (this.kind) {
            case 0:
                return CrayonChaine.Correction.validerParToucheEntree(this.editText, this.correction, this.callback, textView, i, event);
            default:
                return CrayonChaine.Correction.validerParTouche(this.editText, this.correction, this.callback, textView, i, event);
        }
    }
}
