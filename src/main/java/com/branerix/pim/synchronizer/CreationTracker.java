package com.branerix.pim.synchronizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks whether a new merged object has been created in every module that lacked it
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class CreationTracker<T> {

	/**
	 * Keyed by identity, so equal merged objects are tracked apart; each set holds the module
	 * indexes still lacking the object.
	 */
	private final Map<T, Set<Integer>> missingIndexes = new IdentityHashMap<T, Set<Integer>>();

	/**
	 * @param mergedObject the merged object
	 * @param objects the copies of its key, one slot per module
	 */
	public synchronized void registerObject(T mergedObject, T[] objects) {
		Set<Integer> missing = new HashSet<Integer>();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				missing.add(i);
			}
		}
		// Registering the same object again replaces its set and restarts its tracking.
		missingIndexes.put(mergedObject, missing);
	}

	/**
	 * Tells the tracker that the module of the index created the object
	 */
	public synchronized void objectCreated(T object, int index) {
		// Objects never registered are ignored.
		Set<Integer> missing = missingIndexes.get(object);
		if (missing != null) {
			missing.remove(index);
		}
	}

	public synchronized List<T> getRegisteredObjects() {
		return new ArrayList<T>(missingIndexes.keySet());
	}

	/**
	 * @return true when every module whose slot was empty has created the object
	 */
	public synchronized boolean isCreated(T object) {
		Set<Integer> missing = missingIndexes.get(object);
		// An unregistered object counts as not created; one registered with no empty slot counts
		// as created at once.
		return missing != null && missing.isEmpty();
	}

	public synchronized void clear() {
		missingIndexes.clear();
	}
}
