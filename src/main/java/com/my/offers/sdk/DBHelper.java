package com.my.offers.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores unsent events in table "events" of database "caa_events", schema version 1.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME_EVENTS = "events";
    private static final String EVENT_KEY = "event_name";
    private static final String EVENT_PARAMS = "params";

    public DBHelper(Context context) {
        super(context, "caa_events", null, 1);
    }

    /**
     * Synchronized on the class. A null db skips the insert without any error.
     */
    public static synchronized void saveEvent(SQLiteDatabase db, String requestType, String params) {
        if (db != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_KEY, requestType);
            contentValues.put(EVENT_PARAMS, params);
            db.insert(TABLE_NAME_EVENTS, null, contentValues);
        }
    }

    /**
     * Reads every stored event, then deletes all rows and closes the database, so each row is
     * returned once. A stored link that matches no type yields a model with a null request type.
     * Locks the class, as saveEvent does, so no row is saved between the read and the delete.
     */
    public List<BaseModel> getEvents() {
        synchronized (DBHelper.class) {
            SQLiteDatabase database = this.getReadableDatabase();
            List<BaseModel> models = new ArrayList<>();
            if (database != null) {
                Cursor cursor = database.query(TABLE_NAME_EVENTS, null, null, null, null, null, null);
                if (cursor != null) {
                    int key_index = cursor.getColumnIndex(EVENT_KEY);
                    int params_index = cursor.getColumnIndex(EVENT_PARAMS);
                    while (cursor.moveToNext())
                        models.add(new BaseModel(BaseModel.RequestType.getRequestTypeBylink(cursor.getString(key_index)), cursor.getString(params_index)));
                    cursor.close();
                }

                database.delete(TABLE_NAME_EVENTS, null, null);
                database.close();
            }
            return models;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME_EVENTS + " ("
                + "id integer primary key autoincrement,"
                + EVENT_KEY + " var(50)," + EVENT_PARAMS + " text" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
