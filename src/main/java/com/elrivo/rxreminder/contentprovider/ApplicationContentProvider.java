/*
 * Exposes the app's SQLite tables through one content authority, mapping each path to a table and
 * to either a whole-table or a single-row form. Queries select the matching table (adding an _id
 * filter for row paths) or, for the two raw paths, run caller-supplied SQL directly. Insert,
 * delete and update find the table the same way, write through the helper's writable database, and
 * then notify both the request URI and the shared raw-query URI so cursors of either kind refresh.
 * The DatabaseHelper created in onCreate is the single database handle all operations share.
 */
package com.elrivo.rxreminder.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class ApplicationContentProvider extends ContentProvider {

    private DatabaseHelper _database;

    /**
     * The group constants share a numeric space with one another but not with the URI codes, so
     * RAW_QUERY and GROUP_ITEMS both being 0 does not clash; groups come only from getGroup or
     * from uriType % 2.
     */
    private static final int RAW_QUERY = 0;
    private static final int RAW_QUERY_WRITABLE = 1;
    private static final int GROUP_ITEMS = 0;
    private static final int GROUP_ITEM_ID = 1;
    private static final int GROUP_RAW_QUERY = 3;
    private static final int GROUP_RAW_QUERY_WRITABLE = 4;

    /**
     * Unregistered paths match as NO_MATCH (-1).
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Collection codes are even and single-row codes odd; insert, delete and update depend on
     * this, since uriType % 2 yields GROUP_ITEMS (0) or GROUP_ITEM_ID (1), so new pairs must keep
     * that parity.
     */
    private static final int REMINDERS = 2;
    private static final int REMINDER_ID = 3;
    private static final int REMINDER_INSTANCES = 4;
    private static final int REMINDER_INSTANCE_ID = 5;
    private static final int MEDICINES = 6;
    private static final int MEDICINE_ID = 7;
    private static final int REFILLS = 8;
    private static final int REFILL_ID = 9;
    private static final int METRICS = 10;
    private static final int METRIC_ID = 11;
    private static final int APPOINTMENTS = 12;
    private static final int APPOINTMENT_ID = 13;
    private static final int PATIENTS = 14;
    private static final int PATIENT_ID = 15;
    private static final int UNITS = 16;
    private static final int UNIT_ID = 17;
    private static final int DOCTORS = 18;
    private static final int DOCTOR_ID = 19;

    static {
        // The "#" in the row paths below matches only digits, so the last path segment used in _id
        // filters is numeric.
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "rawQuery", RAW_QUERY);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "rawQueryWriteable", RAW_QUERY_WRITABLE);

        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "reminder", REMINDERS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "reminder/#", REMINDER_ID);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "reminder_instance", REMINDER_INSTANCES);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "reminder_instance/#", REMINDER_INSTANCE_ID);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "medicine", MEDICINES);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "medicine/#", MEDICINE_ID);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "refill", REFILLS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "refill/#", REFILL_ID);

        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "appointment", APPOINTMENTS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "appointment/#", APPOINTMENT_ID);

        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "patient", PATIENTS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "patient/#", PATIENT_ID);
        
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "doctor", DOCTORS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "doctor/#", DOCTOR_ID);
        
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "unit", UNITS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "unit/#", UNIT_ID);
        
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "metric", METRICS);
        sURIMatcher.addURI("com.elrivo.rxreminder.contentprovider", "metric/#", METRIC_ID);
    }   

    /**
     * Codes not listed, including every collection code and NO_MATCH, fall to GROUP_ITEMS; for
     * example MEDICINE_ID (7) gives GROUP_ITEM_ID and RAW_QUERY (0) gives GROUP_RAW_QUERY (3).
     */
    private static int getGroup(int uriType) {
        int type = GROUP_ITEMS;

        switch (uriType) {
        case RAW_QUERY:
            type = GROUP_RAW_QUERY;
            break;
        case RAW_QUERY_WRITABLE:
            type = GROUP_RAW_QUERY_WRITABLE;
            break;

        case REMINDER_ID:
        case REMINDER_INSTANCE_ID:
        case MEDICINE_ID:
        case METRIC_ID:
        case REFILL_ID:
        case APPOINTMENT_ID:
        case PATIENT_ID:
        case DOCTOR_ID:
        case UNIT_ID:
            type = GROUP_ITEM_ID;
            break;
        }

        return type;
    }

    /**
     * Both codes of a pair map to the same table; the raw-query codes and NO_MATCH yield null,
     * which callers treat as an unknown URI.
     */
    private static String getTableName(int uriType) {

        String tableName = null;
        switch (uriType) {
        case REMINDERS:
        case REMINDER_ID:
            tableName = "reminder";
            break;
        case REMINDER_INSTANCES:
        case REMINDER_INSTANCE_ID:
            tableName = "reminder_instance";
            break;
        case APPOINTMENTS:
        case APPOINTMENT_ID:
            tableName = "appointment";
            break;
        case PATIENTS:
        case PATIENT_ID:
            tableName = "patient";
            break;
        case MEDICINES:
        case MEDICINE_ID:
            tableName = "medicine";
            break;
        case REFILLS:
        case REFILL_ID:
            tableName = "refill";
            break;
        case METRICS:
        case METRIC_ID:
            tableName = "metric";
            break;
        case DOCTORS:
        case DOCTOR_ID:
            tableName = "doctor";
            break;
        case UNITS:
        case UNIT_ID:
            tableName = "unit";
            break;
        }

        return tableName;
    }

    /**
     * Returns the allowed column names of the table for the code, used only to vet projections.
     */
    private static HashSet<String> getTableColumns(int uriType) {

        HashSet<String> availableColumns = null;
        switch (uriType) {
        case REMINDERS:
        case REMINDER_ID:
            availableColumns = Table.Reminder.Columns;
            break;
        case REMINDER_INSTANCES:
        case REMINDER_INSTANCE_ID:
            availableColumns = Table.ReminderInstance.Columns;
            break;
        case APPOINTMENTS:
        case APPOINTMENT_ID:
            availableColumns = Table.Appointment.Columns;
            break;
        case PATIENTS:
        case PATIENT_ID:
            availableColumns = Table.Patient.Columns;
            break;
        case MEDICINES:
        case MEDICINE_ID:
            availableColumns = Table.Medicine.Columns;
            break;
        case REFILLS:
        case REFILL_ID:
            availableColumns = Table.Refill.Columns;
            break;
        case METRICS:
        case METRIC_ID:
            availableColumns = Table.Metric.Columns;
            break;
        case DOCTORS:
            availableColumns = Table.Doctor.Columns;
            break;
        case DOCTOR_ID:
            availableColumns = Table.Doctor.Columns;
            break;   
        case UNITS:
            availableColumns = Table.Unit.Columns;
            break;
        case UNIT_ID:
            availableColumns = Table.Unit.Columns;
            break;
        }

        return availableColumns;
    }

    @Override
    public boolean onCreate() {

        // Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
        // get*Database call.
        _database = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;

        int uriType = sURIMatcher.match(uri);
        // Runs before the URI is checked, so an unknown-column projection is rejected first.
        checkColumns(projection, uriType);

        String tableName = getTableName(uriType);
        int group = getGroup(uriType);

        // NO_MATCH lands in GROUP_ITEMS with a null table name, so an unregistered path is
        // rejected here; raw groups need no table.
        if ((group == GROUP_ITEMS || group == GROUP_ITEM_ID) && tableName == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (group == GROUP_ITEMS || group == GROUP_ITEM_ID) {
            queryBuilder.setTables(tableName);
        }

        switch (group) {

        // Has no break on purpose: after the _id restriction is added, execution falls into
        // GROUP_ITEMS to run the same query.
        case GROUP_ITEM_ID:
            // adding id restriction to the query
            queryBuilder.appendWhere(String.format("%s=%s", "_id", uri.getLastPathSegment()));

        case GROUP_ITEMS:

            SQLiteDatabase db = _database.getReadableDatabase();
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder);

            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

            break;

        case GROUP_RAW_QUERY:
            db = _database.getReadableDatabase();
            // For raw paths, selection carries the whole SQL statement and selectionArgs bind its
            // placeholders; projection and sortOrder are ignored.
            cursor = db.rawQuery(selection, selectionArgs);
            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            break;
        case GROUP_RAW_QUERY_WRITABLE:
            // Uses the writable database so the statement may modify data.
            SQLiteDatabase writeAbleDB = _database.getWritableDatabase();
            cursor = writeAbleDB.rawQuery(selection, selectionArgs);
            cursor.getCount(); // runs the statement now, as the platform's ContentResolver.query does
            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // Because this statement may change rows, raw-query observers are told to reload, as
            // the write methods do.
            getContext().getContentResolver().notifyChange(Table.PATH_RAW_QUERY_URI, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = sURIMatcher.match(uri);

        String tableName = getTableName(uriType);
        if (tableName == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Example: "medicine" is code 6, so the group is 0 and a row is inserted, while
        // "medicine/5" is code 7, group 1, and is rejected below.
        int group = uriType % 2;
        SQLiteDatabase sqlDB = _database.getWritableDatabase();

        long id = 0;
        switch (group) {
        case GROUP_ITEMS:
            id = sqlDB.insert(tableName, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(Table.PATH_RAW_QUERY_URI, null);
            // The new row id from SQLiteDatabase.insert, which is -1 when the insert fails, is
            // appended to the collection URI.
            return Uri.withAppendedPath(uri, Long.toString(id));

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        String tableName = getTableName(uriType);
        if (tableName == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int group = uriType % 2;
        int rowsDeleted = 0;
        SQLiteDatabase sqlDB = _database.getWritableDatabase();

        switch (group) {
        case GROUP_ITEMS:

            rowsDeleted = sqlDB.delete(tableName, selection, selectionArgs);

            break;
        case GROUP_ITEM_ID:
            // The numeric id is combined with any caller selection by AND; for "refill/4" with
            // selection "a=?" the clause becomes "_id=4 AND a=?".
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(selection)) {
                rowsDeleted = sqlDB.delete(tableName, String.format("%s=%s", "_id", id),
                        null);
            } else {
                rowsDeleted = sqlDB.delete(tableName, String.format("%s=%s AND %s", "_id",
                        id, selection), selectionArgs);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies even when no row matched, so observers of the URI and of raw queries reload
        // after every delete call.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Table.PATH_RAW_QUERY_URI, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);

        String tableName = getTableName(uriType);
        if (tableName == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int group = uriType % 2;
        int rowsUpdated = 0;
        SQLiteDatabase sqlDB = _database.getWritableDatabase();

        switch (group) {
        case GROUP_ITEMS:
            rowsUpdated = sqlDB.update(tableName, values, selection, selectionArgs);
            break;
        case GROUP_ITEM_ID:
            // Builds the same _id clause as delete, so only that row, further narrowed by any
            // selection, is changed.
            String id = uri.getLastPathSegment();

            if (TextUtils.isEmpty(selection)) {
                rowsUpdated = sqlDB.update(tableName, values,
                        String.format("%s=%s", "_id", id), null);
            } else {
                rowsUpdated = sqlDB.update(tableName, values,
                        String.format("%s=%s AND %s", "_id", id, selection), selectionArgs);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Table.PATH_RAW_QUERY_URI, null);
        return rowsUpdated;
    }

    private void checkColumns(String[] projection, int type) {
        // A null projection means all columns and raw queries name their own columns, so neither
        // is checked.
        if ((type == RAW_QUERY || type == RAW_QUERY_WRITABLE) || (projection == null))
            return;

        // validate projections
        HashSet<String> availableColumns = getTableColumns(type);
        HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
        // Any requested name outside the table's column set rejects the whole query, so duplicates
        // are harmless.
        if (!availableColumns.containsAll(requestedColumns)) {
            throw new IllegalArgumentException("Unknown columns in projection");
        }
    }
}
