// Stand-in for the module loader's API (not the loader's code): values attached to owner objects.
package dev.wasteland.api;

import java.util.Optional;
import java.util.function.Function;

/** Values attached to an owner object under a key and a type. */
public interface SidecarStore {
    <T> Optional<T> get(Object owner, String key, Class<T> type);

    <T> void put(Object owner, String key, Class<T> type, T value);

    <T> void remove(Object owner, String key, Class<T> type);

    <T> T computeIfAbsent(Object owner, String key, Class<T> type, Function<Object, ? extends T> factory);
}
