// Replaces the LitePal ORM (not on Maven Central): models stored in SQLite, a table per model class.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Columns are the model's int/long/boolean/float/double/String fields (static and transient ones
 * skipped) plus the primary key `id`. A List field of models is one-to-many: the rows of the
 * element's table carry `<owner class>_id`, set when the owner is saved.
 */
public final class LitePal {
    private static Context context;
    private static SQLiteDatabase db;
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    private LitePal() {
    }

    /** Opens the database of this context from the next use on. */
    public static synchronized void initialize(Context ctx) {
        context = ctx;
        db = null;
        COLUMNS.clear();
    }

    public static <T> List<T> findAll(Class<T> type, boolean isEager, long... ids) {
        if (ids.length == 0) {
            return query(type, null, null, isEager);
        }
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        String marks = String.join(",", Collections.nCopies(ids.length, "?"));
        return query(type, "id in (" + marks + ")", args, isEager);
    }

    /** Deletes the row and the rows of its one-to-many lists; returns the number deleted. */
    public static int delete(Class<?> type, long id) {
        String[] args = {String.valueOf(id)};
        int count = 0;
        for (Field list : associations(type)) {
            count += db().delete(table(elementType(list)), foreignKey(type) + " = ?", args);
        }
        return count + db().delete(table(type), "id = ?", args);
    }

    /** {@code conditions[0]} is the WHERE clause with ? marks, the rest are its values. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    static synchronized SQLiteDatabase db() {
        if (db == null) {
            // The file name is fixed here, and no version is kept. LitePal takes the database name
            // and version from litepal.xml.
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return db;
    }

    static <T> List<T> query(Class<T> type, String selection, String[] args, boolean isEager) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db().query(table(type), null, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = type.getDeclaredConstructor().newInstance();
                setId(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    if (!cursor.isNull(index)) {
                        field.set(model, read(cursor, index, field.getType()));
                    }
                }
                result.add(model);
            }
            if (isEager) {
                for (T model : result) {
                    String[] ownerId = {String.valueOf(getId(model))};
                    for (Field list : associations(type)) {
                        list.set(model, query(elementType(list), foreignKey(type) + " = ?", ownerId, false));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Updates the model's row, or inserts one and stores the new id; its lists are saved too. */
    public static void save(LitePalSupport model) {
        Class<?> type = model.getClass();
        String table = table(type);
        try {
            ContentValues values = new ContentValues();
            for (Field field : columns(type)) {
                Object value = field.get(model);
                values.put(field.getName(), value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value == null ? null : value.toString());
            }
            long id = getId(model);
            if (id <= 0 || db().update(table, values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
                if (id > 0) {
                    values.put("id", id);
                }
                setId(model, db().insertOrThrow(table, null, values));
            }
            for (Field list : associations(type)) {
                List<?> items = (List<?>) list.get(model);
                if (items == null) {
                    continue;
                }
                Class<?> itemType = elementType(list);
                for (Object item : items) {
                    save((LitePalSupport) item);
                    ContentValues owner = new ContentValues();
                    owner.put(foreignKey(type), getId(model));
                    db().update(table(itemType), owner, "id = ?", new String[]{String.valueOf(getId(item))});
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        return cursor.getString(index);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        return type == float.class || type == Float.class || type == double.class || type == Double.class ? "REAL" : "INTEGER";
    }

    /**
     * Only these field types become columns in this stub. LitePal also maps fields such as short,
     * char and java.util.Date, which are left out of the table here.
     */
    private static final List<Class<?>> COLUMN_TYPES = Arrays.asList(int.class, Integer.class, long.class, Long.class,
            boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class, String.class);

    /** The table name; creates the table, or adds columns it lacks, on first use. */
    static synchronized String table(Class<?> type) {
        String table = type.getSimpleName().toLowerCase(Locale.ROOT);
        if (!COLUMNS.containsKey(table)) {
            // Columns are only ever added, on first use in a process, and never dropped or
            // retyped. LitePal instead updates the schema of the classes listed in litepal.xml
            // when the configured version rises.
            db().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> existing = new HashSet<>();
            try (Cursor cursor = db().rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase(Locale.ROOT));
                }
            }
            COLUMNS.put(table, existing);
            for (Field field : columns(type)) {
                addColumn(table, field.getName(), sqlType(field.getType()));
            }
        }
        return table;
    }

    private static synchronized void addColumn(String table, String column, String sqlType) {
        if (COLUMNS.get(table).add(column.toLowerCase(Locale.ROOT))) {
            db().execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + sqlType);
        }
    }

    /** The owner's key column in the tables of its lists' elements, added where missing. */
    private static String foreignKey(Class<?> owner) {
        String column = owner.getSimpleName().toLowerCase(Locale.ROOT) + "_id";
        for (Field list : associations(owner)) {
            addColumn(table(elementType(list)), column, "INTEGER");
        }
        return column;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.getName().equals("id")) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Field field : fields(type)) {
            if (COLUMN_TYPES.contains(field.getType())) {
                columns.add(field);
            }
        }
        return columns;
    }

    private static List<Field> associations(Class<?> type) {
        List<Field> lists = new ArrayList<>();
        for (Field field : fields(type)) {
            if (List.class.isAssignableFrom(field.getType()) && field.getGenericType() instanceof ParameterizedType
                    && LitePalSupport.class.isAssignableFrom(elementType(field))) {
                lists.add(field);
            }
        }
        return lists;
    }

    private static Class<?> elementType(Field list) {
        Object arg = ((ParameterizedType) list.getGenericType()).getActualTypeArguments()[0];
        return arg instanceof Class ? (Class<?>) arg : Object.class;
    }

    private static Field idField(Class<?> type) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(type.getName() + ".id");
    }

    static long getId(Object model) {
        try {
            return ((Number) idField(model.getClass()).get(model)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setId(Object model, long id) throws ReflectiveOperationException {
        Field field = idField(model.getClass());
        field.set(model, field.getType() == int.class || field.getType() == Integer.class ? (Object) (int) id : (Object) id);
    }
}
