/*
 * Posts named messages from any thread to listeners, which are called on the main thread.
 * Listeners are registered per message name and held by weak references, so registration alone
 * does not keep a listener alive. Cleared references are pruned whenever they are found during
 * delivery or removal. One lock, the singleton instance, guards the listener map for adding,
 * removing and delivering.
 */
package cz.pelsatra.android.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple message passing within app; listeners are notified on the main thread.
 */
public class Messenger {

    public interface MessageListener {
        void onMessage(String message, Object... params);
    }

    private static Messenger instance;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized Messenger getInstance() {
        if (instance == null) {
            instance = new Messenger();
        }
        return instance;
    }

    private Map<String, List<WeakReference<MessageListener>>> listeners = new HashMap<String, List<WeakReference<MessageListener>>>();
    /**
     * The handler is bound to the main looper, so postMessage may be called from any thread while
     * delivery always happens on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registering the same listener twice for one message adds two references, so it receives that
     * message twice.
     */
    public synchronized void addListener(MessageListener listener, String... messages) {
        for (String m: messages) {
            List<WeakReference<MessageListener>> messageListeners = listeners.get(m);
            if (messageListeners == null) {
                messageListeners = new ArrayList<WeakReference<MessageListener>>();
                listeners.put(m, messageListeners);
            }
            messageListeners.add(new WeakReference<MessageListener>(listener));
        }
    }

    /**
     * Removes the listener from every message name and also drops any references that have already
     * been cleared.
     */
    public synchronized void removeListener(MessageListener listener) {
        if (listener != null) {
            for (List<WeakReference<MessageListener>> messageListeners: listeners.values()) {
                List<WeakReference<MessageListener>> toRemove = new ArrayList<WeakReference<MessageListener>>();
                for (WeakReference<MessageListener> l: messageListeners) {
                    MessageListener li = l.get();
                    if (li == null || li == listener) {
                        toRemove.add(l);
                    }
                }
                messageListeners.removeAll(toRemove);
            }
        }
    }

    /**
     * Returns at once. Delivery happens later on the main thread, inside the lock, to every live
     * listener registered for the name at that time. A message with no listeners is silently
     * dropped.
     */
    public void postMessage(final String message, final Object... params) {
        handler.post(new Runnable() {
            public void run() {
                synchronized (Messenger.this) {
                    List<WeakReference<MessageListener>> messageListeners = listeners.get(message);
                    if (messageListeners != null) {
                        List<WeakReference<MessageListener>> toRemove = new ArrayList<WeakReference<MessageListener>>();
                        for (WeakReference<MessageListener> l: messageListeners) {
                            MessageListener li = l.get();
                            if (li != null) {
                                li.onMessage(message, params);
                            }
                            else {
                                toRemove.add(l);
                            }
                        }
                        messageListeners.removeAll(toRemove);
                    }
                }
            }
        });
    }

}
