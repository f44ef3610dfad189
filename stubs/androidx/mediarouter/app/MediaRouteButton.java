/*
 * Stand-in for the androidx MediaRouteButton (androidx.mediarouter is not served here): the button
 * that opens the choice of a TV. A plain clickable view here, as the library's is, so a tap or the
 * OK key reaches performClick; the project's subclass handles the click.
 */
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
        setClickable(true);
    }
}
