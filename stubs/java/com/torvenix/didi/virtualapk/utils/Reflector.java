/*
 * Stand-in for the plugin framework's reflection helper: reads and writes a field of an object,
 * found in its class or a superclass.
 */
package com.torvenix.didi.virtualapk.utils;

import java.lang.reflect.Field;

public class Reflector {
    private final Object mCaller;
    private Field mField;

    private Reflector(Object caller) {
        mCaller = caller;
    }

    public static Reflector with(Object caller) {
        return new Reflector(caller);
    }

    public Reflector field(String name) throws NoSuchFieldException {
        for (Class<?> type = mCaller.getClass(); type != null; type = type.getSuperclass()) {
            try {
                mField = type.getDeclaredField(name);
                mField.setAccessible(true);
                return this;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object get() throws IllegalAccessException {
        return mField.get(mCaller);
    }

    public Reflector set(Object value) throws IllegalAccessException {
        mField.set(mCaller, value);
        return this;
    }
}
