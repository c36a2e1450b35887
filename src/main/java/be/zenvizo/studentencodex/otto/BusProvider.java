/*
 * One static Bus serves the whole process; getInstance always returns that same object, and post
 * is the only method it overrides.
 */
package be.zenvizo.studentencodex.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus. Events posted off the main thread (Retrofit calls back on its own
 * HTTP thread) are handed to the main looper, so subscribers always run on the main thread.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus() {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Otto's default Bus expects the main thread. The queued Runnable calls post
                // again, which then takes the first branch, so events posted off the main thread
                // arrive later than events posted on it, which are delivered at once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        post(event);
                    }
                });
            }
        }
    };

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
