package bd.quantum.feeling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import bd.quantum.feeling.cache.FeelingsCache;
import bd.quantum.feeling.cache.FeelingsStorageCache;
import bd.quantum.feeling.cache.ImageCache;
import bd.quantum.feeling.core.Feelings;
import bd.quantum.feeling.lib.AnalyticsBase;
import bd.quantum.feeling.scripts.InterfaceAPI;
import bd.quantum.feeling.ui.LauncherActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * The host's part of a run, as the device would do it: the stand-in server with the app's
 * addresses pointed at it, running the services the app starts, and waiting for background work.
 */
public class AppHost {

    public final StubServer server;

    public AppHost() throws Exception {
        // The app's singletons outlive a test's application in Robolectric: start from fresh
        // ones, as a new process of the app would.
        for (Class<?> type : new Class<?>[]{FeelingsStorageCache.class, FeelingsCache.class,
                ImageCache.class, AnalyticsBase.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        FeelingsStorageCache.init(RuntimeEnvironment.getApplication());
        server = new StubServer();
        InterfaceAPI.URL_STR = server.url("/api");
        Feelings.IMAGE_BASE_URL = server.url("/files/");
        AnalyticsBase.QUANTUM_ANALYTICS_URL = server.url("/analytics");
    }

    /** Starts the app as a user does and lets the services it starts finish. */
    public LauncherActivity start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        runStartedServices();
        return launcher;
    }

    /** Opens the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first column of each row that the query gives in the app's database of that name. */
    public static List<String> query(String database, String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(database).getPath();
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** Starts each service the app asked for, as the system would, and waits until it stops. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(type, intent).create().startCommand(0, 1);
                idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background work run for the given time. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void close() {
        server.stop();
    }
}
