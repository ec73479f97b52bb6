// A small stand-in for the ActiveAndroid ORM (not served by any registry), written from the project's calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The query on one model's table. where() clauses join with AND and their arguments are bound in
 * order, with their own types (a boolean binds as 1 or 0).
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        if (clause != null && !clause.trim().isEmpty()) {
            if (mWhere.length() > 0) {
                mWhere.append(" AND ");
            }
            mWhere.append('(').append(clause).append(')');
        }
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        Collections.addAll(mArgs, args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /**
     * The loaded rows of a Select; a Delete removes its rows and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            try (SQLiteStatement statement = statement("DELETE")) {
                statement.executeUpdateDelete();
            }
            // ActiveAndroid's own From returns null after a delete; this stub returns a new empty
            // list instead, so callers here never see null.
            return new ArrayList<>();
        }
        final List<Object> args = new ArrayList<>(mArgs);
        StringBuilder sql = sql("SELECT *");
        if (mOrderBy != null && !mOrderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ?");
            args.add(mLimit);
        }
        List<T> models = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(
                (db, driver, editTable, query) -> new SQLiteCursor(driver, editTable, bind(query, args)),
                sql.toString(), null, null)) {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method load = Model.class.getDeclaredMethod("loadFromCursor", Cursor.class);
            load.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                load.invoke(model, cursor);
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + mType.getName(), e);
        }
        return models;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        try (SQLiteStatement statement = statement("SELECT COUNT(*)")) {
            return (int) statement.simpleQueryForLong();
        }
    }

    private StringBuilder sql(String head) {
        StringBuilder sql = new StringBuilder(head).append(" FROM ")
                .append(mType.getAnnotation(Table.class).name());
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        return sql;
    }

    private SQLiteStatement statement(String head) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        return bind(db.compileStatement(sql(head).toString()), mArgs);
    }

    private static <P extends SQLiteProgram> P bind(P program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args.get(i));
        }
        return program;
    }
}
