/*
 * Drains a process-wide queue of BaseModel actions on the IntentService worker thread: each action
 * gets trySend, and those returning false are saved to a writable DBHelper database. Callers
 * enqueue with addAction; isRun is true during a pass.
 */
package com.my.offers.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendService extends IntentService {

    private static final CopyOnWriteArrayList<BaseModel> actions = new CopyOnWriteArrayList<>();
    public static boolean isRun = false;

    public SendService() {
        super("SendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRun = true;
        SQLiteDatabase db = null;
        try {
            db = new DBHelper(this)
                    .getWritableDatabase();

            // Reading and removing at index 0 also picks up actions added mid-pass; an exception
            // ends the loop with the failing action still queued.
            while (actions.isEmpty() == false) {
                if (actions.get(0).trySend(this) == false) {
                    actions.get(0).save(db);
                }
                actions.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so isRun is reset and the database closed.
            isRun = false;
            if (db != null) {
                db.close();
            }
        }
    }

    public static void addAction(BaseModel action) {
        actions.add(action);
    }

    public static void addAction(List<BaseModel> action) {
        actions.addAll(action);
    }
}
