/*
 * Maps annotated entity classes to SQLite tables by reflection and converts between entities and
 * rows. columnsOf builds each class's column list once and caches it; ensureTable turns that list
 * into CREATE TABLE, ALTER TABLE ADD COLUMN and CREATE INDEX statements; putValue and readValue
 * convert single values in each direction. The column cache, constructor cache, createdTables and
 * createdIn are static, shared by all threads and guarded by the PersistenceHelper.class monitor.
 * Code that builds SQL should get the table name from getTableName, which creates the table on
 * first use. Reads go through fromCursorAll, then readRow, then readValue, and finish with the
 * entity's buildSubFields.
 */
package com.brinotro.xdddev.jia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.entity.AbstractEntity;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps entities to tables. The table is named by the class's @Table (or the nearest superclass's)
 * and has the row id column "identity" plus one column per @Column field, inherited ones
 * included, named after the field in snake_case (createAt is create_at).
 *
 * Column types: String TEXT; int, long, short, byte INTEGER; boolean INTEGER 0/1; float, double
 * REAL; Calendar and Date INTEGER milliseconds; enums TEXT by name; byte[] BLOB. Null objects are
 * stored as NULL and read back as null; a NULL read into a primitive leaves its default.
 *
 * Tables are created when a class is first used, so any entity works without being registered,
 * and columns a class has but its existing table lacks are added.
 */
public class PersistenceHelper {

    private static final String TAG = "PersistenceHelper";

    public static final String IDENTITY = "identity";

    /** Columns that get an index, when a table has them. */
    private static final String[] INDEXED_COLUMNS = { "id", "store_id" };

    /**
     * Kind codes come from kindOf and drive the sqlType, putValue and readValue switches. A new
     * kind needs a branch in all three, or putValue and readValue reach their default and throw.
     * KIND_CHAR is stored as one-character TEXT.
     */
    private static final int KIND_STRING = 1;
    private static final int KIND_INT = 2;
    private static final int KIND_LONG = 3;
    private static final int KIND_SHORT = 4;
    private static final int KIND_BYTE = 5;
    private static final int KIND_BOOLEAN = 6;
    private static final int KIND_FLOAT = 7;
    private static final int KIND_DOUBLE = 8;
    private static final int KIND_CALENDAR = 9;
    private static final int KIND_DATE = 10;
    private static final int KIND_ENUM = 11;
    private static final int KIND_BYTES = 12;
    private static final int KIND_CHAR = 13;

    /**
     * One mapped field, with its snake_case column name and kind resolved once, so reads and
     * writes do no per-row name conversion or type checks.
     */
    private static final class ColumnField {
        final Field field;
        final String name;
        final int kind;

        ColumnField(Field field, String name, int kind) {
            this.field = field;
            this.name = name;
            this.kind = kind;
        }
    }

    /**
     * Filled by columnsOf and never evicted, so each class is reflected over only once per
     * process.
     */
    private static final Map<Class<?>, ColumnField[]> columnsByClass = new HashMap<Class<?>, ColumnField[]>();

    /**
     * The no-argument constructor of each entity class read back from rows, made accessible once
     * by newInstance.
     */
    private static final Map<Class<?>, Constructor<?>> constructors = new HashMap<Class<?>, Constructor<?>>();

    /** Classes whose table is known to exist in createdIn. */
    private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    /**
     * The database createdTables describes. ensureTable clears the set when XddApp.database is a
     * different object, so a replaced database gets its tables created again.
     */
    private static SQLiteDatabase createdIn;

    private PersistenceHelper() {
    }

    /**
     * The table of the class, created first if this is the class's first use on the current
     * database, so the name can go straight into SQL.
     */
    public static String getTableName(Class<?> c) {
        // tableNameOf throws IllegalArgumentException for a class with no @Table anywhere in its
        // hierarchy, before any SQL runs.
        String table = tableNameOf(c);
        ensureTable(c, table);
        return table;
    }

