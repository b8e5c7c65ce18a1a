// Replacement for ActiveAndroid (never released outside snapshots): the rest of a SELECT; values
// given with the conditions are bound as arguments.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a SELECT over one model's table with joins, ANDed conditions, order and limit, then binds
 * the collected arguments in call order. Each result row becomes a model through the shared row
 * cache.
 */
public final class From<T extends Model> {
    private final Class<T> type;
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String where;
    private String orderBy;
    private String limit;

    From(Class<T> type) {
        this.type = type;
    }

    public From<T> innerJoin(Class<? extends Model> table) {
        joins.append(" INNER JOIN \"").append(QueryRunner.tableName(table)).append("\"");
        return this;
    }

    public From<T> on(String condition) {
        joins.append(" ON ").append(condition);
        return this;
    }

    public From<T> where(String clause, Object... values) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        args.addAll(Arrays.asList(values));
        return this;
    }

    public From<T> orderBy(String order) {
        orderBy = order;
        return this;
    }

    public <R extends T> List<R> execute() {
        String table = "\"" + QueryRunner.tableName(type) + "\"";
        String sql = "SELECT " + table + ".* FROM " + table + joins
                + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
        List<R> rows = new ArrayList<>();
        Cursor cursor = QueryRunner.query(sql, args.toArray());
        try {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                R row = (R) QueryRunner.load(type, cursor);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <R extends T> R executeSingle() {
        limit = "1";
        List<R> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
