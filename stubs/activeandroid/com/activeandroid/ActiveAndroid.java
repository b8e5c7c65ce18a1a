// Replacement for ActiveAndroid (never released outside snapshots): a small ORM on Android's
// SQLite. initialize() opens the database named by the manifest meta-data AA_DB_NAME and creates a
// table for each model listed in AA_MODELS (comma-separated class names), with foreign keys on.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context context) {
        Bundle meta;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final List<TableInfo> tables = new ArrayList<>();
        // Only the models named in AA_MODELS get tables here; ActiveAndroid itself scans the app's
        // classes for Model subclasses when that key is missing.
        for (String name : meta.getString("AA_MODELS", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    tables.add(TableInfo.of(Class.forName(name.trim(), false, context.getClassLoader()).asSubclass(Model.class)));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("AA_MODELS names an unknown class: " + name, e);
                }
            }
        }
        if (database != null) {
            database.close();
        }
        TableInfo.clearCache();
        database = new SQLiteOpenHelper(context, meta.getString("AA_DB_NAME", "Application.db"), null, meta.getInt("AA_DB_VERSION", 1)) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                create(db, tables);
            }

            // An upgrade here calls create again; ActiveAndroid instead runs the SQL migration
            // scripts in the app's assets.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                create(db, tables);
            }
        }.getWritableDatabase();
    }

    private static void create(SQLiteDatabase db, List<TableInfo> tables) {
        for (TableInfo table : tables) {
            for (String sql : table.createSql()) {
                db.execSQL(sql);
            }
        }
    }

    static SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }

    /**
     * Runs a query with its arguments bound; a null argument becomes SQL NULL.
     */
    static Cursor rawQuery(String sql, Object[] args) {
        List<String> bound = new ArrayList<>();
        return getDatabase().rawQuery(bind(sql, args, bound), bound.toArray(new String[bound.size()]));
    }

    static void execSQL(String sql, Object[] args) {
        List<String> bound = new ArrayList<>();
        getDatabase().execSQL(bind(sql, args, bound), bound.toArray());
    }

    private static String bind(String sql, Object[] args, List<String> bound) {
        StringBuilder out = new StringBuilder();
        int arg = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?' && args != null && arg < args.length) {
                Object value = TableInfo.toSql(args[arg++]);
                if (value == null) {
                    out.append("NULL");
                    continue;
                }
                bound.add(String.valueOf(value));
            }
            out.append(c);
        }
        return out.toString();
    }
}
