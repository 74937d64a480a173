/*
 * Creates and upgrades the app's SQLite database file for the content provider. On first open it
 * creates every table and seeds default rows; on a version change it lets each table apply its own
 * upgrade steps. SQL errors are logged and rethrown so the open fails instead of leaving a partial
 * schema.
 */
package com.elrivo.rxreminder.contentprovider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new versions on
     * the next open.
     */
    private static final int DATABASE_VERSION = 5; // DB schema version
    public static final String DATABASE_NAME = "rxreminder.db";
    private Context _context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        try {             
            database.execSQL(Table.Patient.CREATE_TABLE);
            database.execSQL(Table.Unit.CREATE_TABLE);
            database.execSQL(Table.Medicine.CREATE_TABLE);
            database.execSQL(Table.Reminder.CREATE_TABLE);
            database.execSQL(Table.ReminderInstance.CREATE_TABLE);
            database.execSQL(Table.Refill.CREATE_TABLE);
            database.execSQL(Table.Doctor.CREATE_TABLE);
            database.execSQL(Table.Appointment.CREATE_TABLE);
            database.execSQL(Table.Metric.CREATE_TABLE);
            
            // Seeding runs only after all tables exist; the metric defaults also need the context
            // kept by the constructor.
            Table.Patient.insertDefaultData(database);
            Table.Unit.insertDefaultData(database);
            Table.Doctor.insertDefaultData(database);
            Table.Metric.insertDefaultData(_context, database);
            
        } catch (SQLException e) {
            // Rethrowing lets SQLiteOpenHelper abort the transaction it wraps around onCreate, so
            // the schema is not half built.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        
        try
        {        
            // Medicine, Unit and Refill have no upgrade step here, so their schema is unchanged
            // across versions.
            Table.Reminder.onUpgrade(database, oldVersion, newVersion);
            Table.Patient.onUpgrade(database, oldVersion, newVersion);
            Table.Doctor.onUpgrade(database, oldVersion, newVersion);
            Table.Appointment.onUpgrade(database, oldVersion, newVersion);
            Table.ReminderInstance.onUpgrade(database, oldVersion, newVersion);
            Table.Metric.onUpgrade(_context, database, oldVersion, newVersion);
            
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        
    }

}
