/*
 * Converts between SimpleTable subclasses and Android database types using the TableInfo built
 * once per class by registerTable. parseCursor turns cursor rows into new objects, and
 * prepareContentValues turns one object into insert or update values without _id. createCursor
 * turns a list of objects into a MatrixCursor. Every conversion walks the table's sorted column
 * list and dispatches per column to a field accessor or to a get/set method, typed by ColumnType.
 * A class must be registered first; otherwise these methods log a warning and return null.
 */
package cz.telsavan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import cz.telsavan.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SimpleTableDataFormatProxy {

	private static final String						LOGTAG					= "SimpleTableCursorParser";
	/**
	 * Only registerTable fills this map; every other lookup misses and returns null for an
	 * unregistered class.
	 */
	private HashMap<Class<? extends SimpleTable>, SimpleTable.TableInfo> mRegisteredTables	= new HashMap<Class<? extends SimpleTable>, SimpleTable.TableInfo>();

	/**
	 * Builds the TableInfo once per class; later calls return the cached instance. The method is
	 * synchronized, so two first calls at the same time cannot both build and insert.
	 */
	public synchronized SimpleTable.TableInfo registerTable(Class<? extends SimpleTable> table) {
		SimpleTable.TableInfo tableInfo = null;
		if (!mRegisteredTables.containsKey(table)) {
			tableInfo = SimpleTable.prepareTable(table);
			mRegisteredTables.put(table, tableInfo);
		} else {
			tableInfo = mRegisteredTables.get(table);
		}

		return tableInfo;
	}

	/**
	 * Returns one new instance per cursor row that converts without error, or null when the class
	 * is unregistered.
	 */
	public <T extends SimpleTable> ArrayList<T> parseCursor(Cursor cursor, Class<T> table) {
		ArrayList<T> data = null;
		SimpleTable.TableInfo tableInfo = mRegisteredTables.get(table);

		if (tableInfo == null) {
			Log.w(LOGTAG, "Has no table " + table.toString() + ", tables: " + mRegisteredTables.values().toString());
			return data;
		}

		data = new ArrayList<T>();
		T item = null;

		// Reading starts from the cursor's current position and leaves it past the last row, so a
		// cursor that has already been moved yields only its remaining rows.
		while (cursor.moveToNext()) {
			try {
				// Needs an accessible no-argument constructor. Failing that, the exceptions caught
				// below drop the row.
				item = table.newInstance();

				// The position in the sorted column list is used as the cursor column index, and
				// cursor column names are never consulted. The query projection must therefore
				// list columns in exactly that order, with _id at 0 in the usual case.
				int columnIndex = 0;
				for (SimpleTable.ColumnInfo column : tableInfo.mColumns) {
					if (column.isFieldMethod()) {
						setColumnByMethod(item, table, columnIndex, column, cursor);
					} else {
						setColumnByField(item, table, columnIndex, column, cursor);
					}
					columnIndex++;
				}

				data.add(item);
			} catch (InstantiationException e) {
				Log.e(LOGTAG, "Can't create instance of " + table);
			} catch (IllegalAccessException e) {
				Log.e(LOGTAG, "Can't access object: " + e);
			} catch (SecurityException e) {
				Log.e(LOGTAG, "Can't access object: " + e);
			} catch (NoSuchFieldException e) {
				Log.e(LOGTAG, "Table has no field " + e);
			} catch (NoSuchMethodException e) {
				Log.e(LOGTAG, "Table has no method for setting field " + e);
			} catch (InvocationTargetException e) {
				Log.e(LOGTAG, e.toString());
			}
		}
		return data;
	}

	/**
	 * Looks up a setter named "set" plus the column name, taking exactly the primitive or class
	 * for the column type. getDeclaredMethod searches only the class itself, so an inherited
	 * setter throws NoSuchMethodException.
	 */
	private <T extends SimpleTable> void setColumnByMethod(T item, Class<T> table, int columnIndex, SimpleTable.ColumnInfo column, Cursor cursor) throws
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		String methodName = "set" + column.getName();
		Method method = null;

		switch (column.mType) {
		case CT_Boolean:
			method = table.getDeclaredMethod(methodName, boolean.class);
			// Any nonzero value, e.g. 2, gives true; only 0 gives false.
			method.invoke(item, cursor.getInt(columnIndex) == 0 ? false : true);
			break;
		case CT_Integer:
			method = table.getDeclaredMethod(methodName, int.class);
			method.invoke(item, cursor.getInt(columnIndex));
			break;
		case CT_Long:
			method = table.getDeclaredMethod(methodName, long.class);
			method.invoke(item, cursor.getLong(columnIndex));
			break;
		case CT_Float:
			method = table.getDeclaredMethod(methodName, float.class);
			method.invoke(item, cursor.getFloat(columnIndex));
			break;
		case CT_Double:
			method = table.getDeclaredMethod(methodName, double.class);
			method.invoke(item, cursor.getDouble(columnIndex));
			break;
		case CT_Text:
			method = table.getDeclaredMethod(methodName, String.class);
			method.invoke(item, cursor.getString(columnIndex));
			break;
		case CT_Blob:
			method = table.getDeclaredMethod(methodName, byte[].class);
			method.invoke(item, new Object[] { cursor.getBlob(columnIndex)});
			break;
		// A CT_Null column leaves the property unset, but parseCursor still advances the column
		// index past it.
		default:
			Log.w(LOGTAG, "Unknown data type for column " + column.mName);
			break;
		}
	}

	private <T extends SimpleTable> void setColumnByField(T item, Class<T> table, int columnIndex, SimpleTable.ColumnInfo column, Cursor cursor) throws NoSuchFieldException, IllegalAccessException {
		Field field;
		// _id is declared in SimpleTable, so it is looked up on the immediate superclass; other
		// fields are looked up on the table class itself.
		if ("_id".equals(column.getName())) {
			field = table.getSuperclass().getDeclaredField("_id");
		} else {
			field = table.getDeclaredField(column.getName());
		}
		// Required because column fields such as _id may be private.
		field.setAccessible(true);

		switch (column.mType) {
		case CT_Boolean:
			field.set(item, cursor.getInt(columnIndex) == 0 ? false : true);
			break;
		case CT_Integer:
			field.setInt(item, cursor.getInt(columnIndex));
			break;
		case CT_Long:
			field.setLong(item, cursor.getLong(columnIndex));
			break;
		case CT_Float:
			field.setFloat(item, cursor.getFloat(columnIndex));
			break;
		case CT_Double:
			field.setDouble(item, cursor.getDouble(columnIndex));
			break;
		case CT_Text:
			field.set(item, cursor.getString(columnIndex));
			break;
		case CT_Blob:
			field.set(item, cursor.getBlob(columnIndex));
			break;
		default:
			Log.w(LOGTAG, "Unknown data type for column " + column.mName);
			break;
		}
	}

	/**
	 * Returns values keyed by column name for one item, or null when the class is unregistered or
	 * any column fails.
	 */
	public ContentValues prepareContentValues(SimpleTable item, Class<? extends SimpleTable> table) {
		ContentValues data = null;
		SimpleTable.TableInfo tableInfo = mRegisteredTables.get(table);

		if (tableInfo == null) {
			Log.w(LOGTAG, "Has no table " + table.toString() + ", tables: " + mRegisteredTables.values().toString());
			return data;
		}

		data = new ContentValues();

		// A failed field lookup or field access returns null. A missing or throwing getter also
		// returns null.
		try {
			for (SimpleTable.ColumnInfo column : tableInfo.mColumns) {
				// id is AUTOINCREMENT
				if ("_id".equals(column.mName)) {
					// Leaving _id out lets the database assign it on insert; a set id is never
					// written.
					continue;
				}

				if (column.isFieldMethod()) {
					prepapareContentValueFromMethod(item, data, column);
				} else {
					prepapareContentValueFromField(item, data, column);
				}
			}
		} catch (SecurityException e) {
			data = null;
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			data = null;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			data = null;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			data = null;
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			data = null;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			data = null;
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * The field is found on the item's runtime class, with no special case for _id; this relies on
	 * the caller skipping _id.
	 */
	private static void prepapareContentValueFromField(SimpleTable item, ContentValues data, SimpleTable.ColumnInfo column) throws NoSuchFieldException, IllegalAccessException {
		Field field;
		field = item.getClass().getDeclaredField(column.getName());

		field.setAccessible(true);

		switch (column.mType) {
		case CT_Integer:
			data.put(column.mName, field.getInt(item));
			break;
		case CT_Long:
			data.put(column.mName, field.getLong(item));
			break;
		case CT_Float:
			data.put(column.mName, field.getFloat(item));
			break;
		case CT_Double:
			data.put(column.mName, field.getDouble(item));
			break;
		case CT_Text:
			data.put(column.mName, (String)field.get(item));
			break;
		case CT_Blob:
			data.put(column.mName, (byte[])field.get(item));
			break;
		case CT_Boolean:
			// Stored as 1 or 0, matching the nonzero test in parseCursor.
			data.put(column.mName, field.getBoolean(item) ? 1 : 0);
			break;
		// A CT_Null column adds no key.
		default:
			break;
		}
	}

	/**
	 * Calls the no-argument getter "get" plus the column name on the item's runtime class and
	 * casts the boxed result to the wrapper that matches the column type.
	 */
	private static void prepapareContentValueFromMethod(SimpleTable item, ContentValues data, SimpleTable.ColumnInfo column) throws
			NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		String methodName = "get" + column.getName();
		Method method = null;
		Object value = null;

		method = item.getClass().getDeclaredMethod(methodName);
		value = method.invoke(item);

		switch (column.mType) {
		case CT_Integer:
			data.put(column.mName, (Integer) value);
			break;
		case CT_Long:
			data.put(column.mName, (Long) value);
			break;
		case CT_Float:
			data.put(column.mName, (Float)value);
			break;
		case CT_Double:
			data.put(column.mName, (Double)value);
			break;
		case CT_Text:
			data.put(column.mName, (String)value);
			break;
		case CT_Blob:
			data.put(column.mName, (byte[])value);
			break;
		case CT_Boolean:
			data.put(column.mName, ((Boolean)value) ? 1 : 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Matches the simple class name, which prepareTable uses as the table name. Returns the first
	 * match in the HashMap's unspecified iteration order, or null when there is none.
	 */
	public Class<? extends SimpleTable> getTableClassFromName(String name) {
		Iterator<Class<? extends SimpleTable>>	iterator = mRegisteredTables.keySet().iterator();
		Class<? extends SimpleTable> tableClazz = null;

		while (iterator.hasNext()) {
			Class<? extends SimpleTable> clazz = iterator.next();
			if (clazz.getSimpleName().equals(name)) {
				tableClazz = clazz;
				break;
			}
		}

		return tableClazz;
	}

	public <T extends SimpleTable> Cursor createCursor(Class<T> table, List<T> values) {
		Cursor result = null;
		SimpleTable.TableInfo tableInfo = mRegisteredTables.get(table);

		if (tableInfo == null) {
			Log.w(LOGTAG, "Has no table " + table.toString() + ", tables: " + mRegisteredTables.values().toString());
			return result;
		}

		final int columnCount = tableInfo.mColumns.size();
		String[] columnNames = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// Names follow the sorted column order that parseCursor reads by position, so a cursor
			// built here can be passed back through parseCursor.
			columnNames[i] = tableInfo.mColumns.get(i).mName;
		}

		// Unlike prepareContentValues, _id is included here. On a reflection failure null is
		// returned.
		MatrixCursor cursor = new MatrixCursor(columnNames, values.size());
		// Assigned before filling, so the cursor is returned unless a catch resets the result to
		// null.
		result = cursor;
		try {
			for (T value : values) {
				Object[] row = new Object[columnCount];

				int columnIndex = 0;
				for (SimpleTable.ColumnInfo column : tableInfo.mColumns ) {
					row[columnIndex] = getColumnValue(value, column);
					columnIndex++;
				}

				cursor.addRow(row);
			}
		} catch (NoSuchMethodException e) {
			result = null;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			result = null;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			result = null;
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Dispatches on isFieldMethod, the same split that parseCursor and prepareContentValues use.
	 */
	private static Object getColumnValue(SimpleTable item, SimpleTable.ColumnInfo column) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
		return column.isFieldMethod() ? getContentValueFromMethod(item, column) : getContentValueFromField(item, column);
	}

	/**
	 * Primitive reads are boxed, e.g. an int field holding 5 gives Integer 5; text and blob values
	 * are returned as stored, including null.
	 */
	private static Object getContentValueFromField(SimpleTable item, SimpleTable.ColumnInfo column) throws NoSuchFieldException, IllegalAccessException {
		Field field;
		Object valueStr;

		// _id is looked up on the superclass of the item's runtime class, which reaches
		// SimpleTable only when that class extends it directly.
		if ("_id".equals(column.mName)) {
			field = item.getClass().getSuperclass().getDeclaredField(column.getName());
		} else {
			field = item.getClass().getDeclaredField(column.getName());
		}

		field.setAccessible(true);

		switch (column.mType) {
		case CT_Integer:
			valueStr = field.getInt(item);
			break;
		case CT_Long:
			valueStr = field.getLong(item);
			break;
		case CT_Float:
			valueStr = field.getFloat(item);
			break;
		case CT_Double:
			valueStr = field.getDouble(item);
			break;
		case CT_Text:
			valueStr = field.get(item);
			break;
		case CT_Blob:
			valueStr = field.get(item);
			break;
		case CT_Boolean:
			valueStr = field.getBoolean(item) ? 1 : 0;
			break;
		default:
			Log.w(LOGTAG, "Unknown data type for column " + column.mName);
			valueStr = null;
			break;
		}

		return valueStr;
	}

	/**
	 * invoke already boxes a primitive return, so only booleans need converting.
	 */
	private static Object getContentValueFromMethod(SimpleTable item, SimpleTable.ColumnInfo column) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		String methodName = "get" + column.getName();
		Method method;
		Object value;

		method = item.getClass().getDeclaredMethod(methodName);
		value = method.invoke(item);
		// A boolean getter gives 1 or 0, as field columns do.
		if (column.mType == SimpleTable.ColumnType.CT_Boolean) {
			value = ((Boolean) value) ? 1 : 0;
		}

		return value;
	}
}
