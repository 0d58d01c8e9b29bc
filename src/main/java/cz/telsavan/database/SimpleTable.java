/*
 * Builds an SQLite table description from one class by reflection. prepareTable gathers @DbColumn
 * fields from the class and its immediate superclass, along with @DbColumnMethod getters. It turns
 * each into a ColumnInfo with a "name TYPE constraints" fragment, sorts them by index, and joins
 * them into one CREATE TABLE statement inside a TableInfo. The position of each column in that
 * sorted list is the cursor column index that the proxy uses to read rows. Rows count as equal,
 * and hash the same, by row id alone.
 */
package cz.telsavan.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base database table.
 * Columns are declared by annotated fields ({@link DbColumn}) and getter methods ({@link DbColumnMethod}).
 */
public class SimpleTable {
	/**
	 * default instance id
	 */
	@DbAutoincrement
	@DbColumn(index = -1)
	@DbConstraintPrimary
	private long _id = -1;

	/**
	 * Sets row id of this item
	 *
	 * @param id - row id
	 */
	public void setColumnId(long id) {
		_id = id;
	}

	/**
	 * Returns row id of this item
	 *
	 * @return id
	 */
	public long getColumnId() {
		return _id;
	}

	/**
	 * Returns a new TableInfo on each call and reads only annotations, never instance values. The
	 * table name is the class's simple name, e.g. class Note gives "CREATE TABLE Note(_id INTEGER
	 * PRIMARY KEY AUTOINCREMENT, ...);".
	 */
	public static TableInfo prepareTable(Class<? extends SimpleTable> table) {
		TableInfo tableInfo = new TableInfo();

		tableInfo.mName = table.getSimpleName();
		tableInfo.mColumns = new ArrayList<ColumnInfo>();

		DbTableConstraint tableConstraint = table.getAnnotation(DbTableConstraint.class);

		// Only the immediate superclass is scanned. For a class extending SimpleTable directly
		// this picks up _id; fields of any class higher in the chain are not collected.
		Field[] superClassFields = table.getSuperclass().getDeclaredFields();
		Field[] fields = table.getDeclaredFields();
		Method[] methods = table.getDeclaredMethods();

		for (Field field : superClassFields) {
			if (field.getAnnotation(DbColumn.class) != null) {
				tableInfo.mColumns.add(parseTableColumn(field));
			}
		}

		for (Field field : fields) {
			if (field.getAnnotation(DbColumn.class) != null) {
				tableInfo.mColumns.add(parseTableColumn(field));
			}
		}

		for (Method method : methods) {
			if (method.getAnnotation(DbColumnMethod.class) != null) {
				tableInfo.mColumns.add(parseTableColumnMethod(method));
			}
		}

		// Collections.sort is stable, so columns with equal indexes keep their gathering order:
		// superclass fields, then own fields, then methods, each in the order reflection returned
		// them.
		Collections.sort(tableInfo.mColumns);

		StringBuilder createString = new StringBuilder();
		createString.append("CREATE TABLE ").append(tableInfo.mName).append("(");

		// The counter only keeps the separator off the first column.
		int i = 0;
		for (ColumnInfo column : tableInfo.mColumns) {
			if (i > 0) {
				createString.append(", ");
			}
			createString.append(column.mCreateString);
			i++;
		}

		// The table-level constraint follows the last column, e.g. "UNIQUE(a, b)" ends the
		// statement with ", UNIQUE(a, b));".
		if (tableConstraint != null && tableConstraint.tableConstraint() != null && !tableConstraint.tableConstraint().isEmpty()) {
			createString.append(", ").append(tableConstraint.tableConstraint());
		}

		createString.append(");");

		tableInfo.mCreateString = createString.toString();

		return tableInfo;
	}

