package com.branerix.pim.synchronizer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Remembers the written objects by key; filtering forgets the key and recognises the object read
 * when it equals the one written
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class SynchronizablesFilterMemory<T extends ISynchronizable> implements IFilterMemory<T> {

	private final ConcurrentMap<String, T> written = new ConcurrentHashMap<String, T>();

	public void remember(T object) {
		written.put(object.getKey(), object);
	}

	public boolean filter(T object) {
		// remove lets each remembered write filter at most one read; a later write of the same key
		// replaces the entry.
		T writtenObject = object.getKey() == null ? null : written.remove(object.getKey());
		// A read that differs from the written object is a real change and passes through.
		return writtenObject != null && writtenObject.equals(object);
	}
}
