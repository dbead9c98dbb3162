/*
 * Keeps objects in one static map that any thread can fill and read by string key; JRootApp
 * registers itself here as APP_ROOT_INSTANCE.
 */
package com.telvozo.basic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects shared by the whole program, by key.
 */
public class BasicStorage {
    private static final Map<String, Object> OBJECTS = new ConcurrentHashMap<>();

    public static void putObject(String key, Object value) {
        // A later put under the same key replaces the earlier value, and a null key or value
        // throws because ConcurrentHashMap accepts neither.
        OBJECTS.put(key, value);
    }

    public static boolean contains(String key) {
        return OBJECTS.containsKey(key);
    }

    public static Object getObject(String key) {
        return OBJECTS.get(key);
    }
}
