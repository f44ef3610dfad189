/*
 * The default way a search base runs its writes (kind 0): straight on the given database.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.recherche.BaseAndroid;

public final class DatabaseRunner implements Function1<Object, Object> {
    public final SQLiteDatabase database;
    public final byte kind;

    public DatabaseRunner(SQLiteDatabase database, byte kind) {
        this.database = database;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object action) {
        return BaseAndroid.executer((Function1) action, database);
    }
}