    /**
     * Field name to column name: userTime is user_time, wxUnionID is wx_union_id.
     */
    public static String toColumnName(String fieldName) {
        StringBuilder sb = new StringBuilder(fieldName.length() + 4);
        int n = fieldName.length();
        for (int i = 0; i < n; i++) {
            char ch = fieldName.charAt(i);
            if (Character.isUpperCase(ch)) {
                // Checking the last appended character keeps an underscore already in the name
                // from being doubled, so my_Field becomes my_field. The i > 0 check keeps a
                // leading capital from producing a leading '_'.
                if (i > 0 && sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                    char prev = fieldName.charAt(i - 1);
                    // For HTMLParser, P follows the capital L and is followed by lowercase a, so
                    // it starts a word and the result is html_parser.
                    boolean wordStart = Character.isLowerCase(prev) || Character.isDigit(prev)
                            || (Character.isUpperCase(prev) && i + 1 < n && Character.isLowerCase(fieldName.charAt(i + 1)));
                    if (wordStart) {
                        sb.append('_');
                    }
                }
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The column values of the entity, without identity.
     */
    public static ContentValues toContentValues(AbstractEntity entity) {
        // The map does not go through ensureTable, so callers must already have the table name
        // from getTableName. field.get boxes primitive fields, which putValue's casts rely on.
        ContentValues values = new ContentValues();
        for (ColumnField col : columnsOf(entity.getClass())) {
            Object v;
            try {
                v = col.field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            putValue(values, col, v);
        }
        return values;
    }

    /**
     * A value as a selection argument, in the form its column stores it: booleans as 1/0,
     * Calendar and Date as milliseconds, enums by name. Null stays null.
     */
    public static String toSqlArg(Object v) {
        // The form is chosen from the runtime type of the value, not from a field kind. A
        // Character or a number falls through to String.valueOf, which matches how those columns
        // are stored.
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Calendar) {
            return String.valueOf(((Calendar) v).getTimeInMillis());
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return String.valueOf(v);
    }

    /**
     * Every row of the cursor from its current position on, in order. The cursor is not closed.
     */
    public static <T extends AbstractEntity> List<T> fromCursorAll(Class<T> c, Cursor cursor) {
        // Math.max keeps a negative count from becoming a negative initial capacity, which
        // ArrayList rejects.
        List<T> list = new ArrayList<T>(Math.max(cursor.getCount(), 0));
        ColumnField[] cols = columnsOf(c);
        int[] indexes = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Indexes are looked up once per cursor, not per row. A column the query did not
            // select gives -1, and readRow then skips it, so the field keeps its constructor
            // value.
            indexes[i] = cursor.getColumnIndex(cols[i].name);
        }
        int identityIndex = cursor.getColumnIndex(IDENTITY);
        while (cursor.moveToNext()) {
            list.add(readRow(c, cursor, cols, indexes, identityIndex));
        }
        return list;
    }

    private static String tableNameOf(Class<?> c) {
        // The nearest annotated class wins, so a subclass can rename its parent's table with its
        // own @Table.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            Table t = k.getAnnotation(Table.class);
            if (t != null) {
                return t.value();
            }
        }
        throw new IllegalArgumentException(c.getName() + " has no @Table");
    }

    static String quote(String identifier) {
        // Embedded double quotes are doubled, so a"b becomes "a""b" and any name stays a single
        // SQL identifier.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs outside any lock held across database calls: a thread inside a transaction owns the
     * connection, and waiting for it under a lock that thread also needs would deadlock. The DDL
     * is idempotent, so two threads doing it at once is harmless. A class is marked only outside
     * a transaction, because a rolled-back transaction takes the new table with it.
     */
    private static void ensureTable(Class<?> c, String table) {
        // The database is read once, so every statement below and the final marking refer to the
        // same database even if XddApp.database changes meanwhile.
        SQLiteDatabase db = XddApp.database;
        synchronized (PersistenceHelper.class) {
            if (db != createdIn) {
                createdTables.clear();
                createdIn = db;
            }
            if (createdTables.contains(c)) {
                return;
            }
        }

        ColumnField[] cols = columnsOf(c);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (")
                .append(quote(IDENTITY)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnField col : cols) {
            sql.append(", ").append(quote(col.name)).append(' ').append(sqlType(col.kind));
        }
        sql.append(')');
        db.execSQL(sql.toString());

        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        for (ColumnField col : cols) {
            if (!existing.contains(col.name)) {
                try {
                    // A column added this way gets NULL in existing rows, which readValue leaves
                    // as the default on a primitive field.
                    db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(col.name) + " " + sqlType(col.kind));
                    // Recording the new column lets the index loop below see it, so a freshly
                    // added id or store_id column is indexed in the same pass.
                    existing.add(col.name);
                } catch (SQLException e) {
                    // Another thread added it first.
                    LogUtils.w(TAG, "add column " + table + "." + col.name, e);
                }
            }
        }
        for (String indexed : INDEXED_COLUMNS) {
            if (existing.contains(indexed)) {
                // For table activity, which has an id column, this creates idx_activity_id. IF NOT
                // EXISTS makes repeated runs harmless.
                db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("idx_" + table + "_" + indexed) + " ON " + quote(table)
                        + " (" + quote(indexed) + ")");
            }
        }

        if (!db.inTransaction()) {
            synchronized (PersistenceHelper.class) {
                // If the database was replaced while the DDL ran, the class is not marked as
                // created for the new one.
                if (db == createdIn) {
                    createdTables.add(c);
                }
            }
        }
    }

    /**
     * Being static synchronized, this shares the PersistenceHelper.class monitor with the other
     * locked blocks.
     */
    private static synchronized ColumnField[] columnsOf(Class<?> c) {
        ColumnField[] cols = columnsByClass.get(c);
        if (cols != null) {
            return cols;
        }
        List<Class<?>> chain = new ArrayList<Class<?>>();
        // The chain stops before Object. It is reversed so superclass columns come first, and when
        // two fields map to the same column name, the one declared higher in the hierarchy is
        // kept.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            chain.add(k);
        }
        Collections.reverse(chain);

        List<ColumnField> list = new ArrayList<ColumnField>();
        Set<String> names = new HashSet<String>();
        names.add(IDENTITY);
        for (Class<?> k : chain) {
            // getDeclaredFields gives no guaranteed order, so the order of a class's own columns
            // is not fixed. Reads and writes go by column name, so nothing relies on that order.
            for (Field f : k.getDeclaredFields()) {
                if (f.getAnnotation(Column.class) == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = toColumnName(f.getName());
                if (!names.add(name)) {
                    continue;
                }
                f.setAccessible(true);
                // kindOf throws for an unsupported type before anything is cached, so the class
                // fails again on every use.
                list.add(new ColumnField(f, name, kindOf(f)));
            }
        }
        cols = list.toArray(new ColumnField[list.size()]);
        columnsByClass.put(c, cols);
        return cols;
    }

    private static int kindOf(Field f) {
        Class<?> t = f.getType();
        if (t == String.class) {
            return KIND_STRING;
        } else if (t == int.class || t == Integer.class) {
            return KIND_INT;
        } else if (t == long.class || t == Long.class) {
            return KIND_LONG;
        } else if (t == boolean.class || t == Boolean.class) {
            return KIND_BOOLEAN;
        } else if (t == float.class || t == Float.class) {
            return KIND_FLOAT;
        } else if (t == double.class || t == Double.class) {
            return KIND_DOUBLE;
        } else if (t == short.class || t == Short.class) {
            return KIND_SHORT;
        } else if (t == byte.class || t == Byte.class) {
            return KIND_BYTE;
        } else if (t == char.class || t == Character.class) {
            return KIND_CHAR;
        } else if (Calendar.class.isAssignableFrom(t)) {
            return KIND_CALENDAR;
        } else if (Date.class.isAssignableFrom(t)) {
            return KIND_DATE;
        } else if (t.isEnum()) {
            return KIND_ENUM;
        } else if (t == byte[].class) {
            return KIND_BYTES;
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of "
                + f.getDeclaringClass().getName() + "." + f.getName());
    }

    private static String sqlType(int kind) {
        switch (kind) {
        case KIND_STRING:
        case KIND_ENUM:
        case KIND_CHAR:
            return "TEXT";
        case KIND_FLOAT:
        case KIND_DOUBLE:
            return "REAL";
        case KIND_BYTES:
            return "BLOB";
        default:
            // Covers int, long, short, byte, boolean, Calendar and Date, all stored as integers.
            return "INTEGER";
        }
    }

    private static void putValue(ContentValues values, ColumnField col, Object v) {
        // Checking null first means the casts below only ever see non-null boxed values.
        if (v == null) {
            values.putNull(col.name);
            return;
        }
        switch (col.kind) {
        case KIND_STRING:
            values.put(col.name, (String) v);
            break;
        case KIND_INT:
            values.put(col.name, (Integer) v);
            break;
        case KIND_LONG:
            values.put(col.name, (Long) v);
            break;
        case KIND_SHORT:
            values.put(col.name, (Short) v);
            break;
        case KIND_BYTE:
            values.put(col.name, (Byte) v);
            break;
        case KIND_BOOLEAN:
            values.put(col.name, ((Boolean) v) ? 1 : 0);
            break;
        case KIND_FLOAT:
            values.put(col.name, (Float) v);
            break;
        case KIND_DOUBLE:
            values.put(col.name, (Double) v);
            break;
        case KIND_CALENDAR:
            values.put(col.name, ((Calendar) v).getTimeInMillis());
            break;
        case KIND_DATE:
            values.put(col.name, ((Date) v).getTime());
            break;
        case KIND_ENUM:
            values.put(col.name, ((Enum<?>) v).name());
            break;
        case KIND_BYTES:
            values.put(col.name, (byte[]) v);
            break;
        case KIND_CHAR:
            values.put(col.name, String.valueOf(v));
            break;
        default:
            throw new IllegalStateException("kind " + col.kind);
        }
    }

    private static <T extends AbstractEntity> T readRow(Class<T> c, Cursor cursor, ColumnField[] cols, int[] indexes,
            int identityIndex) {
        // newInstance throws IllegalStateException for a class without a usable no-argument
        // constructor, such as an abstract class.
        T entity = newInstance(c);
        // Without an identity column in the cursor, or with a NULL one, identity stays 0, the
        // value of an entity that has not been stored.
        if (identityIndex >= 0 && !cursor.isNull(identityIndex)) {
            entity.identity = cursor.getLong(identityIndex);
        }
        try {
            for (int i = 0; i < cols.length; i++) {
                if (indexes[i] >= 0) {
                    readValue(entity, cols[i], cursor, indexes[i]);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // A row whose text fields do not parse is still returned, with the raw columns.
        try {
            // Runs after every column is set, because subclasses parse fields such as
            // medalInfoString that readValue has just filled.
            entity.buildSubFields();
        } catch (Exception e) {
            LogUtils.e(TAG, "buildSubFields failed for " + c.getSimpleName() + " " + entity.identity, e);
        }
        return entity;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void readValue(Object entity, ColumnField col, Cursor cursor, int index) throws IllegalAccessException {
        Field f = col.field;
        boolean primitive = f.getType().isPrimitive();
        // A NULL clears an object field, including one the constructor set, such as accountId. A
        // primitive keeps whatever the constructor left in it.
        if (cursor.isNull(index)) {
            if (!primitive) {
                f.set(entity, null);
            }
            return;
        }
        switch (col.kind) {
        case KIND_STRING:
            f.set(entity, cursor.getString(index));
            break;
        case KIND_INT:
            if (primitive) {
                f.setInt(entity, cursor.getInt(index));
            } else {
                f.set(entity, Integer.valueOf(cursor.getInt(index)));
            }
            break;
        case KIND_LONG:
            if (primitive) {
                f.setLong(entity, cursor.getLong(index));
            } else {
                f.set(entity, Long.valueOf(cursor.getLong(index)));
            }
            break;
        case KIND_SHORT:
            if (primitive) {
                f.setShort(entity, cursor.getShort(index));
            } else {
                f.set(entity, Short.valueOf(cursor.getShort(index)));
            }
            break;
        case KIND_BYTE:
            if (primitive) {
                // getInt then a narrowing cast, so an out-of-range stored value such as 300 reads
                // back as 44.
                f.setByte(entity, (byte) cursor.getInt(index));
            } else {
                f.set(entity, Byte.valueOf((byte) cursor.getInt(index)));
            }
            break;
        case KIND_BOOLEAN:
            if (primitive) {
                f.setBoolean(entity, cursor.getInt(index) != 0);
            } else {
                f.set(entity, Boolean.valueOf(cursor.getInt(index) != 0));
            }
            break;
        case KIND_FLOAT:
            if (primitive) {
                f.setFloat(entity, cursor.getFloat(index));
            } else {
                f.set(entity, Float.valueOf(cursor.getFloat(index)));
            }
            break;
        case KIND_DOUBLE:
            if (primitive) {
                f.setDouble(entity, cursor.getDouble(index));
            } else {
                f.set(entity, Double.valueOf(cursor.getDouble(index)));
            }
            break;
        case KIND_CALENDAR: {
            // Calendar.getInstance uses the device's default time zone and locale, and only the
            // instant comes from the column.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(index));
            f.set(entity, cal);
            break;
        }
        case KIND_DATE:
            f.set(entity, new Date(cursor.getLong(index)));
            break;
        case KIND_ENUM: {
            String name = cursor.getString(index);
            Object value = null;
            try {
                value = Enum.valueOf((Class<? extends Enum>) f.getType(), name);
            } catch (IllegalArgumentException e) {
                // A constant that no longer exists reads as null.
                LogUtils.w(TAG, "unknown " + f.getType().getSimpleName() + " " + name);
            }
            f.set(entity, value);
            break;
        }
        case KIND_BYTES:
            f.set(entity, cursor.getBlob(index));
            break;
        case KIND_CHAR: {
            String s = cursor.getString(index);
            // An empty stored string reads as '\0'. Only the first character of a longer one is
            // kept.
            char ch = s.length() > 0 ? s.charAt(0) : '\0';
            if (primitive) {
                f.setChar(entity, ch);
            } else {
                f.set(entity, Character.valueOf(ch));
            }
            break;
        }
        default:
            throw new IllegalStateException("kind " + col.kind);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> c) {
        try {
            Constructor<?> ctor;
            // Only the lookup and caching are locked. The constructor itself runs outside the
            // lock, so entity constructors that reach the database do not hold it.
            synchronized (PersistenceHelper.class) {
                ctor = constructors.get(c);
                if (ctor == null) {
                    ctor = c.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    constructors.put(c, ctor);
                }
            }
            return (T) ctor.newInstance();
        } catch (Exception e) {
            // Any failure, including an exception thrown by the entity's own constructor, surfaces
            // as an IllegalStateException naming the class.
            throw new IllegalStateException("Cannot create " + c.getName(), e);
        }
    }
}
