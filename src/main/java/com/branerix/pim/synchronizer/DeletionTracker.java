package com.branerix.pim.synchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks whether a deleted merged object has been deleted from every module that held a copy
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class DeletionTracker<T extends ISynchronizable> {

	/**
	 * Identity-keyed by merged object; each set holds, by identity, the module copies still to be
	 * deleted.
	 */
	private final Map<T, Set<T>> remainingCopies = new IdentityHashMap<T, Set<T>>();

	/**
	 * @param mergedObject the deleted merged object
	 * @param objects the copies of its key, one slot per module
	 */
	public synchronized void registerObject(T mergedObject, T[] objects) {
		Set<T> copies = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
		for (T object : objects) {
			// Empty slots and copies already deleted need no delete, so they are not waited for.
			if (object != null && !object.isDeleted()) {
				copies.add(object);
			}
		}
		// Registering again replaces the set and restarts the tracking.
		remainingCopies.put(mergedObject, copies);
	}

	/**
	 * Tells the tracker that a copy of the merged object was deleted
	 */
	public synchronized void objectDeleted(T mergedObject, T object) {
		Set<T> copies = remainingCopies.get(mergedObject);
		if (copies != null) {
			// Matched by identity, so only a copy instance given at registration counts.
			copies.remove(object);
		}
	}

	public synchronized List<T> getRegisteredObjects() {
		return new ArrayList<T>(remainingCopies.keySet());
	}

	/**
	 * @return true when every other copy that was there and not deleted has been deleted
	 */
	public synchronized boolean isDeleted(T mergedObject) {
		Set<T> copies = remainingCopies.get(mergedObject);
		// Unregistered counts as not deleted; a registration with nothing to delete counts as
		// deleted at once.
		return copies != null && copies.isEmpty();
	}

	public synchronized void clear() {
		remainingCopies.clear();
	}
}
