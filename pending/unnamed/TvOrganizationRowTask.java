/*
 * Binds a TvOrganizationPage and one of its rows to one of nine row callbacks. invoke switches on
 * the byte id fixed at construction, passes the page and the row to the chosen callback, and
 * returns its result. Ids 0 to 7 run the matching rowMenuLambda in TvOrganizationMenusKt.
 */
package unnamed;

import com.quavolix.app.ui.settings.TvOrganizationMenusKt;
import com.quavolix.app.ui.settings.TvOrganizationPage;
import kotlin.jvm.functions.Function0;

// Runs one of the TV organization page's callbacks for a row, chosen by id.
public final class TvOrganizationRowTask implements Function0 {
    public final byte id;
    public final TvOrganizationPage tvOrganizationPage;
    /**
     * Handed to whichever callback runs as its second argument, after the page.
     */
    public final TvOrganizationPage.Row row;

    public TvOrganizationRowTask(TvOrganizationPage tvOrganizationPage, TvOrganizationPage.Row row, byte id) {
        this.id = id;
        this.tvOrganizationPage = tvOrganizationPage;
        this.row = row;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte b = this.id;
        TvOrganizationPage.Row row = this.row;
        TvOrganizationPage tvOrganizationPage = this.tvOrganizationPage;
        switch (b) {
            case 0:
                return TvOrganizationMenusKt.rowMenuLambda0(tvOrganizationPage, row);
            case 1:
                return TvOrganizationMenusKt.rowMenuLambda1(tvOrganizationPage, row);
            case 2:
                return TvOrganizationMenusKt.rowMenuLambda2(tvOrganizationPage, row);
            case 3:
                return TvOrganizationMenusKt.rowMenuLambda3(tvOrganizationPage, row);
            case 4:
                return TvOrganizationMenusKt.rowMenuLambda4(tvOrganizationPage, row);
            case 5:
                return TvOrganizationMenusKt.rowMenuLambda5(tvOrganizationPage, row);
            case 6:
                return TvOrganizationMenusKt.rowMenuLambda6(tvOrganizationPage, row);
            case 7:
                return TvOrganizationMenusKt.rowMenuLambda7(tvOrganizationPage, row);
            // Any id outside 0 to 7, such as 8 or -1, runs the page's own rowLambda.
            default:
                return TvOrganizationPage.rowLambda(tvOrganizationPage, row);
        }
    }
}
