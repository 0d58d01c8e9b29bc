/*
 * Maps rows of an Android SQLite database to SimpleTable subclasses through reflection. Table
 * classes are registered first, which stores their parsed TableInfo in a map. The open methods
 * build an OpenHelper whose callbacks create the tables for those registered classes and for any
 * link tables, so registration and createLinkTable must come before opening. Reads run a query and
 * then parseCursor, which fills each new instance column by column through a setter or a field.
 * Writes run prepareContentValues, which reads getters or fields into ContentValues, skipping _id.
 * Every data method first looks up the registered class and returns early if it is missing.
 */
package cz.telsavan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import cz.telsavan.database.SimpleTable.ColumnInfo;
import cz.telsavan.database.SimpleTable.TableInfo;
import cz.telsavan.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Simple database wrapper.
 * */
public class SimpleDatabase {

	private static final String LOGTAG = "SimpleDatabase";

	/**
	 * Exception thrown if user call update method with invalid table instance.
	 * Instance of table should be only that one which was returned by insert method
	 * or passed into insert method.
	 * */
	public static class NoRecordForUpdateException
	extends RuntimeException {

		private static final long serialVersionUID = 2165394498492456333L;

		/**
		 * The row instance that update rejected, kept so the caller can inspect it.
		 */
		public final SimpleTable tableValue;

		public NoRecordForUpdateException(SimpleTable tableValue){
			super();
			this.tableValue = tableValue;
		}
	}

	/**
	 * Set by the open methods and reassigned by each OpenHelper callback; it stays null until an
	 * open method runs, so every query method needs one of them called first.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Keyed by table class; decides which classes the data methods accept and which tables
	 * OpenHelper creates. Being a HashMap, its iteration order, and so the table creation order,
	 * is not the registration order.
	 */
	private HashMap<Class<? extends SimpleTable>, SimpleTable.TableInfo> mRegisteredTables =
			new HashMap<Class<? extends SimpleTable>, SimpleTable.TableInfo>();

	/**
	 * Filled by createLinkTable; OpenHelper creates these tables and hands each one a back
	 * reference to this wrapper.
	 */
	private ArrayList<LinkTable<?, ?>> mLinkedTables =
			new ArrayList<LinkTable<?,?>>();

	private int mDbVersion;
	private String mDbName;
	private OpenHelper mOpenHelper;

	private SimpleTableDataFormatProxy mTableDataFormatProxy = new SimpleTableDataFormatProxy();

	public SimpleDatabase(
			String name,
			int version
			) {
		mDbName = name;
		mDbVersion = version;
	}

	/**
	 * Open database for reading.
	 * */
	public void openReadable(Context context) {

		// getReadableDatabase may run the helper's onCreate, onUpgrade and onOpen callbacks, which
		// create tables only for classes already registered at this point.
		mOpenHelper = new OpenHelper(
				context,
				getDatabaseName(),
				null,
				getVersion()
				);

		mDatabase = mOpenHelper.getReadableDatabase();
	}

	/**
	 * Open database in writable and readable access mode.
	 * */
	public void openWritable(Context context) {

		mOpenHelper = new OpenHelper(
				context,
				getDatabaseName(),
				null,
				getVersion()
				);

		mDatabase = mOpenHelper.getWritableDatabase();
	}

	/**
	 * Close database.
	 * */
	public void close() {
		// Does nothing if neither open method has run yet.
		if(mOpenHelper != null){
			mOpenHelper.close();
		}
	}

	/**
	 * Get SQLiteDatabase wrapped by this instance
	 * */
	public SQLiteDatabase getSQLiteDatabase() {
		return mDatabase;
	}

