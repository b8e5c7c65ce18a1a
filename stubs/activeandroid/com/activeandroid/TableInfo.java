// Replacement for ActiveAndroid (never released outside snapshots): a model class's table and
// columns, read from @Table and @Column, and the cache that gives one object per row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableInfo {
    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    /**
     * Entries are weak references, so a row object that nothing holds may be dropped;
     * ActiveAndroid keeps its entities in an LRU cache instead.
     */
    private static final Map<String, WeakReference<Model>> CACHE = new HashMap<>();

    final Class<? extends Model> type;
    final String name;
    final Map<String, Field> columns = new HashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        this.name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    List<String> createSql() {
        List<String> sql = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + name + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Field field = entry.getValue();
            Column column = field.getAnnotation(Column.class);
            Class<?> fieldType = field.getType();
            create.append(", \"").append(entry.getKey()).append("\" ");
            if (fieldType == String.class) {
                create.append("TEXT");
            } else if (fieldType == Double.class || fieldType == Float.class) {
                create.append("REAL");
            } else {
                create.append("INTEGER");
            }
            if (column.unique()) {
                create.append(" UNIQUE");
            }
            if (Model.class.isAssignableFrom(fieldType)) {
                create.append(" REFERENCES \"").append(of(fieldType.asSubclass(Model.class)).name)
                        .append("\"(Id) ON DELETE ").append(column.onDelete().sql)
                        .append(" ON UPDATE ").append(column.onUpdate().sql);
            }
            if (column.index()) {
                sql.add("CREATE INDEX IF NOT EXISTS \"index_" + name + "_" + entry.getKey() + "\" ON \"" + name + "\" (\"" + entry.getKey() + "\")");
            }
        }
        sql.add(0, create.append(")").toString());
        return sql;
    }

    /** A Java value as SQLite stores it. */
    static Object toSql(Object value) {
        if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                Object value = toSql(entry.getValue().get(model));
                String key = entry.getKey();
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof Long) {
                    values.put(key, (Long) value);
                } else if (value instanceof Integer) {
                    values.put(key, (Integer) value);
                } else if (value instanceof Double) {
                    values.put(key, (Double) value);
                } else if (value instanceof Float) {
                    values.put(key, (Float) value);
                } else {
                    values.put(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * The row under the cursor, as the one object kept for it. A kept object takes from the
     * database only the columns changed there since it last read or wrote them, re-read under its
     * lock, so values it was given and has not saved yet are not lost.
     */
    Model load(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        Model model = cached(type, id);
        try {
            if (model == null) {
                model = type.newInstance();
                model.setId(id);
                synchronized (model) {
                    read(model, cursor, true);
                }
                cache(model);
                return model;
            }
            // ActiveAndroid refills a cached object from the query's own cursor, overwriting every
            // field; here the row is read again and only the columns changed since the last read
            // or write are taken.
            synchronized (model) {
                Cursor row = ActiveAndroid.rawQuery("SELECT * FROM \"" + name + "\" WHERE Id = ?", new Object[]{id});
                try {
                    if (row.moveToFirst()) {
                        read(model, row, false);
                    }
                } finally {
                    row.close();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }

    private void read(Model model, Cursor cursor, boolean all) throws ReflectiveOperationException {
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            int index = cursor.getColumnIndex(entry.getKey());
            String stored = index >= 0 ? cursor.getString(index) : null;
            if (!all && equal(stored, model.stored.get(entry.getKey()))) {
                continue;
            }
            model.stored.put(entry.getKey(), stored);
            Field field = entry.getValue();
            Class<?> fieldType = field.getType();
            // Enum fields get null here, whereas ActiveAndroid reads an enum from its stored name.
            Object value = null;
            if (index >= 0 && !cursor.isNull(index)) {
                if (fieldType == String.class) {
                    value = cursor.getString(index);
                } else if (fieldType == Integer.class) {
                    value = cursor.getInt(index);
                } else if (fieldType == Long.class) {
                    value = cursor.getLong(index);
                } else if (fieldType == Double.class) {
                    value = cursor.getDouble(index);
                } else if (fieldType == Float.class) {
                    value = cursor.getFloat(index);
                } else if (fieldType == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (fieldType == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (Model.class.isAssignableFrom(fieldType)) {
                    value = Model.load(fieldType.asSubclass(Model.class), cursor.getLong(index));
                }
            }
            field.set(model, value);
        }
    }

    /** What a save wrote, as the database gives it back. */
    void wrote(Model model, ContentValues values) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            model.stored.put(key, value == null ? null : String.valueOf(value));
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static synchronized Model cached(Class<?> type, long id) {
        WeakReference<Model> ref = CACHE.get(type.getName() + "#" + id);
        return ref != null ? ref.get() : null;
    }

    static synchronized void cache(Model model) {
        CACHE.put(model.getClass().getName() + "#" + model.getId(), new WeakReference<>(model));
    }

    static synchronized void uncache(Model model) {
        CACHE.remove(model.getClass().getName() + "#" + model.getId());
    }

    static synchronized void clearCache() {
        CACHE.clear();
    }
}
