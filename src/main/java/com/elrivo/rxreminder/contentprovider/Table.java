/*
 * Defines the SQLite schema and content URIs that the app's content provider works with. Each
 * nested class covers one table and holds its name, column-name constants, a CONTENT_URI under
 * BASE_URI, a Columns set, CREATE_TABLE and DROP_TABLE statements, and helpers that build
 * ContentValues. The onUpgrade helpers bring an older database forward by adding columns or
 * creating tables, chosen by the old version number. Some classes also seed starting rows. Most
 * builders put numbers as strings, and SQLite column affinity then decides how each value is
 * stored.
 */
package com.elrivo.rxreminder.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elrivo.rxreminder.R;

import java.util.Arrays;
import java.util.HashSet;

public class Table {

    //  Constants for the provider
    public static final String AUTHORITY ="com.elrivo.rxreminder.contentprovider";
    /**
     * Every CREATE_TABLE below writes the primary key as the literal _id rather than using this
     * constant, so the two must change together; each Columns set includes it.
     */
    public static final String ID="_id";
    /**
     * Path segment for read-only raw SQL queries, joined to BASE_URI just below.
     */
    public static final String PATH_RAW_QUERY        ="rawQuery";
    /**
     * Path segment for raw SQL that needs a writable database; the spelling "Writeable" is part of
     * the URI string itself.
     */
    public static final String PATH_RAW_QUERY_WRITABLE="rawQueryWriteable";
    public static final Uri    BASE_URI              =Uri.parse("content://"+AUTHORITY);
    public static final Uri    PATH_RAW_QUERY_URI    =Uri.withAppendedPath(BASE_URI,PATH_RAW_QUERY);
    public static final Uri    PATH_RAW_QUERY_WRITABLE_URI =Uri.withAppendedPath(BASE_URI,PATH_RAW_QUERY_WRITABLE);
    /**
     * Of the tables defined here, only Medicine.CREATE_TABLE declares this column, as integer
     * default 0.
     */
    public static final String DELETED="deleted";

    /**
     * Builds a one-entry value set that touches only the deleted flag, so an update with it leaves
     * every other column unchanged; for example, createValues(1) gives {deleted="1"}.
     */
    public static ContentValues createValues(int deleted)
    {
        ContentValues values=new ContentValues();
        values.put(DELETED,Integer.toString(deleted));
        return values;
    }

    /**
     * Lookup table of dosage units; the ids SQLite assigns to these rows are what Medicine.UNIT_ID
     * holds.
     */
    public static class Unit
    {
        //  Constants specific to this table
        public static final String TABLE_NAME        = "unit";
        public static final String NAME              = "name";

