// A small stand-in for the ActiveAndroid ORM (not served by any registry), written from the project's calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database named by the application's meta-data AA_DB_NAME (version AA_DB_VERSION) and
 * makes one table per class named in AA_MODELS (comma-separated), as ActiveAndroid reads them.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Each call opens the database anew, so a fresh application (a new test) gets its own.
     */
    public static void initialize(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (meta == null) {
            meta = new Bundle();
        }
        final List<Class<?>> models = new ArrayList<>();
        // Tables come only from AA_MODELS in this stub, so without it no table is made, whereas
        // ActiveAndroid then scans the application's classes for Model subclasses.
        for (String name : meta.getString("AA_MODELS", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    models.add(Class.forName(name.trim()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("AA_MODELS names a missing class: " + name, e);
                }
            }
        }
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = new SQLiteOpenHelper(context, meta.getString("AA_DB_NAME", "Application.db"), null,
                meta.getInt("AA_DB_VERSION", 1)) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, models);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade here only creates missing tables; ActiveAndroid runs the SQL
                // migration scripts from the app's assets instead.
                createTables(db, models);
            }
        };
        sDatabase = sHelper.getWritableDatabase();
    }

    private static void createTables(SQLiteDatabase db, List<Class<?>> models) {
        for (Class<?> model : models) {
            Table table = model.getAnnotation(Table.class);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name())
                    .append(" (").append(table.id()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.columns(model)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name())
                        .append(' ').append(sqlType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return type == byte[].class ? "BLOB" : "TEXT";
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }
}
