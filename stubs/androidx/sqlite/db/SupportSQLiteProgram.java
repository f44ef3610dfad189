// Stand-in for androidx.sqlite's SupportSQLiteProgram, which no registry here serves: a statement
// whose arguments are bound by 1-based index.
package androidx.sqlite.db;

import java.io.Closeable;

public interface SupportSQLiteProgram extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(byte[] value, int index);
}