        public static Uri          CONTENT_URI       = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,NAME}));

        /**
         * Format arguments fill the placeholders in order, giving "create table unit(_id integer
         * primary key autoincrement, name text not null)".
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null)",
                TABLE_NAME,NAME);

        /**
         * "if exists" lets this run on a database that lacks the table without raising an error.
         */
        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        //  Insert default
        public static void insertDefaultData(SQLiteDatabase db){
            // Seeds nine unit names in this order, and autoincrement numbers them in the same
            // order; the return value of each insert is ignored, so a failed row is not reported.
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("-"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("tablet"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("capsule"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("tsp"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("tbsp"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("gram"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("mg"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("injection"));
            db.insert(Unit.TABLE_NAME, null, Unit.createValues("drops"));
        }

        /**
         * Sets only the name; _id is left out so that SQLite assigns it on insert.
         */
        public static ContentValues createValues(String name)
        {
            ContentValues values=new ContentValues();
            values.put(NAME,name);
            return values;
        }

    }

    //  Constants specific for patient table
    public static class Patient
    {
        /**
         * Patient table; date_of_birth, blood_group and notes were added in a later schema
         * version, see onUpgrade.
         */
        public static final String TABLE_NAME        = "patient";
        public static final String NAME              = "name";
        public static final String DATE_OF_BIRTH     = "date_of_birth";
        public static final String BLOOD_GROUP       = "blood_group";
        public static final String NOTES             = "notes";

        public static Uri          CONTENT_URI       = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,NAME,
                DATE_OF_BIRTH,BLOOD_GROUP,NOTES}));

        //  Version upgrades
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // A database at version 1 or 2 gets the three columns; at version 3 or later nothing
            // runs, because the columns already come from CREATE_TABLE. The defaults match
            // CREATE_TABLE, so existing rows read the same as new ones.
            if(oldVersion<3)
            {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s integer default 0",
                        Patient.TABLE_NAME, Patient.DATE_OF_BIRTH));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s integer default 0",
                        Patient.TABLE_NAME,Patient.BLOOD_GROUP));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s text default ''",
                        Patient.TABLE_NAME,Patient.NOTES));
            }
        }

        //  Insert default
        public static void insertDefaultData(SQLiteDatabase db){
            // One placeholder patient named "-", with dob 0, blood group 0 and empty notes,
            // matching the column defaults.
            db.insert(Patient.TABLE_NAME, null, Patient.createValues("-",0l,0,""));
        }

        /**
         * Declares the same types and defaults as onUpgrade adds, so a fresh install and an
         * upgraded database end up with the same columns.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null, %s integer default 0, %s integer default 0, %s text default '')",
                TABLE_NAME, NAME, DATE_OF_BIRTH,BLOOD_GROUP, NOTES);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);


        /**
         * dob and blood are turned into decimal strings; for example, dob 0 is stored from "0" in
         * an integer column.
         */
        public static ContentValues createValues(String name, long dob, int blood, String notes) {
            ContentValues values = new ContentValues();
            values.put(NAME, name);
            values.put(DATE_OF_BIRTH,Long.toString(dob));
            values.put(BLOOD_GROUP,Integer.toString(blood));
            values.put(NOTES,notes);
            return values;
        }

    }

    //  Constants specific to a medicine
    public static class Medicine
    {
        /**
         * Medicine table; UNIT_ID holds a Unit row id, and this is the one table carrying the
         * shared DELETED flag.
         */
        public static final String TABLE_NAME      = "medicine";
        public static final String NAME            = "name";
        public static final String HOW_MUCH        = "how_much";
        public static final String UNIT_ID         = "unit_id";
        public static final String WHEN            = "when_to_take";
        public static final String NOTES           = "notes";
        public static final String CURRENT_QUANTITY= "current_quantity";
        public static final String MINIMUM_LEVEL    = "minimum_level";
        public static final String FDM_ID          = "fdm_id";

        public static Uri          CONTENT_URI     = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,NAME,HOW_MUCH,UNIT_ID,WHEN,NOTES,CURRENT_QUANTITY,MINIMUM_LEVEL,FDM_ID}));
        /**
         * Ten placeholders filled in argument order; DELETED sits between NOTES and
         * CURRENT_QUANTITY, so its position here differs from the field order above, and the
         * argument list and the type list must stay aligned.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null, %s real, " +
                        "%s integer, %s text, %s text, %s integer default 0, %s real default 0, %s real default 0,%s integer)",
                TABLE_NAME, NAME, HOW_MUCH, UNIT_ID, WHEN, NOTES,DELETED,CURRENT_QUANTITY,MINIMUM_LEVEL,FDM_ID);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * Does not set deleted or fdm_id, so an insert gets deleted 0 and a null fdm_id, and an
         * update leaves both untouched; how_much arrives already as a string and goes into a real
         * column.
         */
        public static ContentValues createValues(String name, String how_much, long unit, int when, String notes,double currentQuantity,double minimumLevel)
        {
            ContentValues values=new ContentValues();
            values.put(NAME,name);
            values.put(HOW_MUCH,how_much);
            values.put(UNIT_ID,Long.toString(unit));
            values.put(WHEN, Integer.toString(when));
            values.put(NOTES,notes);
            values.put(CURRENT_QUANTITY,Double.toString(currentQuantity));
            values.put(MINIMUM_LEVEL,Double.toString(minimumLevel));
            return values;
        }

        /**
         * Single-entry values for reassigning a medicine's unit, for example createValues(3) gives
         * {unit_id="3"}.
         */
        public static ContentValues createValues(long unit)
        {
            ContentValues values=new ContentValues();
            values.put(UNIT_ID,Long.toString(unit));
            return values;
        }

    }

    //  Constants specific to a reminder
    public static class Reminder
    {
        /**
         * Reminder table; PATIENT_ID holds a Patient row id, and MEDICINES and TIME are stored as
         * text whose format is set by the callers.
         */
        public static final String TABLE_NAME        = "reminder";
        public static final String NAME              = "name";
        public static final String PATIENT_ID        = "patient_id";
        public static final String START_DATE        = "start_date";
        public static final String END_DATE          = "end_date";
        public static final String FREQUENCY         = "frequency";
        public static final String NOTES             = "notes";
        public static final String MEDICINES         = "medicines";
        public static final String TIME              = "time";
        public static final String MULTIPLIER        = "multiplier";
        public static final String CUSTOM_DOSAGE     = "custom_dosage";
        public static final String METRICS           = "metrics";

        public static Uri          CONTENT_URI       = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,
                NAME,START_DATE,PATIENT_ID,END_DATE,NOTES,FREQUENCY,MEDICINES,TIME,MULTIPLIER,CUSTOM_DOSAGE,METRICS}));

        /**
         * Twelve placeholders in argument order; multiplier defaults to 1, and custom_dosage and
         * metrics default to '' to match the columns onUpgrade adds.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null, %s integer, %s integer, %s integer, %s text, %s integer, " +
                        "%s text, %s text, %s integer default 1, %s text default '', %s text default '')",
                TABLE_NAME, NAME, PATIENT_ID, START_DATE, END_DATE, NOTES, FREQUENCY, MEDICINES, TIME, MULTIPLIER,CUSTOM_DOSAGE,METRICS);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * The two steps are independent checks, so one call can apply both: from version 1 both
         * columns are added, from 2 to 4 only metrics, and from 5 or later nothing.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // Tests for exactly 1, not less than, so only a database at version 1 receives
            // custom_dosage here.
            if(oldVersion==1)
            {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s text default ''",
                        Reminder.TABLE_NAME, Reminder.CUSTOM_DOSAGE));
            }
            if(oldVersion < 5)
            {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s text default ''",
                        Reminder.TABLE_NAME, Reminder.METRICS));
            }
        }

        /**
         * multiplier is widened to long before it is turned into a string; the strings passed for
         * medicines, time, customDosage and metrics are stored unchanged.
         */
        public static ContentValues createValues(String name, long patient_id, long start_date, long end_date, int frequency,
                                                 String medicines, String time, int multiplier,String customDosage,String metrics)
        {
            ContentValues values=new ContentValues();
            values.put(NAME, name);
            values.put(START_DATE, Long.toString(start_date));
            values.put(PATIENT_ID, Long.toString(patient_id));
            values.put(END_DATE, Long.toString(end_date));
            values.put(FREQUENCY,Integer.toString(frequency));
            values.put(MEDICINES, medicines);
            values.put(TIME, time);
            values.put(MULTIPLIER, Long.toString(multiplier));
            values.put(CUSTOM_DOSAGE,customDosage);
            values.put(METRICS,metrics);
            return values;
        }

        /**
         * Single-entry values that move a reminder to another patient, for example createValues(7)
         * gives {patient_id="7"}.
         */
        public static ContentValues createValues(long patient_id)
        {
            ContentValues values=new ContentValues();
            values.put(PATIENT_ID, Long.toString(patient_id));
            return values;
        }

    }

    //  Constants related to an instance of a reminder
    public static class ReminderInstance
    {
        /**
         * One scheduled occurrence of a reminder; DATE is the planned time and ALARM_DATE is when
         * the alarm should fire, and the two differ after a snooze.
         */
        public static final String TABLE_NAME        = "reminder_instance";
        public static final String REMINDER_ID       = "reminder_id";
        public static final String DATE              = "date";
        public static final String DONE         = "done";
        public static final String ALARM_DATE        = "alarm_date";
        public static final String METRIC_VALUE      = "metric_value";

        /**
         * Values for the DONE column; its column default of 0 equals STATUS_DEFAULT, so a newly
         * inserted instance starts untaken.
         */
        public static final int STATUS_DEFAULT       =0;
        public static final int STATUS_TAKEN         =1;
        public static final int STATUS_MISSED        =2;

        public static Uri          CONTENT_URI       = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,REMINDER_ID,DATE,DONE,ALARM_DATE,METRIC_VALUE}));

        /**
         * The done column default 0 and the metric_value default '' match the state that the
         * builders below expect to change.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s integer, %s integer,%s integer default 0,%s integer,%s text default '')",
                TABLE_NAME, REMINDER_ID,DATE,DONE,ALARM_DATE,METRIC_VALUE);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * Records an outcome and a metric reading in one update, for example (STATUS_TAKEN,
         * "98.6") gives done="1" and metric_value="98.6".
         */
        public static ContentValues createValues(int done,String metricValue)
        {
            ContentValues values=new ContentValues();
            values.put(DONE, Integer.toString(done));
            values.put(METRIC_VALUE,metricValue);
            return values;
        }

        /**
         * Changes only the status, leaving any stored metric value in place.
         */
        public static ContentValues createValues(int done)
        {
            ContentValues values=new ContentValues();
            values.put(DONE, Integer.toString(done));
            return values;
        }

        /**
         * Changes only the metric reading, leaving the status in place.
         */
        public static ContentValues createValues(String metricValue)
        {
            ContentValues values=new ContentValues();
            values.put(METRIC_VALUE,metricValue);
            return values;
        }

        /**
         * Builds a new instance with the alarm time equal to the planned date; reminder_id is put
         * as the given string.
         */
        public static ContentValues createValues(String reminder_id,long date)
        {
            ContentValues values=new ContentValues();
            values.put(REMINDER_ID, reminder_id);
            values.put(DATE, Long.toString(date));
            values.put(ALARM_DATE, Long.toString(date));
            return values;
        }

        /**
         * Moves only ALARM_DATE, so DATE keeps the planned time after a snooze.
         */
        public static ContentValues createValuesForSnooze(long alarmDate)
        {
            ContentValues values=new ContentValues();
            values.put(ALARM_DATE, Long.toString(alarmDate));
            return values;
        }

        /**
         * A database below version 4 gets alarm_date, and one below 5 also gets metric_value; for
         * example, a version 3 database receives both blocks in order.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            if(oldVersion<4)
            {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s integer",
                        ReminderInstance.TABLE_NAME, ReminderInstance.ALARM_DATE));
                // Back-fills alarm_date from date for every existing row, because the new column
                // starts out null; this matches what createValues(String, long) does for new rows.
                db.execSQL(String.format("UPDATE %s SET %s = %s",
                        ReminderInstance.TABLE_NAME,ReminderInstance.ALARM_DATE,ReminderInstance.DATE));
            }

            if(oldVersion<5)
            {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s text default ''",
                        ReminderInstance.TABLE_NAME, ReminderInstance.METRIC_VALUE));
            }
        }


    }

    /**
     * Doctor table; it first appears at schema version 3, so older databases gain it through
     * onUpgrade.
     */
    public static class Doctor
    {
        public static final String TABLE_NAME        = "doctor";
        public static final String NAME              = "name";
        public static final String SPECIALITY        = "speciality";
        public static final String ADDRESS           = "address";
        public static final String NOTES             = "notes";
        public static final String CONTACT_NO        = "contact_no";
        public static final String APPOINTMENT_CONTACT_NO = "appointment_contact_no";
        public static final String LATITUDE          = "latitude";
        public static final String LONGITUDE         = "longitude";

        public static Uri          CONTENT_URI       = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,
                NAME,SPECIALITY,ADDRESS,NOTES,
                CONTACT_NO,APPOINTMENT_CONTACT_NO,LATITUDE, LONGITUDE}));

        /**
         * Every text column except name defaults to ''; latitude and longitude are real with no
         * default, so they stay null when not set.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null, %s text default '', %s text default '', %s text default '', %s text default '', %s text default '', %s real, %s real)",
                TABLE_NAME, NAME, SPECIALITY, ADDRESS, NOTES, CONTACT_NO, APPOINTMENT_CONTACT_NO,LATITUDE, LONGITUDE);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * Name-only values, used for the placeholder row; the other text columns take their ''
         * defaults.
         */
        public static ContentValues createValues(String name)
        {
            ContentValues values=new ContentValues();
            values.put(NAME,name);
            return values;
        }

        /**
         * latitude and longitude are put as Double.toString strings, for example 12.5 becomes
         * "12.5", and the real column then stores them as numbers.
         */
        public static ContentValues createValues(String name, String speciality, String address,
                                                 String notes, String contactNo, String appointmentContactNo, double latitude, double longitude)
        {
            ContentValues values=new ContentValues();
            values.put(NAME,name);
            values.put(SPECIALITY,speciality);
            values.put(ADDRESS,address);
            values.put(NOTES,notes);
            values.put(CONTACT_NO,contactNo);
            values.put(APPOINTMENT_CONTACT_NO, appointmentContactNo);
            values.put(LATITUDE, Double.toString(latitude));
            values.put(LONGITUDE,Double.toString(longitude));

            return values;
        }

        //  Insert default
        public static void insertDefaultData(SQLiteDatabase db)
        {
            // A single placeholder doctor named "-", inserted by both a fresh install path and
            // onUpgrade.
            db.insert(Doctor.TABLE_NAME, null, Doctor.createValues("-"));
        }

        /**
         * Below version 3 the table is created and then seeded, in that order, because the insert
         * needs the table to exist. CREATE_TABLE has no "if not exists", so this must not run on a
         * database that already has the table.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            if(oldVersion<3)
            {
                db.execSQL(Doctor.CREATE_TABLE);
                insertDefaultData(db);
            }
        }


    }

    /**
     * Appointment table linking a Doctor row id and a Patient row id to a time.
     */
    public static class Appointment
    {
        public static final String TABLE_NAME      = "appointment";
        public static final String DOCTOR_ID       = "doctor_id";
        public static final String DATE_TIME       = "date_time";
        public static final String NOTES           = "notes";
        public static final String ATTENDED        = "attended";
        public static final String PATIENT_ID      = "patient_id";

        public static Uri          CONTENT_URI     = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,
                DOCTOR_ID,DATE_TIME,NOTES,ATTENDED,PATIENT_ID}));

        /**
         * doctor_id is declared not null, so an insert without it fails; attended defaults to 0.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s integer not null, %s integer, %s text default '', " +
                        "%s integer default 0, %s integer)",
                TABLE_NAME, DOCTOR_ID, DATE_TIME, NOTES, ATTENDED, PATIENT_ID);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * Does not set attended, so a new appointment starts at the column default of 0.
         */
        public static ContentValues createValues(long DoctorID, long DateTime, String Notes, long PatientID)
        {
            ContentValues values=new ContentValues();
            values.put(DOCTOR_ID,Long.toString(DoctorID));
            values.put(DATE_TIME,Long.toString(DateTime));
            values.put(NOTES, Notes);
            values.put(PATIENT_ID, Long.toString(PatientID));
            return values;
        }

        /**
         * Stores the flag as "1" or "0" in the integer attended column.
         */
        public static ContentValues createValues(boolean Attended)
        {
            ContentValues values=new ContentValues();
            values.put(ATTENDED,Attended?"1":"0");
            return values;
        }

        /**
         * Below version 3 the table is created with no seed rows; like Doctor, it must not run
         * when the table already exists.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            if(oldVersion<3)
            {
                db.execSQL(Appointment.CREATE_TABLE);
            }
        }

    }

    /**
     * Refill history: each row is a quantity added to one medicine at a given time.
     */
    public static class Refill
    {
        public static final String TABLE_NAME      = "refill";
        public static final String MEDICINE_ID     = "medicine_id";
        public static final String DATE_TIME       = "date_time";
        public static final String QUANTITY        = "quantity";
        public static Uri          CONTENT_URI     = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,QUANTITY,MEDICINE_ID,DATE_TIME}));
        /**
         * Placeholders are filled as medicine_id, quantity, date_time, so the argument order here,
         * not the field order above, fixes the column order.
         */
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s integer, %s integer, %s integer)",
                TABLE_NAME, MEDICINE_ID, QUANTITY, DATE_TIME);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * quantity is put as Double.toString, for example 2.5 becomes "2.5", in a column declared
         * integer.
         */
        public static ContentValues createValues(long medicineID, double quantity, long dateTime)
        {
            ContentValues values=new ContentValues();
            values.put(MEDICINE_ID,Long.toString(medicineID));
            values.put(QUANTITY,Double.toString(quantity));
            values.put(DATE_TIME,Long.toString(dateTime));
            return values;
        }

    }

    /**
     * Lookup table of health metric names; reminders and instances refer to metrics through their
     * text columns.
     */
    public static class Metric
    {
        public static final String TABLE_NAME      = "metric";
        public static final String NAME            = "name";
        public static Uri          CONTENT_URI     = Uri.withAppendedPath(BASE_URI, TABLE_NAME);
        public static final HashSet<String> Columns= new HashSet<String>(Arrays.asList(new String[]{ID,NAME}));
        public static final String CREATE_TABLE=String.format("create table %s(" +
                "_id integer primary key autoincrement, %s text not null)",
                TABLE_NAME,NAME);

        public static final String DROP_TABLE=String.format("drop table if exists %s",TABLE_NAME);

        /**
         * Takes a Context so that each name is read from string resources, which means the stored
         * names are in the language active when the rows are inserted; nine rows are added in a
         * fixed order.
         */
        public static void insertDefaultData(Context context, SQLiteDatabase db){
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_temperature_f)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_temperature_c)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_systolic_pressure)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_diastolic_pressure)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_weight_lb)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_weight_kg)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_pulse)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_glucose_mg)));
            db.insert(Metric.TABLE_NAME, null, Metric.createValues(context.getString(R.string.metric_glucose_mmol)));
        }

        /**
         * Below version 5 the table is created and then seeded, so the caller must pass a Context
         * as well; as with the other create-on-upgrade steps, it cannot run when the table already
         * exists.
         */
        public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion){
            if(oldVersion<5)
            {
                db.execSQL(Metric.CREATE_TABLE);
                Metric.insertDefaultData(context,db);
            }
        }

        /**
         * Name-only values; _id comes from autoincrement on insert.
         */
        public static ContentValues createValues(String name)
        {
            ContentValues values=new ContentValues();
            values.put(NAME,name);
            return values;
        }

    }

}
