/*
 * Runs one of two maintenance jobs against the event store's SQLite database, each inside its own
 * transaction. kind 0 reads per-source dropped-event counts into a DroppedEventsReport. Any other
 * kind counts events older than the store's maximum age as dropped, then deletes them.
 * setTransactionSuccessful is reached only if every step succeeds, so endTransaction in finally
 * commits or rolls back to match.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public final class EventDatabaseTask implements DatabaseCall {
    public final byte kind;
    public final EventStore store;

    public EventDatabaseTask(EventStore eventStore, byte kind) {
        this.kind = kind;
        this.store = eventStore;
    }

    @Override // unnamed.DatabaseCall
    public final Object execute() {
        switch (this.kind) {
            case 0: {
                EventStore store = this.store;
                int defaultCode = DroppedEventsReport.DEFAULT_CODE;
                // The builder starts with an empty namespace and entry list and no window or
                // totals, and is handed to the row callback together with the map.
                ReportBuilder builder = new ReportBuilder();
                builder.window = null;
                builder.entries = new ArrayList<>();
                builder.totals = null;
                builder.namespace = "";
                HashMap hashMap = new HashMap<>();
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                DroppedEventsReport report;
                try {
                    String[] strArr = new String[0];
                    // readCursor receives the query cursor and the callback, and its result is
                    // returned as the report; the query has no placeholders, hence the empty
                    // argument array.
                    report = (DroppedEventsReport) EventStore.readCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", strArr), new StoreCallback(store, hashMap, builder, (byte) 5));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return report;
            }
            default: {
                EventStore store = this.store;
                // Events older than the configured maximum age are counted as dropped, then deleted
                long cutoff = store.clock.now() - store.config.maxEventAge;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                int deleted;
                try {
                    // One argument array serves both the count query and the delete, so both use
                    // the same cutoff. With now 1,000,000 and max age 600,000 the cutoff is
                    // 400,000: an event at 399,999 is removed, while one at exactly 400,000 stays
                    // because the test is strictly less than.
                    String[] args = {String.valueOf(cutoff)};
                    Cursor rawQuery = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args);
                    try {
                        while (rawQuery.moveToNext()) {
                            // Column 0 is the group's count and column 1 its transport name,
                            // giving one recordDropped call per transport.
                            store.recordDropped(rawQuery.getInt(0), DropReason.MESSAGE_TOO_OLD, rawQuery.getString(1));
                        }
                    } finally {
                        rawQuery.close();
                    }
                    // If this delete throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the deletion back.
                    deleted = database.delete("events", "timestamp_ms < ?", args);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Returns the row count that delete reported, boxed as an Integer.
                return deleted;
            }
        }
    }
}
