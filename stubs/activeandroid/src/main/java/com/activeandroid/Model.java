// A small stand-in for the ActiveAndroid ORM (not served by any registry), written from the project's calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named by the subclass's {@link Table}; its {@link Column} fields are the
 * other columns. mId is the row id: null until the row is first saved or when it was not loaded.
 */
public abstract class Model {
    private Long mId;

    /**
     * Inserts the row, or updates it when it already has an id. Returns the row id, or -1 when the
     * insert fails or the update finds no row.
     */
    public final Long save() {
        Table table = getClass().getAnnotation(Table.class);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else {
                    // A Model-typed field is stored as its text here; ActiveAndroid stores the
                    // related row's id.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            long id = ActiveAndroid.getDatabase().insert(table.name(), null, values);
            // ActiveAndroid keeps even a failed insert's -1 in mId; here mId stays null.
            if (id != -1) {
                mId = id;
            }
            return id;
        }
        int rows = ActiveAndroid.getDatabase().update(table.name(), values, table.id() + " = ?",
                new String[]{String.valueOf(mId)});
        // ActiveAndroid returns mId here even when no row was updated.
        return rows > 0 ? mId : -1L;
    }

    /**
     * Fills this model from the cursor's current row; com.activeandroid.query.From calls it
     * reflectively so that loading adds no public member.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(getClass().getAnnotation(Table.class).id()));
        for (Field field : columns(getClass())) {
            int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(i)) {
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(i));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(i));
            } else if (type == short.class || type == Short.class) {
                field.set(this, cursor.getShort(i));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(i) != 0);
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(i));
            } else if (type == double.class || type == Double.class) {
                field.set(this, cursor.getDouble(i));
            } else if (type == byte[].class) {
                field.set(this, cursor.getBlob(i));
            } else if (type.isEnum()) {
                field.set(this, Enum.valueOf((Class) type, cursor.getString(i)));
            } else {
                field.set(this, cursor.getString(i));
            }
        }
    }

    /**
     * The {@link Column} fields of the model class and of its superclasses below Model.
     */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
