/*
 * Defines what a POI detail page must offer and a Handler that relays messages to the page's own
 * handleMessage; the outer class only groups the two and cannot be instantiated.
 */
package com.velbevik.view.fragment.poi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velbevik.model.Poi;

import java.lang.ref.WeakReference;

/**
 * What a POI detail page offers its pager and its tasks, and the main-thread handler through which
 * PoiBaseFragment posts its view updates (messages 0-5) back to the page.
 */
public final class PoiFragmentHelper {

    private PoiFragmentHelper() {
    }

    public interface BasePoiFragment {
        Poi getPoi();

        void reloadPoi();

        void shareToFacebookForResults(int source);

        void handleMessage(Message message);
    }

    /**
     * Holds the page weakly, so a pending message never keeps a destroyed page alive.
     */
    public static final class UiHandler extends Handler {
        private final WeakReference<BasePoiFragment> fragmentRef;

        public UiHandler(BasePoiFragment fragment) {
            // Bound to the main looper whatever thread builds it, so handleMessage always runs on
            // the main thread, even for messages sent from a background task.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<BasePoiFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BasePoiFragment fragment = fragmentRef.get();
            // Once the page has been collected, the message is dropped with no other effect.
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }
}
