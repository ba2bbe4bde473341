// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public final class Arguments {
    private Arguments() {}

    /**
     * This stub returns a plain Java map, unlike React Native, which returns a natively backed
     * map.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** A map backed by a LinkedHashMap; toString prints its contents. */
    public static final class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override public String getString(String name) { return (String) get(name); }
        @Override public int getInt(String name) { return ((Number) require(name)).intValue(); }
        @Override public boolean getBoolean(String name) { return (Boolean) require(name); }
        @Override public ReadableMap getMap(String name) { return (ReadableMap) get(name); }
        @Override public void putString(String key, String value) { put(key, value); }
        @Override public void putInt(String key, int value) { put(key, value); }
        @Override public void putBoolean(String key, boolean value) { put(key, value); }
        @Override public void putDouble(String key, double value) { put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { put(key, value); }
        @Override public void putMap(String key, ReadableMap value) { put(key, value); }

        private Object require(String name) {
            if (!containsKey(name)) throw new NoSuchElementException(name);
            return get(name);
        }
    }

    /** An array backed by an ArrayList. */
    public static final class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override public String getString(int index) { return (String) get(index); }
        @Override public void pushString(String value) { add(value); }
        @Override public void pushMap(ReadableMap value) { add(value); }
    }
}
