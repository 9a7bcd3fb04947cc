package com.branerix.pim.synchronizer;

import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

/**
 * Fills a module's empty slot of every key with the module's copy fetched by key
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class MissedOutValuesTask<T> implements Callable<Object> {

	private final int index;
	private final IModule<T> module;
	private final ConcurrentMap<Object, T[]> synchronizationMap;

	public MissedOutValuesTask(int index, IModule<T> module, ConcurrentMap<Object, T[]> synchronizationMap) {
		this.index = index;
		this.module = module;
		this.synchronizationMap = synchronizationMap;
	}

	public Object call() throws Exception {
		IGetter<T> getter = module.getSource().getGetter();
		try {
			for (Entry<Object, T[]> entry : synchronizationMap.entrySet()) {
				// Fills the shared arrays in place; each task touches only its own index, so tasks
				// of different modules never write the same slot.
				if (entry.getValue()[index] == null) {
					// Keys are taken as strings; a key the module lacks leaves the slot null.
					entry.getValue()[index] = getter.get((String) entry.getKey());
				}
			}
		} finally {
			// Closed even when a get fails.
			getter.close();
		}
		return null;
	}
}
