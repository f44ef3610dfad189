// Stand-in for androidx.sqlite's SupportSQLiteQuery, which no registry here serves: SQL text and
// the arguments it binds to a program.
package androidx.sqlite.db;

public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram program);
}
