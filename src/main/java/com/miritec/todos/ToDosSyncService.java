package com.miritec.todos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the to-dos sync adapter to the system (res/xml/todos_syncadapter.xml). One adapter is
 * shared by all instances.
 */
public class ToDosSyncService extends Service {
    private static final Object lock = new Object();
    static ToDosSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ToDosSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
