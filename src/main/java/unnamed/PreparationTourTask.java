/*
 * Packs the arguments of one of two static calls into a Runnable, with both uses sharing the same
 * seven fields. The WorkDatabase constructor sets kind 1, and run passes the fields to
 * WorkerUpdater.c. The SuiviPreparation constructor sets kind 0, and run passes them to
 * TourPreparationGuide.afficher. What each Object field holds depends on kind, so each branch of
 * run casts the fields back to its own types.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkerUpdater;
import androidx.work.impl.model.WorkSpec;

import com.quavolix.app.ui.common.TourPreparationGuide;
import com.quavolix.app.ui.common.SuiviPreparation;

import java.util.List;
import java.util.Set;

public final class PreparationTourTask implements Runnable {
    public final /* synthetic */ byte kind;
    public final /* synthetic */ Object list;
    public final /* synthetic */ Object set;
    public final /* synthetic */ Object spec;
    public final /* synthetic */ Object target;
    public final /* synthetic */ String tag;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ Object secondSpec;

    @Override
    public final void run() {
        // Only kind 1 takes the WorkerUpdater path, and any other value takes the afficher path.
        // The two constructors set kind only to 1 or 0.
        switch (this.kind) {
            case 1:
                WorkDatabase target22 = (WorkDatabase)this.target;
                WorkSpec spec22 = (WorkSpec)this.spec;
                WorkSpec secondSpec22 = (WorkSpec)this.secondSpec;
                boolean flag22 = this.flag;
                List ids = (List)this.list;
                String tag22 = this.tag;
                Set tags = (Set)this.set;
                // The arguments go out in the same order the kind-1 constructor took them, with
                // flag last.
                WorkerUpdater.c(target22, spec22, secondSpec22, ids, tag22, tags, flag22);
                return;

            default:
                SuiviPreparation suiviPreparation = (SuiviPreparation)this.target;
                ContextHolder contextHolder = (ContextHolder)this.spec;
                BoolBox boolBox = (BoolBox)this.list;
                TourPreparationGuide tour = (TourPreparationGuide)this.set;
                ContextHolder contextHolder2 = (ContextHolder)this.secondSpec;
                // tag and flag are read directly, while the other five values are cast back from
                // the shared Object fields.
                TourPreparationGuide.afficher(suiviPreparation, this.tag, contextHolder, this.flag, boolBox, tour, contextHolder2);
        }
    }

    /**
     * The two WorkSpecs go into spec and secondSpec, and the id list goes into list.
     */
    public PreparationTourTask(WorkDatabase workDatabase, WorkSpec workSpec, WorkSpec workSpec2, List list, String tag, Set set, boolean flag) {
        this.kind = 1;
        this.target = workDatabase;
        this.spec = workSpec;
        this.secondSpec = workSpec2;
        this.list = list;
        this.tag = tag;
        this.set = set;
        this.flag = flag;
    }

    /**
     * In this mapping, spec holds the first ContextHolder, secondSpec the second, list the BoolBox
     * and set the tour. This matches the casts in run's default branch.
     */
    public PreparationTourTask(SuiviPreparation suiviPreparation, String tag, ContextHolder contextHolder, boolean flag, BoolBox boolBox, TourPreparationGuide tour, ContextHolder contextHolder2) {
        this.kind = 0;
        this.target = suiviPreparation;
        this.tag = tag;
        this.spec = contextHolder;
        this.flag = flag;
        this.list = boolBox;
        this.set = tour;
        this.secondSpec = contextHolder2;
    }
}
