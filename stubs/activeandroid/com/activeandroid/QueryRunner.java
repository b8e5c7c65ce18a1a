// Replacement for ActiveAndroid (never released outside snapshots): hands the query package what
// it needs of the package-private parts.
package com.activeandroid;

import android.database.Cursor;

public final class QueryRunner {

    public static String tableName(Class<? extends Model> type) {
        return TableInfo.of(type).name;
    }

    public static Cursor query(String sql, Object[] args) {
        return ActiveAndroid.rawQuery(sql, args);
    }

    public static void exec(String sql, Object[] args) {
        ActiveAndroid.execSQL(sql, args);
    }

    public static Model load(Class<? extends Model> type, Cursor cursor) {
        return TableInfo.of(type).load(cursor);
    }
}
