// Stand-in for NeoForge's IEventBus: listeners in order, each called with the events of its lambda's type.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class IEventBus {
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    /** Stand-in: a new start in the same JVM (tests) begins with no listeners. */
    public void clear() {
        listeners.clear();
    }

    /**
     * A lambda's parameter type can't be read back, so each listener is tried: a ClassCastException
     * thrown at the call itself (not inside the listener) means the event is not its type.
     */
    public <T> T post(T event) {
        for (Consumer<Object> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement top = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                if (top == null || !(top.getClassName().equals(IEventBus.class.getName())
                        || top.getClassName().contains("$$Lambda"))) throw e;
            }
        }
        return event;
    }
}
