package com.ibm.ts.citi.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The data carrier of the framework: named keys, each holding an ordered list of values. Values
 * of the same index across several keys form a row, as in the configs and the engine's beans.
 */
public class DataBean implements Cloneable {

    private LinkedHashMap<String, Vector<Object>> values = new LinkedHashMap<String, Vector<Object>>();

    /** Appends a value to the list of the key. */
    public synchronized void addValue(String key, Object value) {
        Vector<Object> list = values.get(key);
        if (list == null) {
            list = new Vector<Object>();
            values.put(key, list);
        }
        list.add(value);
    }

    /** Sets the value at index; a shorter list is filled up with null first. */
    public synchronized void setValue(String key, int index, Object value) {
        Vector<Object> list = values.get(key);
        if (list == null) {
            list = new Vector<Object>();
            values.put(key, list);
        }
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** Replaces all values of the key by the one value. */
    public synchronized void setValues(String key, Object value) {
        Vector<Object> list = new Vector<Object>();
        list.add(value);
        values.put(key, list);
    }

    /** Replaces all values of the key by a copy of the given list. */
    public synchronized void setAllValues(String key, Vector<?> newValues) {
        values.put(key, newValues == null ? new Vector<Object>() : new Vector<Object>(newValues));
    }

    /** The value at index, or null when the key or the index is absent. */
    public synchronized Object getValue(String key, int index) {
        Vector<Object> list = values.get(key);
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /** The value at index as a string, or null when absent. */
    public String getStringValue(String key, int index) {
        Object value = getValue(key, index);
        return value == null ? null : value.toString();
    }

    /** True when the value at index is Boolean.TRUE or the string "true" in any case. */
    public boolean getBooleanValue(String key, int index) {
        Object value = getValue(key, index);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /** The value at index as an Integer, or null when absent or not a number. */
    public Integer getIntegerValue(String key, int index) {
        Object value = getValue(key, index);
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        try {
            return value == null ? null : Integer.valueOf(value.toString().trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /** The list of the key (live), or an empty list when the key is absent. */
    public synchronized Vector getAllValues(String key) {
        Vector<Object> list = values.get(key);
        return list == null ? new Vector<Object>() : list;
    }

    public synchronized Enumeration getAllKeys() {
        return Collections.enumeration(new Vector<String>(values.keySet()));
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /** True when one of the values of the key equals value (as strings). */
    public boolean containsPair(String key, Object value) {
        return indexOf(key, value) >= 0;
    }

    /** The index of the first value of the key that equals value (as strings), or -1. */
    public synchronized int indexOf(String key, Object value) {
        Vector list = getAllValues(key);
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o == null ? value == null : value != null && o.toString().equals(value.toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The longest of the lists of the given keys. */
    public synchronized int getMaximumSizeForKeys(String[] keys) {
        int max = 0;
        for (String key : keys) {
            max = Math.max(max, getAllValues(key).size());
        }
        return max;
    }

    /** The number of keys. */
    public synchronized int size() {
        return values.size();
    }

    /** The number of values of the key; 0 when it is absent. */
    public synchronized int size(String key) {
        return getAllValues(key).size();
    }

    public synchronized void clear() {
        values.clear();
    }

    /** Removes the key with all its values. */
    public synchronized void clear(String key) {
        values.remove(key);
    }

    /** Takes over every key of other: its list replaces the list of the same key here. */
    public void merge(DataBean other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, Vector<Object>> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, Vector<Object>>();
            for (Map.Entry<String, Vector<Object>> e : other.values.entrySet()) {
                copy.put(e.getKey(), new Vector<Object>(e.getValue()));
            }
        }
        synchronized (this) {
            values.putAll(copy);
        }
    }

    /** A copy with its own lists; the values themselves are shared. */
    @Override
    public synchronized Object clone() {
        DataBean copy = new DataBean();
        copy.merge(this);
        return copy;
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
