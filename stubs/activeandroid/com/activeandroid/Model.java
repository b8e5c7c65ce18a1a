// Replacement for ActiveAndroid (never released outside snapshots): the base of a stored row.
// Fields marked @Column are its columns; a field of another model's type holds that row's Id.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.query.Select;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private Long mId;
    /** The columns as last read from or written to the database. */
    final Map<String, String> stored = new HashMap<>();

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final synchronized Long save() {
        TableInfo table = TableInfo.of(getClass());
        ContentValues values = table.toValues(this);
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow("\"" + table.name + "\"", null, values);
            TableInfo.cache(this);
        } else {
            ActiveAndroid.getDatabase().update("\"" + table.name + "\"", values, "Id = ?", new String[]{String.valueOf(mId)});
        }
        table.wrote(this, values);
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.getDatabase().delete("\"" + TableInfo.of(getClass()).name + "\"", "Id = ?", new String[]{String.valueOf(mId)});
            TableInfo.uncache(this);
            mId = null;
        }
    }

    /** The rows of type whose column foreignKey points at this row. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where("\"" + TableInfo.of(type).name + "\"." + foreignKey + " = ?", mId).execute();
    }

    static <T extends Model> T load(Class<T> type, long id) {
        Model model = TableInfo.cached(type, id);
        return model != null ? type.cast(model) : new Select().from(type).where("Id = ?", id).<T>executeSingle();
    }
}