	/**
	 * Register table implementation in database. This step is obligatory before
	 * any action with table (except table internal action).
	 * */
	public synchronized SimpleTable.TableInfo registerTable(Class<? extends SimpleTable> klass){

		SimpleTable.TableInfo table;
		// The class is parsed only on first registration and the cached TableInfo is returned on
		// later calls, but the data format proxy below is told about the class on every call.
		if(!mRegisteredTables.containsKey(klass)){
			table = SimpleTable.prepareTable(klass);
			mRegisteredTables.put(klass, table);
		}
		else{
			table = mRegisteredTables.get(klass);
		}


		this.mTableDataFormatProxy.registerTable(klass);

		return table;
	}

	/**
	 * Get preparsed table description.
	 * */
	public synchronized SimpleTable.TableInfo getTable(Class<? extends SimpleTable> klass){
		return mRegisteredTables.get(klass);
	}

	/**
	 * Get list of table informations of all registered tables.
	 * */
	public synchronized Collection<TableInfo> getRegisteredTables() {
		return mRegisteredTables.values();
	}

	/**
	 * Check if table is registered in database.
	 * */
	public synchronized boolean isTableRegistered(Class<? extends SimpleTable> table) {
		return mRegisteredTables.containsKey(table);
	}

	/**@hide
	 * **/
	<T extends SimpleTable>ArrayList<T> parseCursor(Cursor c, Class<T> table) {

		// Returns null rather than an empty list for an unregistered class, and leaves the cursor
		// untouched in that case.
		TableInfo tableInfo = mRegisteredTables.get(table);
		if(tableInfo == null){

			Log.w(LOGTAG, "Has no table " + table.toString() +
					", tables: " + mRegisteredTables.values().toString());

			return null;
		}

		ArrayList<T> result = new ArrayList<T>();

		while(c.moveToNext()){
			T tableInstance; 
			try {
				tableInstance = table.newInstance();

				// The cursor column at position index is paired with the index-th entry of
				// mColumns. This matches only when the cursor's column order equals the mColumns
				// order, as with the all-column query from listAsCursor.
				int index = 0;
				for(SimpleTable.ColumnInfo column : tableInfo.mColumns){

					if(column.isFieldMethod()){
						setColumnByMethod(tableInstance, table, index, column, c);
					}
					else{
						setColumnByField(tableInstance, table, index, column, c);
					}

					index++;
				}

				// A row whose mapping throws one of the exceptions below is logged and dropped
				// while later rows are still read, so the result can be shorter than the cursor.
				result.add(tableInstance);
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

		return result;
	}

	private <T extends SimpleTable> void setColumnByMethod(
			T tableInstance,
			Class<T>table,
			int index,
			ColumnInfo column,
			Cursor c
			) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// For example, a CT_Text column named "Title" needs a method setTitle(String).
		// getDeclaredMethod sees only methods declared on the class itself, not inherited ones.
		String methodName = "set" + column.getName();
		switch(column.mType){
		case CT_Integer:
		{
			Method method = table.getDeclaredMethod(methodName, int.class);
			method.invoke(tableInstance, c.getInt(index));
		}
		break;
		case CT_Long:
		{
			Method method = table.getDeclaredMethod(methodName, long.class);
			method.invoke(tableInstance, c.getLong(index));
		}
		break;
		case CT_Float:
		{
			Method method = table.getDeclaredMethod(methodName, float.class);
			method.invoke(tableInstance, c.getFloat(index));
		}
		break;
		case CT_Double:
		{
			Method method = table.getDeclaredMethod(methodName, double.class);
			method.invoke(tableInstance, c.getDouble(index));
		}
		break;
		case CT_Text:
		{
			Method method = table.getDeclaredMethod(methodName, String.class);
			method.invoke(tableInstance, c.getString(index));
		}
		break;
		case CT_Blob:
		{
			Method method = table.getDeclaredMethod(methodName, byte[].class);
			method.invoke(tableInstance, c.getBlob(index));
		}
		break;
		case CT_Boolean:
		{
			Method method = table.getDeclaredMethod(methodName, boolean.class);
			// Booleans are stored as integers, so any nonzero value reads as true.
			method.invoke(tableInstance, c.getInt(index) == 0 ? false : true);
		}
		break;
		// An unknown type only logs a warning, and the member keeps whatever the no-argument
		// constructor gave it.
		default:
			Log.w(LOGTAG, "Unknown data type for column " + column.mName);
		}
	}

	private <T extends SimpleTable> void setColumnByField(
			T tableInstance,
			Class<T>table,
			int index,
			ColumnInfo column,
			Cursor c
			) throws NoSuchFieldException, IllegalAccessException {

		Field field;

		// the _id column is declared in the superclass
		if("_id".equals(column.getName())){
			// _id is looked up on the direct superclass, because getDeclaredField on the table
			// class would not find an inherited field and would throw NoSuchFieldException.
			field = table.getSuperclass().getDeclaredField("_id");
		}
		else{
			field = table.getDeclaredField(column.getName());
		}

		// Lets private fields be written.
		field.setAccessible(true);

		switch(column.mType){
		case CT_Integer:
		{
			field.setInt(tableInstance, c.getInt(index));
		}
		break;
		case CT_Long:
		{
			field.setLong(tableInstance, c.getLong(index));
		}
		break;
		case CT_Float:
		{
			field.setFloat(tableInstance, c.getFloat(index));
		}
		break;
		case CT_Double:
		{
			field.setDouble(tableInstance, c.getDouble(index));
		}
		break;
		case CT_Text:
		{
			field.set(tableInstance, c.getString(index));
		}
		break;
		case CT_Blob:
		{
			field.set(tableInstance, c.getBlob(index));
		}
		break;
		case CT_Boolean:
		{
			// Passes a boxed Boolean, which reflection unboxes for a boolean field.
			field.set(tableInstance, c.getInt(index) == 0 ? false : true);
		}
		break;
		default:
			Log.w(LOGTAG, "Unknown data type for column " + column.mName);
		}
	}

	/**
	 * Prepare instance of row for database table.
	 * */
	private static ContentValues prepareContentValues(
			SimpleTable row,
			SimpleTable.TableInfo table
			){

		ContentValues vals = new ContentValues();
		try {
			for(SimpleTable.ColumnInfo column : table.mColumns){

				// _id is never written, so insert lets SQLite assign the key and update never
				// rewrites it.
				if("_id".equals(column.mName))
					continue;

				if(column.isFieldMethod()){
					prepapareContentValueFromMethod(row, vals, column);
				}
				else{
					preparareContentValueFromField(row, vals, column);
				}
			}
		}
		catch (SecurityException e) {
			e.printStackTrace();
			vals = null;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			vals = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			vals = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			vals = null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			vals = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			vals = null;
		}

		return vals;
	}

	private static void preparareContentValueFromField(
			SimpleTable row,
			ContentValues vals,
			ColumnInfo column
			) throws NoSuchFieldException,
			IllegalAccessException {

		// Looks only on the row's runtime class, so unlike the read path an inherited field is not
		// found here.
		Field field = row.getClass().getDeclaredField(column.getName());

		field.setAccessible(true);

		switch(column.mType){
		case CT_Integer:
		{
			vals.put(column.mName, field.getInt(row));
		}
		break;
		case CT_Long:
		{
			vals.put(column.mName, field.getLong(row));
		}
		break;
		case CT_Float:
		{
			vals.put(column.mName, field.getFloat(row));
		}
		break;
		case CT_Double:
		{
			vals.put(column.mName, field.getDouble(row));
		}
		break;
		case CT_Text:
		{
			vals.put(column.mName, (String)field.get(row));
		}
		break;
		case CT_Blob:
		{
			vals.put(column.mName, (byte[])field.get(row));
		}
		break;
		case CT_Boolean:
		{
			// Writes 1 or 0, the encoding that the read path turns back into a boolean.
			vals.put(column.mName, field.getBoolean(row) ? 1 : 0);
		}
		break;
		}
	}

	private static void prepapareContentValueFromMethod(
			SimpleTable row,
			ContentValues vals,
			ColumnInfo column) throws NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {

		// A column named "Title" needs a no-argument getTitle(). Its boxed return value is cast by
		// the column type below.
		String methodName = "get" + column.getName();
		Method method = row.getClass().getDeclaredMethod(methodName);
		Object val = method.invoke(row);

		switch(column.mType){
		case CT_Integer:
		{
			// A getter of the wrong type, for example one returning long for a CT_Integer column,
			// fails this cast with ClassCastException, which prepareContentValues does not catch.
			vals.put(column.mName, (Integer)val);
		}
		break;
		case CT_Long:
		{
			vals.put(column.mName, (Long)val);
		}
		break;
		case CT_Float:
		{
			vals.put(column.mName, (Float)val);
		}
		break;
		case CT_Double:
		{
			vals.put(column.mName, (Double)val);
		}
		break;
		case CT_Text:
		{
			vals.put(column.mName, (String)val);
		}
		break;
		case CT_Blob:
		{
			vals.put(column.mName, (byte[])val);
		}
		break;
		case CT_Boolean:
		{
			vals.put(column.mName, ((Boolean)val).booleanValue() ? 1 : 0);
		}
		break;
		}
	}

	public <T extends SimpleTable> ArrayList<T> list(Class<T> table, String whereClause){
		return list(table, whereClause, null, null);
	}

	public <T extends SimpleTable> ArrayList<T> list(Class<T> table, String whereClause, String[] whereArgs, String orderBy){
		return list(table, whereClause, whereArgs, orderBy, null);
	}

	public <T extends SimpleTable> ArrayList<T> list(Class<T> table, String whereClause, String[] whereArgs, String orderBy, String limit){

		// For an unregistered class the cursor is null and parseCursor returns null first. The
		// cursor is closed once it has been parsed, because the returned objects no longer need
		// it.
		Cursor c = listAsCursor(table, whereClause, whereArgs, orderBy, limit);
		ArrayList<T> entries = parseCursor(c, table);
		if(c != null){
			c.close();
		}

		return entries;
	}

	/**
	 * The caller owns any returned cursor and must close it.
	 */
	public <T extends SimpleTable> Cursor listAsCursor(Class<T> table){
		return  listAsCursor(table, null);
	}

	public <T extends SimpleTable> Cursor listAsCursor(Class<T> table, String whereClause){
		return listAsCursor(table, whereClause, null, null);
	}

	public <T extends SimpleTable> Cursor listAsCursor(Class<T> table, String whereClause, String[] whereArgs, String orderBy){
		return listAsCursor(table, whereClause, whereArgs, orderBy, null);
	}

	public <T extends SimpleTable> Cursor listAsCursor(Class<T> table, String whereClause, String[] whereArgs, String orderBy, String limit){
		TableInfo tableInfo = mRegisteredTables.get(table);
		if(tableInfo == null){
			return null;
		}

		// A null projection selects all columns in table order, which parseCursor relies on. limit
		// is passed as SQL text, for example "10".
		Cursor c = mDatabase.query(
				tableInfo.getName(),
				null,
				whereClause,
				whereArgs,
				null, //group by
				null, //having
				orderBy,
				limit

				);

		return c;
	}

	public <T extends SimpleTable> T insert(T table){

		// Looks up the runtime class of the row. An unregistered class returns the row unchanged
		// without inserting it.
		TableInfo tableInfo = mRegisteredTables.get(table.getClass());
		if(tableInfo != null){

			ContentValues vals = prepareContentValues(
					table,
					tableInfo);

			if(vals == null){
				return table;
			}

			Log.d(LOGTAG, "Inserting into " + tableInfo.getName() +
					", " + vals.toString());

			// SQLiteDatabase.insert returns the new row id or -1 on error; that value is narrowed
			// to int and stored as the row's id either way.
			int id = (int)mDatabase.insert(
					tableInfo.mName,
					null, //nullColumnHack
					vals);

			table.setColumnId(id);
		}

		return table;
	}

	/**
	 * Update table into database. Required valid instance of table which was either returned
	 * as result of insert call or as input parameter of insert call.
	 * @throws NoRecordForUpdateException thrown if instance of {@link cz.telsavan.database.SimpleTable}
	 * has default value of record number - -1
	 * */
	public <T extends SimpleTable> int update(T table){
		TableInfo tableInfo = mRegisteredTables.get(table.getClass());
		if(tableInfo == null){
			return 0;
		}

		// -1 is the id of an instance that was never inserted or loaded, so there is no row to
		// target.
		if(table.getColumnId() == -1L){
			throw new NoRecordForUpdateException(table);
		}

		ContentValues vals = prepareContentValues(
				table,
				tableInfo);
		if(vals == null){
			return 0;
		}

		Log.d(LOGTAG, "Updating into " + tableInfo.getName()+
				", " + vals.toString());

		// The row is matched by its stored id, for example the where clause "_id=7", and the call
		// returns the number of rows changed.
		return mDatabase.update(
				tableInfo.getName(),
				vals,
				"_id=" + table.getColumnId(), //where clause
				null //where args
				);
	}

	/**
	 * Update rows matching the where clause with the column values
	 * of the given table instance (the _id column is not written).
	 * */
	public <T extends SimpleTable> int update(T table, String cols, String args[]){
		TableInfo tableInfo = mRegisteredTables.get(table.getClass());
		if(tableInfo == null){
			return 0;
		}

		ContentValues vals = prepareContentValues(
				table,
				tableInfo);
		if(vals == null){
			return 0;
		}

		Log.d(LOGTAG, "Updating into " + tableInfo.getName()+
				", " + vals.toString());

		// Every row matching the clause gets all non-_id values of this instance. For example,
		// cols "name=?" with args {"x"} overwrites each row named x.
		return mDatabase.update(
				tableInfo.getName(),
				vals,
				cols, //where clause
				args //where args
				);
	}

	public <T extends SimpleTable> int removeFrom(Class<T> table, String where, String[] args) {
		TableInfo tableInfo = mRegisteredTables.get(table);
		if(tableInfo == null){
			// -1 tells an unregistered class apart from a valid delete that removed 0 rows.
			return -1;
		}

		return mDatabase.delete(tableInfo.mName, where, args);
	}

	public <T extends SimpleTable> long getRowCount(Class<T> table) {
		TableInfo tableInfo = mRegisteredTables.get(table);
		if(tableInfo == null){
			return -1;
		}

		String q = "SELECT count(*) FROM " + tableInfo.mName;
		// The compiled statement is closed right after its single use.
		SQLiteStatement s = mDatabase.compileStatement(q);
		long rowCount = s.simpleQueryForLong();
		s.close();

		return rowCount;
	}

	/**
	 * Create database table for link tables. For more information
	 * see {@link SimpleTable} and {@link LinkTable}.
	 * */
	public final <L extends SimpleTable, R extends SimpleTable> LinkTable<L, R> createLinkTable(
			String name,
			Class<L> leftTable,
			Class<R> rightTable
			) {

		// The link table is only recorded here. Its SQL table is created by the next OpenHelper
		// onCreate or onUpgrade, so this must be called before opening.
		LinkTable<L, R> table = new LinkTable<L, R>(name, leftTable, rightTable);

		mLinkedTables.add(table);

		return table;
	}

	public int getVersion() {
		return mDbVersion;
	}

	public String getDatabaseName() {
		return mDbName;
	}

	/**
	 * Called when database file didn't exist and database was created
	 * from scratch, after all registered tables and link tables were created.
	 * */
	protected void onCreate(SQLiteDatabase db) {}

	/**
	 * Called when database version of already existing database is lower
	 * then version from instance. This method is called after creation of
	 * all missing tables, so it can be used for dataset migration.
	 * */
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Add a new column to an existing table.
	 * **/
	public void addTableColumn(
			String tableName,
			ColumnInfo column
			) {

		StringBuilder sb = new StringBuilder();
		// For example, tableName "notes" gives "ALTER TABLE notes ADD COLUMN " followed by the
		// column's create string. It needs mDatabase to be open for writing.
		sb.append("ALTER TABLE ").append(tableName);
		sb.append(" ADD COLUMN ").append(column.getCreateString());

		String sqlQuery = sb.toString();

		Log.d(LOGTAG, "Adding column: " + sqlQuery);
		mDatabase.execSQL(sqlQuery);
	}

	private class OpenHelper extends SQLiteOpenHelper{

		/**
		 * Records whether onCreate or onUpgrade ran on this helper, so onOpen knows if link tables
		 * still lack their back reference.
		 */
		private boolean mTablesSetted = false;

		public OpenHelper(Context context, String name,
				CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			mTablesSetted = true;
			// Stored now because getWritableDatabase or getReadableDatabase has not yet returned.
			// The subclass hook and the link tables can then use this wrapper while creation is
			// still running.
			mDatabase = db;

			Log.d(LOGTAG, "Creating database: " +
					SimpleDatabase.this.mDbName);

			// Runs in the map's iteration order, so no table's create statement may depend on
			// another registered table already existing.
			for(TableInfo table : getRegisteredTables()){

				Log.d(LOGTAG, "Creating table: " +
						table.getCreateString());

				db.execSQL(table.getCreateString());
			}

			for(LinkTable<?, ?> table : mLinkedTables) {

				Log.d(LOGTAG, "Creating link table: " +
						table.getCreateString());

				db.execSQL(table.getCreateString());
				table.mDatabase = SimpleDatabase.this;
			}

			// The subclass hook runs last, after every registered and link table exists.
			SimpleDatabase.this.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			mTablesSetted = true;
			mDatabase = db;

			for(TableInfo table : getRegisteredTables()){

				final String tableStatement = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
				// Only tables missing from sqlite_master are created. Existing tables keep their
				// old columns, so schema changes to them need addTableColumn or similar in the
				// onUpgrade hook.
				Cursor c = mDatabase.rawQuery(tableStatement, new String[]{table.getName()});

				if(c.getCount() == 0){
					Log.d(LOGTAG, "Creating new table: " + table.getCreateString());
					db.execSQL(table.getCreateString());
				}

				c.close();
			}

			for(LinkTable<?, ?> table : mLinkedTables) {
				final String tableStatement = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
				Cursor c = mDatabase.rawQuery(tableStatement, new String[]{table.getTableName()});

				if(c.getCount() == 0){
					Log.d(LOGTAG, "Creating new link table: " + table.getCreateString());
					db.execSQL(table.getCreateString());
				}

				c.close();

				table.mDatabase = SimpleDatabase.this;
			}

			// Runs after the missing tables are created, so migration code can rely on them.
			SimpleDatabase.this.onUpgrade(db, oldVersion, newVersion);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// SQLiteOpenHelper calls onOpen after onCreate or onUpgrade as well, so mDatabase is
			// set here on every open.
			super.onOpen(db);

			mDatabase = db;

			//if neither onCreate nor onUpgrade was called,
			//the link tables still need the database reference
			if(!mTablesSetted){
				for(LinkTable<?, ?> table : mLinkedTables) {
					table.mDatabase = SimpleDatabase.this;
				}
			}
		}

	}

	/**
	 * The same proxy that registerTable fills.
	 */
	public SimpleTableDataFormatProxy getDataFormatProxy() {
		return mTableDataFormatProxy;
	}
}
