// Stand-in for Fabric's events: handlers are registered, and invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** invokerOf turns the live handler list into one handler that calls each of them. */
    public Event(Function<List<T>, T> invokerOf) {
        this.invoker = invokerOf.apply(handlers);
        ALL.add(this);
    }

    public void register(T handler) { handlers.add(handler); }

    public T invoker() { return invoker; }

    /** The host's side: a new server in the same JVM starts with no handlers. */
    public static void clearAll() {
        for (Event<?> e : new ArrayList<>(ALL)) e.handlers.clear();
    }
}
