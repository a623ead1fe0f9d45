/*
 * Stand-in for LitePal's DataSupport (org.litepal.crud.DataSupport, which the SDK carries repackaged;
 * LitePal is not served): the calls the SDK's licence store makes (where(...).find, deleteAll, save,
 * update), on Android's SQLite. A model has a table named after its class, a column for each plain
 * field, and the int field "id" as key; the models in a List field are stored in their own table with
 * the owner's id in "<owner>_id". find reads plain fields only, as LitePal does without eager loading.
 */
package com.ellelor.communication.base.statistical.litepal.crud;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

	private static SQLiteDatabase db;

	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		// With no conditions this stub fails on conditions[0], unlike LitePal, whose
		// deleteAll(modelClass) then deletes every row of the table.
		return table(modelClass).delete(modelClass.getSimpleName(), conditions[0], args(conditions));
	}

	public boolean save() {
		return store(null, 0);
	}

	public int update(long id) {
		// Every plain field is written here, zeros, false and null included. LitePal's update
		// skips fields holding their type's default value unless setToDefault names them.
		int rows = table(getClass()).update(getClass().getSimpleName(), values(), "id = ?", new String[]{"" + id});
		saveChildren(id);
		return rows;
	}

	public static class ClusterQuery {
		private final String[] conditions;

		ClusterQuery(String[] conditions) {
			this.conditions = conditions;
		}

		public <T> List<T> find(Class<T> modelClass) {
			List<T> list = new ArrayList<>();
			Cursor c = table(modelClass).query(modelClass.getSimpleName(), null, conditions[0], args(conditions), null, null, "id");
			try {
				while (c.moveToNext()) {
					T model = modelClass.newInstance();
					for (Field f : columns(modelClass, true)) {
						int i = c.getColumnIndex(f.getName());
						Class<?> t = f.getType();
						Object v = t == String.class ? c.getString(i) : t == boolean.class ? (Object) (c.getInt(i) != 0)
								: t == long.class ? (Object) c.getLong(i) : t == int.class ? (Object) c.getInt(i) : (Object) c.getDouble(i);
						f.set(model, v);
					}
					list.add(model);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			} finally {
				c.close();
			}
			return list;
		}
	}

	private boolean store(String ownerColumn, long ownerId) {
		ContentValues values = values();
		if (ownerColumn != null) {
			values.put(ownerColumn, ownerId);
		}
		long id = table(getClass()).insert(getClass().getSimpleName(), null, values);
		if (id < 0) {
			return false;
		}
		try {
			Field f = getClass().getDeclaredField("id");
			f.setAccessible(true);
			f.set(this, (int) id);
		} catch (ReflectiveOperationException ignored) {
		}
		saveChildren(id);
		return true;
	}

	/** Each model in a List field goes to its own table, under this model's id. */
	private void saveChildren(long id) {
		for (Field f : getClass().getDeclaredFields()) {
			if (f.getType() == List.class && !Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					List<?> children = (List<?>) f.get(this);
					for (Object child : children == null ? new ArrayList<>() : children) {
						((DataSupport) child).store(getClass().getSimpleName().toLowerCase() + "_id", id);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(getClass(), false)) {
				Object v = f.get(this);
				values.put(f.getName(), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** The plain fields (text, numbers, booleans), with or without the id. */
	private static List<Field> columns(Class<?> modelClass, boolean withId) {
		List<Field> fields = new ArrayList<>();
		for (Field f : modelClass.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && (f.getType().isPrimitive() || f.getType() == String.class)
					&& (withId || !f.getName().equals("id"))) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	/** The database, with the model's table made if missing, and its List fields' tables with the owner id column. */
	private static synchronized SQLiteDatabase table(Class<?> modelClass) {
		if (db == null) {
			try {
				Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
				db = app.openOrCreateDatabase("litepal.db", 0, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		String name = modelClass.getSimpleName();
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(modelClass, false)) {
			sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " NUMERIC");
		}
		db.execSQL(sql.append(")").toString());
		for (Field f : modelClass.getDeclaredFields()) {
			if (f.getType() == List.class && !Modifier.isStatic(f.getModifiers())) {
				Class<?> child = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
				table(child);
				try {
					db.execSQL("ALTER TABLE " + child.getSimpleName() + " ADD COLUMN " + name.toLowerCase() + "_id INTEGER");
				} catch (SQLiteException alreadyThere) {
				}
			}
		}
		return db;
	}

	private static String[] args(String[] conditions) {
		return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
	}
}
