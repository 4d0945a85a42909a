/*
 * Turns media button broadcasts into commands for PlayServiceLite, starting the service with the
 * command as the intent action. Stop, next, previous, play and pause keys are relayed on their
 * first key-down. The headset hook and play/pause key are counted over presses less than 400 ms
 * apart, and after a delay one press toggles play state, two play next and three play previous.
 * The click count, last click time, handler and wake lock are static, so they are shared by every
 * receiver and every direct call to handleIntent. A partial wake lock is held while a click
 * message is pending.
 */
package bd.org.qm.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Receives a media button intent and relays the matching command to {@link PlayServiceLite}.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;
    /**
     * Both the largest gap in ms between counted presses and the delay before a count is acted on.
     */
    private static final int DOUBLE_CLICK = 400;

    private static final String TAG = MediaButtonIntentReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static PowerManager.WakeLock mWakeLock = null;
    private static int mClickCounter = 0;
    private static long mLastClickTime = 0;

    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the click count and obj the Context; a count with no matching case
            // sends nothing.
            switch (msg.what) {
                case MSG_HEADSET_DOUBLE_CLICK_TIMEOUT:
                    String command = null;
                    switch (msg.arg1) {
                        case 1:
                            command = PlayServiceLite.ACTION_TOGGLE_PLAY_STATE;
                            break;

                        case 2:
                            command = PlayServiceLite.ACTION_PLAY_NEXT;
                            break;

                        case 3:
                            command = PlayServiceLite.ACTION_PLAY_PREVIOUS;
                            break;
                    }

                    if (command != null) {
                        Context context = (Context) msg.obj;
                        processCommand(context, command);
                    }

                    break;
            }
            // After each message, the wake lock is freed unless another click message is still
            // queued.
            releaseWakeLockIfHandlerIdle();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // abortBroadcast is allowed only for ordered broadcasts; it keeps lower-priority receivers
        // from getting a handled button.
        if (handleIntent(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    public static boolean handleIntent(Context context, Intent intent) {

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return false;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return false;
        }

        int keycode = event.getKeyCode();
        int action = event.getAction();
        // An event time of 0 falls back to the wall clock.
        long eventtime = event.getEventTime() != 0L ? event.getEventTime() : System.currentTimeMillis();

        String command = null;
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = PlayServiceLite.ACTION_STOP_AND_RELEASE;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // For these two keys the value only marks the key as handled; the click counting
                // below picks the command actually sent.
                command = PlayServiceLite.ACTION_PAUSE;
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = PlayServiceLite.ACTION_PLAY_NEXT;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = PlayServiceLite.ACTION_PLAY_PREVIOUS;
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = PlayServiceLite.ACTION_PAUSE;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = PlayServiceLite.ACTION_PLAY;
                break;

        }

        if (command != null) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    // Only consider the first event in a sequence, not the repeat events,
                    // so that we don't trigger in cases where the first event went to
                    // a different app (e.g. when the user ends a phone call by
                    // long pressing the headset button)

                    if (keycode == KeyEvent.KEYCODE_HEADSETHOOK ||
                            keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                        // Example: presses at 0, 250 and 500 ms give counts 1, 2, 3; a press 400
                        // ms or more after the last restarts at 1.
                        mClickCounter = (eventtime - mLastClickTime < DOUBLE_CLICK) ? mClickCounter + 1 : 1 ;

                        // Drops the pending message so that only the latest count is acted on.
                        mHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                        Message msg = mHandler.obtainMessage(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT,
                                mClickCounter,
                                0,
                                context
                        );

                        // A third press sends at once and resets the count, so the next press
                        // starts a new series.
                        long delay = mClickCounter < 3 ? DOUBLE_CLICK : 0;
                        if (mClickCounter >= 3) {
                            mClickCounter = 0;
                        }

                        mLastClickTime = eventtime;

                        acquireWakeLockAndSendMessage(context, msg, delay);
                    } else {
                        processCommand(context, command);
                    }

                    // True only for the first key-down of a known key; key-ups and repeats return
                    // false and are not aborted.
                    return true;
                }
            }
        }

        return false;
    }

    private static void processCommand(Context context, String command) {
        Log.d(TAG, "Handling Command : " + command + ", in processCommand(Context, String) Method");
        Intent i = new Intent(context, PlayServiceLite.class);

        i.setAction(command);

        // From API 26 the service is started as a foreground service, as Android requires for
        // starts from the background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    private static void acquireWakeLockAndSendMessage(Context context, Message msg, long delay) {
        if (mWakeLock == null) {
            Context appContext = context.getApplicationContext();

            PowerManager pm = (PowerManager) appContext
                    .getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicHeadset:button");
            // Not reference counted, so one release frees it however many times it was acquired.
            mWakeLock.setReferenceCounted(false);
        }

        // Each press renews a 10-second timeout, well above the 400 ms delay.
        mWakeLock.acquire(10000);
        mHandler.sendMessageDelayed(msg, delay);
    }

    private static void releaseWakeLockIfHandlerIdle() {
        if (mHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            return;
        }

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

}
