// Stand-in for the host platform's database access (kd.bos): ids of new rows come from the store.
package kd.bos.db;

import standin.Store;

public final class DB {
    private DB() {
    }

    public static long genLongId(String tableName) {
        return Store.get().newId();
    }
}
