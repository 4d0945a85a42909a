package bd.quantum.feeling;

import android.app.Application;

import bd.quantum.feeling.cache.FeelingsStorageCache;

import com.google.firebase.FirebaseApp;

public class FeelingsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the shared storage helper before any activity can request it.
        FeelingsStorageCache.init(this);
        // FMS.fireUpFMS needs the app from the Firebase settings in res/values/firebase.xml.
        FirebaseApp.initializeApp(this);
    }
}
