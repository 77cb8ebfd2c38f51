/*
 * Checks DBHelper against a Robolectric database. Events come back once and replay as the same
 * request, tasks are removed one by one, and a database made at version 1 with only the events
 * table is upgraded so that tasks can be stored.
 */
package com.my.offers.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.offers.sdk.Models.InstallAppTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

public class DBHelperTest extends SdkTestBase {

    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @Test
    public void savedEventsComeBackOnce() {
        DBHelper.saveEvent(db.getWritableDatabase(), "/offer/disable", "offer_id=7");

        List<BaseModel> events = db.getEvents();
        assertEquals(1, events.size());
        // The second read is empty, so reading the events also removes them.
        assertTrue(db.getEvents().isEmpty());

        // it goes out as the request it was saved as
        assertTrue(events.get(0).trySend(app));
        // The server records each request as its path, a space, then its params.
        assertEquals(Collections.singletonList("/offer/disable offer_id=7"), api.requests);
    }

    @Test
    public void tasksAreAddedAndRemoved() {
        InstallAppTask first = new InstallAppTask("com.example.one", 1000);
        InstallAppTask second = new InstallAppTask("com.example.two", 2000);
        db.addTask(first);
        db.addTask(second);

        db.removeTask(first);

        // List equality compares elements with InstallAppTask.equals.
        assertEquals(Collections.singletonList(second), db.getTasks());
    }

    @Test
    public void versionOneDatabaseGainsInstallingApps() {
        // Creates the database under the same name at version 1 before DBHelper first opens it, so
        // DBHelper has to upgrade it.
        new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "caa_events", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("create table events (id integer primary key autoincrement, event_name var(50), params text);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();

        db.addTask(new InstallAppTask("com.example.one", 1000));

        assertEquals(1, db.getTasks().size());
    }
}
