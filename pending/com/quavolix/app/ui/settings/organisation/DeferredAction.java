/*
 * Wraps a click on a country tile as a deferred call into PagePaysAGarder. The kind byte picks
 * which static handler runs when invoke is called, and the handler's return value is passed back
 * unchanged.
 */
package com.quavolix.app.ui.settings.organisation;

import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {
    // 0 selects toutGarderTuile, any other value toggleTuile.
    public final byte kind;
    public final PagePaysAGarder page;
    public final PagePaysAGarder.Tuile tuile;

    public DeferredAction(PagePaysAGarder page, PagePaysAGarder.Tuile tuile, byte kind) {
        this.kind = kind;
        this.page = page;
        this.tuile = tuile;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PagePaysAGarder.toutGarderTuile(this.page, this.tuile);
            default:
                return PagePaysAGarder.toggleTuile(this.page, this.tuile);
        }
    }
}
