// Stand-in for the AndBase library's ORM open helper: creates one SQLite table per entity class
// from its @Table/@Column/@Id annotations, and drops and recreates them on a version change.
package com.ab.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class AbDBHelper extends SQLiteOpenHelper {

	private final Class<?>[] modelClasses;

	public AbDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			Class<?>[] modelClasses) {
		super(context, name, factory, version);
		this.modelClasses = modelClasses == null ? new Class<?>[0] : modelClasses.clone();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			db.execSQL(createTableSql(clazz));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		recreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		recreate(db);
	}

	private void recreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			db.execSQL("DROP TABLE IF EXISTS " + quote(tableName(clazz)));
		}
		onCreate(db);
	}

	private static String createTableSql(Class<?> clazz) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(quote(tableName(clazz))).append(" (");
		boolean first = true;
		for (Field f : columnFields(clazz)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(quote(columnName(f))).append(' ');
			if (f.isAnnotationPresent(Id.class)) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(sqlType(f));
			}
		}
		if (first) {
			throw new IllegalArgumentException(clazz.getName() + " has no @Column or @Id field");
		}
		return sql.append(')').toString();
	}

	private static String tableName(Class<?> clazz) {
		Table t = clazz.getAnnotation(Table.class);
		return t != null && t.name().length() > 0 ? t.name() : clazz.getSimpleName();
	}

	/** Instance fields carrying @Column or @Id, superclass fields first. */
	private static List<Field> columnFields(Class<?> clazz) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				if (f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(Id.class)) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static String columnName(Field f) {
		Column c = f.getAnnotation(Column.class);
		return c != null && c.name().length() > 0 ? c.name() : f.getName();
	}

	private static String sqlType(Field f) {
		Column c = f.getAnnotation(Column.class);
		if (c != null && c.type().length() > 0) {
			return c.type();
		}
		Class<?> t = f.getType();
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		return "TEXT";
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}
}
