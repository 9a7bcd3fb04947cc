package com.branerix.pim.synchronizer;

import java.util.List;

/**
 * Takes the object of the first read-only module that has one: the read-only modules are the
 * source of a one-way synchronization
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class OneWayMerger<T extends ISynchronizable> implements IMerger<T> {

	private final List<IModule<T>> modules;

	public OneWayMerger(List<IModule<T>> modules) {
		this.modules = modules;
	}

	public T merge(T[] objects) {
		for (int i = 0; i < objects.length; i++) {
			// Slots line up with modules by index; when no read-only module holds the key, null
			// means nothing is written.
			if (objects[i] != null && modules.get(i).isReadOnly()) {
				return objects[i];
			}
		}
		return null;
	}
}
