/*
 * A transaction's action handed to the search base's write runner (kind 1); the database it
 * receives is not used.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.recherche.BaseAndroid;

public final class TransactionRunner implements Function1<Object, Object> {
    public final Function0<?> action;
    public final byte kind;

    public TransactionRunner(Function0<?> action, byte kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object database) {
        return BaseAndroid.executerTransaction(action, (SQLiteDatabase) database);
    }
}
