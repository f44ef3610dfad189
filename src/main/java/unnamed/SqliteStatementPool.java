/*
 * Reusable SupportSQLiteQuery that records bind arguments and replays them onto a real program.
 * Values sit in parallel arrays indexed from 1, and bindTypes records for each index which array
 * holds its value. obtain takes a pooled instance from a TreeMap keyed by capacity or creates one,
 * and release puts it back, trimming the pool when it grows large. An instance must not be used
 * after release, since obtain can hand it to another caller.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class SqliteStatementPool implements SupportSQLiteQuery, SupportSQLiteProgram {

    /**
     * Number of indices bindTo replays, set by obtain; it can be smaller than capacity when a
     * larger pooled instance is reused.
     */
    public int bindCount;
    public volatile String sql;
    public final int[] bindTypes;
    public final long[] longArgs;
    public final double[] doubleArgs;
    public final String[] stringArgs;
    public final byte[][] blobArgs;
    /**
     * Size the arrays were built for and the key this instance is pooled under; each array has
     * capacity + 1 slots because slot 0 is never used.
     */
    public final int capacity;

    public SqliteStatementPool(int i) {
        this.capacity = i;
        int i2 = i + 1;
        this.bindTypes = new int[i2];
        this.longArgs = new long[i2];
        this.doubleArgs = new double[i2];
        this.stringArgs = new String[i2];
        this.blobArgs = new byte[i2][];
    }

    @Override
    public final void bindBlob(byte[] bytes, int i) {
        // Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob, matching the switch in
        // bindTo; unlike the other bind methods, bindBlob takes the bytes before the index.
        this.bindTypes[i] = 5;
        this.blobArgs[i] = bytes;
    }

    /**
     * Does nothing; only release returns the instance to the pool.
     */
    @Override
    public final void close() {
    }

    @Override
    public final void bindString(int i, String value) {
        this.bindTypes[i] = 4;
        this.stringArgs[i] = value;
    }

    @Override
    public final void bindNull(int i) {
        this.bindTypes[i] = 1;
    }

    @Override
    public final void bindDouble(int i, double d) {
        this.bindTypes[i] = 3;
        this.doubleArgs[i] = d;
    }

    @Override
    public final String getSql() {
        String value = sql;
        if (value == null) {
            ErreurImpossible.throwIllegalState("Required value was null.");
            return null;
        }
        return value;
    }

    @Override
    public final void bindTo(SupportSQLiteProgram program) {
        int i = this.bindCount;
        // A bindCount below 1 binds nothing.
        if (1 > i) {
            return;
        }
        int i2 = 1;
        while (true) {
            int i3 = i2 + 1;
            // An index whose type is still 0 matches no case and is left unbound on the target
            // program.
            switch (this.bindTypes[i2]) {
                case 1:
                    program.bindNull(i2);
                    break;
                case 2:
                    program.bindLong(i2, this.longArgs[i2]);
                    break;
                case 3:
                    program.bindDouble(i2, this.doubleArgs[i2]);
                    break;
                case 4:
                    String value = this.stringArgs[i2];
                    // A string slot typed 4 but holding null stops binding here, so later indices
                    // are not bound either; the blob case below works the same way.
                    if (value == null) {
                        ErreurImpossible.throwIllegalState("Required value was null.");
                        return;
                    }
                    program.bindString(i2, value);
                    break;
                case 5:
                    byte[] bytes = this.blobArgs[i2];
                    if (bytes == null) {
                        ErreurImpossible.throwIllegalState("Required value was null.");
                        return;
                    }
                    program.bindBlob(bytes, i2);
                    break;
            }
            // Indices 1 through bindCount are bound inclusive: bindCount 3 binds 1, 2 and 3.
            if (i2 == i) {
                return;
            } else {
                i2 = i3;
            }
        }
    }

    @Override
    public final void bindLong(int i, long j) {
        this.bindTypes[i] = 2;
        this.longArgs[i] = j;
    }

    public static final SqliteStatementPool obtain(int i, String value) {
        TreeMap treeMap = pool;
        synchronized (treeMap) {
            // ceilingEntry picks the smallest pooled capacity of at least i, so a request for 3
            // can reuse an instance built for 5 but never one built for 2.
            Map.Entry ceilingEntry = treeMap.ceilingEntry(i);
            if (ceilingEntry != null) {
                // Removing the entry before returning gives the caller sole use of the instance
                // until release.
                treeMap.remove(ceilingEntry.getKey());
                SqliteStatementPool sqliteStatementPool = (SqliteStatementPool) ceilingEntry.getValue();
                sqliteStatementPool.getClass();
                // Bind arrays are not cleared on reuse, so types and values from the previous use
                // stay in place for any index not bound again.
                sqliteStatementPool.sql = value;
                sqliteStatementPool.bindCount = i;
                return sqliteStatementPool;
            }
        }
        // With nothing large enough pooled, a new instance is built with capacity exactly i.
        SqliteStatementPool sqliteStatementPool2 = new SqliteStatementPool(i);
        sqliteStatementPool2.sql = value;
        sqliteStatementPool2.bindCount = i;
        return sqliteStatementPool2;
    }

    public final void release() {
        TreeMap treeMap = pool;
        synchronized (treeMap) {
            // Keyed by capacity, so releasing an instance whose capacity is already pooled
            // replaces that entry.
            treeMap.put(this.capacity, this);
            // Once the pool grows past 15 entries, drop the largest ones until 10 remain
            if (treeMap.size() > 15) {
                int size = treeMap.size() - 10;
                Iterator iterator = treeMap.descendingKeySet().iterator();
                iterator.getClass();
                while (true) {
                    // Post-decrement counting removes exactly size entries: with 16 pooled, the 6
                    // largest capacities go and 10 remain.
                    int remaining = size - 1;
                    if (size <= 0) {
                        break;
                    }
                    iterator.next();
                    iterator.remove();
                    size = remaining;
                }
            }
        }
    }

    /**
     * Shared by all instances; obtain and release synchronize on it.
     */
    public static final TreeMap pool = new TreeMap<>();
}
