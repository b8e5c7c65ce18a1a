// Replacement for ActiveAndroid (never released outside snapshots): UPDATE of a model's table,
// values bound as arguments.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds one UPDATE of a model's table, binding values in the order set and where were called.
 */
public final class Update {
    private final Class<? extends Model> type;
    private final List<Object> args = new ArrayList<>();
    private String set;
    private String where;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String clause, Object... values) {
        set = clause;
        args.addAll(Arrays.asList(values));
        return this;
    }

    public Update where(String clause, Object... values) {
        where = clause;
        args.addAll(Arrays.asList(values));
        return this;
    }

    public void execute() {
        QueryRunner.exec("UPDATE \"" + QueryRunner.tableName(type) + "\" SET " + set
                + (where != null ? " WHERE " + where : ""), args.toArray());
    }
}
