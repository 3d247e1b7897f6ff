// Stand-in for Fabric API's Event: not Fabric; an event whose invoker calls each listener in turn.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public abstract class Event<T> {
    private static final List<List<?>> ALL_LISTENERS = new CopyOnWriteArrayList<>();
    protected T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    public static <T> Event<T> of(Function<List<T>, T> invokerFactory) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        ALL_LISTENERS.add(listeners);
        Event<T> event = new Event<>() {
            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
        event.invoker = invokerFactory.apply(listeners);
        return event;
    }

    /** Forgets every listener, for a new game in the same process. */
    public static void resetAll() {
        // Fabric events have no such reset, so listeners there stay registered.
        ALL_LISTENERS.forEach(List::clear);
    }
}
