/*
 * Deferred action run through Function0.invoke, whose behaviour depends on which constructor
 * built it. The first constructor sets kind 0 and stores an EditText and a ContextHolder for
 * validerSaisie. The second sets kind 1 and stores a Context and a String for
 * guideApresEnregistrement.
 */
package com.quavolix.app.tv;

import android.content.Context;
import android.widget.EditText;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import unnamed.ContextHolder;

/// Action différée liée à la correction d'une chaîne : selon son type, elle
/// valide la saisie ou traite le guide après l'enregistrement.
public final class CorrectionTask implements Function0 {
    public final byte kind;
    public final CrayonChaine.Correction correction;
    /**
     * This holds an EditText for kind 0 and a Context for kind 1, and the casts in invoke rely on
     * that pairing.
     */
    public final Object target;
    /**
     * This holds a ContextHolder for kind 0 and the guide String for kind 1.
     */
    public final Serializable payload;

    public CorrectionTask(EditText editText, CrayonChaine.Correction correction, ContextHolder context) {
        this.kind = (byte)0;
        this.target = editText;
        this.correction = correction;
        this.payload = context;
    }

    @Override
    public final Object invoke() {
        // The delegated call's result is returned unchanged as the action's result.
        switch (this.kind) {
            case 0: {
                EditText editText = (EditText)this.target;
                CrayonChaine.Correction correction = this.correction;
                ContextHolder callback = (ContextHolder)this.payload;
                return CrayonChaine.Correction.validerSaisie(editText, correction, callback);
            }
            default: {
                CrayonChaine.Correction correction = this.correction;
                Context context = (Context)this.target;
                String guidePair = (String)this.payload;
                return CrayonChaine.Correction.guideApresEnregistrement(correction, context, guidePair);
            }
        }
    }
    public CorrectionTask(CrayonChaine.Correction correction, Context context, String guidePair)  {
        this.kind = (byte)1;
        this.correction = correction;
        this.target = context;
        this.payload = guidePair;
    }
}
