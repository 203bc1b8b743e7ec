// Stand-in for the module loader's API (not the loader's code): a working sidecar store.
package dev.wasteland.api;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A SidecarStore keyed by owner identity; owners are held weakly, so the values of an owner that
 * is gone are dropped with it.
 */
public final class WeakIdentitySidecarStore implements SidecarStore {
    private final String name;
    // Guava compares weak keys by identity.
    private final ConcurrentMap<Object, Map<Slot, Object>> owners = new MapMaker().weakKeys().makeMap();

    public WeakIdentitySidecarStore(String name) {
        this.name = name;
    }

    @Override
    public <T> Optional<T> get(Object owner, String key, Class<T> type) {
        Map<Slot, Object> values = owners.get(owner);
        return values == null ? Optional.empty() : Optional.ofNullable(type.cast(values.get(new Slot(key, type))));
    }

    @Override
    public <T> void put(Object owner, String key, Class<T> type, T value) {
        valuesOf(owner).put(new Slot(key, type), type.cast(value));
    }

    @Override
    public <T> void remove(Object owner, String key, Class<T> type) {
        Map<Slot, Object> values = owners.get(owner);
        if (values != null) {
            values.remove(new Slot(key, type));
        }
    }

    @Override
    public <T> T computeIfAbsent(Object owner, String key, Class<T> type, Function<Object, ? extends T> factory) {
        return type.cast(valuesOf(owner).computeIfAbsent(new Slot(key, type), unused -> factory.apply(owner)));
    }

    private Map<Slot, Object> valuesOf(Object owner) {
        return owners.computeIfAbsent(owner, unused -> new ConcurrentHashMap<>());
    }

    @Override
    public String toString() {
        return name;
    }

    private record Slot(String key, Class<?> type) {
    }
}
