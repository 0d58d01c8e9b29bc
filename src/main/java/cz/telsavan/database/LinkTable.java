/*
 * Models a many-to-many link table joining two SimpleTable types by their _id columns, and builds
 * the SQL to create, fill, query and clear it. Table and column names come from the two classes'
 * simple names, and the queries assume each linked table is named after its class too. Every query
 * goes through mDatabase, which the constructor leaves null, so it has to be assigned before use;
 * the list methods parse rows into objects, while the AsCursor variants return the open Cursor.
 */
package cz.telsavan.database;

import android.content.ContentValues;
import android.database.Cursor;

import cz.telsavan.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class LinkTable<L extends SimpleTable, R extends SimpleTable> extends SimpleTable {

    SimpleDatabase mDatabase;

    //Table name prefix
    private String mPrefix;

    //Left foreign key table
    private Class<L> mColumnLeft;
    private String mColumnNameL;

    //Right foreign key table
    private Class<R> mColumnRight;
    private String mColumnNameR;

    /**
     * Both key columns are fixed to reference the _id column of their tables.
     */
    LinkTable(String prefix, Class<L> leftColumnTable, Class<R> rightColumnTable){
        mPrefix = prefix;
        mColumnLeft = leftColumnTable;
        mColumnNameL = "_id";
        mColumnRight = rightColumnTable;
        mColumnNameR = "_id";
    }

    public String getTableName(){
        // E.g. prefix "app" with classes Tag and Note gives "appTagNoteLinkTable".
        return mPrefix+mColumnLeft.getSimpleName()+mColumnRight.getSimpleName()+"LinkTable";
    }

    public String getLeftColumnName(){
        // E.g. class Tag gives the column "Tag_id".
        return mColumnLeft.getSimpleName() + mColumnNameL;
    }

    public String getRightColumnName(){
        return mColumnRight.getSimpleName() + mColumnNameR;
    }

    public ArrayList<L> listLeftWhereRight(long right){
        // The inner select collects left ids linked to the given right id; the outer one loads
        // those rows from the table named after the left class. For right = 7: SELECT * FROM Tag
        // WHERE _id IN (SELECT Tag_id FROM appTagNoteLinkTable WHERE Note_id=7).
        String subQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                getLeftColumnName(),
                getTableName(),
                getRightColumnName(), right);
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);",
                mColumnLeft.getSimpleName(),
                subQuery);

        Cursor c = mDatabase.getSQLiteDatabase().rawQuery(query, null);

        return mDatabase.parseCursor(c, mColumnLeft);
    }

    public ArrayList<R> listRightWhereLeft(long left){
        String subQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                getRightColumnName(),
                getTableName(),
                getLeftColumnName(), left);
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);",
                mColumnRight.getSimpleName(), subQuery);

        Cursor c = mDatabase.getSQLiteDatabase().rawQuery(query, null);

        return mDatabase.parseCursor(c, mColumnRight);
    }

    /**
     * List all items from left table, which has right foreign key selection
     * @param right Selection value
     * @return Cursor with left table result selection
     */
    public Cursor listLeftWhereRightAsCursor(long right){
        String subQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                getLeftColumnName(),
                getTableName(),
                getRightColumnName(), right);
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);",
                mColumnLeft.getSimpleName(),
                subQuery);

        Cursor c = mDatabase.getSQLiteDatabase().rawQuery(query, null);

        // The Cursor is returned open; the caller must close it.
        return c;
    }

    /**
     * List all items from right table, which has left foreign key selection
     * @param left Selection value
     * @return Cursor with right table result selection
     */
    public Cursor listRightWhereLeftAsCursor(long left){
        String subQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                getRightColumnName(),
                getTableName(),
                getLeftColumnName(), left);
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE _id IN (%s);",
                mColumnRight.getSimpleName(), subQuery);

        Cursor c = mDatabase.getSQLiteDatabase().rawQuery(query, null);

        return c;
    }

    public void log(){
        // Index 0 and 1 are the left and right columns, in the order getCreateString declares
        // them.
        Cursor c = mDatabase.getSQLiteDatabase().query(getTableName(), null, null, null, null, null, null);
        while(c.moveToNext()){
            Log.d("LinkTable", c.getLong(0)+", "+c.getLong(1));
        }
        c.close();
    }

    public void insert(L left, R right){
        ContentValues values = new ContentValues();
        values.put(getLeftColumnName(), left.getColumnId());
        values.put(getRightColumnName(), right.getColumnId());
        // A failed insert is only logged, not thrown, so callers cannot tell from the return
        // whether the link was stored.
        if(mDatabase.getSQLiteDatabase().insert(getTableName(), null, values) < 0){
            Log.w("LinkTable", "Error inserting link!!! %s - (%s = %d - %s = %d)",
                    getTableName(),
                    mColumnNameL,
                    left.getColumnId(),
                    mColumnNameR,
                    right.getColumnId());
        }
    }

    public void insert(long leftId, long rightId){
        ContentValues values = new ContentValues();
        values.put(getLeftColumnName(), leftId);
        values.put(getRightColumnName(), rightId);
        if(mDatabase.getSQLiteDatabase().insert(getTableName(), null, values) < 0){
            Log.w("LinkTable", "Error inserting link!!! (%d - %d)", leftId, rightId);
        }
    }

    public int deleteByLeft(int left){
        // The id is concatenated into the where clause rather than bound; returns the number of
        // rows removed.
        return mDatabase.getSQLiteDatabase().delete(getTableName(),
                getLeftColumnName() + "=" + left, null);
    }

    public int deleteByRight(int right){
        return mDatabase.getSQLiteDatabase().delete(getTableName(),
                getRightColumnName() + "=" + right, null);
    }

    public String getCreateString(){
        String leftColumnName = getLeftColumnName();
        String rightColumnName = getRightColumnName();
        // The left column is NOT NULL but the right may be NULL. UNIQUE ON CONFLICT IGNORE makes
        // inserting an existing pair a silent no-op, so insert needs no duplicate check. The
        // cascades take effect only when SQLite foreign key enforcement is on for the connection.
        String createString = String.format(Locale.US,
                "CREATE TABLE %s (" +
                        "%s INTEGER NOT NULL REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE, " +
                        "%s INTEGER REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE, " +
                        "UNIQUE(%s, %s) ON CONFLICT IGNORE);",
                getTableName(),
                leftColumnName,
                mColumnLeft.getSimpleName(), mColumnNameL,
                rightColumnName,
                mColumnRight.getSimpleName(), mColumnNameR,
                leftColumnName,rightColumnName);
        return createString;
    }
}
