// Stand-in for androidx.sqlite's SupportSQLiteDatabase, which no registry here serves: the open
// database handed to schema callbacks (none of its members is called here).
package androidx.sqlite.db;

public interface SupportSQLiteDatabase {
}
