/*
 * Turns touch events into step callbacks for a Looping list. intercepter and toucher share the
 * start point, the last counted point and the sliding flag, so a gesture taken by interception
 * carries on in toucher. Once movement along the chosen axis passes the system touch slop, each
 * full step travelled calls surPas with a signed count, and the remainder carries over. A release
 * without sliding is passed to surToucher with its coordinates.
 */
package com.quavolix.app.ui.looping.tactile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * La gestion tactile du Looping : un doigt qui glisse le long de l'axe
 * avance d'un élément par pas parcouru ; un toucher sans glissement est
 * relayé à son relâcher. Logique pure : elle parle par rappels, la vue
 * fait le reste.
 */
public final class DoigtLooping {

    /** L'axe du glissement : vertical ou horizontal. */
    private final boolean vertical;

    /** La longueur d'un pas, relue à chaque usage. */
    private final Function0<? extends Number> pas;
    private final Function1<? super Integer, ?> surPas;
    private final Function2<? super Float, ? super Float, ?> surToucher;

    /** Le seuil du toucher : au-delà, le geste est un glissement. */
    private final float seuil;

    private float depart;
    private float dernier;

    private boolean glissement;

    public DoigtLooping(Context contexte, boolean vertical, Function0<? extends Number> pas,
                        Function1<? super Integer, ?> surPas, Function2<? super Float, ? super Float, ?> surToucher) {
        this.vertical = vertical;
        this.pas = pas;
        this.surPas = surPas;
        this.surToucher = surToucher;
        // The scaled touch slop is in pixels for this display, the same unit as the event
        // coordinates.
        this.seuil = ViewConfiguration.get(contexte).getScaledTouchSlop();
    }

    /**
     * L'interception tactile : au-delà du seuil, le geste n'est plus un
     * toucher et la vue le prend.
     */
    public boolean intercepter(MotionEvent event) {
        // Both entry points reset on ACTION_DOWN, so whichever sees the gesture first starts it
        // from a clean state.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> commencer(event);
            case MotionEvent.ACTION_MOVE -> {
                if (!glissement
                        && RegleDoigt.INSTANCE.glisse(coordonnee(event) - depart, seuil)) {
                    // au-delà du seuil : le geste devient un glissement.
                    glissement = true;
                    // Steps are counted from where the slide was detected, not from the first
                    // touch, so the slop distance never counts as travel.
                    dernier = coordonnee(event);
                }
            }
            default -> {
            }
        }
        // Returning true once sliding has begun lets the view take the rest of the gesture.
        return glissement;
    }

    /** Le toucher de la vue : glissement par pas, ou toucher simple au relâcher. */
    public boolean toucher(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> commencer(event);
            case MotionEvent.ACTION_MOVE -> bouger(event);
            case MotionEvent.ACTION_UP -> {
                if (!glissement) {
                    // A release after a slide reports nothing, and either way the flag is cleared
                    // for the next gesture.
                    surToucher.invoke(event.getX(), event.getY());
                }
                glissement = false;
            }
            case MotionEvent.ACTION_CANCEL -> glissement = false;
            default -> {
            }
        }
        // Always returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    private void commencer(MotionEvent event) {
        depart = dernier = coordonnee(event);
        glissement = false;
    }

    private void bouger(MotionEvent event) {
        float position = coordonnee(event);
        if (!glissement) {
            if (RegleDoigt.INSTANCE.glisse(position - depart, seuil)) {
                // au-delà du seuil : le geste devient un glissement.
                glissement = true;
                dernier = position;
            }
            return;
        }
        // With a step of 100, dernier at 500 and position 730, RegleDoigt gives −2. dernier
        // becomes 700, and the 30 left over counts toward the next step.
        int entrees = RegleDoigt.INSTANCE.elements(position - dernier, ((Number) pas.invoke()).floatValue());
        if (entrees != 0) {
            dernier -= entrees * ((Number) pas.invoke()).floatValue();
            surPas.invoke(entrees);
        }
    }

    private float coordonnee(MotionEvent event) {
        return vertical ? event.getY() : event.getX();
    }
}
