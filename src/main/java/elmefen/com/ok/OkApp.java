package elmefen.com.ok;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker, the key-press counter and the exit request that
 * the loading dialog's back press sets.
 */
public class OkApp extends Application {

    public static boolean exitRequested;

    private static OkApp instance;

    private final Tracker tracker = new Tracker();
    private final Counter counter = new Counter();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Tracker getTracker() {
        return instance.tracker;
    }

    public static Counter getCounter() {
        return instance.counter;
    }

    public static class Counter {
        private int count;

        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }
    }
}