	/**
	 * The fragment starts with the field name and SQL type, then adds clauses in fixed order:
	 * PRIMARY KEY, UNIQUE, AUTOINCREMENT, NOT NULL, DEFAULT, REFERENCES.
	 */
	private static ColumnInfo parseTableColumn(Field column) {
		ColumnInfo columnInfo = new ColumnInfo();
		columnInfo.mName = column.getName();
		columnInfo.mType = resolveColumnType(column.getType());

		StringBuilder columnBuilder = new StringBuilder();

		columnBuilder.append(columnInfo.mName).append(" ").append(columnInfo.mType.dbName);

		DbColumn dbColumn = column.getAnnotation(DbColumn.class);
		columnInfo.mIndex = dbColumn.index();

		if (column.getAnnotation(DbConstraintPrimary.class) != null) {
			columnBuilder.append(" PRIMARY KEY");
		}

		if (column.getAnnotation(DbConstraintUnique.class) != null) {
			DbConstraintUnique cs = column.getAnnotation(DbConstraintUnique.class);
			columnBuilder.append(" UNIQUE");

			// The default empty clause adds nothing; "REPLACE" gives " UNIQUE ON CONFLICT
			// REPLACE".
			if (!cs.conflictClause().isEmpty()) {
				columnBuilder.append(" ON CONFLICT " + cs.conflictClause());
			}
		}

		if (column.getAnnotation(DbAutoincrement.class) != null) {
			columnBuilder.append(" AUTOINCREMENT");
		}

		if (column.getAnnotation(DbConstraintNotNull.class) != null) {
			DbConstraintNotNull cs = column.getAnnotation(DbConstraintNotNull.class);
			columnBuilder.append(" NOT NULL");

			if (!cs.conflictClause().isEmpty()) {
				columnBuilder.append(" ON CONFLICT " + cs.conflictClause());
			}
		}

		if (column.getAnnotation(DbConstraintDefault.class) != null) {
			DbConstraintDefault cs = column.getAnnotation(DbConstraintDefault.class);
			// The value is appended verbatim, so a text default must carry its own SQL quotes,
			// e.g. defaultValue "'none'".
			columnBuilder.append(" DEFAULT ").append(cs.defaultValue());
		}

		if (column.getAnnotation(DbForeignKey.class) != null) {
			DbForeignKey fk = column.getAnnotation(DbForeignKey.class);

			// E.g. foreignTable "Owner", foreignKey "_id", onDelete Cascade gives " REFERENCES
			// Owner(_id)  ON DELETE CASCADE ON UPDATE NO ACTION".
			columnBuilder.append(String.format(" REFERENCES %s(%s) ", fk.foreignTable(), fk.foreignKey()));
			columnBuilder.append(" ON DELETE ").append(fk.onDelete().action);
			columnBuilder.append(" ON UPDATE ").append(fk.onUpdate().action);
		}

		columnInfo.mCreateString = columnBuilder.toString();
		columnInfo.mFieldMethod = false;

		return columnInfo;
	}

	/**
	 * The column name is the method name minus its first three characters, e.g. getTitle gives
	 * Title. The proxy then calls getTitle and setTitle, so a matching set method must exist. A
	 * name shorter than three characters throws StringIndexOutOfBoundsException.
	 */
	private static ColumnInfo parseTableColumnMethod(Method method) {
		ColumnInfo columnInfo = new ColumnInfo();
		columnInfo.mName = method.getName().substring(3);
		// The type comes from the return type, so the annotated method must be a getter; a void
		// return resolves to CT_Null.
		columnInfo.mType = resolveColumnType(method.getReturnType());

		StringBuilder columnBuilder = new StringBuilder();

		columnBuilder.append(columnInfo.mName).append(" ").append(columnInfo.mType.dbName);

		DbColumnMethod dbColumn = method.getAnnotation(DbColumnMethod.class);
		columnInfo.mIndex = dbColumn.index();

		if (method.getAnnotation(DbConstraintPrimary.class) != null) {
			columnBuilder.append(" PRIMARY KEY");
		}

		if (method.getAnnotation(DbConstraintUnique.class) != null) {
			DbConstraintUnique cs = method.getAnnotation(DbConstraintUnique.class);
			columnBuilder.append(" UNIQUE");

			if (!cs.conflictClause().isEmpty()) {
				columnBuilder.append(" ON CONFLICT " + cs.conflictClause());
			}
		}

		if (method.getAnnotation(DbAutoincrement.class) != null) {
			columnBuilder.append(" AUTOINCREMENT");
		}

		if (method.getAnnotation(DbConstraintNotNull.class) != null) {
			DbConstraintNotNull cs = method.getAnnotation(DbConstraintNotNull.class);
			columnBuilder.append(" NOT NULL");

			if (!cs.conflictClause().isEmpty()) {
				columnBuilder.append(" ON CONFLICT " + cs.conflictClause());
			}
		}

		if (method.getAnnotation(DbConstraintDefault.class) != null) {
			DbConstraintDefault cs = method.getAnnotation(DbConstraintDefault.class);
			columnBuilder.append(" DEFAULT ").append(cs.defaultValue());
		}

		if (method.getAnnotation(DbForeignKey.class) != null) {
			DbForeignKey fk = method.getAnnotation(DbForeignKey.class);

			columnBuilder.append(String.format(" REFERENCES %s(%s) ", fk.foreignTable(), fk.foreignKey()));
			columnBuilder.append(" ON DELETE ").append(fk.onDelete().action);
			columnBuilder.append(" ON UPDATE ").append(fk.onUpdate().action);
		}

		columnInfo.mCreateString = columnBuilder.toString();
		// Tells the proxy to read and write this column through get/set methods rather than a
		// field.
		columnInfo.mFieldMethod = true;

		return columnInfo;
	}

