/*
 * Dialog button listener bound to one reminder and context. Type 0 forwards the click to
 * Reminders.onWatchClicked and every other type to Reminders.onIgnoreClicked, passing the dialog
 * and clicked button index on unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.quavolix.app.reminder.Reminders;

public final class ReminderDialogClickListener implements DialogInterface.OnClickListener {
    public ReminderDialogClickListener(Context context, Reminders.Reminder reminder, byte type) {
        this.type = type;
        this.context = context;
        this.reminder = reminder;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                Reminders.onWatchClicked(this.context, this.reminder, dialogInterface, i);
                break;
            default:
                Reminders.onIgnoreClicked(this.context, this.reminder, dialogInterface, i);
                break;
        }
    }

    /**
     * Fixed per listener, so one instance serves one action; each button needs its own instance.
     */
    public final byte type;
    public final Context context;
    public final Reminders.Reminder reminder;
}
