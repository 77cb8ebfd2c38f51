/*
 * Keeps the SDK's local SQLite store, database 'caa_events' at schema version 2, in two tables.
 * The events table is a queue of request paths and encoded bodies: BaseModel.save writes it and
 * getEvents drains it. The installing_apps table holds package names with a start timestamp, added
 * and removed as install tasks. Instance methods lock on the helper object and open and close the
 * database on each call. The static saveEvent locks on the class and uses a database the caller
 * opened, and getEvents holds both locks so it cannot interleave with either.
 */
package com.my.offers.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.offers.sdk.Models.InstallAppTask;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME_EVENTS = "events";
    private static final String EVENT_KEY = "event_name";
    private static final String EVENT_PARAMS = "params";

    private static final String TABLE_NAME_INSTALLING_APPS = "installing_apps";
    private static final String PACKAGE_NAME = "package_name";
    private static final String TIMESTAMP = "timestamp";

    private static final String TABLE_NAME_HIDED_APPS = "hided_apps";

    public DBHelper(Context context) {
        super(context, "caa_events", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install creates both tables here; onUpgrade runs only for an existing database
        // at an older version.
        String query = "create table " +
                TABLE_NAME_EVENTS +
                " (id integer primary key autoincrement," +
                EVENT_KEY + " var(50)," +
                EVENT_PARAMS + " text);";
        db.execSQL(query);
        query = "create table " +
                TABLE_NAME_INSTALLING_APPS +
                " (id integer primary key autoincrement," +
                TIMESTAMP + " long," +
                PACKAGE_NAME + " var(100));";
        db.execSQL(query);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled, by adding the installing_apps table; any
        // other pair of versions leaves the schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            String query = "create table " +
                    TABLE_NAME_INSTALLING_APPS +
                    " (id integer primary key autoincrement," +
                    TIMESTAMP + " long," +
                    PACKAGE_NAME + " var(100));";
            db.execSQL(query);
        }
    }

    /**
     * Does nothing when locDb is null, and leaves it open because the caller owns it.
     */
    public synchronized static void saveEvent(SQLiteDatabase locDb, String key, String params) {
        if (locDb != null) {
            ContentValues cv = new ContentValues();
            cv.put(EVENT_KEY, key);
            cv.put(EVENT_PARAMS, params);
            locDb.insert(TABLE_NAME_EVENTS, null, cv);
        }
    }

    /**
     * Opens and closes the database on each call, so the caller needs no handle; duplicate package
     * names are not checked.
     */
    public synchronized void addTask(InstallAppTask task) {
        SQLiteDatabase locDb = this.getWritableDatabase();
        if (locDb != null) {
            ContentValues cv = new ContentValues();
            cv.put(PACKAGE_NAME, task.packageName);
            cv.put(TIMESTAMP, task.startTimestamp);
            locDb.insert(TABLE_NAME_INSTALLING_APPS, null, cv);
            locDb.close();
        }
    }

    /**
     * Deletes every row with this package name, so duplicates added by addTask all go at once.
     */
    public synchronized void removeTask(InstallAppTask task) {
        SQLiteDatabase locDb = this.getWritableDatabase();
        if (locDb != null) {
            locDb.delete(TABLE_NAME_INSTALLING_APPS, PACKAGE_NAME + "=?", new String[]{String.valueOf(task.packageName)});
            locDb.close();
        }
    }

    // Returns all stored events and clears the table
    // (under saveEvent's lock, so that an event saved in between is not cleared unread)
    public synchronized List<BaseModel> getEvents() {
        synchronized (DBHelper.class) {
            SQLiteDatabase locDb = this.getReadableDatabase();
            List<BaseModel> events = new ArrayList<>();
            if (locDb != null) {
                Cursor cursor = locDb.query(TABLE_NAME_EVENTS, null, null, null, null, null, null);
                if (cursor != null) {
                    int keyIndex = cursor.getColumnIndex(EVENT_KEY);
                    int paramsIndex = cursor.getColumnIndex(EVENT_PARAMS);
                    while (cursor.moveToNext()) {
                        // A stored path that matches no RequestType yields a model with a null
                        // type.
                        BaseModel event = new BaseModel(BaseModel.RequestType.getRequestTypeBylink(cursor.getString(keyIndex)), cursor.getString(paramsIndex));
                        events.add(event);
                    }
                    cursor.close();
                }
                // All rows are deleted as soon as they are read, whether or not the returned
                // models are later sent; a caller that must retry one has to save it again.
                locDb.delete(TABLE_NAME_EVENTS, null, null);
                locDb.close();
            }
            return events;
        }
    }

    /**
     * Unlike getEvents, this leaves the table as it is; each timestamp comes back as addTask
     * stored it.
     */
    public synchronized List<InstallAppTask> getTasks() {
        SQLiteDatabase locDb = this.getReadableDatabase();
        List<InstallAppTask> tasks = new ArrayList<>();
        if (locDb != null) {
            Cursor cursor = locDb.query(TABLE_NAME_INSTALLING_APPS, null, null, null, null, null, null);
            if (cursor != null) {
                int packageNameIndex = cursor.getColumnIndex(PACKAGE_NAME);
                int timestampIndex = cursor.getColumnIndex(TIMESTAMP);
                while (cursor.moveToNext()) {
                    InstallAppTask task = new InstallAppTask(cursor.getString(packageNameIndex), cursor.getLong(timestampIndex));
                    tasks.add(task);
                }
                cursor.close();
            }
            locDb.close();
        }
        return tasks;
    }
}
