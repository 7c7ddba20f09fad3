package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LitePal ORM's base model (the library is not served), over
 * android.database.sqlite. A model's table is named after its class and has a column for each of
 * its fields; the field "id" is the row id. Values always go in as parameters.
 */
public class DataSupport {

    /**
     * Inserts this object as a new row and sets its id.
     */
    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columns(getClass())) {
                if (field.getName().equals("id")) {
                    idField = field;
                } else {
                    Object value = field.get(this);
                    values.put(quote(field.getName()), value == null ? null : value.toString());
                }
            }
            long id = database(getClass()).insert(quote(table(getClass())), null, values);
            if (id == -1) {
                return false;
            }
            if (idField != null) {
                idField.setLong(this, id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every row of the model's table, in the order they were saved.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        Cursor cursor = database(modelClass).query(quote(table(modelClass)), null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field field : columns(modelClass)) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    if (field.getType() == long.class) {
                        field.setLong(model, cursor.getLong(column));
                    } else if (field.getType() == int.class) {
                        field.setInt(model, cursor.getInt(column));
                    } else {
                        field.set(model, cursor.getString(column));
                    }
                }
                list.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        ContentValues quoted = new ContentValues();
        for (String key : values.keySet()) {
            quoted.put(quote(key), values.getAsString(key));
        }
        return database(modelClass).update(quote(table(modelClass)), quoted, "id = ?", new String[]{String.valueOf(id)});
    }

    public static int delete(Class<?> modelClass, long id) {
        return database(modelClass).delete(quote(table(modelClass)), "id = ?", new String[]{String.valueOf(id)});
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * Column names such as "when" and "index" are SQL keywords, so every name is quoted.
     */
    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The database with the model's table in it.
     */
    private static SQLiteDatabase database(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(table(modelClass)) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            if (!field.getName().equals("id")) {
                boolean number = field.getType() == int.class || field.getType() == long.class;
                sql.append(", ").append(quote(field.getName())).append(number ? " INTEGER" : " TEXT");
            }
        }
        SQLiteDatabase db = LitePalApplication.getDatabase();
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
