/*
 * Keeps an ordered registry of objects and their annotated one-argument methods, and delivers each
 * posted event to them by reflection on the main looper. post only queues a task, so any thread
 * may call it, and dispatch runs later on the main thread. The registry is guarded by the instance
 * lock, but handlers run outside it, so a handler may register or unregister objects during a
 * dispatch.
 */
package com.quavimex.common.event;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus: post delivers an event later on the main thread (after the poster's code has run) to every
 * registered object's {@link Subscribe} method whose parameter type accepts it.
 */
public class BusManager {

    private static final BusManager BUS = new BusManager();

    /**
     * Insertion order is delivery order; keys are the subscriber objects, compared by equals and
     * hashCode.
     */
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static BusManager getBus() {
        return BUS;
    }

    public synchronized void register(Object subscriber) {
        // Registering the same object again keeps its first method list, so it never receives an
        // event twice.
        if (subscribers.containsKey(subscriber)) return;
        List<Method> methods = new ArrayList<>();
        for (Method m : subscriber.getClass().getMethods()) {
            // getMethods lists public methods only, inherited ones included, so an annotated
            // non-public method is never called.
            if (m.isAnnotationPresent(Subscribe.class) && m.getParameterTypes().length == 1) methods.add(m);
        }
        subscribers.put(subscriber, methods);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final IEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    private void dispatch(IEvent event) {
        List<Map.Entry<Object, List<Method>>> targets;
        synchronized (this) {
            // The copy lets handlers change the registry while the loop runs; an object registered
            // during this dispatch does not get this event.
            targets = new ArrayList<>(subscribers.entrySet());
        }
        for (Map.Entry<Object, List<Method>> target : targets) {
            for (Method m : target.getValue()) {
                if (!m.getParameterTypes()[0].isInstance(event)) continue;
                // A subscriber unregistered by an earlier handler of this event is skipped.
                synchronized (this) {
                    if (!subscribers.containsKey(target.getKey())) break;
                }
                try {
                    m.invoke(target.getKey(), event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // The handler's own exception is thrown on the main thread, and the remaining
                    // handlers for this event are not called.
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
