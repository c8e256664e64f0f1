// Stand-in for the AndBase library's ORM DAO: stores, reads, updates and deletes one entity class's
// rows through SQLiteOpenHelper, mapping fields by their @Table/@Column/@Id annotations with
// reflection. Values always go in as parameters. All DAOs share one lock, so DAOs on the same
// database file (and threads sharing one DAO) never interleave their statements.
package com.ab.db.orm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class AbDBDaoImpl<T> {

	private static final String TAG = "AbDBDaoImpl";

	/** One lock for every DAO in the process. */
	private static final Object LOCK = new Object();

	private enum Kind {
		STRING, INT, LONG, SHORT, BYTE, BOOLEAN, FLOAT, DOUBLE, BYTES
	}

	/** One mapped field. */
	private static final class ColumnField {
		final Field field;
		final String name;
		final Kind kind;
		final boolean primitive;
		final boolean id;

		ColumnField(Field field, String name, Kind kind, boolean id) {
			this.field = field;
			this.name = name;
			this.kind = kind;
			this.primitive = field.getType().isPrimitive();
			this.id = id;
		}
	}

	private final SQLiteOpenHelper helper;
	private final Class<T> clazz;
	private final String table;
	private final String quotedTable;
	private final List<ColumnField> columns;
	private final ColumnField idColumn;
	private final String[] projection;

	private SQLiteDatabase db;
	/** Per thread: the database a transaction was begun on by start*Database(true). */
	private final ThreadLocal<SQLiteDatabase> transactionDb = new ThreadLocal<SQLiteDatabase>();

	public AbDBDaoImpl(SQLiteOpenHelper helper, Class<T> clazz) {
		if (helper == null || clazz == null) {
			throw new IllegalArgumentException("helper and clazz are required");
		}
		this.helper = helper;
		this.clazz = clazz;
		Table t = clazz.getAnnotation(Table.class);
		this.table = t != null && t.name().length() > 0 ? t.name() : clazz.getSimpleName();
		this.quotedTable = quote(table);
		this.columns = mapColumns(clazz);
		ColumnField found = null;
		for (ColumnField c : columns) {
			if (c.id) {
				found = c;
				break;
			}
		}
		this.idColumn = found;
		this.projection = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			projection[i] = columns.get(i).name;
		}
	}

	// ---- opening and closing ----

	/** Opens (or reuses) the helper's database for writing; with transaction true, begins one. */
	public void startWritableDatabase(boolean transaction) {
		synchronized (LOCK) {
			db = helper.getWritableDatabase();
			beginIfAsked(transaction);
		}
	}

	/** Opens (or reuses) the helper's database for reading; with transaction true, begins one. */
	public void startReadableDatabase(boolean transaction) {
		synchronized (LOCK) {
			db = helper.getReadableDatabase();
			beginIfAsked(transaction);
		}
	}

	/**
	 * Ends (commits) the transaction this thread began, if any. The connection itself stays open:
	 * the helper caches it and other callers may still be using it.
	 */
	public void closeDatabase(boolean transaction) {
		synchronized (LOCK) {
			SQLiteDatabase tx = transactionDb.get();
			if (tx == null) {
				return;
			}
			transactionDb.remove();
			try {
				if (tx.isOpen() && tx.inTransaction()) {
					tx.setTransactionSuccessful();
					tx.endTransaction();
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "could not end transaction on " + table, e);
			}
		}
	}

	private void beginIfAsked(boolean transaction) {
		if (transaction && transactionDb.get() == null) {
			db.beginTransaction();
			transactionDb.set(db);
		}
	}

	/** The open database: the one started on, or the helper's if none is open. */
	private SQLiteDatabase database() {
		SQLiteDatabase tx = transactionDb.get();
		if (tx != null && tx.isOpen()) {
			return tx;
		}
		if (db == null || !db.isOpen() || db.isReadOnly()) {
			db = helper.getWritableDatabase();
		}
		return db;
	}

	// ---- writing ----

	/** Inserts entity, leaving the @Id column to SQLite; returns the new row id (-1 on failure). */
	public long insert(T entity) {
		synchronized (LOCK) {
			ContentValues values = toValues(entity);
			return database().insert(quotedTable, idColumn != null ? idColumn.name : null, values);
		}
	}

	/** Rewrites the row whose @Id column equals entity's @Id field; returns the rows changed. */
	public int update(T entity) {
		synchronized (LOCK) {
			ColumnField id = requireId();
			Object key = get(id, entity);
			if (key == null) {
				return 0;
			}
			ContentValues values = toValues(entity);
			if (values.size() == 0) {
				return 0;
			}
			return database().update(quotedTable, values, quote(id.name) + " = ?",
					new String[] { String.valueOf(key) });
		}
	}

	/** Deletes the row with this @Id value; returns the rows deleted. */
	public int delete(int id) {
		synchronized (LOCK) {
			return database().delete(quotedTable, quote(requireId().name) + " = ?",
					new String[] { String.valueOf(id) });
		}
	}

	/** Deletes the rows matching whereClause (with ? placeholders for whereArgs). */
	public int delete(String whereClause, String[] whereArgs) {
		synchronized (LOCK) {
			return database().delete(quotedTable, whereClause, whereArgs);
		}
	}

	/** Deletes every row of the table. */
	public int deleteAll() {
		synchronized (LOCK) {
			return database().delete(quotedTable, null, null);
		}
	}

	// ---- reading ----

	/** Every row, in @Id order. */
	public List<T> queryList() {
		return queryList(null, null);
	}

	/** The rows matching selection (with ? placeholders for selectionArgs), in @Id order. */
	public List<T> queryList(String selection, String[] selectionArgs) {
		synchronized (LOCK) {
			ArrayList<T> list = new ArrayList<T>();
			Cursor cursor = database().query(quotedTable, projection, selection, selectionArgs, null,
					null, idColumn != null ? quote(idColumn.name) + " ASC" : null);
			try {
				while (cursor.moveToNext()) {
					list.add(fromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
			return list;
		}
	}

	// ---- mapping ----

	private ColumnField requireId() {
		if (idColumn == null) {
			throw new IllegalStateException(clazz.getName() + " has no @Id field");
		}
		return idColumn;
	}

	private ContentValues toValues(T entity) {
		ContentValues values = new ContentValues();
		for (ColumnField c : columns) {
			if (c.id) {
				continue;
			}
			Object v = get(c, entity);
			if (v == null) {
				values.putNull(c.name);
				continue;
			}
			switch (c.kind) {
			case STRING:
				values.put(c.name, (String) v);
				break;
			case INT:
				values.put(c.name, (Integer) v);
				break;
			case LONG:
				values.put(c.name, (Long) v);
				break;
			case SHORT:
				values.put(c.name, (Short) v);
				break;
			case BYTE:
				values.put(c.name, (Byte) v);
				break;
			case BOOLEAN:
				values.put(c.name, ((Boolean) v) ? 1 : 0);
				break;
			case FLOAT:
				values.put(c.name, (Float) v);
				break;
			case DOUBLE:
				values.put(c.name, (Double) v);
				break;
			case BYTES:
				values.put(c.name, (byte[]) v);
				break;
			default:
				throw new IllegalStateException("unmapped kind " + c.kind);
			}
		}
		return values;
	}

	private T fromCursor(Cursor cursor) {
		T entity = newInstance();
		for (int i = 0; i < columns.size(); i++) {
			ColumnField c = columns.get(i);
			if (cursor.isNull(i)) {
				if (!c.primitive) {
					set(c, entity, null);
				}
				continue;
			}
			Object v;
			switch (c.kind) {
			case STRING:
				v = cursor.getString(i);
				break;
			case INT:
				v = cursor.getInt(i);
				break;
			case LONG:
				v = cursor.getLong(i);
				break;
			case SHORT:
				v = cursor.getShort(i);
				break;
			case BYTE:
				v = (byte) cursor.getInt(i);
				break;
			case BOOLEAN:
				v = cursor.getLong(i) != 0;
				break;
			case FLOAT:
				v = cursor.getFloat(i);
				break;
			case DOUBLE:
				v = cursor.getDouble(i);
				break;
			case BYTES:
				v = cursor.getBlob(i);
				break;
			default:
				throw new IllegalStateException("unmapped kind " + c.kind);
			}
			set(c, entity, v);
		}
		return entity;
	}

	private static Object get(ColumnField c, Object entity) {
		try {
			return c.field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("cannot read " + c.field, e);
		}
	}

	private static void set(ColumnField c, Object entity, Object value) {
		try {
			c.field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("cannot write " + c.field, e);
		}
	}

	/**
	 * A fresh entity: through its no-argument constructor (private is fine), or, for a class that
	 * has none, allocated without running a constructor.
	 */
	private T newInstance() {
		try {
			Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (NoSuchMethodException e) {
			return allocate();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + clazz.getName(), e);
		}
	}

	private T allocate() {
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field f = unsafeClass.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			Object unsafe = f.get(null);
			Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
			return clazz.cast(allocate.invoke(unsafe, clazz));
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException(clazz.getName() + " has no no-argument constructor", e);
		}
	}

	private static List<ColumnField> mapColumns(Class<?> clazz) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		List<ColumnField> list = new ArrayList<ColumnField>();
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Column col = f.getAnnotation(Column.class);
				boolean id = f.isAnnotationPresent(Id.class);
				if (col == null && !id) {
					continue;
				}
				String name = col != null && col.name().length() > 0 ? col.name() : f.getName();
				f.setAccessible(true);
				list.add(new ColumnField(f, name, kindOf(f), id));
			}
		}
		if (list.isEmpty()) {
			throw new IllegalArgumentException(clazz.getName() + " has no @Column or @Id field");
		}
		return list;
	}

	private static Kind kindOf(Field f) {
		Class<?> t = f.getType();
		if (t == String.class) {
			return Kind.STRING;
		}
		if (t == int.class || t == Integer.class) {
			return Kind.INT;
		}
		if (t == long.class || t == Long.class) {
			return Kind.LONG;
		}
		if (t == short.class || t == Short.class) {
			return Kind.SHORT;
		}
		if (t == byte.class || t == Byte.class) {
			return Kind.BYTE;
		}
		if (t == boolean.class || t == Boolean.class) {
			return Kind.BOOLEAN;
		}
		if (t == float.class || t == Float.class) {
			return Kind.FLOAT;
		}
		if (t == double.class || t == Double.class) {
			return Kind.DOUBLE;
		}
		if (t == byte[].class) {
			return Kind.BYTES;
		}
		throw new IllegalArgumentException("unsupported column type " + t.getName() + " of " + f);
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}
}