	/**
	 * Only exact matches count. Boxed types such as Integer or Long, and every other class, fall
	 * through to CT_Null, whose SQL type is "NULL" and which has no case of its own in the proxy's
	 * typed switches.
	 */
	private static ColumnType resolveColumnType(Class<?> javaType) {
		if (javaType == int.class) {
			return ColumnType.CT_Integer;
		}
		if (javaType == long.class) {
			return ColumnType.CT_Long;
		}
		if (javaType == String.class) {
			return ColumnType.CT_Text;
		}
		if (javaType == float.class) {
			return ColumnType.CT_Float;
		}
		if (javaType == double.class) {
			return ColumnType.CT_Double;
		}
		if (javaType == byte[].class) {
			return ColumnType.CT_Blob;
		}
		if (javaType == boolean.class) {
			return ColumnType.CT_Boolean;
		}
		return ColumnType.CT_Null;
	}

	/**
	 * Only row ids are compared, so two unsaved instances, both -1, are equal even with different
	 * contents or classes.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof SimpleTable) {
			SimpleTable compared = (SimpleTable)obj;
			if (compared.getColumnId() == this.getColumnId()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Folds the upper and lower 32 bits of the id together, so equal ids give equal hashes,
		// consistent with equals.
		return (int)(_id ^ (_id >>> 32));
	}

	/**
	 * Describes one column. The fields are package-private; the parse methods fill them, and the
	 * proxy reads them directly.
	 */
	public static class ColumnInfo implements Comparable<ColumnInfo> {
		ColumnType	mType;
		String		mName;
		String		mCreateString;
		int			mIndex;
		boolean mFieldMethod;

		/**
		 * Returns column name
		 * @return
		 */
		public String getName() {
			return mName;
		}

		/**
		 * Returns column type
		 * @return
		 */
		public ColumnType getColumnType() {
			return mType;
		}

		/**
		 * Returns column index
		 * @return
		 */
		public int getIndex() {
			return mIndex;
		}

		/**
		 * Returns column create string
		 * @return
		 */
		public String getCreateString() {
			return mCreateString;
		}

		@Override
		public int compareTo(ColumnInfo another) {
			// Sorts ascending by index, e.g. _id at -1 against 0 gives -1, so _id comes first.
			return this.mIndex - another.mIndex;
		}

		/**
		 * Returns if the column is backed by getter/setter methods
		 * @return TRUE - if it is a method column, FALSE - if it is a field column
		 */
		public boolean isFieldMethod() {
			return mFieldMethod;
		}
	}

	/**
	 * Holds the result of prepareTable, with mColumns in sorted order.
	 */
	public static class TableInfo {
		String				mName;
		String				mCreateString;
		List<ColumnInfo>	mColumns;

		/**
		 * Return table name
		 * @return
		 */
		public String getName() {
			return mName;
		}

		/**
		 * Return table create string
		 * @return
		 */
		public String getCreateString() {
			return mCreateString;
		}

		/**
		 * Return {@link ColumnInfo}s
		 * @return - list of {@link ColumnInfo}
		 */
		public List<ColumnInfo> getColumns() {
			// Returns the list itself, so changing it changes the column order that the proxy uses
			// for cursors and values.
			return mColumns;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("TableInfo: { \n").append("name: ").append(mName).append(",\n").append("create string: ").append(mCreateString).append("\n}");

			return sb.toString();
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.TYPE })
	public @interface DbTableConstraint {
		String tableConstraint() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbAutoincrement {
	}

	/**
	 * Each constant's text is appended after ON DELETE or ON UPDATE in a REFERENCES clause.
	 */
	public enum OnAction {
		No_Action("NO ACTION"), Restrict("RESTRICT"), Set_Null("SET NULL"), Set_Default("SET DEFAULT"), Cascade("CASCADE");

		String action;

		private OnAction(String action) {
			this.action = action;
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbForeignKey {
		String foreignKey() default "";

		String foreignTable() default "";

		OnAction onDelete() default OnAction.No_Action;

		OnAction onUpdate() default OnAction.No_Action;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbConstraintNotNull {
		String conflictClause() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbConstraintDefault {
		String defaultValue() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbConstraintUnique {
		String conflictClause() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD, ElementType.METHOD })
	public @interface DbConstraintPrimary {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD })
	public @interface DbColumnConstraint {
		String constraint() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.FIELD })
	public @interface DbColumn {
		// Columns are sorted ascending by this value; equal values keep their gathering order.
		int index() default 0;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.METHOD })
	public @interface DbColumnMethod {
		int index() default 0;
	}

	/**
	 * Several constants share an SQL name: Integer, Long and Boolean map to INTEGER, and Float and
	 * Double map to REAL. The constant, not dbName, picks which cursor getter and which reflection
	 * accessor the proxy uses; booleans are stored as 0 or 1.
	 */
	public enum ColumnType {
		CT_Null("NULL"), CT_Integer("INTEGER"), CT_Long("INTEGER"), CT_Float("REAL"), CT_Double("REAL"), CT_Boolean("INTEGER"), CT_Text("TEXT"), CT_Blob("BLOB");

		String dbName;

		private ColumnType(String dbName) {
			this.dbName = dbName;
		}
	}
}
