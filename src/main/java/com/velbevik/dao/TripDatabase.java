/*
 * Caches computed routes in a local SQLite database so that a later lookup by location can find
 * them again. A trip row in T_RTRIP holds start and stop coordinates, a metro flag, a cost and a
 * route key. T_ROUTE holds that route's points and T_INSTRUCTION its turn instructions, both under
 * the same key. findTrip looks for a matching trip, confirms through hasRoute that points exist,
 * and writes the key and cost into a RouteCalculator, after which loadRoute and loadInstructions
 * read the data back by key. T_MESSAGE keeps notification entries apart from routes. Every insert
 * goes through the shared columnNames, columnValues and values buffers, so calls on one instance
 * must not overlap.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.StationPoint;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.InstructionType;
import com.velbevik.types.TransportMode;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.util.ArrayList;

public final class TripDatabase
{
    /**
     * Passed to SQLiteOpenHelper as the schema version; raising it sends existing databases
     * through onUpgrade, which rebuilds tables only when the old version is below 4.
     */
    private final int dbVersion = 5;
    /**
     * Stays null when both attempts in the constructor fail, and is set to null by close2; methods
     * that call getWritableDatabase outside a try, such as clearAll and saveRoute, then throw
     * NullPointerException.
     */
    protected DatabaseHelper dbHelper;

    /**
     * getInstance is called with the context before the static getAppName is read; its return
     * value is ignored.
     */
    private static String getAppName(Context context)
    {
        AppSession.getInstance(context);
        return AppSession.getAppName();
    }

    public TripDatabase(Context context)
    {
        this(context, getAppName(context));
    }

    /**
     * The database file is named "rh" followed by appName, so an appName of "x" gives the file
     * "rhx". If the retry below also throws, only the log records it and dbHelper stays null.
     */
    public TripDatabase(Context context, String appName)
    {
        try
        {
            dbHelper = new DatabaseHelper(context, appName);
        }
        catch (Exception ex)
        {
            AppUtils.logException(ex, false);
            // The database file may be unreadable: delete it and open a fresh one
            try
            {
                File oldDb = new File(StoragePaths.getInstance(context).getDbParentPath() + "/rh" + appName);
                // The boolean result of delete is ignored, so the retry runs even when no file was
                // removed.
                oldDb.delete();
                dbHelper = new DatabaseHelper(context, appName);
            }
            catch (Exception ex1)
            {
                AppUtils.logException(ex1, false);
            }  
        }
    }


    /**
     * Empties the three route tables with a null where clause, which deletes every row, but leaves
     * T_MESSAGE alone. Nothing here catches exceptions, and the database is closed at the end;
     * SQLiteOpenHelper reopens it on the next getWritableDatabase call.
     */
    public final void clearAll()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("T_RTRIP", null, null);
        db.delete("T_ROUTE", null, null);
        db.delete("T_INSTRUCTION", null, null);
        db.close();
    }

    /**
     * Returns an empty list when the key has no rows and null when anything throws, so callers
     * must tell "no points" apart from "failed". Each row becomes a StationPoint when ZIS_STATION
     * is 1, as insertRoutePoint writes it for StationPoint instances, and a plain a_2 otherwise.
     */
    public final ArrayList<a_2> loadRoute(String routeKey)
    {
        ArrayList<a_2> arrayList = null;
        Cursor cursor = null;
        try
        {
            // ZKEY must equal the key exactly. Rows come back in the query's default order, with
            // no ORDER BY.
            cursor = query2("T_ROUTE", new String[]
            {
                "ZLATITUDE", "ZLONGITUDE", "ZIS_STATION"
            }, "ZKEY = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeKey)));
            arrayList = new ArrayList<a_2>();
            if (cursor != null)
            {
                // A fresh cursor already sits before the first row; moving to -1 makes that
                // explicit so the moveToNext loop below starts at row 0.
                cursor.moveToPosition(-1);
            }
            while ((cursor != null) && (cursor.moveToNext()))
            {
                // Indexes follow the projection: 0 latitude, 1 longitude, 2 the station flag.
                if(cursor.getInt(2) == 1){
                	arrayList.add(new StationPoint(cursor.getDouble(0), cursor.getDouble(1)));
                }else{
                	arrayList.add(new a_2(cursor.getDouble(0), cursor.getDouble(1)));
                }
            }
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
            arrayList = null;
        }
        finally
        {
            AppUtils.closeQuietly(cursor);
        }
        return arrayList;
    }

    /**
     * Runs a plain query with the caller's complete WHERE text and no selection arguments, so any
     * string value must already be quoted, as the callers do with DatabaseUtils.sqlEscapeString.
     * It opens the writable database even for reads, applies no ORDER BY, and hands the open
     * cursor to the caller, who must close it.
     */
    private Cursor query2(String table, String[] columns, String selection)
    {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        return sqLiteDatabase.query(table, columns, selection, null, null, null, null);
    }

    /**
     * Reports its result only by setting routeFound, routeId and cost on routeCalculator; when no
     * trip matches, its points are missing, or a query throws, routeCalculator is left as it was.
     * A match also needs the same metro flag, stored as 1 or 0 just as saveTrip writes it.
     */
    public final void findTrip(a_2 startPoint, a_2 stopPoint, boolean useMetro, RouteCalculator routeCalculator)
    {
        Cursor cursor = null;
        try
        {
            BoundingBox boundingBox = MapUtils.boundingBoxAround(startPoint, 4.0D);
            // The start point only has to fall inside a box around startPoint, but the stop
            // point must match stopPoint exactly as a double. Coordinates are appended by
            // Double.toString, so a stop that differs in the last digit finds no trip.
            String selection = new StringBuilder().append("(ZSTARTLATITUDE BETWEEN ").append(boundingBox.minLatitude).append(" and ").
            		append(boundingBox.maxLatitude).append(") and (ZSTARTLONGITUDE BETWEEN ").append(boundingBox.minLongitude).
            		append(" and ").append(boundingBox.maxLongitude).append(")").append(" and ZSTOPLATITUDE").append("=").
                        append(stopPoint.getLatitude()).append(" and ZSTOPLONGITUDE").append("=").
            		append(stopPoint.getLongitude()).append(" and ZUSEMETRO=").append((useMetro ? 1 : 0)).toString();
            
            cursor = query2("T_RTRIP", new String[]
            {
                "ZUSEMETRO", "ZKEY", "ZTOTALTRAVELINGTIME"
            }, selection);
            
            // Only the first matching row is used; with several matches, which one comes first
            // depends on SQLite's default order.
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                String routeKey = cursor.getString(1);
                // A trip row whose T_ROUTE points are absent is treated as not found, so
                // routeFound is not set for it.
                if (hasRoute(routeKey))
                {
                    routeCalculator.routeFound = true;
                    routeCalculator.routeId = routeKey;
                    // ZKEY is read as a string from column 1 and ZTOTALTRAVELINGTIME as a float
                    // from column 2, following the projection order.
                    routeCalculator.cost = cursor.getFloat(2);
                }
            }
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
        }
        finally
        {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Returns true when at least one T_ROUTE row carries routeKey; it returns false both when
     * there are none and when the query throws, since the exception is only logged.
     */
    private boolean hasRoute(String routeKey)
    {
        boolean found = false;
        Cursor cursor = null;
        try
        {
            cursor = query2("T_ROUTE", new String[]
            {
                "ZKEY"
            }, "ZKEY = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeKey)));
            // Like loadRoute, only rows whose key equals routeKey count as a match.
            if ((cursor != null) && (cursor.getCount() > 0))
            {
                found = true;
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
        finally
        {
            AppUtils.closeQuietly(cursor);
        }
        return found;
    }

    /**
     * Returns an empty list when nothing matches or queryInstructions returns null, and null when
     * something throws here. A row that readInstruction cannot parse comes back as a null element,
     * since its null result is still added and the loop carries on.
     */
    public final ArrayList<RouteInstruction> loadInstructions(String routeKey)
    {
        ArrayList<RouteInstruction> arrayList = null;
        Cursor cursor = null;
        try
        {
            cursor = queryInstructions(routeKey);
            arrayList = new ArrayList<RouteInstruction>();
            while ((cursor != null) && (cursor.moveToNext()))
            {
                arrayList.add(readInstruction(cursor));
            }
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
            arrayList = null;
        }
        finally
        {
            AppUtils.closeQuietly(cursor);
        }
        return arrayList;
    }

    /**
     * Matches with LIKE rather than =, so SQLite treats % and _ in routeKey as wildcards and
     * compares ASCII letters without regard to case. ZID is renamed _id, the column name Android's
     * CursorAdapter expects. Returns null on failure; otherwise the caller owns and closes the
     * cursor.
     */
    private Cursor queryInstructions(String routeKey)
    {
        Cursor cursor = null;
        try
        {
            // readInstruction reads these by position: 0 turn, 1 distance, 2 to 4 the three ids, 5
            // and 6 the position, 9 the mode, so reordering this list breaks it.
            cursor = query2("T_INSTRUCTION", new String[]
            {
                "ZINSTRUCTION", "ZDISTANCE", "ZNAME1", "ZNAME2", "ZNAME3", "ZINSTRUCTION_LAT", "ZINSTRUCTION_LON", "ZKEY", "ZID as _id", "ZINSTRUCTION_MODE"
            }, "ZKEY like " + DatabaseUtils.sqlEscapeString(String.valueOf(routeKey)));
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Builds one instruction from the current cursor row, or returns null for a null cursor or
     * when any read fails. An enum name unknown to InstructionType or TransportMode makes valueOf
     * throw IllegalArgumentException, so the whole instruction becomes null rather than just that
     * field.
     */
    private static RouteInstruction readInstruction(Cursor cur)
    {
        RouteInstruction instruction = null;
        if (cur != null)
        {
            try
            {
                instruction = new RouteInstruction();
                instruction.distance = cur.getDouble(1);
                a_2 pos = new a_2(cur.getDouble(5),cur.getDouble(6));
                instruction.position = pos;
                // saveInstructions stores an empty string for a null turnType or travelMode; that
                // is read back as null.
                String turn = cur.getString(0);
                String mode = cur.getString(9);
                instruction.turnType = CommonUtils.isBlank(turn) ? null : InstructionType.valueOf(turn);
                instruction.travelMode = CommonUtils.isBlank(mode) ? null : TransportMode.valueOf(mode);
                // ZNAME1 to ZNAME3 are text columns, but saveInstructions stores these ids with
                // String.valueOf, so getInt turns text such as "12" back into 12.
                instruction.nameId = cur.getInt(2);
                instruction.directionId = cur.getInt(3);
                instruction.exitId = cur.getInt(4);
            }
            catch (Throwable th)
            {
                AppUtils.logException(th, false);
                instruction = null;
            }  
        }
        return instruction;
    }

    /**
     * Closes the database and helper, then drops the values buffer; after this, any method that
     * reaches dbHelper or values hits a NullPointerException, which some of them catch and log. A
     * second close2 call does nothing because of the null checks.
     */
    public final void close2()
    {
        try
        {
            if (dbHelper != null)
            {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.close();
                dbHelper.close();
                dbHelper = null;
                // Asks SQLite to free memory it holds but no longer needs, once the connection is
                // closed.
                SQLiteDatabase.releaseMemory();
            }
            if (values != null)
            {
                values.clear();
                values = null;
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Writes every point under routeKey inside one transaction. The destination is inserted first
     * and the origin last, each only when the list lacks it by a_2's equality, so for points [A,
     * B] with origin O and destination D the rows go in as D, A, B, O. A null list writes nothing,
     * and the database is left open.
     */
    public final void saveRoute(ArrayList<a_2> points, String routeKey, a_2 fromGeoPoint, a_2 toGeoPoint)
    {
        if (points == null)
        {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            db.beginTransaction();
            if (points.contains(toGeoPoint) == false)
            {
                insertRoutePoint(routeKey, toGeoPoint);
            }
            for (a_2 point : points)
            {
                insertRoutePoint(routeKey, point);
            }
            if (points.contains(fromGeoPoint) == false)
            {
                insertRoutePoint(routeKey, fromGeoPoint);
            }
        }
        catch (Exception ex)
        {
            AppUtils.logException(ex, false);
        }
        finally
        {
            if (db != null)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Fills the shared name and value lists for one T_ROUTE row and passes them to insertRow;
     * coordinates go in as decimal text, which the FLOAT columns store as numbers. ZIS_STATION
     * gets "1" only for StationPoint, the value loadRoute checks for.
     */
    private void insertRoutePoint(String tripId, a_2 point)
    {
        columnNames.clear();
        columnValues.clear();
        columnNames.add("ZKEY");
        columnNames.add("ZLATITUDE");
        columnNames.add("ZLONGITUDE");
        columnNames.add("ZIS_STATION");
        columnValues.add(String.valueOf(tripId));
        columnValues.add(point.getLatitude()+"");
        columnValues.add(point.getLongitude()+"");
        if(point instanceof StationPoint){
        	columnValues.add("1");
        }else{
        	columnValues.add("0");
        }
        insertRow("T_ROUTE", columnNames, columnValues);
    }
    /**
     * Pairs names.get(i) with cells.get(i) for each name, so cells must hold at least as many
     * entries as names. Clearing values first keeps the columns of the previous insert out of this
     * row. Returns the new row id, or -1 when SQLiteDatabase.insert fails, which saveInstructions
     * checks.
     */
    private long insertRow(String table, ArrayList<String> names, ArrayList<String> cells)
    {
        values.clear();
        for (int i = 0; names.size() > i; i++)
        {
            values.put(names.get(i), cells.get(i));
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert(table, null, values);
    }
    /**
     * Scratch lists reused by every insert method; each clears them before filling, so an
     * interleaved call on the same instance would mix two rows.
     */
    final ArrayList<String> columnNames = new ArrayList<String>();
    final ArrayList<String> columnValues = new ArrayList<String>();

    /**
     * Returns every T_MESSAGE row in SQLite's default order as an open cursor that the caller must
     * close, or null when the query throws.
     */
    public final Cursor getMessages()
    {
        Cursor cursor = null;
        try
        {
            cursor = query2("T_MESSAGE", new String[]
            {
                "ZNOTIFICATION_ID", "ZBROADCAST_MODE", "ZTITLE", "ZBUNDLE"
            }, null);
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
        return cursor;
    }

    /**
     * Skips only when CommonUtils.isBlank holds for both title and bundle. A null title with a
     * non-blank bundle is still saved, and String.valueOf turns that null into the text "null".
     * The database is closed in finally; the next getWritableDatabase call reopens it.
     */
    public final void saveMessage(int notificationId, int broadcastMode, String title, String bundle)
    {
        if ((CommonUtils.isBlank(title)) && (CommonUtils.isBlank(bundle)))
        {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            columnNames.clear();
            columnValues.clear();
            columnNames.add("ZNOTIFICATION_ID");
            columnNames.add("ZBROADCAST_MODE");
            columnNames.add("ZTITLE");
            columnNames.add("ZBUNDLE");
            columnValues.add(String.valueOf(notificationId));
            columnValues.add(String.valueOf(broadcastMode));
            columnValues.add(String.valueOf(title));
            columnValues.add(String.valueOf(bundle));
            insertRow("T_MESSAGE", columnNames, columnValues);
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
        finally
        {
            columnNames.clear();
            columnValues.clear();
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * With a blank bundle the row is found by notificationId; otherwise every row whose ZBUNDLE
     * equals bundle is deleted and notificationId is not used.
     */
    public final void deleteMessage(String bundle, int notificationId)
    {
        try
        {
            if (CommonUtils.isBlank(bundle))
            {
                deleteMessageById(notificationId);
            }
            else
            {
                deleteRows("T_MESSAGE", "ZBUNDLE = " + DatabaseUtils.sqlEscapeString(bundle));
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Deletes every row with that notification id, whatever its bundle.
     */
    public final void deleteMessageById(int notificationId)
    {
        try
        {
            deleteRows("T_MESSAGE", "ZNOTIFICATION_ID=" + String.valueOf(notificationId));
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Returns true when at least one row was deleted; the callers here ignore the result.
     */
    private boolean deleteRows(String table, String whereClause)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(table, whereClause, null) > 0;
    }

    /**
     * Inserts all instructions under routeKey in one transaction. An exception, for example from a
     * null list or a null position, skips setTransactionSuccessful, so endTransaction rolls back
     * every row and false is returned. An insert that returns -1 does not throw: for three
     * instructions whose second insert fails, isSuccess goes true, false, false, the result is
     * false, and rows one and three are still committed.
     */
    public final boolean saveInstructions(ArrayList<RouteInstruction> instructions, String routeKey)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = true;
        try
        {
            db.beginTransaction();
            for(RouteInstruction instruction : instructions){
                columnNames.clear();
                columnValues.clear();
                columnNames.add("ZKEY");
                columnNames.add("ZINSTRUCTION");
                columnNames.add("ZDISTANCE");
                columnNames.add("ZNAME1");
                columnNames.add("ZNAME2");
                columnNames.add("ZNAME3");
                columnNames.add("ZINSTRUCTION_LAT");
                columnNames.add("ZINSTRUCTION_LON");
                columnNames.add("ZINSTRUCTION_MODE");
                columnValues.add(String.valueOf(routeKey));
                // ZINSTRUCTION and ZINSTRUCTION_MODE are declared NOT NULL, which is why a missing
                // turn type or travel mode is written as an empty string rather than null.
                if(instruction.turnType != null){
                    columnValues.add(instruction.turnType.toString());
                }else{
                    columnValues.add("");
                }
                
                columnValues.add(String.valueOf(instruction.distance));		
                columnValues.add(String.valueOf(instruction.nameId));
                columnValues.add(String.valueOf(instruction.directionId));
                columnValues.add(String.valueOf(instruction.exitId));
                a_2 position = instruction.position;
                columnValues.add(position.getLatitude()+"");
                columnValues.add(position.getLongitude()+"");
                if(instruction.travelMode != null){
                    columnValues.add(instruction.travelMode.toString() + "");
                }else{
                    columnValues.add("");
                }
                isSuccess &= insertRow("T_INSTRUCTION", columnNames, columnValues) > 0;
            }  
            db.setTransactionSuccessful();
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
            return false;
        }
        finally
        {
            if(db != null){
                db.endTransaction();
            }
            columnNames.clear();
            columnValues.clear();
        }
        return isSuccess;
    }

    /**
     * Writes one T_RTRIP row tying the metro flag, coordinates and cost to routeKey, which
     * findTrip later reads back; the insert result is not checked and the catch only logs an
     * exception.
     */
    public final boolean saveTrip(RouteCalculator routeCalculator, String routeKey, boolean useMetro)
    {
        try
        {
            columnNames.clear();
            columnValues.clear();
            columnNames.add("ZUSEMETRO");
            columnNames.add("ZSTARTLATITUDE");
            columnNames.add("ZSTARTLONGITUDE");
            columnNames.add("ZSTOPLATITUDE");
            columnNames.add("ZSTOPLONGITUDE");
            columnNames.add("ZKEY");
            columnNames.add("ZTOTALTRAVELINGTIME");
            // Stored as 1 or 0, the same values findTrip puts in its ZUSEMETRO filter.
            if (useMetro)
            {
                columnValues.add("1");
            }
            else
            {
                columnValues.add("0");
            }
            columnValues.add(routeCalculator.endPoint.getLatitude() + "");
            columnValues.add(routeCalculator.endPoint.getLongitude() + "");
            columnValues.add(routeCalculator.startPoint.getLatitude() + "");
            columnValues.add(routeCalculator.startPoint.getLongitude() + "");
            columnValues.add(String.valueOf(routeKey));
            // The cost goes in as the text of a float; findTrip reads it back with getFloat.
            columnValues.add(routeCalculator.cost + "");
            insertRow("T_RTRIP", columnNames, columnValues);
            columnNames.clear();
            columnValues.clear();
        }
        catch (Throwable th)
        {
            AppUtils.logException(th, false);
               return false;
        }
        finally
        {
            columnNames.clear();
            columnValues.clear();
        }
        return false;
    }

    /**
     * Reused by insertRow for every row and set to null by close2.
     */
    private ContentValues values = new ContentValues();
    private final String tableTrip = "T_RTRIP";
    private final String colStartLatitude = "ZSTARTLATITUDE";
    private final String colStartLongitude = "ZSTARTLONGITUDE";
    private final String colStopLatitude = "ZSTOPLATITUDE";
    private final String colStopLongitude = "ZSTOPLONGITUDE";
    private final String colUseMetro = "ZUSEMETRO";
    private final String colTotalTravelTime = "ZTOTALTRAVELINGTIME";
    private final String tableRoute = "T_ROUTE";
    private final String colLatitude = "ZLATITUDE";
    private final String colLongitude = "ZLONGITUDE";
    /**
     * ZKEY is the column that ties the T_RTRIP, T_ROUTE and T_INSTRUCTION rows of one route
     * together.
     */
    private final String colRouteKey = "ZKEY";
    private final String colIsStation = "ZIS_STATION";
    private final String colTripKey = "ZKEY";
    private final String tableInstruction = "T_INSTRUCTION";
    private final String tableMessage = "T_MESSAGE";
    private final String colId = "ZID";
    private final String colName1 = "ZNAME1";
    private final String colName2 = "ZNAME2";
    private final String colName3 = "ZNAME3";
    private final String colDistance = "ZDISTANCE";
    private final String colInstruction = "ZINSTRUCTION";
    private final String colInstructionLat = "ZINSTRUCTION_LAT";
    private final String colInstructionLon = "ZINSTRUCTION_LON";
    private final String colInstructionMode = "ZINSTRUCTION_MODE";
    private final String colRowId = "ID";
    private final String colRowIdAlias = "ID";

    /**
     * An inner class, so it reads the outer dbVersion; it opens the file named "rh" plus appName
     * and creates the four tables.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper
    {

        /**
         * ZKEY has INTEGER affinity: SQLite stores a key that looks like a whole number as an
         * integer and any other key as text, and in an = comparison it gives the quoted literal
         * the same treatment, so both kinds of key still match.
         */
        private final String sqlTrip = "CREATE TABLE IF NOT EXISTS T_RTRIP (ID INTEGER PRIMARY KEY autoincrement,"
                + "ZUSEMETRO INTEGER NOT NULL,"
                + "ZSTARTLATITUDE FLOAT NOT NULL,"
                + "ZSTARTLONGITUDE FLOAT NOT NULL,"
                + "ZSTOPLATITUDE FLOAT NOT NULL,"
                + "ZSTOPLONGITUDE FLOAT NOT NULL,"
                + "ZTOTALTRAVELINGTIME FLOAT NOT NULL,"
                + "ZKEY INTEGER NOT NULL  );";
        private final String sqlRoute = "CREATE TABLE IF NOT EXISTS T_ROUTE (ID INTEGER PRIMARY KEY autoincrement,"
                + "ZIS_STATION INTEGER NOT NULL,"
                + "ZLATITUDE FLOAT NOT NULL,"
                + "ZLONGITUDE FLOAT NOT NULL,"
                + "ZKEY INTEGER NOT NULL  );";
        /**
         * Every column but ZID is NOT NULL, so an insert that leaves one out fails and insertRow
         * returns -1.
         */
        private final String sqlInstruction = "CREATE TABLE IF NOT EXISTS T_INSTRUCTION (ZID INTEGER PRIMARY KEY autoincrement,"
                + "ZKEY INTEGER NOT NULL,"
                + "ZNAME1 VARCHAR NOT NULL,"
                + "ZNAME2 VARCHAR NOT NULL,"
                + "ZNAME3 VARCHAR NOT NULL,"
                + "ZDISTANCE FLOAT NOT NULL,"
                + "ZINSTRUCTION_LAT FLOAT NOT NULL,"
                + "ZINSTRUCTION_LON FLOAT NOT NULL,"
                + "ZINSTRUCTION_MODE VARCHAR NOT NULL, ZINSTRUCTION VARCHAR NOT NULL  );";
        /**
         * Only ZNOTIFICATION_ID is required; title, bundle and broadcast mode may be null,
         * although saveMessage writes all four.
         */
        private final String sqlMessage = "CREATE TABLE IF NOT EXISTS T_MESSAGE (ZID INTEGER PRIMARY KEY autoincrement,"
                + "ZNOTIFICATION_ID INTEGER  NOT NULL,"
                + "ZBROADCAST_MODE INTEGER , "
                + "ZTITLE VARCHAR, "
                + "ZBUNDLE VARCHAR  );";

        /**
         * The name must stay in step with the path the outer constructor deletes after a failed
         * open.
         */
        DatabaseHelper(Context context, String appName)
        {
            super(context, "rh" + appName, null, dbVersion);
        }

        /**
         * SQLiteOpenHelper calls this when the database file is first created; each statement uses
         * IF NOT EXISTS, and an error is logged rather than rethrown.
         */
        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            try
            {
                db.execSQL(sqlMessage);
                db.execSQL(sqlInstruction);
                db.execSQL(sqlRoute);
                db.execSQL(sqlTrip);
            }
            catch (Exception ex)
            {
                AppUtils.logException(ex, false);
            }
        }

        /**
         * For any old version below 4 the four tables are dropped and recreated, discarding every
         * cached trip, route, instruction and message; an upgrade from version 4 to 5 changes
         * nothing.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (oldVersion < 4)
            {
                try
                {
                    db.execSQL("drop table T_ROUTE");
                    db.execSQL("drop table T_INSTRUCTION");
                    db.execSQL("drop table T_RTRIP");
                    db.execSQL("drop table T_MESSAGE");
                    db.execSQL(sqlMessage);
                    db.execSQL(sqlInstruction);
                    db.execSQL(sqlRoute);
                    db.execSQL(sqlTrip);
                }
                catch (Exception ex)
                {
                    AppUtils.logException(ex, false);
                }
            }
        }
    }

}
