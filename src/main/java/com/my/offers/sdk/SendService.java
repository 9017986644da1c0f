package com.my.offers.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Сервис, отвечающий за отправку действий на сервера системы
 */
public class SendService extends IntentService{

    /**
     * This is true only while onHandleIntent is draining the queue.
     */
    public static boolean isRun = false;
    /**
     * A copy-on-write list lets other threads add actions while the service is draining it.
     */
    private static final CopyOnWriteArrayList<BaseModel> actions = new CopyOnWriteArrayList<>();

    /**
     * Добавление одного действия в очередь отправки
     * @param action - действие
     */
    public static void addAction(BaseModel action){
        actions.add(action);
    }

    /**
     * Добавление списка действий в очередь отправки
     * @param action - список действий
     */
    public static void addAction(List<BaseModel> action){
        actions.addAll(action);
    }

    /**
     * Конструктор
     */
    public SendService() {
        super("SendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRun = true;

        DBHelper myDbHelper = new DBHelper(this);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        // Actions added during the loop are sent in the same run. Each one gets a single try, and
        // if it fails it is only saved to the database.
        while (!actions.isEmpty()) {
            if (!actions.get(0).trySend(this)) {
                actions.get(0).save(db);
            }
            actions.remove(0);
        }

        isRun = false;
        db.close();
    }
}
