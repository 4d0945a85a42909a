/*
 * Syncs the feelings table in the background when started with ACTION_SYNC. onStartCommand calls
 * syncInBackground, which runs the static sync on a new thread and then stops the service. sync
 * holds the class lock, so a direct call and a service run never sync at the same time.
 * isSyncOngoing drops start commands that arrive while a thread is still running.
 */
package bd.quantum.feeling.scripts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import bd.quantum.feeling.cache.FeelingsStorageCache;

public class SyncService extends Service {

    private static String prefix = SyncService.class.getName();
    /**
     * Built from the class's full name plus ".sync", which ties the action string to this class.
     */
    public static String ACTION_SYNC = prefix + ".sync";

    private static String TAG = SyncService.class.getSimpleName();
    private boolean isSyncOngoing = false;

    private Thread thread;

    private void syncInBackground() {
        if (isSyncOngoing) {
            return;
        }

        isSyncOngoing = true;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean from syncDatabase is not read, so the service stops whether the sync
                // succeeded or failed.
                SyncService.sync();
                isSyncOngoing = false;
                stopSelf();
            }
        });

        thread.start();
    }

    public static void sync() {
        synchronized (SyncService.class) {
            Log.d(TAG, "syncing...");
            new InterfaceAPI(FeelingsStorageCache.getInstance()).syncDatabase();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_SYNC.equals(intent.getAction())) {
            syncInBackground();
        }
        // With START_NOT_STICKY, a killed process does not bring the service back until another
        // start command is sent.
        return Service.START_NOT_STICKY;
    }

}
